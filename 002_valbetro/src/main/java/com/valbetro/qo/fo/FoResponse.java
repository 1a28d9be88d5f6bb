package com.valbetro.qo.fo;

import java.util.HashMap;

public class FoResponse implements FoResponseI {
	HashMap hp = new HashMap();

	public Object getParameter(String name) {
		return hp.get(name);
	}

	public void setParameter(String name, Object value) {
		hp.put(name, value);
	}

	public String toString() {
		return hp.toString();
	}
}
