/*
 * Resolves disk paths and web URLs for call recordings and fax images, writes ASX playlists for
 * playback, and does file housekeeping for the server. For playback, buildAFile turns the
 * "allfile" parameter into title/URL maps through getVoiceUrl. buildAsxFile then reads that list
 * back from the request data and writes a playlist, and writePlaySelected or getPlayUrl return its
 * URL. For recording, buildVoiceFilename picks a usable voice drive, checking existence and free
 * space only on every 500th call and raising disk-full alerts at most once per five minutes, then
 * buildVoiceFilePath makes the day folder and file name. Static counters, alarm times and the
 * cleanedMarks map are shared by every caller, so old-file cleanup runs once per day and key.
 */
package com.valbetro.voice.common;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.sec.web.MediaRequestFilter;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.CRequest;
import com.valbetro.util.ComUtil;
import com.valbetro.util.DriveInfo;
import com.valbetro.util.OneDrive;
import com.valbetro.voice.server.SenderServerThread;
import com.valbetro.voice.server.VDBServerThread;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VersionManager;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;

public class VoiceFileHelper {

	QueryConfig queryConfig = null;
	/**
	 * Keys are the current date plus a suffix (".asx" or a tmp-name filter). A present key means
	 * that day's cleanup already finished. Every access is inside a synchronized block on this
	 * map.
	 */
	static HashMap cleanedMarks = new HashMap();
	static VDBServerThread dbServer = null;

	/**
	 * Each new instance overwrites the shared static reference with the server registered under
	 * "VDBServerThread".
	 */
	public VoiceFileHelper() {
		dbServer = (VDBServerThread) VBeanManager
				.getServerByName("VDBServerThread");
	}

	/**
	 * Runs the once-a-day ASX cleanup before building a new playlist. Unlike writePlaySelected,
	 * exceptions from buildAsxFile propagate to the caller.
	 */
	public String getPlayUrl(VRequest req, VResponse resp) throws Exception {
		String ret = "";

		/**
		 * 清理上次生成的.asx文件
		 *
		 */
		cleanAsxFiles(SysPara.baseRealPath);
		ret = buildAsxFile(req);

		return ret;
	}

	/**
	 *
	 * <playSelected>
	 * <asxfile>filename</asxfile>
	 *</playSelected>
	 *
	 *
	 */
	public void writePlaySelected(VRequest req, VResponse resp)
			throws Exception {
		/**
		 * 清理上次生成的.asx文件
		 *
		 */
		cleanAsxFiles(SysPara.baseRealPath);

		// On failure asxFile stays "" and errMsg carries the exception text into the error
		// attribute, while rcode is still reported as 0.
		String errMsg = "";
		String asxFile = "";
		// The charset only labels the XML declaration's encoding; nothing here converts bytes to
		// it.
		String charset = req.getParameter("charset");
		if (charset == null) {
			charset = "gb2312";
		}
		try {
			asxFile = buildAsxFile(req);
		} catch (Exception e) {
			log.error(new StringBuffer("getAsxFile:").append(e).toString());
			errMsg = e.toString();
		}

		/**
		 * response
		 */
		resp.setRCode(0);
		StringBuffer buff = new StringBuffer();
		buff.append(new StringBuffer("<playSelected><asxfile>")
				.append(asxFile).append("</asxfile></playSelected>")
				.toString());
		long generated = System.currentTimeMillis();
		// escapeXml returns null for a missing vo_id, and StringBuffer.append(null String) writes
		// the text "null", so the attribute becomes vo_id="null".
		String msg = new StringBuffer("<?xml version=\"1.0\" encoding=\"")
				.append(escapeXml(charset)).append("\"?><result generated=\"").append(
						generated).append("\"").append(" vo_id=\"").append(
						escapeXml(req.getParameter("vo_id"))).append("\"").append(
						" rcode=\"0\"").append("  error=\"").append(escapeXml(errMsg))
				.append("\"").append(">").append(buff.toString()).append(
						"</result>").toString();
		resp.setRCode(0);
		resp.setmsg(msg);

	}

	/**
	 * 转义XML特殊字符
	 *
	 * @param text
	 * @return
	 */
	private static String escapeXml(String text) {
		// Null passes through unchanged so callers can hand in optional request parameters.
		if (text == null)
			return null;
		// Replaces the five predefined XML entities, e.g. a<b&"c" becomes
		// a&lt;b&amp;&quot;c&quot;; every other character is copied as is.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\'':
				buf.append("&apos;");
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 *
	 * @param baseRealPath
	 * @throws Exception
	 */
	public void cleanAsxFiles(String baseRealPath) throws Exception {
		long cur = new Date().getTime();
		// 3600 * 24 * 1000 * 2 = 172,800,000 ms, which still fits in an int before widening to
		// long.
		long diff = 3600 * 24 * 1000 * 2; // 2 day old
		String curDate = DateHelper.getCurDate();
		// Only the lookup is locked. The mark is written after a full scan, so a scan that throws
		// leaves no mark and is retried on the next call.
		synchronized (cleanedMarks) {
		if (cleanedMarks
				.get(new StringBuffer(String.valueOf(curDate)).append(".asx")
						.toString()) != null)
			// already cleaned
			return;
		}

		try {
			// baseRealPath must already end with a separator, because "audio/" is appended
			// directly.
			File dir = new File(new StringBuffer(String.valueOf(baseRealPath))
					.append("audio/").toString());
			if (!dir.isDirectory()) {
				return;
			}
			String[] filenames = dir.list();
			String fname = "";

			for (int i = 0; i < filenames.length; i++) {
				fname = filenames[i];
				if (fname == null)
					continue;
				// indexOf matches ".asx" anywhere in the name, not only as the extension.
				if (fname.indexOf(".asx") == -1)
					continue;
				if (fname.indexOf("_") == -1)
					continue;

				/**
				 * 查找asx中的时间戳
				 */
				String sTim = fname.substring(0, fname.indexOf("_"));
				long tim = Long.valueOf(sTim).longValue();
				if ((cur - tim) >= diff) {
					File mp3 = new File(new StringBuffer(String
							.valueOf(baseRealPath)).append("audio/").append(
							filenames[i]).toString());
					if (mp3.exists()) {
						mp3.delete();
					}
				}
			}

			synchronized (cleanedMarks) {
			if (cleanedMarks
					.get(new StringBuffer(String.valueOf(curDate)).append(
							".asx").toString()) == null)
				cleanedMarks.put(new StringBuffer(String.valueOf(curDate))
						.append(".asx").toString(),
						new StringBuffer(String.valueOf(curDate)).append(".asx")
								.toString());
			}
		} catch (Exception e) {
			log.error(new StringBuffer("CleanAsxFile error:").append(e)
					.toString());

		}
	}

	/**
	 *
	 * @param req
	 * @throws Exception
	 */
	public ArrayList buildAFile(VRequest req
	) throws Exception {

		/**
		 * 清理上次生成的.asx文件
		 *
		 */
		cleanAsxFiles(SysPara.baseRealPath);

		// Parses "allfile" as entries separated by "XYZYX", each entry
		// "id_call,type_call,time_call,amount", into a list of maps with "title" and "urlfile".
		String strParam = req.getParameter("allfile");
		if (strParam == null)
			throw new Exception("createAFile:allfile is null");
		strParam = strParam.trim();
		String[] allfileArr = strParam.split("XYZYX");
		// String.split never returns an empty array for a trimmed empty string (it returns one
		// empty element), so an empty parameter gets past here and fails later in getVoiceUrl.
		if (allfileArr.length < 1)
			throw new Exception("createAFile:allfileArr.length<1");

		int totalFile = allfileArr.length;
		String onefile = "";
		ArrayList files = new ArrayList();
		for (int i = 0; i < allfileArr.length; i++) {
			onefile = allfileArr[i];
			// An entry made only of commas, such as ",,,", splits to a zero-length array because
			// trailing empty strings are dropped, so it is skipped.
			String[] onefileArr = onefile.trim().split(",");
			if (onefileArr.length < 1 // id_call,type_call,time_call,amount
			)
				continue;

			/**
			 * title="type_call:time_call:amount", urlfile=录音文件的url
			 */
			MyHashMap f = new MyHashMap();
			String id_call = "";
			String type_call = "";
			String time_call = "";
			String amount = "";

			// Missing trailing fields stay "". For "a.wav,IN,120" the title becomes "IN:120:".
			int onefileLen = onefileArr.length;
			if (onefileLen >= 1)
				id_call = onefileArr[0];
			if (onefileLen >= 2)
				type_call = onefileArr[1];
			if (onefileLen >= 3)
				time_call = onefileArr[2];
			if (onefileLen >= 4)
				amount = onefileArr[3];

			StringBuffer buf = new StringBuffer();
			buf.append(type_call).append(":").append(time_call).append(":")
					.append(amount);

			f.put("title", buf.toString());
			// One unresolvable id aborts the whole list with an exception instead of skipping that
			// entry.
			String urlname = getVoiceUrl(req, id_call);
			if (urlname == null) {

				throw new Exception(new StringBuffer("createAFile: ").append(
						id_call).append(" not existed!").toString());
			}
			f.put("urlfile", urlname);
			files.add(f);
		}

		// The file list is wrapped as the only element of an outer list, which is the shape
		// buildAsxFile reads back with get(0).
		ArrayList ret = new ArrayList();
		ret.add(files);
		return ret;

	}

	/**
	 *
	 * @param req
	 * @return
	 * @throws Exception
	 */
	private String buildAsxFile(VRequest req) throws Exception {
		// Writes a playlist whose entries come from the request data, not from re-parsing
		// "allfile". The data under "ArrayList" must have the shape buildAFile returns.
		String strParam = req.getParameter("allfile");

		AsxWriter aw = new AsxWriter(strParam,
				SysPara.baseRealPath);
		// Header metadata must be written before any entry.
		aw.writeHeader();
		aw.writeTitle("Acme");
		aw.writeCopyright("Acme Systems Inc. ");
		aw.writeAuthor("Acme");

		ArrayList allData = (ArrayList) req.getData("ArrayList");
		ArrayList files = (ArrayList) allData.get(0);

		/**
		 *
		 * <Entry>
		 * <Title>title</Title>
		 * <Ref href="url"/>
		 * </Entry>
		 */
		MyHashMap f = null;
		// Each entry gets an empty title and author, and only "urlfile" is read from each map.
		for (int i = 0; i < files.size(); i++) {
			f = (MyHashMap) files.get(i);
			aw.openEntry();
			aw.addTitle("");
			aw.writeAuthor("");
			aw.writeRef(f.get2("urlfile"));
			aw.closeEntry();

		}

		// finish() completes the file before its name is read for the returned URL.
		aw.finish();

		String uri = req.req.getRequestURL().toString();
		int pos = uri.indexOf('/', 8);
		String pathfile = new StringBuffer(String.valueOf(uri.substring(0, pos)))
				.append(req.req.getContextPath()).append("/audio/").append(
						aw.getFileName()).toString();

		return pathfile;

	}

	/**
	 * 返回最后一个"\"之后的文件名部分
	 *
	 * @param fullName
	 * @return
	 */
	public static String fileNameOf(String fullName) {
		// Splits on File.separator only. A name with no separator is returned whole, since
		// lastIndexOf gives -1 and the substring starts at 0.
		if (fullName == null)
			return null;

		return fullName.substring(fullName.lastIndexOf(File.separator) + 1);
	}

	/**
	 * 轮询录音盘符构造文件名.
	 *
	 * @param ch_name
	 * @param t
	 * @param callerid
	 * @return
	 * @throws Exception
	 */
	public static String buildVoiceFilename(String ch_name, long t,
			String callerid) throws Exception {
		// lastStep records how far the search got, for the error log: -1 nothing configured, -2 no
		// entries, -3 scanning, -4 entry well-formed, -5 building the path.
		String filename = "";
		int lastStep = 0;
		String dt = DateHelper.formatDateLongestString(t);
		try {
			/**
			 * 轮询录音盘符
			 * 构造录音文件名
			 **/
			String devs = VP.voiceDrive;
			if (devs.length() == 0) {
				lastStep = -1;
				throw new Exception(
						"no voice drive configured in syspara!");
			}

			String[] d = devs.trim().split(",");
			// A trimmed non-empty string yields zero parts only when it holds just commas, e.g.
			// ",".
			if (d.length == 0) {
				lastStep = -2;
				throw new Exception(
						"no valid voice drive configured in syspara!");
			}

			lastStep = -3;
			for (int i = 0; i < d.length; i++) {
				String device = d[i];
				// An entry must contain ':' with exactly one character before it after trimming,
				// so " d:/voice" is accepted with letter "d" and "dd:/x" is skipped.
				if (device == null || device.length() == 0
						|| device.indexOf(":") == -1) {
					continue;
				}
				device = device.trim();
				String driveLetter = device.substring(0, device.indexOf(":"));
				if (driveLetter == null || driveLetter.length() != 1)
					continue;
				lastStep = -4;
				// The counter is static and shared by all calls and drives. With post-increment,
				// the existence check runs on the 1st, 501st, 1001st… check overall, and other
				// calls use the drive without checking. fileExistsIn with an empty name tests the
				// directory itself.
				if (f_checkCounter++ % 500 == 0) {
					// check every 500 calls
					if (!fileExistsIn(device, "")) {
						continue;
					}
				}

				// Free space is checked on the same every-500th cadence, using a separate counter.
				// A drive is skipped for low space only on the calls where the check runs.
				if (f_checkVoiceDriveCounter++ % 500 == 0) {
					if (!driveInfo.checkFreeSpace(device,
							VP.voiceDriveThreshold)) {
						// 5 * 60 * 1000 = 300,000 ms between alerts. lastVoiceAlarmTime starts at
						// 0, so the first low-space result always alerts.
						long alarmInterval = System.currentTimeMillis();
						// 5分钟报警一次.
						if ((alarmInterval - lastVoiceAlarmTime) >= 5 * 60 * 1000) {
							lastVoiceAlarmTime = alarmInterval;

							/**
							 * 转话单给send_server
							 */
							ArrayList al = PhoneManager.getAreaByOpersStr(
									AP.callInform);
							for (int i_area = 0; i_area < al.size(); i_area++) {
								CRequest siw3 = new CRequest();
								String dt_create = DateHelper.getCurDate();
								String tm_create = DateHelper.getCurTime();
								siw3.setParameter("dt_create", dt_create);
								siw3.setParameter("tm_create", tm_create);
								siw3.setParameter("id_area", al.get(i_area));
								log.error(new StringBuffer("录音盘满告警 add id_area")
										.append(al.get(i_area)).toString());
								siw3.setParameter("id_msg_type", "9");
								siw3.setParameter("title",
										new StringBuffer("录音盘满告警,").append(
												callerid).append(" ").append(dt)
												.toString());
								siw3.setParameter("memo",
										new StringBuffer("录音盘").append(device)
												.append("已经低于阀值").append(
														VP.voiceDriveThreshold)
												.append("M")
												.append(" 通道=").append(ch_name)
												.toString());
								siw3.setParameter("id_area_creator",
										"10010101");
								SenderServerThread th = (SenderServerThread) VBeanManager
										.getServerByName("SenderServerThread");
								if (th != null) {
									th.enqueueMQRequest(siw3);
								}
							}

						}

						// The low drive is skipped whether or not an alert was sent this time.
						continue;
					}

				}

				lastStep = -5;
				// The first drive that passes every check is used. Later drives are reached only
				// when earlier ones are skipped.
				filename = buildVoiceFilePath(device, dt, ch_name, callerid);
				return filename;
			}
			// Reached only when no entry qualified. The exception is caught below, so callers get
			// null rather than an exception.
			if (true) {
				throw new Exception(
						"finished processing all voice drives,no valid!");
			}

		} catch (Exception e) {
			log.error(new StringBuffer("buildVoiceFilename error=").append(
					lastStep).append(" ").append(e).toString());
		}
		return null;
	}

	/**
	 * 使用 FlaggedValue AL
	 *
	 * @param ch_name
	 * @param t
	 * @param callerid
	 * @return
	 * @throws Exception
	 */
	public static String buildVoiceFilenameFromAL(String ch_name, long t,
			String callerid) throws Exception {
		String filename = "";
		try {
			/**
			 * 轮询录音盘符
			 * 构造录音文件名
			 **/

			if (VP.voiceDriveAL.size() == 0) {
				throw new Exception(
						"no voice drive configured in sys_config.xml!");
			}

			boolean found = false;
			for (int i = 0; i < VP.voiceDriveAL.size(); i++) {
				FlaggedValue d = (FlaggedValue) VP.voiceDriveAL
						.get(i);
				if (!d.flag) {
					continue;
				}

				String dt = DateHelper.formatDateLongestString(t);

				filename = buildVoiceFilePath(d.value, dt, ch_name, callerid);
				return filename;
			}
			// Reaching this point means no entry had its flag set.
			if (!found) {
				throw new Exception(
						"finished processing all voice drives,no valid!");
			}

		} catch (Exception e) {
			log.error(new StringBuffer("buildVoiceFilename error").append(e).toString());
		}
		return null;
	}

	/**
	 *
	 * @param ch_name
	 * @param t
	 * @param callerid
	 * @return
	 * @throws Exception
	 */
	public static String buildFaxFilename(int ch_name, long t, String callerid)
			throws Exception {
		try {
			// Fax images go to the "tmp/" folder under baseRealParentPath, which must end with a
			// separator.
			String dropbox = new StringBuffer(String.valueOf(SysPara.baseRealParentPath)).append("tmp/").toString();

			String dt = DateHelper.formatDateLongestString(t);
			// Free space is checked on the 1st, 101st, 201st… call only, against a fixed threshold
			// of 300 that the alert memo describes as 300M.
			if (f_FaxCheckCounter++ % 100 == 0) {
				if (!driveInfo
						.checkFreeSpace(SysPara.baseRealParentPath, 300)) {

					long alarmInterval = System.currentTimeMillis();
					// 5分钟报警一次.
					if ((alarmInterval - lastFaxAlarmTime) >= 5 * 60 * 1000) {
						lastFaxAlarmTime = alarmInterval;

						/**
						 * 转话单给send_server
						 */
						ArrayList al = PhoneManager.getAreaByOpersStr(
								AP.faxRcvInform);
						for (int i_area = 0; i_area < al.size(); i_area++) {
							CRequest siw3 = new CRequest();
							String dt_create = DateHelper.getCurDate();
							String tm_create = DateHelper.getCurTime();
							siw3.setParameter("dt_create", dt_create);
							siw3.setParameter("tm_create", tm_create);
							siw3.setParameter("id_area", al.get(i_area));
							log.error(new StringBuffer("传真盘满告警 add id_area")
									.append(al.get(i_area)).toString());
							siw3.setParameter("id_msg_type", "9");
							siw3.setParameter("title", new StringBuffer("传真盘满告警,")
									.append(callerid).append(" ").append(dt)
									.toString());
							siw3.setParameter("memo", new StringBuffer("传真盘").append(
									SysPara.baseRealParentPath).append(
									"已经低于阀值300M").append(" 通道=").append(ch_name)
									.toString());
							siw3.setParameter("id_area_creator", "10010101");
							SenderServerThread th = (SenderServerThread) VBeanManager
									.getServerByName("SenderServerThread");
							if (th != null) {
								th.enqueueMQRequest(siw3);
							}
						}

					}

					// On a checked call with low space no file name is produced: the throw is
					// caught below and the method returns null.
					throw new Exception("传真盘满告警!");
				}
			}

			return buildFaxFilePath(dropbox, dt, ch_name, callerid);
		} catch (Exception e) {

			log.error(new StringBuffer("buildFaxFilename error ").append(e).toString());
		}
		return null;

	}

	/**
	 *
	 * device\yyyyMMdd\datetime_channel_callerid.wav (ctype为5时扩展名为.dat)
	 *
	 * @param device
	 * @param dt
	 * @param ch_name
	 * @param callerid
	 * @return
	 * @throws Exception
	 */
	public static String buildVoiceFilePath(String device, String dt,
			String ch_name, String callerid) throws Exception {

		// The first eight characters of dt name a per-day subfolder, so dt must be at least eight
		// long. mkdir creates only that last level, so the device folder must already exist.
		if (!device.endsWith("/"))
			device = new StringBuffer(String.valueOf(device)).append("/").toString();

		String dtOnly = dt.substring(0, 8);
		File dirOnly = new File(new StringBuffer(String.valueOf(device))
				.append(dtOnly).toString());
		if (!dirOnly.exists()) {
			dirOnly.mkdir();
		}

		device = new StringBuffer(String.valueOf(device)).append(dtOnly).append(
				"/").toString();
		String pcmFile = "";

		// An invalid caller id is replaced with "9". Longer ids keep their last 12 characters, so
		// a 14-character id drops its first two.
		if (!PhoneManager.isValidPhone(callerid)) {
			callerid = "9";
		}
		int cid_max_len = 12;
		if (callerid.length() > cid_max_len) {
			callerid = callerid.substring(callerid.length() - cid_max_len);
		}

		// Result is "<device>/<day>/<dt>_<ch_name>_<callerid>", ending ".dat" when ctype is 5 and
		// ".wav" otherwise.
		if (VP.ctype == 5) {
			pcmFile = new StringBuffer(String.valueOf(device)).append(dt)
					.append("_").append(ch_name).append("_").append(
							callerid.trim()).append(".dat").toString();
		} else {
			pcmFile = new StringBuffer(String.valueOf(device)).append(dt)
					.append("_").append(ch_name).append("_").append(
							callerid.trim()).append(".wav").toString();
		}

		// Any file already at that path is deleted so the new recording does not append to or mix
		// with it.
		File origin = new File(pcmFile);
		if (origin.exists()) {
			/* 删除已存在的旧文件 */
			origin.delete();
		}

		return pcmFile;
	}

	/**
	 * 传真文件路径
	 *
	 * device\fax_datetime_channel_callerid.tif
	 * @param device
	 * @param dt
	 * @param ch_name
	 * @param callerid
	 * @return
	 * @throws Exception
	 */
	public static String buildFaxFilePath(String device, String dt,
			int ch_name, String callerid) throws Exception {



		// Unlike the voice path, the caller id is not shortened, and device is used as given, so
		// it must end with a separator. Result: "<device>fax_<dt>_<ch_name>_<callerid>.tif".
		if (!PhoneManager.isValidPhone(callerid)) {
			callerid = "9";
		}

		String pcmFile = new StringBuffer(String.valueOf(device)).append(
				"fax_").append(dt).append(
				"_").append(ch_name).append("_").append(callerid.trim())
				.append(".tif").toString();

		File origin = new File(pcmFile);
		if (origin.exists()) {
			/* 删除已存在的旧文件 */
			origin.delete();
		}

		return pcmFile;
	}

	/**
	 * 轮询处理vdau参数中的声音文件
	 *
	 */
	public String getVoiceUrl(VRequest req, String filename)
			throws Exception {
		// Searches the primary voice drives, then the backup drives, then the webapp's own audio
		// folder, and returns a URL for the first copy found with a secid query value.
		String originLocalFilename = null;
		// Names containing '/', '\', ':' or ".." are refused with null before any path is built.
		if (filename != null && !isPlainFileName(filename)) {
			return null;
		}
		// Keeps everything up to and including the first dot, so "x.wav" gives "x." and appending
		// "mp3" tries "x.mp3" as a fallback.
		if (filename.indexOf(".") != -1) {
			originLocalFilename = filename.substring(0, filename.indexOf(".") +
					1);
		}
		String y = "";
		String m = "";
		String d = "";
		String drv = "";
		// Names shorter than nine characters return null. The first eight characters name the day
		// folder the file lives in.
		if (filename != null && filename.length() >= 9) {
			y = filename.substring(0, 4);
			m = filename.substring(4, 6);
			d = filename.substring(6, 8);
			String relativePath = filename.substring(0, 8); // eg:
			// 20070909/***.wav
			String voiceDrv = VP.voiceDrive;
			String voiceBackupDrv = VP.backupDrive;

			if (voiceDrv.length() == 0 && voiceBackupDrv.length() == 0) {
				throw new Exception("no valid voice drive!");
			}

			String[] vd = voiceDrv.trim().split(",");
			for (int i = 0; i < vd.length; i++) {
				String device = vd[i];
				// a drive as "c:", or, off Windows, a folder from the root (no drive letter)
				if (device == null || device.length() == 0
						|| device.indexOf(":") == -1 && !device.startsWith(File.separator)) {
					continue;
				}

				if (!device.endsWith("/")) {
					device = new StringBuffer(String.valueOf(device)).append("/")
							.toString();
				}

				// Tries the exact name first, then the .mp3 variant. When the variant is found,
				// filename is replaced and stays replaced if this drive is later skipped.
				if (!fileExistsIn(new StringBuffer(String.valueOf(device))
						.append(
								relativePath).append("/").toString(), filename)) {
					if (originLocalFilename == null
							|| !fileExistsIn(new StringBuffer(String.valueOf(
									device)).append(relativePath).append("/")
									.toString(), new StringBuffer(String
											.valueOf(originLocalFilename)).append("mp3").toString())) {
						continue;
					} else {
						filename = new StringBuffer(String.valueOf(originLocalFilename)).append("mp3")
								.toString();
					}
				}

				// Backslashes become '/'. With no colon, indexOf gives -1, the letter becomes ""
				// and passes the length check. So "d:/rec/" yields letter "d" and path "/rec/",
				// and "/data/rec/" yields "" and "/data/rec/".
				String realPath = device.replaceAll("\\\\", "/").trim();
				String driveLetter = realPath
						.substring(0, realPath.indexOf(":") + 1).replaceAll(":", "");
				if (driveLetter == null || driveLetter.length() > 1)
					continue;

				realPath = realPath.substring(realPath.indexOf(":") + 1);

				if (!realPath.endsWith("/"))
					realPath = new StringBuffer(String.valueOf(realPath)).append("/").toString();

				realPath = realPath.replaceAll(":", "");

				String uri = req.req.getRequestURL().toString();
				log.debug(new StringBuffer("uri=").append(uri).toString());
				int pos = uri.indexOf('/', 8);
				log.debug(new StringBuffer("uri2=")
						.append(uri.substring(0, pos)).append("/").toString());
				boolean just_localhost = false;

				String pathfile = null;
				if (req.getParameter("byInternet") != null
						&& req.getParameter("byInternet").equals("true")) { //by
					// internet
					String v2internetUrl = req
							.getParameter("v2internetUrl");
					pathfile = new StringBuffer(String.valueOf(v2internetUrl.trim()))
							.append("/").append(driveLetter.toLowerCase())
							.append("vdau").append(realPath).append(relativePath)
							.append("/").append(filename.trim()).append(
									"?secid=").append(MediaRequestFilter.secid(filename.trim()))
									.toString();
				} else {
					pathfile = new StringBuffer(String.valueOf(uri.substring(0, pos)))
							.append("/").append(driveLetter.toLowerCase())
							.append("vdau").append(realPath).append(relativePath)
							.append("/").append(filename.trim())
							.append("?secid=").append(MediaRequestFilter.secid(filename.trim())).toString();
				}
				return pathfile;
			}

			// Backup entries must contain ':' with exactly one character before it. The
			// root-folder form accepted for primary drives is not accepted here.
			String[] bd = voiceBackupDrv.trim().split(",");
			for (int i = 0; i < bd.length; i++) {
				String device = bd[i];
				if (device == null || device.length() == 0
						|| device.indexOf(":") == -1) {
					continue;
				}

				if (!device.endsWith("/"))
					device = new StringBuffer(String.valueOf(device)).append("/").toString();

				if (!fileExistsIn(new StringBuffer(String.valueOf(device))
						.append(
								relativePath).append("/").toString(), filename)) {
					if (originLocalFilename == null
							|| !fileExistsIn(new StringBuffer(String.valueOf(
									device)).append(relativePath).append("/")
									.toString(), new StringBuffer(String
											.valueOf(originLocalFilename)).append("mp3").toString())) {
						continue;
					} else {
						filename = new StringBuffer(String.valueOf(originLocalFilename)).append("mp3")
								.toString();
					}
				}

				String realPath = device.replaceAll("\\\\", "/").trim();
				String driveLetter = realPath
						.substring(0, realPath.indexOf(":"));
				if (driveLetter == null || driveLetter.length() != 1)
					continue;

				// The path keeps its leading colon here, which is then removed, so "e:/bak/" still
				// ends up as "/bak/".
				realPath = realPath.substring(realPath.indexOf(":"));

				if (!realPath.endsWith("/"))
					realPath = new StringBuffer(String.valueOf(realPath)).append("/").toString();

				realPath = realPath.replaceAll(":", "");

				String uri = req.req.getRequestURL().toString();
				int pos = uri.indexOf('/', 8);
				String pathfile = new StringBuffer(String.valueOf(uri.substring(0, pos)))
						.append("/").append(driveLetter.toLowerCase()).append(
								"vdau").append(realPath).append(relativePath)
								.append("/").append(filename.trim())
								.append("?secid=").append(MediaRequestFilter.secid(filename.trim())).toString();

				return pathfile;
			}

			// Final fallback: the webapp's audio folder, with the URL built from the context path
			// and "/audio/" rather than a drive prefix.
			String localPath = SysPara.baseRealPath;
			if (!localPath.endsWith("/")) {
				localPath = new StringBuffer(String.valueOf(localPath)).append("/")
						.toString();
			}
			localPath = new StringBuffer(String.valueOf(localPath)).append(
					"audio/").toString();

			if (!fileExistsIn(new StringBuffer(String.valueOf(localPath))
					.append(
							relativePath).append("/").toString(), filename)) {
				if (originLocalFilename == null
						|| !fileExistsIn(new StringBuffer(String.valueOf(
								localPath)).append(relativePath).append("/")
								.toString(), new StringBuffer(String
										.valueOf(originLocalFilename)).append("mp3").toString())) {
					return null;
				} else {
					filename = new StringBuffer(String.valueOf(originLocalFilename)).append("mp3")
							.toString();
				}
			}

			// Rejects a base path whose text before the first colon is longer than one character.
			// A path with no colon gives an empty prefix and passes.
			String driveLetter = (localPath.replaceAll("\\\\", "/")
					.trim()).substring(0,
							(localPath.replaceAll("\\\\", "/").trim())
							.indexOf(":") + 1).replaceAll(":", "");
			if (driveLetter == null || driveLetter.length() > 1)
				return null;

			localPath = (localPath.replaceAll("\\\\", "/").trim())
					.substring(((localPath.replaceAll("\\\\", "/").trim())
							.indexOf(":") + 1));

			if (!localPath.endsWith("/"))
				localPath = new StringBuffer(String.valueOf(localPath)).append("/").toString();

			localPath = localPath.replaceAll(":", "");

			String uri = req.req.getRequestURL().toString();
			int pos = uri.indexOf('/', 8);
			String pathfile = new StringBuffer(String.valueOf(uri.substring(0, pos)))
					.append(req.req.getContextPath()).append("/audio/")
					.append(relativePath).append("/").append(filename.trim())
					.append("?secid=").append(MediaRequestFilter.secid(filename.trim())).toString();
			return pathfile;

		}
		// Reached only for names shorter than nine characters.
		return null;
	}

	/**
	 * 文件名中不得包含目录分隔符、盘符或上级目录引用
	 *
	 * @param name
	 * @return
	 */
	private static boolean isPlainFileName(String name) {
		// Refuses any separator, colon or "..", so "a/b" and "c:x" are rejected, and so is
		// "..wav".
		return name.indexOf('/') == -1 && name.indexOf('\\') == -1
				&& name.indexOf(':') == -1 && name.indexOf("..") == -1;
	}

	/**
	 * Joins directory and name with '/' and reports File.exists. An empty name tests the directory
	 * itself.
	 */
	public static boolean fileExistsIn(String aim_dir, String aim_file)
			throws Exception {

		if (!aim_dir.endsWith("/"))
			aim_dir = new StringBuffer(String.valueOf(aim_dir)).append("/").toString();

		String abs_aim_file_name = new StringBuffer(String.valueOf(aim_dir))
				.append(
						aim_file).toString();

		File f = new File(abs_aim_file_name);
		if (!f.exists())
			return false;

		return true;

	}

	/**
	 * The counters and alarm times below are static and shared by every caller of the filename
	 * builders.
	 */
	static Logger log = Logger.getLogger(VoiceFileHelper.class.getName());
	static DriveInfo driveInfo = new DriveInfo();
	static long lastVoiceAlarmTime=0;
	static long f_checkCounter=0;
	static long f_spareCounter=0;
	static long f_checkVoiceDriveCounter=0;

	static long f_FaxCheckCounter=0;
	static long lastFaxAlarmTime=0;

	/**
	 * Keeps "<letter>_it9000.xml" context files in the conf/Catalina/localhost folder in step with
	 * the local drives. Files for drives no longer present are deleted, and missing ones are
	 * copied from the backup folder. Every exception is swallowed without logging.
	 */
	public static void syncContextConfigs()throws Exception{

		try{
		HashMap map = new HashMap();

		/**
		 * 遍历本地磁盘.
		 *
		 */
		ArrayList local_dev = driveInfo.getDriveInfo();
		for (int i = 0; i < local_dev.size(); i++) {
		  OneDrive od = (OneDrive) local_dev.get(i);

		  // Only writable drives count, and A: and B: are always excluded.
		  if (driveInfo.checkIfWritable(od.drive) &&
		     (!od.drive.equalsIgnoreCase("A:") &&
		      !od.drive.equalsIgnoreCase("B:"))) {
		    if(VersionManager.isv() && AP.lang==0
		       ||VersionManager.isv2()&&VP.lang==0 ) {
		      log.info(new StringBuffer("盘符").append(od.drive).toString());
		    }else{
		    log.info(new StringBuffer("drive").append(od.drive).toString());
		    }

		    //把真实的盘符名放入map,等待对照
		    map.put(new StringBuffer().append(od.drive.toLowerCase().subSequence(0,1)).append(
		        "_it9000.xml").toString(),
		            new StringBuffer().append(od.drive.toLowerCase().subSequence(0,1)).append(
		        	"_it9000.xml").toString());

		  }

		}


        String rootpath = SysPara.baseRealParentPath;//webapps/ 

        //8080/cont/webapps/ 
        //8080/cont/
        String webappsPath = rootpath.substring(0,rootpath.lastIndexOf(File.separator)); 
        // Strips the last path segment, then keeps up to the previous separator. A root of
        // "/srv/x/webapps/" gives "/srv/x/webapps" and then "/srv/x/", onto which "/cont…/conf/…"
        // is appended.
        String serverXmlPath = webappsPath.substring(0,webappsPath.lastIndexOf(File.separator)+1);
        //8080/cont/conf/Catalina/localhost/


        String configDir = "";
        String backupDir = "";
		if(VersionManager.isv()){
			configDir = new StringBuffer(String.valueOf(serverXmlPath)).append("/cont/conf/Catalina/localhost/").toString();
			backupDir = new StringBuffer(String.valueOf(serverXmlPath)).append("/cont/conf/Catalina/localhost/backup/").toString();
		}else if(VersionManager.isv2()){
			configDir = new StringBuffer(String.valueOf(serverXmlPath)).append("/cont2/conf/Catalina/localhost/").toString();
			backupDir = new StringBuffer(String.valueOf(serverXmlPath)).append("/cont2/conf/Catalina/localhost/backup/").toString();
		}
		// 两个目录都不存在时改用cont50的目录
		if(!ComUtil.isDirectory(configDir)&&!ComUtil.isDirectory(backupDir)){
			configDir = new StringBuffer(String.valueOf(serverXmlPath)).append("/cont50/conf/Catalina/localhost/").toString();
			backupDir = new StringBuffer(String.valueOf(serverXmlPath)).append("/cont50/conf/Catalina/localhost/backup/").toString();
		}
		// File.list returns null when configDir is not a readable directory. The loop then throws,
		// and the empty catch ends the method.
		String configFiles[] = new File(configDir).list();
		//已经产生的it9000对应的context.xml列表
		HashMap existingItxml = new HashMap();
		for(int i = 0;i<configFiles.length;i++){
			
			//删除不再对应本地盘符的配置文件
			if(!map.containsKey(configFiles[i])&&configFiles[i].indexOf("_it9000.xml")!=-1){
				new File(new StringBuffer(String.valueOf(configDir)).append(configFiles[i]).toString()).delete();

			}else{
				existingItxml.put(configFiles[i],configFiles[i]);
			}
		}
		// Copies from backup each drive file not already in the config folder.
		Iterator ite = map.keySet().iterator();
		while(ite.hasNext()){
			String device = (String)ite.next();
			if(!existingItxml.containsKey(device)){
				ComUtil.copyFile(
						new StringBuffer(String.valueOf(backupDir)).append(device).toString(),
						new StringBuffer(String.valueOf(configDir)).append(device).toString());
			}

		}
	}catch(Exception e){
	}

	}

	/**
	 * 清理临时文件夹
	 *
	 * @param thedate
	 *            按日期隔离的marker
	 * @param dropboxPath
	 *            临时文件夹路径
	 * @throws Exception
	 */
	public void cleanTmpFiles(String thedate, String dropboxPath)
			throws Exception {
		// Follows cleanAsxFiles, but scans dropboxPath + "tmp/". thedate is both a substring
		// filter on names and part of the daily mark key, so different filters are tracked
		// separately.
		long cur = new Date().getTime();
		long diff = 3600 * 24 * 1000 * 2; // took 2 days
		String curDate = DateHelper.getCurDate();
		synchronized (cleanedMarks) {
		if (cleanedMarks.get(new StringBuffer(String.valueOf(curDate))
				.append(thedate).toString()) != null)
			// already cleaned
			return;
		}

		try {

			File dir = new File(new StringBuffer(String.valueOf(dropboxPath))
					.append("tmp/").toString());
			if (!dir.isDirectory()) {
				return;
			}
			String[] filenames = dir.list();
			String fname = "";

			for (int i = 0; i < filenames.length; i++) {
				fname = filenames[i];
				if (fname == null)
					continue;
				if (fname.indexOf(thedate) == -1)
					continue;
				if (fname.indexOf("_") == -1)
					continue;

				// 查找文件名中的时间戳
				String sTim = fname.substring(0, fname.indexOf("_"));
				long tim = Long.valueOf(sTim).longValue();
				if ((cur - tim) >= diff) {
					File f = new File(new StringBuffer(String.valueOf(
							dropboxPath)).append("tmp/").append(filenames[i])
							.toString());
					if (f.exists()) {
						f.delete();
					}
				}
			}

			synchronized (cleanedMarks) {
			if (cleanedMarks.get(new StringBuffer(String.valueOf(curDate))
					.append(thedate).toString()) == null)
				cleanedMarks.put(new StringBuffer(String.valueOf(curDate))
						.append(thedate).toString(),
						new StringBuffer(String.valueOf(curDate)).append(
								thedate).toString());
			}
		} catch (Exception e) {
			log.error(new StringBuffer("CleanAsxFile error:").append(e)
					.toString());

		}
	}

	/**
	 * 返回 tmp/ 文件夹中临时文件名.
	 *
	 * @param extensionName
	 * @param dropboxPath
	 * @return
	 * @throws Exception
	 */
	public String getNewTmpFileName(String extensionName, String dropboxPath)
			throws Exception {
		// Builds "<currentMillis>_<randomLong><extension>". The random long can be negative,
		// giving names like "123_-45.tmp". The millisecond prefix is what cleanTmpFiles parses.
		String filename = new StringBuffer(String.valueOf(String.valueOf(new Date()
				.getTime()))).append("_").append(
						String.valueOf(new Random().nextLong())).append(
								extensionName).toString();

		log.debug(new StringBuffer("getNewTmpFileName filename=").append(
				dropboxPath).append("tmp/").append(filename).toString());

		// dropboxPath must end with a separator, since "tmp/" is appended directly.
		return new StringBuffer(String.valueOf(dropboxPath)).append("tmp/")
				.append(filename).toString();

	}

	/**
	 * 取本地机器名
	 *
	 * @throws Exception
	 */
	public static void buildRegFile( ) throws Exception {

		String ip = null;
		String hostname = null;
		// Lookup failures are logged at debug level only. The placeholders below stand in for any
		// value that was not obtained.
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
			hostname = InetAddress.getLocalHost().getHostName();

			log.debug(new StringBuffer("ip=").append(ip).append(" hostname=")
					.append(hostname).toString());

		} catch (Exception e) {
			log.debug(new StringBuffer("ip=").append(ip).append(" hostname=")
					.append(hostname).append(" buildReg exception=").append(e).toString());

		}

		try {
			if (ip == null) {
				ip = "unknow_ip";
			}
			if (hostname == null) {
				hostname = "unknow_host";
			}

			// RegistryWriter calls run in a fixed order: begin, range entries, hosts, endHosts,
			// server, end, save. The saved file is then copied to its second location.
			RegistryWriter rw = new RegistryWriter(SysPara.baseRealPath);
			rw.begin();

			String value = "";
			if (ip != null) {
				value = ip;
				rw.addRange("Range106", value);
			}
			if (hostname != null) {
				value = hostname;
				rw.addRange("Range107", value);
			}
			value = "localhost";
			rw.addRange("Range108", value);

			value = "127.0.0.1";
			rw.addRange("Range109", value);
			if (ip != null) {
				value = ip;
				rw.addHost(value);
			}
			if (hostname != null) {
				value = hostname;
				rw.addHost(value);
			}
			value = "localhost";
			rw.addHost(value);

			value = "127.0.0.1";
			rw.addHost(value);
			rw.endHosts();

			if (ip != null) {
				rw.writeServer(ip);
			}
			rw.end();
			rw.save();
			ComUtil.copyFile(rw.getFilePath(), rw.getCopyPath());

			log.info("buildRegFile completed!");

		} catch (Exception e) {
			log.error(new StringBuffer("buildRegFile error  exception=")
					.append(e).toString());
		}

	}

	/**
	 * 将audio\pop目录压缩为audio\pop.zip
	 */
	public static void zipPopupDir( ) throws Exception {
		Object i = null;
		Object o = null;

		try {

			// Zips the audio/pop folder into audio/pop.zip under baseRealPath. Any failure is only
			// logged at debug level.
			ComUtil.ZipDir(
					new StringBuffer(String.valueOf(SysPara.baseRealPath))
							.append("audio/pop").toString(),
					new StringBuffer(String.valueOf(SysPara.baseRealPath))
							.append("audio/pop.zip").toString());

		} catch (Exception e) {

			log.debug(new StringBuffer("buildPopupSetup exception=").append(e).toString());

		}

	}
}
