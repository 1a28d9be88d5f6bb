/*
 * Command-line log scanner that works in the current directory: args[0] names a log file and
 * args[1] a substring. It copies each non-blank line containing args[1] to "<log>_<args[1] without
 * spaces>.txt" in GB2312. It adds eight blank lines after each line holding "callinCust after stop
 * rec", and deletes the output if nothing matched. If args[1] contains "rmMon888", filterLogLines
 * runs instead and copies the log minus lines containing any of its fixed keys. Errors are
 * printed, not rethrown.
 */
package com.valbetro.display.web;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

/*
 *log分析程序
 *用法：java -cp . com.valbetro.display.web.AnaLog ares.log callinCust before refresh user
 */

public class AnaLog {
	public static void main(String args[]) {
		try {

			String curDir = System.getProperty("user.dir");

			// With fewer than two arguments this throws ArrayIndexOutOfBoundsException, which the
			// outer catch prints.
			System.out.println("当前目录:" + curDir + " [" + args[0] + "][" + args[1]
					+ "]");

			int cnt = 0;
			String curTime = "";
			String lastTime = "";

			String para = args[1]; 
			// Spaces are dropped so the filter text can form the output name, e.g. "callinCust
			// before" on ares.log gives ares.log_callinCustbefore.txt.
			String para2=para.replaceAll(" ","");
			String path = curDir + "/" + args[0];
			
			if (args[1].indexOf("rmMon888") != -1) {
				AnaLog.filterLogLines(args[0],args[1]);
				// Exits here so the extraction below does not also run and overwrite the same
				// output name that filterLogLines wrote.
				System.exit(0);
				
			}
			
			
			java.io.FileReader fo;
			java.io.LineNumberReader fi;

			fo = new java.io.FileReader(path);
			fi = new java.io.LineNumberReader(fo);

			String tmpstrOK = null;
			String s = null;
			java.io.FileOutputStream os = new java.io.FileOutputStream(curDir
					+ "/" + args[0] + "_" + para2 + ".txt");

			Writer out = new OutputStreamWriter(os, "GB2312");

			int lineCnt=0;
			while ((s = fi.readLine()) != null) {
				if(s!=null && s.trim().length()==0){
					continue;
					
				}	
				if (s.indexOf(args[1]) != -1) {
					cnt++;
					out.write( s +"\r\n");
				}

			 
				// This test does not depend on the match, so a separator line that lacks args[1]
				// still adds the blank lines.
				if(s.indexOf("callinCust after stop rec")!=-1){
					out.write( "\r\n");
					out.write( "\r\n");
					out.write( "\r\n");
					out.write( "\r\n");
					out.write( "\r\n");
					out.write( "\r\n");
					out.write( "\r\n");
					out.write( "\r\n");
					
				}	
			}
			out.close();
			os.flush();
			os.close();

			fi.close();
			fo.close();

			System.out.println("cnt=" + cnt);
			// cnt counts only matching lines, so a file holding nothing but separator blank lines
			// is also deleted.
			if(cnt<1){
				File f=new File(curDir + "/" + args[0] + "_" + para2 + ".txt");
				f.delete();
			}	
 
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	
	/*
	 *过滤关键字
	 *
	 */
	
	public static void filterLogLines(String logFile,String para) {
		try {
			
			HashMap m=new HashMap();
			ArrayList badKeys=new ArrayList();
			// A line is dropped when it contains any of these substrings, matched
			// case-sensitively.
			badKeys.add("forwardnull");
			badKeys.add("getChStatus");
			
			
			
			
			badKeys.add("vack requestUrl=htt");
			badKeys.add("->here count=");
			badKeys.add("VDisplayImpl begin getbyreq");
			badKeys.add("VController begin create Executer");
			badKeys.add("vo_id=getChStatus");
			badKeys.add("VController begin Execute");
			badKeys.add("getChStatus agentSize=");
			badKeys.add("getChStatus: ch=");
			badKeys.add("VDisplayImpl forward to /jsp/WriteXML.jsp");
		

			
			String curDir = System.getProperty("user.dir");
			String path = curDir + "/" + logFile;

			String para2=para.replaceAll(" ","");
			
			
			
			
			int cnt = 0;
			java.io.FileReader fo = null;
			java.io.LineNumberReader fi = null;
			java.io.FileOutputStream os = null;
			Writer out = null;
			try {

			fo = new java.io.FileReader(path);
			fi = new java.io.LineNumberReader(fo);

			String tmpstrOK = null;
			String s = null;
			os = new java.io.FileOutputStream(curDir
					+ "/" + logFile + "_" + para2 + ".txt");

			out = new OutputStreamWriter(os, "GB2312");

			int lineCnt=0;
			// Unlike main, blank lines are kept, since an empty line contains none of the keys.
			while ((s = fi.readLine()) != null) {
				boolean isBad=false;
				for(int i=0;i<badKeys.size();i++){
					if(s.indexOf((String)badKeys.get(i))!=-1){
						isBad=true;
					}	
				}	
				if(isBad==false){
					out.write( s +"\r\n");
				}
			
			}
			out.close();
			os.flush();
			os.close();

			fi.close();
			fo.close();
			} finally {
				// Repeats the closes for the case where reading or writing threw before reaching
				// them.
				if (out != null) out.close(); else if (os != null) os.close();
				if (fi != null) fi.close(); else if (fo != null) fo.close();
			}
 
		} catch (Exception e) {
			System.out.println(e);
		}

	}
}
