/*
 * Prints a file through a CWinUtil, waits for the output at a fixed temporary TIFF path and copies
 * it to destFile. The method is synchronized because every call shares that path. The path is
 * cleared first so an old file is not taken as new output.
 */
package com.valbetro.util;

import java.io.File;

import org.apache.log4j.Logger;

public class SPrint {
	
	static CWinUtil winUtil =f.a(); 
	static Logger logger =Logger.getLogger(SPrint.class.getName());
	public static synchronized int print(String srcFile,String destFile)throws Exception{
		File f = new File("c:\\lcall_tmp.tif");
		if(f.exists()) 	f.delete();
		logger.debug("sprint file="+srcFile);
		int rc=winUtil.sPrint(srcFile);
		if(rc<0) return rc;
		
		// wait up to 30 seconds for the printed file to appear and stop growing
		File f2 = new File("c:\\lcall_tmp.tif");
		int i=0;
		boolean found = false;
		long lastLen = -1;
		while(i++<60){
			long len = f2.length();
			// lastLen starts at -1, so success needs two reads taken 500 ms apart that show the
			// same nonzero length.
			if(f2.exists() && len>0 && len==lastLen){
				found=true;
				break;
			}else{
				lastLen = len;
				Thread.sleep(500);
			}
		}
		if(!found ){
			logger.error(" sprint "+srcFile+" 未发现");
			return -1;
		}
		ComUtil.copyFile("c:\\lcall_tmp.tif", destFile);
		return 0;
	}
}
