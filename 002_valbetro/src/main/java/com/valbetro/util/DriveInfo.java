/*
 * Keeps a list of OneDrive records parsed from the native drive report and answers space and type
 * questions about the drive holding a path. drives and lastRefresh are static, so every instance
 * shares one list and one refresh time. getDriveInfo rebuilds the list only when it is over two
 * minutes old, and each check method calls it before looking up the drive.
 */
package com.valbetro.util;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DriveInfo
{
	static ArrayList drives=new ArrayList();
	static long lastRefresh=0;
	static Logger logger = Logger.getLogger(DriveInfo.class.getName());

		CWinUtil winUtil = f.a();
		public DriveInfo()
		{
			lastRefresh=System.currentTimeMillis();
			refresh();
		}
		
		public void refresh()
		{
			
				RO ro=new RO();
				winUtil.getAllDriveInfo(ro);
				String drive_allinfo=ro.getStr1();

				if (drive_allinfo==null)
					return;
				// Records are split by "&", each as "drive,type,total,free"; records without
				// exactly four fields are skipped, a non-numeric size throws
				// NumberFormatException, and a null report keeps the old list.
				String[] tmp=drive_allinfo.split("&");
				
				drives=new ArrayList();				
				for (int i=0;i<tmp.length;i++)
				{
					String[] info=tmp[i].split(",");
					if (info.length!=4)//err
						continue;
					String drive=info[0];
					String driveType=info[1];
					long total=Long.valueOf(info[2]).longValue();
					long free=Long.valueOf(info[3]).longValue();
					
					OneDrive od=new OneDrive(drive,driveType,total,free);
					drives.add(od);								
				}
				
		}
		public ArrayList getDriveInfoRefresh()
		{
			refresh();
			lastRefresh=System.currentTimeMillis();
			return drives;
		}
		public ArrayList getDriveInfo()
		{
			long curTime=System.currentTimeMillis();
			// Refreshes after more than 120000 ms since the last refresh.
			if(curTime-lastRefresh>2*60*1000)//two minute
			{
				refresh();
				lastRefresh=curTime;
			}
			
			return drives;
		}
		static int DRIVE_TYPE_0 = 0;
		static int DRIVE_TYPE_1 = 1;
		static int DRIVE_TYPE_2 = 2;
		static int DRIVE_TYPE_3 = 3;
		static int DRIVE_TYPE_4 = 4;
		static int DRIVE_TYPE_5 = 5;
		static int DRIVE_TYPE_6 = 6;
		 public OneDrive getOneDriveInfo(String filepath)
		 {
			 // A path names its drive with a letter and colon, or, off Windows, from the root.
			 if (filepath==null || filepath.length()<2 || (filepath.indexOf(":")==-1 && !filepath.startsWith(File.separator)))
				 	return null;
			
			 for (int i=0;i<drives.size();i++)
			 {
				 OneDrive d=(OneDrive)drives.get(i);
				 // Takes the first drive, in list order, whose name appears anywhere in the path,
				 // ignoring case.
				 if (filepath.toLowerCase().indexOf(d.drive.toLowerCase())!=-1)
					 return d;
			 }
			 return null;
		 }
		public boolean checkFreeSpace(String filepath,long size)
		{
			  getDriveInfo();
			 OneDrive od=getOneDriveInfo(filepath);
			 if (od==null)//not found drive
				 return false;
			 // Free space must exceed size, so 100 free with size 100 returns false.
			 if (od.freeSize<=size)
				 return false;
			 return true;
		}
		
		public boolean checkIfWritable(String filepath)
		{
			getDriveInfo();
			 OneDrive od=getOneDriveInfo(filepath);
			if (od==null)
				return false;
			// Only type codes 2, 3 and 4, compared as strings, count as writable.
			if (!(od.driveType.equals(DRIVE_TYPE_3+"") || od.driveType.equals(DRIVE_TYPE_4+"")||od.driveType.equals(DRIVE_TYPE_2+"")))
				return false;
			return true;
		}
		public boolean checkIfCDROM(String filepath)
		{
			getDriveInfo();
			 OneDrive od=getOneDriveInfo(filepath);
			if (od==null)
				return false;
			if (!(od.driveType.equals(DRIVE_TYPE_5+"")))
				return false;
			return true;
		}
}
