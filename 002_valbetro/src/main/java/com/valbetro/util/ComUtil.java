/*
 * Static helpers for character-set conversion, format checks on numbers, phone numbers and address
 * lists, file copying, deleting, zipping and line reading, local host lookups, and Windows folder
 * paths read through a lazily created CWinUtil. The only shared state is winUtil, which
 * initWinUtil must set before getWinPath or getWinSystemPath use it. The phone checks build on
 * isNumberStrict, and fixMobile and getPhone11 branch on isMobile.
 */
package com.valbetro.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ComUtil
{
		static Logger logger = Logger.getLogger(ComUtil.class.getName());
		
		private static CWinUtil winUtil=null;
		/**
		 * Assigns winUtil only while it is null, so repeated calls reuse one instance.
		 */
		private static void initWinUtil()
		{
			if (winUtil==null)
				winUtil=f.a();
		}
		/**
		 * ISO编码转换GB2312
		 * 
		 * @param str
		 * @return String
		 */
		public static String ISOtoGB(String str)
		{
			try
			{
				if (str == null || str.equals(""))
					return "";
				str = str.trim();
				// Gets the text's ISO-8859-1 bytes back and decodes them as GB2312, recovering
				// Chinese text that had been read as Latin-1; null or blank input and any failure
				// give "".
				String s = new String(str.getBytes("ISO-8859-1"), "GB2312");
				return s;
			}
			catch (Exception ex)
			{
				logger.error("编码转换错误：" + ex.getMessage());
			}
			return "";
		}

		public static String toGB(String iso8859_1)
			{
			    if(iso8859_1==null)
			      return "";

			    iso8859_1=iso8859_1.trim();

			    if(iso8859_1.equals(""))
			      return "";

			    String gbk ="";

			    try{

			      // Unlike ISOtoGB, the bytes come from the platform default charset, so the
			      // result depends on the JVM's encoding; on failure gbk stays "".
			      gbk = new String(iso8859_1.getBytes(),"GB2312");
			    }catch (Exception e) {

			    	logger.error("编码转换错误："+e.getMessage());

			    }

			    return gbk;

		    	
		}	
		/**
		 * 判断一个字符串是否一个数字（可以包括负数，小数）
		 * @param num
		 * @return true 是数字
		 * false 不是数字
		 * null 或空白字符串返回false
		 */
		public static boolean isNumber(String num)
		{
			if (num == null)
				return false;
			if (num.trim().length() == 0)
				return false;
			// '-' and '.' are accepted at any position and in any count, so "1-2.3." returns true;
			// only other characters make it fail.
			for (int i = 0; i < num.length(); i++)//只要出现非数字就返回false,非字母和字符串
				if ((!Character.isDigit(num.charAt(i))) && (num.charAt(i) != '-') && (num.charAt(i) != '.'))
					return false;
			return true;
		}
		/**
		 * 判断一个字符串是否一个数字（只能纯数字）
		 * @param num
		 * @return true 是数字
		 * false 不是数字
		 * null 或空白字符串返回false
		 */
		public static boolean isNumberStrict(String num)
		{
			if (num == null)
				return false;
			if (num.trim().length() == 0)
				return false;
			for (int i = 0; i < num.length(); i++)
				if (!Character.isDigit(num.charAt(i)))
					return false;
			return true;
		}
		
		/**
		 * Reads destfile and writes targetfile in 1024-byte chunks, creating or overwriting the
		 * target; being static synchronized, it never overlaps with delFile.
		 */
		public static synchronized void copyFile(String destfile,String targetfile) throws Exception
		{
			File source=new File(destfile);
			File target=new File(targetfile);
			FileInputStream fis=new FileInputStream(source);
			FileOutputStream fos=new FileOutputStream(target);
			byte temp[]=new byte[1024];
			int len=0;
			while((len=fis.read(temp))!=-1)
				fos.write(temp,0,len);
			fis.close();
			fos.close();
		}
		
		public static synchronized void delFile(String filename)
		{
			try
			{
				File f=new File(filename);
				if (f.exists())
					f.delete();
			}
			catch (Exception e)
			{
			}
		}
		public static String getFileSuffix(String filename)
		{
			if (filename==null)
				return null;
			if (filename.indexOf(".")==-1)
				return null;
			if (filename.endsWith("."))
				return null;
			// Takes the text after the last dot, so "a.tar.gz" gives "gz"; no dot or a trailing
			// dot gives null.
			return filename.substring(filename.lastIndexOf(".")+1);
		}
		/**
		 * Counts with recno rather than the reader's line number, so setLineNumber(1) does not
		 * affect the result; an empty file gives 0.
		 */
		public static int	 getFileLines(String filename) throws Exception
		{
			   LineNumberReader lnr=new LineNumberReader(new FileReader(filename));
			   lnr.setLineNumber(1);
			   String str=null;
			   int recno=0;
			   while((str=lnr.readLine())!=null)
				   recno++;
			   return recno;
		}
		/**
		 * Line numbers are 1-based and both bounds inclusive: minrecno 2 and maxrecno 3 return the
		 * second and third lines; reading stops at the first line past maxrecno.
		 */
		public static ArrayList readFileLines(String filename,int minrecno,int maxrecno) throws Exception
		{
			  LineNumberReader lnr=new LineNumberReader(new FileReader(filename));
			   String str=null;
			   int recno=0;
			   ArrayList recs=new ArrayList();
			   while((str=lnr.readLine())!=null)
			   {
				   recno++;
				   if (recno<minrecno)
					   continue;
				   	if (recno>maxrecno)
				   		break;
				   	recs.add(str);
			   }
			   return recs;
		}
		/**
		 * Bubble-sorts field in place into descending order and returns the same array, stopping
		 * after a pass with no swaps; pairs holding a null are skipped. Example: {"a","c","b"}
		 * becomes {"c","b","a"} in one pass, and the next pass swaps nothing.
		 */
		public static String[] sort(String[] field)
	    {
				for (int i=field.length-1;i>=1;i--)
				{
					boolean sorted=true;
					for (int j=0;j<i;j++)
					{
						if (field[j]==null || field[j+1]==null)
							continue;
						if (field[j].compareTo(field[j+1])<0)
						{
							String t=field[j];
							field[j]=field[j+1];
							field[j+1]=t;
							sorted=false;
						}
					}
					if (sorted)
						break;
				}
				return field;			    	
	    }
		public static void ZipFile(String desf,String targetf) throws Exception
		{
		      FileOutputStream f = null;
		      ZipOutputStream out = null;
		      BufferedInputStream fi=null;
		      FileInputStream fis=null;
		      f = new FileOutputStream(targetf);
		      out = new ZipOutputStream(new BufferedOutputStream(f));
		      int bufsize=2048;
		      byte[] data = new byte[bufsize];
		      int count1 = 0;	      
		      File targetfile=new File(desf);
		      fis=new FileInputStream(targetfile);
		      fi = new BufferedInputStream(fis, bufsize);
		      // The single entry is named by the source path as given, including any folders in
		      // it.
		      out.putNextEntry(new ZipEntry(targetfile.toString()));
		      while ((count1 = fi.read(data, 0, bufsize)) != -1) {
		        out.write(data, 0, count1);
		      }
		          fi.close();
		          fis.close();
		          out.close();
		          f.close();
		}
		public static void ZipDir(String desf,String targetf) throws Exception
		{
		      FileOutputStream f = null;
		      ZipOutputStream out = null;
		      BufferedInputStream fi=null;
		      FileInputStream fis=null;
		      f = new FileOutputStream(targetf);
		      out = new ZipOutputStream(new BufferedOutputStream(f));
		      int bufsize=2048;
		      byte[] data = new byte[bufsize];
		      int count1 = 0;	      
		      File targetfile=null;
		      String str[]=new File(desf).list();
		      for (int i = 0; i < str.length; i++)
		      {
			      // Only the top-level names of desf are read, joined with a "/". Each entry
			      // name includes the desf prefix.
			      targetfile=new File(desf+"/"+str[i]);
			      // A name that is a subdirectory makes this throw FileNotFoundException, which
			      // ends the archive.
			      fis=new FileInputStream(targetfile);
			      fi = new BufferedInputStream(fis, bufsize);
			      out.putNextEntry(new ZipEntry(targetfile.toString()));
			      while ((count1 = fi.read(data, 0, bufsize)) != -1) {
			        out.write(data, 0, count1);
			      }
			      fi.close();
			      fis.close();
		      }
			      out.close();
			      f.close();
		  }
		/**
		 * Deletes the files under directory at any depth, recursing into each entry that is not a
		 * file; directories themselves are never deleted, so the folder tree remains.
		 */
		public static void deleteDirFile(File directory) throws Exception
	    {
	          File[] file=directory.listFiles();
	          for (int i =0;i<file.length;i++)
	          {
	        	  if (file[i].isFile())
	        		  file[i].delete();
	        	  else
	        		  if (directory.isDirectory())
	        			  deleteDirFile(file[i]);
	          }
	     }
		public static void delDir(String dir) throws Exception
		{
			File directory=new File(dir);
			if (directory==null || !directory.exists() || !directory.isDirectory())
				return;
			deleteDirFile(directory);
		}
		public static boolean isDirectory(String dir) throws Exception
		{
			try
			{
				File directory=new File(dir);
				if (! directory.exists() || !directory.isDirectory())
					return false;
				else return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		public static boolean checkFileExisted(String dir,String file)
		{
			try
			{			
			// Joins with a "/" separator unless dir already ends with one.
			if (!dir.endsWith("/"))
			{
				dir+="/";
			}
			String theone=dir+file;
			File f=new File(theone);
			if (f.exists())
				return true;
			else
				return false;
			}
			catch (Exception e)
			{
				logger.error("checkFileExisted error "+e);
				return false;
			}
		}
		public static boolean isPhoneStrict(String phoneno)
		{
		if (phoneno == null)
			return false;
		return isNumberStrict(phoneno.trim());
		}
		/**
		 * 判断多个邮箱地址
		 * @param emails
		 * @return true
		 * false
		 */
		public static boolean isEmails(String emails)
		{
			if (emails==null)
				return false;
			// Only checks that an '@' and a '.' appear somewhere, so "a@b." passes; addresses
			// split by ';' are not checked one by one.
			if (emails.indexOf("@")==-1 || emails.indexOf(".")==-1)
				return false;
			String xx=emails.replaceAll(";","").trim();
			if (xx.length()==0)
				return false;
			return true;
		}
		/**
		 * 判断多个手机号码
		 * @param smss
		 * @return true
		 * false
		 */
		public static boolean isSMSs(String smss)
		{
			if (smss==null)
				return false;
			// Drops every ';' and space before the digit check, so "139; 138" is checked as
			// "139138".
			String xx=smss.replaceAll(";","").replaceAll(" ","");
			if (xx.trim().length()==0)
				return false;
			return isNumberStrict(xx.trim());
		}
		/**
		 * Needs at least 11 digits after trimming and a leading 13, 15 or 18, optionally after a
		 * 0; "13912345678" passes and "12345678901" fails.
		 */
		public static boolean isMobile(String mobileno)
		{
			if(mobileno==null)
				return false;
			mobileno=mobileno.trim();
			if (!isNumberStrict(mobileno))//is number
				return false;
			if (mobileno.length()<11)
				return false;
			if(mobileno.startsWith("013"))
			{}
			else
			try
			{
				if(mobileno.startsWith("13"))
					{}
					else
				if (mobileno.startsWith("015"))
				{}else
					if (mobileno.startsWith("15"))
						{}else
							if(mobileno.startsWith("018"))
							{}else
								if(mobileno.startsWith("18"))
									{}else
										return false;
			}catch(Exception e)
			{
				return false;
			}
			return true;
		}
		/**
		 * Cuts a valid mobile number to 12 characters when it starts with 0, else to 11;
		 * "139123456789" becomes "13912345678", and any other input is returned as is.
		 */
		public static String fixMobile(String phoneno)
		{  
			if (!isMobile(phoneno))
				return phoneno;
			int pnol=phoneno.trim().length();
			if (phoneno.startsWith("0"))
			{
				if (pnol>12)
				 phoneno=phoneno.substring(0,12);
				else return phoneno;
			}
			else
			{
				if (pnol>11)
					 phoneno=phoneno.substring(0,11);
				else return phoneno;

			}
			return phoneno;
		}
		/**
		 * Keeps digits, '*' and '#' in order in a 64-character buffer, so "+86 (139)*1#" gives
		 * "86139*1#"; more than 64 kept characters throw ArrayIndexOutOfBoundsException.
		 */
		public static String removeChar(String str)
		{
			if (str==null)
				return str;
			char[] r=new char[64];
			int p=0;
			for (int i=0;i<str.length();i++)
			{
				if (Character.isDigit(str.charAt(i)) || str.charAt(i)=='*' || str.charAt(i)=='#')
				{
					r[p++]=str.charAt(i);
				}
			}
			return new String(r,0,p);
		}
		public static String removeCharStrict(String str)
		{
			if (str==null)
				return str;
			char[] r=new char[64];
			int p=0;
			for (int i=0;i<str.length();i++)
			{
				if (Character.isDigit(str.charAt(i)))
				{
					r[p++]=str.charAt(i);
				}
			}
			return new String(r,0,p);
		}
		public static String getIP()
		{
			InetAddress address = null;
			try
			{
				address = InetAddress.getLocalHost();
				return address.getHostAddress();
			}
			catch(Exception e1)
			{
				return "127.0.0.1";
			}
		}
		public static String getHostName()
		{
			InetAddress address=null;
			try
			{
				address = InetAddress.getLocalHost();
				String hname= address.getHostName();
				return hname;
			}
			catch(Exception e1)
			{
				return "localhost";
			}
		}
		/**
		 * The native return code is not checked; a null or blank getStr1() result becomes null.
		 */
		public static String getWinPath()
		{
			
				RO ro=new RO();
				initWinUtil();
				winUtil.getWinPath(ro);
				String winpath=ro.getStr1();
				if (winpath==null || winpath.trim().length()==0)
					return null;
				else return winpath;
		}
		public static String getWinSystemPath()
		{
			
				RO ro=new RO();
				initWinUtil();
				winUtil.getWinSystemPath(ro);
				String winpath=ro.getStr1();
				if (winpath==null || winpath.trim().length()==0)
					return null;
				else return winpath;
		}
		
		/**
		 * Encodes each character alone in the platform default charset and returns true at the
		 * first two-byte result whose lead byte is 129 to 254 and trail byte 64 to 254, the GBK
		 * double-byte range; null input throws NullPointerException.
		 */
		public static boolean hasGbk(String str)
		{
			boolean contains = false;
			char[] cstr = str.toCharArray();
			for (int i = 0; i < cstr.length; i++) {
				String s = (new StringBuffer()).append(cstr[i]).toString();
				byte[] b = s.getBytes();
				if (b.length == 2) {
					int[] a = new int[2];
					a[0] = b[0] & 255;
					a[1] = b[1] & 255;
					if ((a[0] >= 129) && (a[0] <= 254) && (a[1] >= 64) && (a[1] <= 254)) {
						contains = true;
						break;
					}
				}
			}

			return contains;
		}

		/**
		 * A mobile number gains or loses a leading 0, so "13912345678" becomes "013912345678";
		 * otherwise a leading defaultareacode is cut, so with "010" the number "01012345678"
		 * becomes "12345678"; other numbers starting with 0 stay, and the rest get defaultareacode
		 * in front.
		 */
		public static String getPhone11(String phone11, String defaultareacode) {
			if (phone11 == null)
				return phone11;
			if (isMobile(phone11)) {
				if (phone11.startsWith("0"))
					return phone11.substring(1);
				else
					return "0" + phone11;
			}
			if (phone11.startsWith(defaultareacode)) {
				return phone11.substring(phone11.indexOf(defaultareacode) + defaultareacode.trim().length());
			}
			if (phone11.startsWith("0")) {
				return phone11;
			}
			return defaultareacode + phone11;
		}

}
