/*
 * Manages files on the server. buildDriveXml keeps one "_it9000.xml" context file per writable
 * drive in the container's context directory: it deletes files for drives that are gone and
 * restores missing ones from a backup directory. cleanTempFiles deletes aged prefixed files in a
 * tmp folder. Static fileMap and driveInfo are shared across all calls.
 */
package com.valbetro.display.web;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;
import com.valbetro.util.DriveInfo;
import com.valbetro.util.OneDrive;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class WebFileManager {
	QueryConfig queryConfig = null;
	/**
	 * Keys are the current date plus a file prefix; a present key means that prefix was already
	 * cleaned today. The map is shared by all instances for the life of the JVM.
	 */
	static HashMap fileMap = new HashMap();
	static Logger logger = Logger.getLogger(WebFileManager.class.getName());
	static DriveInfo driveInfo = new DriveInfo();
	static long lastBuildTime = 0;
	static long lastCleanTime = 0;
	static long buildCount = 0;
	static long cleanCount = 0;


	/**
	 * Returns the part after the last separator, the whole name when there is none, or null for
	 * null.
	 */
	public static String getFileName(String name_) {
		if (name_ == null)
			return null;

		return name_.substring(name_.lastIndexOf(File.separator) + 1);

	}

	public static boolean fileExists(String path, String fileName) throws
			Exception {

		// A missing trailing "/" is added so the name joins cleanly; path must not be null.
		if (!path.endsWith("/"))
			path += "/";

		String name = path + fileName;

		if (new File(name).exists()) {
			return true;
		} else
			return false;
	}

	public static void buildDriveXml() throws Exception {
		try {
			HashMap map = new HashMap();
			ArrayList ar = driveInfo.getDriveInfo();
			String destDrive;

			// one context file per writable drive, floppy drives excluded
			for (int i = 0; i < ar.size(); i++) {
				OneDrive one = (OneDrive) ar.get(i);
				destDrive = one.drive;
				if (!driveInfo.checkIfWritable(destDrive) || destDrive.equalsIgnoreCase("A:") || destDrive.equalsIgnoreCase("B:"))
					continue;
				logger.info("buildDriveXML put "+destDrive);
				// Key and value are both the lowercased drive letter plus the suffix, e.g. "C:"
				// gives "c_it9000.xml".
				map.put(destDrive.toLowerCase().subSequence(0, 1) + "_it9000.xml",
						destDrive.toLowerCase().subSequence(0, 1) + "_it9000.xml");
			}
			String parentPath = SysPara.baseRealParentPath;
			// Drops the last path element and keeps the trailing separator. Example: "/app/web/"
			// becomes "/app/".
			parentPath = parentPath.substring(0, parentPath.lastIndexOf(File.separator));
			parentPath = parentPath.substring(0, parentPath.lastIndexOf(File.separator) + 1);
			String tomcatDir = parentPath + "/cont/conf/Catalina/localhost/";
			String backupDir = parentPath + "/cont/conf/Catalina/localhost/backup/";
			// Falls back to the cont50 layout only when neither the cont context directory nor its
			// backup exists.
			if(!ComUtil.isDirectory(tomcatDir) && !ComUtil.isDirectory(backupDir)){
				tomcatDir = parentPath + "/cont50/conf/Catalina/localhost/";
				backupDir = parentPath + "/cont50/conf/Catalina/localhost/backup/";
			}
			
			File file = new File(tomcatDir);
			String[] fileList = file.list();
			File f;
			HashMap fileMap = new HashMap();
			for (int i = 0; i < fileList.length; i++) {
				// Only suffixed files for drives no longer present are deleted; every other entry
				// is kept and recorded in the local map.
				if (!map.containsKey(fileList[i]) && fileList[i].indexOf("_it9000.xml") != -1) {
					f = new File(tomcatDir + fileList[i]);
					f.delete();
				} else {
					fileMap.put(fileList[i], fileList[i]);
				}
			}

			// restore missing context files from the backup directory
			Set set = map.keySet();
			Iterator it = set.iterator();
			while (it.hasNext()) {
				String xmlName = (String) it.next();
				if (!fileMap.containsKey(xmlName)) {
					ComUtil.copyFile(backupDir + xmlName, tomcatDir + xmlName);
				}

			}
		} catch (Exception ex) {
			// Any failure, including a missing context directory, is logged and not rethrown.
			logger.error("buildDriveXML error " + ex);
		}
	}

	//每在相应目录下，每隔两天清除一次
	public void cleanTempFiles(String filePre, String dirPath) throws Exception {
		long curTime = new java.util.Date().getTime();
		String curDate = DateHelper.getCurDate();
		//每天只清除一次
		if (fileMap.get(curDate + filePre) != null){
			return;
		}
		try {
			// dirPath must end with a separator, since "tmp/" is appended directly.
			File f = new File(dirPath + "tmp/");
			if (!f.isDirectory()) {
				return;
			}
			String[] fileList = f.list();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i] == null)
					continue;
				if (fileList[i].indexOf(filePre) != -1) {
					// file names start with a millisecond timestamp followed by '_'
					String key = fileList[i];
					if (key.indexOf("_") != -1) {
						// The text before the first '_' must parse as a long; otherwise the
						// exception aborts the whole pass.
						long fileTime = Long.valueOf(key.substring(0, key.indexOf("_"))).longValue();
						long between = curTime - fileTime;
						// 172800000 ms is 48 hours, so a file stamped 47 hours ago stays and one
						// 48 hours old is deleted.
						if (between >= 172800000) {
							File f1 = new File(dirPath + "tmp/" + fileList[i]);
							if (f1.exists()) {
								f1.delete();
							}
						}
					}
				}
			}
			// The day marker is set only after a full pass, so a pass cut short by an exception
			// runs again on the next call.
			if (fileMap.get(curDate + filePre) == null) {
				fileMap.put(curDate + filePre, curDate + filePre);
			}
		} catch (Exception e) {
			logger.error("CleanAsxFile error:"+e);
		}

	}
}
