/*
 * Runs a composite query: for each sub-query id in the request's main configuration it loads that
 * sub-query's configuration, obtains a ResultSet and turns each row into a MyHashMap keyed by
 * column name with a 1-based __qo_seq__ number. The per-sub-query row lists are gathered in a
 * HashMap keyed "0", "1" and so on, then passed through two QueryFactory steps built from the main
 * configuration, whose result is returned. query wraps this with openConnection and a cleanup
 * call, while queryWithConnection runs on a connection the caller supplies.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.query.exception.InvalidParameterException;
import com.valbetro.qo.util.DField;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigException;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.util.f;
import com.valbetro.qo.util.g;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class QueryController implements java.io.Serializable {
	private Connection con = null;

	/**
	 * Database id the current oneCon was opened for; "" means none is held.
	 */
	private String db_id = "";

	private g oneCon = null;

	private QueryConfig qc;

	/**
	 * qc, mainqc and req are overwritten on every queryWithConnection call.
	 */
	private QueryConfig mainqc;

	private QueryRequestI req;

	QueryFactory qf = null;

	static Logger LOG = Logger.getLogger(QueryController.class
			.getName());

	public QueryController() {
		qf = new QueryFactory();
	}

	/**
	 * method: setConnection() 获取外部已创建连接
	 * 
	 * @param externalCon
	 */
	public void setConnection(Connection externalCon) {
		this.con = externalCon;
	}

	/**
	 * method: getConnection() 取得连接
	 * 
	 */
	public Connection getConnection() {
		return this.con;
	}
	public ArrayList queryIf(QueryRequestI inputData)
			throws QueryConfigException, InvalidParameterException,
			Exception {
		
		return null;
	}
	public ArrayList query(QueryRequestI inputData)
			throws QueryConfigException, InvalidParameterException, Exception {
		ArrayList rowList = null;

		// On success the connection goes through removeConnection, on failure through
		// releaseConnection before the exception is rethrown; either way oneCon ends up null.
		openConnection(inputData.getDbId());
		Connection externalCon = this.con;

		try {
			rowList = queryWithConnection(inputData, externalCon);
		} catch (Exception e) {
			LOG.debug("querycontrollbean releaseConnection");
			releaseConnection();
			throw e;
		}

		removeConnection();
		return rowList;
	}

	public ArrayList queryWithConnection(QueryRequestI inputData,
			Connection externalCon) throws QueryConfigException,
			InvalidParameterException, Exception {

		int i, j;
		String cp = null;
		cp = (String) inputData.getParameter("_log_");
		// The logger is static, so "_log_" = "0" lowers logging to INFO for every instance, and
		// any other value, including none, sets DEBUG.
		if (cp != null && cp.equals("0"))
			LOG.setLevel(Level.INFO);
		else
			LOG.setLevel(Level.DEBUG);
		HashMap hm = new HashMap();
		ArrayList newRowList = null;
		ArrayList rowList = new ArrayList();
		ResultSet dbResultSet = null;
		ResultSetMetaData rsm = null;

		MyHashMap hms = null;
		String fullname = null;
		DField df = null;
		String value;
		String coderole = (String) inputData.getParameter("_code_role_");
		req = inputData;
		mainqc = req.getQueryConfig();

		req.setParameter("query_id", req.getQid());
		mainqc.beginGetQueryId();
		i = 0;// i: index of querylist of main query
		// i counts sub-queries, so with two ids their row lists are stored under "0" and "1".
		while (mainqc.fetchOneQueryId() != null) {
			qc = SysPara.loadQoConfig(mainqc.getQueryId());
			dbResultSet = qf.if_(qc, req, externalCon).a();
			try {
			rsm = dbResultSet.getMetaData();

			newRowList = new ArrayList();
			for (j = 0; dbResultSet.next(); j++) {
				hms = new MyHashMap();
				// __qo_seq__ row numbers begin from 1
				hms.put("__qo_seq__", String.valueOf(j + 1));
				for (int ii = 1; ii <= rsm.getColumnCount(); ii++) {
					fullname = rsm.getColumnName(ii);
					value = (String) dbResultSet.getString(fullname);
					// Columns ending in "_df" are built into a DField and passed the row map
					// instead of going through resolveRole.
					if (fullname.endsWith("_df")) {
						df = new DField(fullname, value);
						df.a(hms);
					}

					else {
						hms.put(fullname, resolveRole(qc, coderole, fullname,
								value));
					}

				}
				newRowList.add(hms);
			}
			if (j == 0) {
				LOG.debug("querycontrollbean i=0 , no rows retrieved. ");
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("querycontrollbean " + j + " rows retrieved!");
				}
			}
			} finally {
			// Closing in finally, with close errors swallowed, frees the ResultSet even when row
			// building throws, without hiding that exception.
			try {
				if (dbResultSet != null) {
					dbResultSet.close();
				}
			} catch (Exception e) {
			}
			}

			hm.put(String.valueOf(i++), newRowList);

		}
		mainqc.endGetQueryId();
		// The gathered per-sub-query lists feed the first step, and its HashMap result feeds the
		// second, which yields the returned rows.
		HashMap hm_for = qf.for_(mainqc, req, externalCon).a(hm);
		rowList = qf.do_(mainqc, req, externalCon).a(hm_for);
		return rowList;
	}

	/**
	 * Returns "_NA_" when the field's role list does not contain the given
	 * role, otherwise the value itself.
	 */
	private String resolveRole(QueryConfig qc, String coderole, String code,
			String value) throws Exception {
		// With no role in the request every value is kept. Otherwise, for role list "admin,user"
		// and coderole "user", ",admin,user," contains ",user" and the value stays; for coderole
		// "guest" it becomes "_NA_".
		qc.beginGetField();

		int i = 0;
		String temrole = null;
		String fcode = null;
		if (coderole == null)
			return value;
		String temrole1 = null;
		String resolved = null;
		while (qc.fetchOneField() != null) {
			fcode = qc.getFieldCode();
			// Every configured field is scanned, and once any field with this code denies the role
			// the result stays "_NA_".
			if (fcode != null && fcode.equals(code)) {
				temrole = qc.getFieldValue("role");
				if (temrole != null && temrole.trim().length() > 0) {
					if (!temrole.trim().endsWith(",")) {
						temrole1 = temrole.trim() + ",";
					} else {
						temrole1 = temrole.trim();
					}
					if (("," + temrole1).indexOf("," + coderole) == -1) {
						resolved = "_NA_";
					}
				}

			}
		}
		qc.endGetField();
		return resolved == null ? value : resolved;
	}

	/**
	 * Switching from id "a" to "b" drops the held connection first, so the null check below opens
	 * a new one; asking for the same id again reuses oneCon.
	 */
	public synchronized void openConnection(String dbid) throws Exception {
		if (!db_id.equals(dbid)) {
			removeConnection();
			db_id = "";
		}
		if (oneCon == null) {
			oneCon = f.a(dbid);

			db_id = dbid;
			con = oneCon.a;
		}
	}

	private void removeConnection() {
		try {
			f.if__2(oneCon);
			oneCon = null;
		} catch (Exception e) {
			// oneCon is cleared even on error, so openConnection will not reuse it.
			oneCon = null;
			LOG.error("querycontrollbean removeConnection error: "
					+ e.getMessage());
		}
	}

	private void releaseConnection() {
		try {
			f.a(oneCon);
			oneCon = null;
		} catch (Exception e) {
			oneCon = null;
			LOG.error("querycontrollbean releaseConnection error: "
					+ e.getMessage());
		}
	}

	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable t) {
		}

		try {
			// A connection still held when the object is collected goes through the same call
			// removeConnection uses, with errors ignored.
			if (oneCon != null) {
				LOG.debug("querycontrollbean finalized releaseConnection oneCon: "
								+ oneCon);
				f.if__2(oneCon);
			}
		} catch (Exception e) {
		}
	}

}
