package com.valbetro.v.msg.common;

import com.valbetro.util.CRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The "Msgfile" executer: the records a call flow submits as file messages (sendMsgFile,
 * MsgServerThread.queueMsgfile), handed over a batch for each id, are added as lines to
 * &lt;id&gt;.txt in the "file" folder of fo_bmsg.
 */
public class MsgFileExecuter implements MsgExecuterI {
	static Logger log = Logger.getLogger(MsgFileExecuter.class.getName());
	MsgFileManager files = null;

	public void addMsgDB(CRequest req) {
		try {
			if (files == null) {
				files = new MsgFileManager();
				files.init("file", "fo_bmsg");
			}
			ArrayList list = (ArrayList) req.getParameter("CRequestAll");
			Writer out = new OutputStreamWriter(new FileOutputStream(new File(files.dir, req.getParameter("id") + ".txt"), true), "UTF-8");
			try {
				for (int i = 0; i < list.size(); i++)
					out.write(((CRequest) list.get(i)).getParameter("memo") + "\r\n");
			} finally {
				out.close();
			}
		} catch (Exception e) {
			log.error("msgfile write error! " + e + " id=" + req.getParameter("id"));
		}
	}

	public void addRcvMsgDB(CRequest req) {
	}

	public void runSendOnce() {
	}

	public void runSendOnce(Object o1, Object o2) {
	}

	public void runRcvOnce() {
	}

	public String getBal() {
		return null;
	}
}
