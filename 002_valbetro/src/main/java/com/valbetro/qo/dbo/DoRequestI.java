package com.valbetro.qo.dbo;

import com.valbetro.qo.util.QueryConfig;

/**
 * An insert or update by do id: the do id, the action and the values.
 */
public interface DoRequestI {
	public String getParameter(String name);

	public void setParameter(String name, Object value);

	public String getDoId();

	public String getDbId() throws Exception;

	public QueryConfig getDoConfig() throws Exception;
}
