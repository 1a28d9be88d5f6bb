package com.valbetro.qo.query.exception;

/** A request parameter that a query cannot use. */
public class InvalidParameterException extends Exception {
	public InvalidParameterException(String msg) {
		super(msg);
	}
}
