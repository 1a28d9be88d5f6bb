/*
 * Stand-in for the jspSmartUpload library (com.jspsmart.upload), which no registry serves. It holds
 * only the members that AgentChannelController.sendFax and NetmapHandler.updateNcr call, and hands
 * the multipart parse on to commons-fileupload.
 */
package com.jspsmart.upload;

import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SmartUpload {
	private HttpServletRequest request;
	private long maxFileSize = -1;
	private Files files = new Files();

	public void initialize(ServletConfig config, HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	/** Parses the multipart body; every file part becomes one File, in the order sent. */
	public void upload() throws Exception {
		ServletFileUpload parser = new ServletFileUpload(new DiskFileItemFactory());
		parser.setFileSizeMax(maxFileSize);
		for (Iterator it = parser.parseRequest(request).iterator(); it.hasNext();) {
			FileItem item = (FileItem) it.next();
			if (!item.isFormField()) {
				files.add(new File(item));
			}
		}
	}

	public Files getFiles() {
		return files;
	}

	/** Saves each file that was chosen into the folder under its own name; returns how many. */
	public int save(String path) throws Exception {
		int count = 0;
		for (int i = 0; i < files.getCount(); i++) {
			File file = files.getFile(i);
			if (file.getFileName().length() > 0) {
				new java.io.File(path).mkdirs();
				file.item.write(new java.io.File(path, file.getFileName()));
				count++;
			}
		}
		return count;
	}
}
