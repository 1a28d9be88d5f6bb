package com.valbetro.qo.dbo;

/**
 * What a do request gives back, such as the keys generated for "自动" (key_generated, or
 * key_N_generated for row N of a batchInsert).
 */
public interface DoResponseI {
	public String getParameter(String name);

	public void setParameter(String name, String value);
}
