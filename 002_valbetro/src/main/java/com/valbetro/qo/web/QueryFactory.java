package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.util.QueryConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Builds and runs the SQL of a query config.
 * <p>
 * A query in the query config:
 * <pre>
 * &lt;query query_id="5001"&gt;
 *   &lt;sql&gt;select * from cust&lt;/sql&gt;
 *   &lt;condition code="phone1" sql="phone1 = ?" group="phone"/&gt;
 *   &lt;condition code="phone11" sql="phone1 = ?" group="phone"/&gt;
 *   &lt;condition code="cust_id" sql="cust_id = ?"/&gt;
 *   &lt;orderby&gt;cust_id&lt;/orderby&gt;
 *   &lt;queryid&gt;5001&lt;/queryid&gt;
 * &lt;/query&gt;
 * </pre>
 * A condition applies when the request has a non-blank parameter named by its code; each ? of its
 * sql takes that value. Conditions of one group are joined by or, the rest by and, and the
 * request's _additional_con_ is added as it is. A config without sql runs the request's
 * _statement_ as it is. The queryid list names the queries QueryController runs for it.
 */
public class QueryFactory {
	static Logger log = Logger.getLogger(QueryFactory.class.getName());

	public Select if_(QueryConfig qc, QueryRequestI req, Connection con) {
		return new Select(qc, req, con);
	}

	public Merge for_(QueryConfig qc, QueryRequestI req, Connection con) {
		return new Merge();
	}

	public Rows do_(QueryConfig qc, QueryRequestI req, Connection con) {
		return new Rows();
	}

	/** The rows of one query. */
	public static class Select {
		QueryConfig qc;
		QueryRequestI req;
		Connection con;

		Select(QueryConfig qc, QueryRequestI req, Connection con) {
			this.qc = qc;
			this.req = req;
			this.con = con;
		}

		public ResultSet a() throws Exception {
			ArrayList values = new ArrayList();
			String sql = qc.getValue("sql");
			if (sql == null) {
				sql = req.getParameter("_statement_");
			} else {
				String where = where(qc, req, values);
				String more = req.getParameter("_additional_con_");
				if (more != null && more.trim().length() > 0)
					where += (where.length() > 0 ? " and " : "") + "(" + more + ")";
				if (where.length() > 0)
					sql += (sql.toLowerCase().indexOf(" where ") == -1 ? " where " : " and ") + where;
				String order = qc.getValue("orderby");
				if (order != null)
					sql += " order by " + order;
			}
			log.debug("query " + req.getQid() + ": " + sql + " " + values);
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++)
				ps.setString(i + 1, (String) values.get(i));
			ps.closeOnCompletion();
			return ps.executeQuery();
		}
	}

	/** The rows of the queries in one map, as QueryController gathers them. */
	public static class Merge {
		public HashMap a(HashMap hm) {
			return hm;
		}
	}

	/** The row lists "0", "1", ... of the map, in order. */
	public static class Rows {
		public ArrayList a(HashMap hm) {
			ArrayList al = new ArrayList();
			for (int i = 0; hm.containsKey(String.valueOf(i)); i++)
				al.add(hm.get(String.valueOf(i)));
			return al;
		}
	}

	/**
	 * The where clause of the config's conditions that the request (a QueryRequestI or a
	 * DoRequestI) has values for; the values are added to the list in the order of their ?.
	 */
	public static String where(QueryConfig qc, Object req, ArrayList values) {
		LinkedHashMap terms = new LinkedHashMap();
		LinkedHashMap termValues = new LinkedHashMap();
		qc.beginGetConfig("condition");
		for (int i = 0; qc.fetchOneCondition() != null; i++) {
			String code = qc.getConfigValue("code");
			String value = req instanceof DoRequestI ? ((DoRequestI) req).getParameter(code)
					: ((QueryRequestI) req).getParameter(code);
			if (value == null || value.trim().length() == 0)
				continue;
			String group = qc.getConfigValue("group");
			String key = group == null ? "#" + i : group;
			String sql = qc.getConfigValue("sql");
			if (terms.containsKey(key)) {
				((StringBuffer) terms.get(key)).append(" or ").append(sql);
			} else {
				terms.put(key, new StringBuffer(sql));
				termValues.put(key, new ArrayList());
			}
			for (int k = sql.indexOf('?'); k != -1; k = sql.indexOf('?', k + 1))
				((ArrayList) termValues.get(key)).add(value);
		}
		qc.endGetConfig();
		StringBuffer where = new StringBuffer();
		for (java.util.Iterator it = terms.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			where.append(where.length() > 0 ? " and (" : "(").append(terms.get(key)).append(")");
			values.addAll((ArrayList) termValues.get(key));
		}
		return where.toString();
	}
}
