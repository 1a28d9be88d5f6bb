/*
 * Writes an ASX 3.0 playlist as GB2312 text to a new file under path plus "audio/", with a name
 * built from time, host hash and a random number. Callers choose the element order by calling
 * writeHeader, writeTitle, openEntry, writeRef, closeEntry and the others; nothing checks that
 * order. finish writes the closing tag and closes the streams, so it must be the last call. Every
 * text value is escaped for XML markup characters before it is written.
 */
package com.valbetro.voice.common;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.Logger;

public class AsxWriter {
	FileOutputStream output = null;
	Writer writer = null;
	String fileName = null;

	static Logger log = Logger.getLogger(AsxWriter.class.getName());

	private static final Random random = new Random();

	/**
	 * Null passes through unchanged. "&" is replaced first so the ampersands of entities added
	 * later are not escaped again; for example, a<b becomes a&lt;b.
	 */
	private static String escape(String s) {
		if (s == null) {
			return s;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	public AsxWriter(String host, String path) throws Exception {
		// The name is built as millis_absHostHash_randomLong.asx, with the random part drawn from
		// a shared generator. The random long may be negative, so the name can contain "-".
		this.fileName = String.valueOf(new Date().getTime()) + "_"
				+ String.valueOf(Math.abs(host.hashCode())) + "_"
				+ String.valueOf(random.nextLong())
				+ ".asx";
		log.debug("filename=" + path + "audio/" + this.fileName);
		// path must already end with a separator, because "audio/" is appended directly after it.
		this.output = new FileOutputStream(path +"audio/"+ this.fileName);
		// Characters that GB2312 cannot encode do not fail the write; the writer substitutes them.
		this.writer = new OutputStreamWriter(this.output, "GB2312");
	}

	public String getFileName() {
		return this.fileName;
	}

	public void writeHeader() throws Exception {
		this.writer.write("<ASX version = \"3.0\">\n");
	}

	public void writeTitle(String t) throws Exception {
		String tmp = "<TITLE>" + escape(t) + "</TITLE> \n";
		this.writer.write(tmp);
	}

	public void writeAuthor(String t) throws Exception {
		String tmp = "<AUTHOR>" + escape(t) + "</AUTHOR> \n";
		this.writer.write(tmp);

	}

	public void writeCopyright(String t) throws Exception {
		String tmp = "<COPYRIGHT>" + escape(t) + "</COPYRIGHT> \n";
		this.writer.write(tmp);
	}

	public void openEntry() throws Exception {
		this.writer.write("   <Entry> \n");
	}

	/**
	 * Writes exactly what writeTitle writes; callers use it inside an entry.
	 */
	public void addTitle(String title) throws Exception {
		this.writeTitle(title);
	}

	public void addCopyright(String t) throws Exception {
		this.writeCopyright(t);

	}

	public void writeRef(String refhref) throws Exception {
		String tmp = "<Ref href = \"" + escape(refhref) + "\" />\n";
		this.writer.write(tmp);
	}

	public void closeEntry() throws Exception {
		this.writer.write("    </Entry>\n");
	}

	/**
	 * Closing the writer pushes its buffered text into the file, so text written before this call
	 * reaches disk only here; any write after finish fails.
	 */
	public void finish() throws Exception {
		this.writer.write(" </ASX>\n");
		this.writer.close();
		this.output.flush();
		this.output.close();
	}
}
