package com.valbetro.qo.web;

/**
 * Hands out the qo beans.
 */
public class BeanManager {
	public DCW getDCW() {
		return new DCW();
	}
}
