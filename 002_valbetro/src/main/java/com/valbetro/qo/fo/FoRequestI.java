package com.valbetro.qo.fo;

import java.util.Set;

/**
 * A request on a file object (an INI-like text file) by fo id: the action, "_filename_" for the
 * file, "_indexId_" for the segment, and the fields to write.
 */
public interface FoRequestI {
	public String getParameter(String name);

	public void setParameter(String name, Object value);

	public Set keySet();

	public String getFoId();
}
