package com.valbetro.qo.web;

import com.valbetro.qo.sec.ejb.SignOnController;

/**
 * Hands out the qo beans.
 */
public class BeanManager {
	public DCW getDCW() {
		return new DCW();
	}

	public SignOnController getSignOnController() {
		return new SignOnController();
	}
}
