package com.valbetro.qo.util;

/** A code and its name. */
public class CodeName {
	private String code;
	private String name;

	public CodeName(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
