package com.valbetro.qo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Connection pool. The database is the MS Access file SysPara.dbpath under
 * SysPara.baseRealParentPath, opened through UCanAccess with SysPara.dbuser/dbpwd; a missing file
 * is created and filled from WEB-INF/db/schema.sql. Up to SysPara.maxDBConnection idle
 * connections are kept.
 */
public class f {
	static Logger log = Logger.getLogger(f.class.getName());

	static LinkedList idle = new LinkedList();

	static String idleFile = null;

	/**
	 * A connection for the db id (every id names the same database).
	 */
	public static synchronized g a(String dbid) throws Exception {
		String file = SysPara.baseRealParentPath + SysPara.dbpath;
		if (!file.equals(idleFile)) {
			while (!idle.isEmpty())
				close((g) idle.removeFirst());
			idleFile = file;
		}
		if (!idle.isEmpty())
			return (g) idle.removeFirst();
		g one = new g();
		one.a = open(file);
		return one;
	}

	/**
	 * Gives a connection back after success.
	 */
	public static synchronized void if__2(g one) throws Exception {
		if (one == null || one.a == null)
			return;
		if (!one.a.getAutoCommit())
			one.a.setAutoCommit(true);
		if (idle.size() < SysPara.maxDBConnection)
			idle.add(one);
		else
			close(one);
	}

	/**
	 * Gives a connection back after a failure: its work is rolled back and it is closed.
	 */
	public static synchronized void a(g one) throws Exception {
		if (one == null || one.a == null)
			return;
		try {
			if (!one.a.getAutoCommit())
				one.a.rollback();
		} finally {
			close(one);
		}
	}

	static void close(g one) {
		try {
			one.a.close();
		} catch (Exception e) {
			log.error("db connection close error " + e);
		}
	}

	static Connection open(String file) throws Exception {
		File db = new File(file);
		boolean fresh = !db.exists();
		if (fresh && db.getParentFile() != null)
			db.getParentFile().mkdirs();
		Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
		Connection con = DriverManager.getConnection("jdbc:ucanaccess://" + db.getAbsolutePath()
				+ ";newdatabaseversion=V2003", SysPara.dbuser, SysPara.dbpwd);
		if (fresh) {
			log.info("creating database " + file);
			Statement st = con.createStatement();
			String[] sqls = readSchema().split(";");
			for (int i = 0; i < sqls.length; i++)
				if (sqls[i].trim().length() > 0)
					st.execute(sqls[i]);
			st.close();
		}
		return con;
	}

	static String readSchema() throws Exception {
		Reader in = new InputStreamReader(new FileInputStream(SysPara.baseRealPath
				+ "WEB-INF/db/schema.sql"), "UTF-8");
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[4096];
		for (int n; (n = in.read(buf)) > 0;)
			sb.append(buf, 0, n);
		in.close();
		return sb.toString().replaceAll("(?m)^--.*$", "");
	}
}
