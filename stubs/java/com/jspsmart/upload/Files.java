/*
 * Stand-in for jspSmartUpload's Files (see SmartUpload): the uploaded files in the order sent.
 */
package com.jspsmart.upload;

import java.util.ArrayList;

public class Files {
	private ArrayList files = new ArrayList();

	void add(File file) {
		files.add(file);
	}

	int getCount() {
		return files.size();
	}

	public File getFile(int index) {
		return (File) files.get(index);
	}
}
