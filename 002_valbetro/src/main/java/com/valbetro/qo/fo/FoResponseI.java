package com.valbetro.qo.fo;

/**
 * What a fo request gives back: "ArrayList" for batchRead.
 */
public interface FoResponseI {
	public Object getParameter(String name);

	public void setParameter(String name, Object value);
}
