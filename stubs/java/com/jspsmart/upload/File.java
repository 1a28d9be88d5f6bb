/*
 * Stand-in for jspSmartUpload's File (see SmartUpload): one uploaded file, held by commons-fileupload.
 */
package com.jspsmart.upload;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;

public class File {
	final FileItem item;

	File(FileItem item) {
		this.item = item;
	}

	/** The name without the client's folders; "" when no file was chosen. */
	public String getFileName() {
		return item.getName() == null ? "" : FilenameUtils.getName(item.getName());
	}

	public int getSize() {
		return (int) item.getSize();
	}
}
