package com.valbetro.voice.common;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes v.reg, a registry file for the seats' browsers: the server's addresses as trusted-site
 * ranges and domains, and the server address the popup client reads. save() writes it under the
 * given directory; getCopyPath is its place in the popup client folder audio/pop.
 */
public class RegistryWriter {
	static final String ZONES = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\ZoneMap\\";
	String dir;
	StringBuffer text = new StringBuffer();

	public RegistryWriter(String dir) {
		this.dir = dir;
	}

	public void begin() {
		text.append("REGEDIT4\r\n\r\n");
	}

	/** A trusted-site range (zone 2) for one address. */
	public void addRange(String name, String host) {
		text.append("[").append(ZONES).append("Ranges\\").append(name).append("]\r\n");
		text.append("\":Range\"=\"").append(host).append("\"\r\n");
		text.append("\"http\"=dword:00000002\r\n\r\n");
	}

	/** A trusted-site domain (zone 2). */
	public void addHost(String host) {
		text.append("[").append(ZONES).append("Domains\\").append(host).append("]\r\n");
		text.append("\"http\"=dword:00000002\r\n");
	}

	public void endHosts() {
		text.append("\r\n");
	}

	public void writeServer(String ip) {
		text.append("[HKEY_CURRENT_USER\\Software\\v\\pop]\r\n");
		text.append("\"server\"=\"").append(ip).append("\"\r\n\r\n");
	}

	public void end() {
		text.append("\r\n");
	}

	public void save() throws Exception {
		Writer w = new OutputStreamWriter(new FileOutputStream(getFilePath()), "GB2312");
		w.write(text.toString());
		w.close();
	}

	public String getFilePath() {
		return dir + "v.reg";
	}

	public String getCopyPath() {
		return dir + "audio/pop/v.reg";
	}
}
