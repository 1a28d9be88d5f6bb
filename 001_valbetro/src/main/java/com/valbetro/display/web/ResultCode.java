package com.valbetro.display.web;

/**
 * A result given as a code (LicenseProbe).
 */
public interface ResultCode {
	public int getCode();
}
