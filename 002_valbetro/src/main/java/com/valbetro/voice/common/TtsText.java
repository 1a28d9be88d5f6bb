/*
 * Reads id and text pairs from v_tts.txt under SysPara.baseRealPath with an FoService batch read,
 * and serves lookups by id. The map is filled fully before it is assigned to the volatile field,
 * so readers see either the previous map or the new one. On any failure, the map built so far is
 * still installed and an error is logged. getTts needs loadTts to have run, because ttsMap starts
 * null.
 */
package com.valbetro.voice.common;

import com.valbetro.qo.fo.FoRequestLocal;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class TtsText
{
  static volatile HashMap ttsMap =null;
  static String fileName=null;
 public static Logger log = Logger.getLogger(TtsText.class.getName());
 public  TtsText() throws Exception
  {
    super();
    loadTts();
  }
  public static void loadTts() throws Exception
  {
    fileName=SysPara.baseRealPath+"v_tts.txt";
    HashMap map =new HashMap();
    try
    {
      FoRequestLocal frl=new FoRequestLocal("fo_tts");
      frl.setParameter("action","batchRead");
      frl.setParameter("_filename_",fileName);
      log.debug("tts load file="+fileName);
      FoService fs = new FoService();
      FoResponseI fo=new FoResponse();
      fs.execute(frl,fo);
      ArrayList al0 = (ArrayList)fo.getParameter("ArrayList");
      // An empty result throws, which leads to the catch block and installs an empty map.
      if (al0.size() > 0)
      {
        ArrayList  al=(ArrayList)al0.get(0);
        for (int i = 0; i < al.size(); i++)
        {
          MyHashMap mhm = (MyHashMap)al.get(i);
          map.put(mhm.get2("id"), mhm.get2("tts"));
        }
        ttsMap =map;
      }else throw new Exception("v_tts.txt无内容");
    }
    catch (Exception ex)
    {
      // After a failure partway through the rows, only the rows read before it are available.
      ttsMap =map;
      log.error("v_tts.txt init error! "+ex);

    }
  }
  public static String getTts(String id)
    {
      String tmp=(String)ttsMap.get(id);
      // An unknown id gets a fixed placeholder text, never null.
      if(tmp==null) return "无数据";
      else
      return tmp;
    }
}
