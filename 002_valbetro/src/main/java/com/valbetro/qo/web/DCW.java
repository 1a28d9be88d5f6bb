package com.valbetro.qo.web;

import com.valbetro.qo.util.f;
import com.valbetro.qo.util.g;

import java.sql.Connection;

/**
 * One pooled connection held across the steps of a transaction: mct takes it (in a transaction
 * when asked), gc gives it, ct commits, rt rolls back, remct gives it back after success and
 * relct after a failure.
 */
public class DCW {
	g one = null;
	boolean transaction = false;

	public void mct(String dbid, boolean needTransaction) throws Exception {
		one = f.a(dbid);
		transaction = needTransaction;
		one.a.setAutoCommit(!needTransaction);
	}

	public Connection gc() {
		return one.a;
	}

	public void ct() throws Exception {
		if (transaction)
			one.a.commit();
	}

	public void rt() throws Exception {
		if (transaction)
			one.a.rollback();
	}

	public void remct() throws Exception {
		f.if__2(one);
		one = null;
	}

	public void relct() throws Exception {
		f.a(one);
		one = null;
	}
}
