package com.valbetro.qo.sec.ejb;

import com.valbetro.qo.util.MyHashMap;

import java.io.Serializable;

/**
 * The signed-on operator, kept in the session as LOGININFO: id, password as typed, area, role,
 * and the operator's row (hp).
 */
public class LoginInfo implements Serializable {
	public String code_oper = null;
	public String passwd = null;
	public String code_area = null;
	public String code_role = null;
	public MyHashMap hp = new MyHashMap();

	public Object get(String key) {
		return hp == null ? null : hp.get(key);
	}

	public String toString() {
		return "oper=" + code_oper + " area=" + code_area + " role=" + code_role;
	}
}
