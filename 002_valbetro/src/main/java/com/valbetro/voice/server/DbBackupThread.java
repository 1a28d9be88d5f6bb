/*
 * Runs a low-priority background loop that periodically zips a copy of the database file into a
 * backup directory. run() waits five seconds, then calls runBackup() every five minutes.
 * runBackup() acts only when the configured database type is unset or "access"; it makes sure the
 * backup directory exists and then calls backupIfDue(). backupIfDue() checks the existing backup
 * archives to decide whether a new one is due, then copies the database, zips the copy and deletes
 * the temporary file. Errors from one pass are logged and the loop continues; an interrupt ends
 * the thread.
 */
package com.valbetro.voice.server;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;
import com.valbetro.util.DriveInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DbBackupThread extends Thread
{

	public DbBackupThread()
	{
	}

	public void run()
	{
		long loops = 0L;
		try
		{
			sleep(5000L);
			logger.info((new StringBuffer()).append(this).append(" ").append(loops).append(" Hello from DBbackupThread!..........").toString());
			do
			{
				// 300000 ms is five minutes. An interrupt during either sleep throws
				// InterruptedException, which the outer catch logs before run() returns.
				sleep(300000L);
				try
				{
					runBackup();
				}
				catch(Exception e)
				{
					logger.error((new StringBuffer()).append("DBbackupThread error! ").append(e).toString());
				}
				loops++;
			} while(true);
		}
		catch(Exception e3)
		{
			logger.info((new StringBuffer()).append("DBbackupThread  interrupted! ").append(e3).toString());
		}
	}

	public void startThread()
		throws Exception
	{
		start();
		// Priority 1 is Thread.MIN_PRIORITY, applied right after start().
		setPriority(1);
	}

	public void stopBackup()
		throws Exception
	{
		// If the thread is inside runBackup when interrupted, the interrupt flag stays set, so the
		// next sleep throws at once and run() ends.
		sequence = 0;
		interrupt();
	}

	private void runBackup()
		throws Exception
	{
		String dbFilePath = (new StringBuffer(String.valueOf(SysPara.baseRealParentPath))).append(SysPara.dbpath).toString();
		if(SysPara.dbType != null && !SysPara.dbType.equals("access"))
			return;
		// A low-space result is only logged; the backup still proceeds.
		if(!driveInfo.checkFreeSpace(SysPara.dbBackupPath, 100L))
			logger.error("runOnceForbackupDB error: no enough database backup space, free space lower than 100M");
		String dirPath = SysPara.dbBackupPath;
		File dir = new File(SysPara.dbBackupPath);
		if(!dir.exists())
		{
			dir.mkdir();
		}
		if(!ComUtil.isDirectory(dirPath))
			throw new Exception((new StringBuffer(String.valueOf(dirPath))).append("is not directory!").toString());
		// Paths are built with "/" separators; the file name is cut from dbFilePath at the last
		// File.separator.
		if(!dirPath.endsWith("/"))
			dirPath = (new StringBuffer(String.valueOf(dirPath))).append("/").toString();
		backupIfDue(dbFilePath, "vr_bak_", SysPara.dbBackupInterval, SysPara.dbBackupTime, dirPath);
	}

	private static void backupIfDue(String dbFilePath, String prefix, int dayLimit, String backupTimePoint, String dirPath)
		throws Exception
	{
		// A negative interval turns backups off entirely.
		if(dayLimit < 0)
			return;
		File backupDir = new File(dirPath);
		File fs[] = backupDir.listFiles();
		String names[] = new String[fs.length];
		int nbov = 0;
		boolean firstBackup = true;
		for(int i = 0; i < fs.length; i++)
		{
			// Counts only plain files named prefix + 21 characters ending in ".zip": the 17 of
			// getCurDateLongestString (yyyyMMddHHmmssSSS), the first 8 of them parsed as yyyyMMdd.
			if(!fs[i].getName().startsWith(prefix) || !fs[i].getName().endsWith(".zip") || fs[i].isDirectory() || fs[i].getName().length() != prefix.length() + 21)
				continue;
			try
			{
				String dateString = fs[i].getName();
				String tmp[] = splitName(dateString);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				Date currentTime_2 = formatter.parse((new StringBuffer(String.valueOf(tmp[2].substring(0, 4)))).append("-").append(tmp[2].substring(4, 6)).append("-").append(tmp[2].substring(6, 8)).toString());
			}
			catch(Exception e)
			{
				continue;
			}
			firstBackup = false;
			names[nbov] = fs[i].getName();
			nbov++;
		}

		// With no earlier archive, a backup is made as soon as DateHelper.checkTime returns false
		// for the current time against the configured time point; the copy is staged as vr.mdb in
		// the backup directory.
		if(firstBackup)
		{
			String thisTime = DateHelper.getCurTime();
			if(!DateHelper.checkTime(thisTime, backupTimePoint))
			{
				String date = DateHelper.getCurDateLongestString();
				String desFileName = (new StringBuffer(String.valueOf(dirPath))).append(prefix).append(date).append(".zip").toString();
				String dbFileName = dbFilePath.substring(dbFilePath.lastIndexOf(File.separator) + 1, dbFilePath.length());
				String backupFilePath = (new StringBuffer(String.valueOf(dirPath))).append("vr.mdb").toString();
				ComUtil.delFile(backupFilePath);
				ComUtil.copyFile(dbFilePath, backupFilePath);
				ComUtil.ZipFile(backupFilePath, desFileName);
				ComUtil.delFile(backupFilePath);
				logger.info((new StringBuffer(String.valueOf(desFileName))).append("database backup completed!").toString());
			}
		} else
		{
			// Otherwise the date in the first name after ComUtil.sort is compared with today. A
			// new archive is made only when more than dayLimit days separate them and checkTime
			// returns false; the staging copy keeps the database file's own name.
			ComUtil.sort(names);
			String tmp[] = splitName(names[0]);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date firstBackupDate = formatter.parse((new StringBuffer(String.valueOf(tmp[2].substring(0, 4)))).append("-").append(tmp[2].substring(4, 6)).append("-").append(tmp[2].substring(6, 8)).toString());
			Date currentTime = formatter.parse(DateHelper.getCurDate());
			String currentTimeStrings = DateHelper.getCurTime();
			if(DateHelper.dayDiff(currentTime, firstBackupDate) > dayLimit && !DateHelper.checkTime(currentTimeStrings, backupTimePoint))
			{
				String date = DateHelper.getCurDateLongestString();
				String desFileName = (new StringBuffer(String.valueOf(dirPath))).append(prefix).append(date).append(".zip").toString();
				String dbFileName = dbFilePath.substring(dbFilePath.lastIndexOf(File.separator) + 1, dbFilePath.length());
				String backupFilePath = (new StringBuffer(String.valueOf(dirPath))).append(dbFileName).toString();
				ComUtil.delFile(backupFilePath);
				ComUtil.copyFile(dbFilePath, backupFilePath);
				ComUtil.ZipFile(backupFilePath, desFileName);
				ComUtil.delFile(backupFilePath);
				logger.info((new StringBuffer(String.valueOf(desFileName))).append("database backup completed!").toString());
			}
		}
	}

	private static String[] splitName(String name)
	{
		// Splitting on "_" puts the timestamp-plus-.zip part at index 2 for the vr_bak_ prefix,
		// which is why callers read tmp[2].
		String tmp[] = name.split("_");
		return tmp;
	}

	static int sequence = 0;
	static Logger logger = Logger.getLogger(DbBackupThread.class.getName());
	static DriveInfo driveInfo = new DriveInfo();

}
