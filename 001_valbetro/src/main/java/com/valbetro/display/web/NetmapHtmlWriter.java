package com.valbetro.display.web;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class NetmapHtmlWriter {
    static Logger log=Logger.getLogger((NetmapHtmlWriter.class).getName());
    public static String generateHtmlFile(NetmapRequest cr)throws Exception {
        StringBuffer sb=new StringBuffer(10240);
        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
        sb.append("<head>\r\n");
        sb.append("<title>网站地图-"+cr.pageStore.siteTitle+"</title>\r\n");
        sb.append("<meta http-equiv=\"Content-type\" content=\"text/html;\" charset=\"gb2312\" />\r\n");
        sb.append("<style type=\"text/css\">\r\n");
        sb.append("<!-- \r\n");
        sb.append(" .STYLE1 {\r\n");
        sb.append(" font-size: 12px;\r\n");
        sb.append(" color: #333333;\r\n");
        sb.append(" }\r\n");
        sb.append(" -->\r\n");
        sb.append(" </style>\r\n");
        sb.append("</head>\r\n");
        sb.append(" <body>\r\n");
        sb.append(" <table align=\"center\">\r\n");
        sb.append(" <tr  align=\"center\">\r\n");
        sb.append(" <td align=\"center\">\r\n");       
        sb.append(" <table width=\"766\" border=\"0\" >\r\n");
        sb.append(" <tr align=\"left\">\r\n");
        sb.append(" <td class=\"STYLE1\" ><span >网站地图：("+DateHelper.getCurDate()+" "+DateHelper.getCurTime()+")</span></td>\r\n");
        sb.append(" </tr>\r\n");
        sb.append(" ");
        int i=1;
        HashMap<String, String> hm=cr.pageStore.getPageMap();
        Iterator iter = hm.keySet().iterator();
        while(iter.hasNext()) {
        	String key = (String)iter.next();
        	String val = (String)hm.get(key);       
            sb.append("  <tr align=\"left\"> \r\n");
            sb.append(" <td width=\"760\" class=\"STYLE1\">"+i+".&nbsp;<a href=\""+key+"\">"+val+"</a></td>\r\n");
            sb.append(" </tr>\t\r\n");
            i++;
        }
        sb.append(" </table>");
        sb.append(" </td>");
        sb.append(" </tr>");
        sb.append(" </table>\r\n");
        sb.append("<br />\r\n");
        sb.append("<br />\r\n");
        sb.append("<br />\r\n");
        sb.append("<br />\r\n");
        sb.append("<br/><br/><br/><br/><br/><br/><br/><br/><br/><br/>\r\n");
        sb.append("<br/><br/><br/><br/>\r\n");
        sb.append("<!--\r\n");
        sb.append("PLEASE NOTE!\r\n");
        sb.append("You are NOT allowed to remove and/or modify the copyright notice below.\r\n");
        sb.append("Thank you!\r\n");
        sb.append("-->\r\n");
        sb.append("<table width=940><tr align=\"right\"><td align=\"right\" class=\"STYLE1\">");
        sb.append("Copyright (c) 2008 by <a target=\"_blank\" href=\"http://www.linkindex.example\">www.linkindex.example</a> ");
        sb.append("</td></tr></table>\r\n");
        sb.append(" </body>");
        sb.append(" </html>");
       
        String filename = SysPara.baseRealParentPath + "WebRoot/download/"+cr.id_nm+".html";
        File of=new File(filename);
        of.getParentFile().mkdirs();
        if(of.exists()){
        	log.debug("genFile filename "+filename);
        	of.delete();
        }
        OutputStreamWriter fw=new OutputStreamWriter(new FileOutputStream(filename),"gb2312");
        fw.write(sb.toString()+"\r\n");
        fw.close();
        return filename;
    }

}
