package com.valbetro.qo.sec.ejb;

import javax.servlet.http.HttpServletRequest;

/**
 * An application's own sign-on step, named by app-login-class in signon-config.xml and run by
 * SignOnFilter after the core sign-on.
 */
public interface SignOnControllerI {
	public boolean authenticate(LoginInfo sec, HttpServletRequest request) throws Exception;

	public boolean signOut(LoginInfo sec, HttpServletRequest request) throws Exception;

	public boolean isLogon(LoginInfo sec, HttpServletRequest request) throws Exception;
}
