package com.valbetro.qo.util;

import java.sql.Connection;

/**
 * One connection handed out by the pool f.
 */
public class g {
	public Connection a;
}
