/*
 * Loads conference ids and passwords from v_mconf.xml into a static list of RetryState records. It
 * also tracks which numeric conference each id is bound to and how many channels use it.
 * authenticate checks an id and password pair. assignMconfId binds a number and counts a channel,
 * and incrementChannels adds a channel. releaseMconfId removes one channel and unbinds at zero.
 * getMconfId reads the current binding, or -1 when there is none. All state is static and shared
 * by every caller.
 */
package com.valbetro.voice.common;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MconfManager {
	public static QueryConfig config = null;
	static ArrayList entries = null;

	public static Logger log = Logger.getLogger(MconfManager.class.getName());

	public MconfManager() throws Exception {
		MconfManager.load();
	}

	public static void load() throws Exception {
		// The list is replaced before loading, so a failed load leaves it empty and authenticate
		// then rejects every pair.
		MconfManager.entries = new ArrayList();
		try {
			MconfManager.config = SysPara
					.loadCommonConfig("v_mconf.xml");
			if (MconfManager.config == null) {
				MconfManager.log
						.error("v_mconf.xml电话会议参数初始化失败!");
				return;
			}
		} catch (Exception ex) {
			MconfManager.config = null;
			MconfManager.log
					.error("v_mconf.xml电话会议参数初始化失败!");
			return;
		}

		ArrayList al = MconfManager.config.getAllRows("mconf");
		for (int i = 0; i < al.size(); i++) {
			HashMap hm = (HashMap) al.get(i);

			String s = (String) hm.get("mconf_id");
			String password = (String) hm.get("mconf_pwd");
			// Null ids and passwords are stored as empty strings and surrounding spaces are
			// trimmed, so a row with no password matches only an empty password.
			RetryState a = new RetryState((s == null ? "" : s.trim()), (password == null ? "" : password.trim()));
			MconfManager.entries.add(a);
		}
	}

	public static boolean authenticate(String group_id, String password) {
		if (MconfManager.entries == null) {
			MconfManager.log
					.error("checkconf error due to al is null");
			return false;
		}
		for (int i = 0; i < MconfManager.entries.size(); i++) {
			RetryState a = (RetryState) MconfManager.entries.get(i);
			// A null group_id or password never matches, because equals(null) is false.
			if ((a.key.equals(group_id)) && (a.value.equals(password)))
				return true;
		}
		return false;
	}

	public static void assignMconfId(String mconf_id,int mconfid) {
		if (MconfManager.entries == null) {
			return;
		}
		for (int i = 0; i < MconfManager.entries.size(); i++) {
			RetryState a = (RetryState) MconfManager.entries.get(i);
			// Every entry with this key is updated, not just the first, so duplicate ids are each
			// bound and counted.
			if (a.key.equals(mconf_id)) {
				a.lastIndex = mconfid;
				a.attempts++;
			}
		}
	}

	public static void incrementChannels(String mconf_id) {
		if (MconfManager.entries == null) {
			return;
		}
		for (int i = 0; i < MconfManager.entries.size(); i++) {
			RetryState a = (RetryState) MconfManager.entries.get(i);
			if (a.key.equals(mconf_id)) {
				a.attempts++;
			}
		}
	}

	public static void releaseMconfId(int mconfid) {
		if (MconfManager.entries == null)
			return;
		for (int i = 0; i < MconfManager.entries.size(); i++) {
			RetryState a = (RetryState) MconfManager.entries.get(i);
			// Matches by the bound number, not the id. For example, if an entry bound to 5 has a
			// count of 2, two calls with 5 bring it to 0 and reset the binding to -1.
			if (a.lastIndex == mconfid) {
				a.attempts--;
				if (a.attempts == 0)
					a.lastIndex = -1;
			}
		}
	}

	public static int getMconfId(String mconf_id) {
		if (MconfManager.entries == null) {
			return -1;
		}
		for (int i = 0; i < MconfManager.entries.size(); i++) {
			RetryState a = (RetryState) MconfManager.entries.get(i);
			// Only the first entry with the key is read.
			if (a.key.equals(mconf_id)){
				return a.lastIndex;
			}
		}
		return -1;
	}
	public static void dumpEntries(){
		if (MconfManager.entries == null)
			return;
		for (int i = 0; i < MconfManager.entries.size(); i++) {
			RetryState a = (RetryState) MconfManager.entries.get(i);
			MconfManager.log.debug("mconf_id="+a.key+" mconfId="+a.lastIndex+" chs="+a.attempts );
		}
	}
}
