/*
 * Offers single-value, single-row and multi-row query calls under descriptive names, each passing
 * its arguments unchanged to one shared delegate created in the constructor.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;

import d.h;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Query service
 * 
 */
public class QueryService {
	/**
	 * Stays null if its construction throws, in which case every method below throws
	 * NullPointerException.
	 */
	h delegate = null;
	
	static Logger LOG = Logger.getLogger(QueryService.class.getName());

	public QueryService() {
		try {
			delegate = new h();
		} catch (Exception e) {
			LOG.error("QueryService construnction Err! \t");
		}
	}

	/**
	 * 取得DB中某个字段的值
	 */

	public String getOneFieldValueTran(QueryRequestI aReq, Connection con,
			String fieldName) throws Exception {
		return delegate.a(aReq, con, fieldName);
	}

	public String getOneFieldValue(QueryRequestI aReq, String fieldName)
			throws Exception{
		return delegate.a(aReq, fieldName);
	}
	
	public MyHashMap getOneRowValueTran(QueryRequestI aReq, Connection con,
			String fieldName) throws Exception {
		return delegate.if_(aReq, con, fieldName);
	}

	public MyHashMap getOneRowValue(QueryRequestI aReq) throws Exception {
		return delegate.a(aReq);
	}

	public ArrayList getMultipleRows(QueryRequestI aReq) throws Exception {
		return delegate.if__2(aReq);
	}
	
	public ArrayList getMultipleRowsSplit(QueryRequestI aReq) throws Exception {
		return delegate.do_(aReq); 
	}
	
	public ArrayList getMultipleRowsTran(QueryRequestI aReq, Connection con)
			throws Exception {
		return delegate.a(aReq, con);
	}

	/**
	 * Hands the connection to the delegate, which getCon later reads back.
	 */
	public void setCon(Connection con) {
		delegate.a( con);
	}

	public Connection getCon() {
		return delegate.a();
	}

}
