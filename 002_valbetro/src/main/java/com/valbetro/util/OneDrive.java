package com.valbetro.util;

/** One drive of the machine: its name, type code, total and free bytes. */
public class OneDrive {
	public String drive;
	public String driveType;
	public long totalSize;
	public long freeSize;

	public OneDrive(String drive, String driveType, long totalSize, long freeSize) {
		this.drive = drive;
		this.driveType = driveType;
		this.totalSize = totalSize;
		this.freeSize = freeSize;
	}
}
