package d;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.util.f;
import com.valbetro.qo.util.g;
import com.valbetro.qo.web.QueryFactory;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

/**
 * The engine behind QueryService: runs a query by id (QueryFactory) and gives its rows as
 * MyHashMaps keyed by column name. Without a connection from the caller (the Tran methods or
 * a(Connection)) each call takes one from the pool f.
 */
public class h {
	Connection con = null;

	/** The field of the first row, null when there is none. */
	public String a(QueryRequestI req, Connection con, String fieldName) throws Exception {
		MyHashMap row = if_(req, con, fieldName);
		return row == null ? null : row.get2(fieldName);
	}

	public String a(QueryRequestI req, String fieldName) throws Exception {
		return a(req, con, fieldName);
	}

	/** The first row, null when there is none. */
	public MyHashMap if_(QueryRequestI req, Connection con, String fieldName) throws Exception {
		ArrayList rows = (ArrayList) run(req, con, 0, 1).get(0);
		return rows.size() == 0 ? null : (MyHashMap) rows.get(0);
	}

	public MyHashMap a(QueryRequestI req) throws Exception {
		return if_(req, con, null);
	}

	/** Element 0 holds all the rows. */
	public ArrayList if__2(QueryRequestI req) throws Exception {
		return run(req, con, 0, Integer.MAX_VALUE);
	}

	/**
	 * One page (parameter _page_, from 1) of SysPara.pageRows rows in element 0; element 1 holds
	 * the count of all rows.
	 */
	public ArrayList do_(QueryRequestI req) throws Exception {
		String p = req.getParameter("_page_");
		int page = p == null || p.trim().length() == 0 ? 1 : Integer.parseInt(p.trim());
		return run(req, con, (page - 1) * SysPara.pageRows, SysPara.pageRows);
	}

	public ArrayList a(QueryRequestI req, Connection con) throws Exception {
		return run(req, con, 0, Integer.MAX_VALUE);
	}

	public void a(Connection con) {
		this.con = con;
	}

	public Connection a() {
		return con;
	}

	/**
	 * Rows from..from+max-1 in element 0, the count of all rows in element 1.
	 */
	ArrayList run(QueryRequestI req, Connection con, int from, int max) throws Exception {
		g one = null;
		if (con == null) {
			one = f.a(req.getDbId());
			con = one.a;
		}
		ArrayList rows = new ArrayList();
		int n = 0;
		try {
			ResultSet rs = new QueryFactory().if_(req.getQueryConfig(), req, con).a();
			ResultSetMetaData md = rs.getMetaData();
			for (; rs.next(); n++) {
				if (n < from || n >= from + max)
					continue;
				MyHashMap row = new MyHashMap();
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnLabel(i), rs.getString(i));
				rows.add(row);
			}
			rs.close();
		} catch (Exception e) {
			if (one != null)
				f.a(one);
			throw e;
		}
		if (one != null)
			f.if__2(one);
		ArrayList al = new ArrayList();
		al.add(rows);
		al.add(String.valueOf(n));
		return al;
	}
}
