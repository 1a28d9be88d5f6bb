package com.valbetro.qo.util;

/** A configuration that cannot be read or lacks what is asked of it. */
public class QueryConfigException extends Exception {
	public QueryConfigException(String msg) {
		super(msg);
	}
}
