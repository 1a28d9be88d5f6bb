package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;

/**
 * A query by id: the query id, its parameters and its config.
 */
public interface QueryRequestI {
	public String getParameter(String name);

	public void setParameter(String name, Object value);

	public void removeParameter(String name);

	public String getQid();

	public String getDbId() throws Exception;

	public QueryConfig getQueryConfig() throws Exception;
}
