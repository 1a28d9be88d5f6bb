package com.valbetro.qo.web;

import com.valbetro.qo.util.SysPara;

import java.io.File;

/**
 * Attachments, kept in module folders under SysPara.attachPath.
 */
public class FileBean {
	/**
	 * The module folder under the attachment path that holds the file (itself or its .tif
	 * rendering), "" when none does.
	 */
	public String getFilemodule(String fileName) {
		File[] dirs = new File(SysPara.attachPath).listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++)
			if (dirs[i].isDirectory() && (new File(dirs[i], fileName).exists()
					|| new File(dirs[i], fileName + ".tif").exists()))
				return dirs[i].getName();
		return "";
	}
}
