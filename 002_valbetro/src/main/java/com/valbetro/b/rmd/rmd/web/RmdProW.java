package com.valbetro.b.rmd.rmd.web;

import com.valbetro.util.CRequest;

import java.util.ArrayList;

/**
 * Reminders: offers the operator notices that found no seat online (MqW.pending) again, each time
 * MsgServerThread checks (every 150 s).
 */
public class RmdProW {
	/**
	 * One pass; returns the number of notices still waiting.
	 */
	public int rofcr() throws Exception {
		ArrayList todo;
		synchronized (MqW.pending) {
			todo = new ArrayList(MqW.pending);
			MqW.pending.clear();
		}
		for (int i = 0; i < todo.size(); i++) {
			CRequest mq = (CRequest) todo.get(i);
			if (!MqW.pop(mq)) {
				synchronized (MqW.pending) {
					MqW.pending.addLast(mq);
				}
			}
		}
		return MqW.pending.size();
	}
}
