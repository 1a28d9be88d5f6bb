package com.valbetro.qo.fo;

import com.valbetro.qo.util.MyHashMap;

import java.util.Set;

/**
 * A fo request made in the program.
 */
public class FoRequestLocal implements FoRequestI {
	String foId;
	MyHashMap hp = new MyHashMap();

	public FoRequestLocal(String foId) {
		this.foId = foId;
	}

	public String getParameter(String name) {
		return (String) hp.get(name);
	}

	public void setParameter(String name, Object value) {
		hp.put(name, value == null ? null : value.toString());
	}

	public Set keySet() {
		return hp.keySet();
	}

	public String getFoId() {
		return foId;
	}

	public String toString() {
		return foId + hp;
	}
}
