package com.valbetro.v.web;

/**
 * A business action run for a V request; it fills the response and returns 0 on success.
 */
public interface VBizExecuterI {
	public int execute(VRequest req, VResponse rep) throws Exception;
}
