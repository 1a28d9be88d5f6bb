/*
 * Builds a static map from line id to lineg id out of the lineg rows of v_lineg.xml and answers
 * lookups by line id. loadLineg empties the map before reading, so a missing or failed config
 * leaves getLineg returning null for every line.
 */
package com.valbetro.voice.common;

import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class LinegConfigManager
{
	public static QueryConfig config=null;
	static HashMap linegById=new HashMap();
  public static Logger log;


    static {
      log = Logger.getLogger ( LinegConfigManager.class.getName() ) ;
    }

	public LinegConfigManager() throws Exception {
		loadLineg();
	}
	
	public static void loadLineg() throws Exception{
		linegById=new HashMap();
		try{
			config=SysPara.loadCommonConfig("v_lineg.xml");
			if ( config==null )
	        {
	        	log.error("LinegConfig init is null! just use default lieng config");
	        	return ;
	        }
		}catch (Exception e){
			config=null;
			log.error("LinegConfig init is null! "+e);
			return ;
		}
		
        ArrayList rs = config.getAllRows ("lineg");
        for ( int i=0; i < rs.size (); i++ )
        {
            HashMap d=(HashMap)rs.get(i);
			String lineg_id=(String)d.get("lineg_id");
			String line_id=(String)d.get("line_id");
			// One row may list several line ids split by splitSColon; each must parse as an
			// integer, and a later row for the same line overwrites an earlier one.
			String[] lines=MySplit.splitSColon(line_id);

			for ( int k = 0; k < lines.length; k++ ) {
				linegById.put(Integer.valueOf(lines[k]),lineg_id);
				log.debug("linegHP line="+lines[k]+" lineg="+lineg_id);
			}
        }
		
		
	}
	
	public static String getLineg(int line_id){
		String lineg=(String)linegById.get(new Integer(line_id));
		return lineg;
	}

}
