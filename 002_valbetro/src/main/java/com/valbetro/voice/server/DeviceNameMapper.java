/*
 * Converts between device model strings and product names using two static HashMaps filled on
 * first use, one of short product names and one of long ones, both keyed by model. toShortName
 * reads the short table by key. fromShortName scans the values of the short table and then the
 * long table, so a long name also maps back to its model. The tables are built once and never
 * cleared, and an argument found in neither table passes through unchanged.
 */
package com.valbetro.voice.server;

import com.valbetro.v.web.VersionManager;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Translates device model names to product names and back through two lazily built tables keyed by
 * model. For example, "SHT-16B-CT/PCI" has the short name "LC-2116" and the long name
 * "LCall-2116". When VersionManager.getCtypes() starts with "SH", both directions return the input unchanged.
 */
public class DeviceNameMapper {
	/**
	 * Model-to-short-name table; it stays null until initShortNames runs, which both public
	 * methods trigger before reading it.
	 */
	static HashMap shortNames = null;
	/**
	 * Model-to-long-name table; only fromShortName builds and reads it, and only after the short
	 * table gave no match.
	 */
	static HashMap longNames = null;

	// Maps a short or long product name back to its device model; unknown names are returned unchanged.
	public static String fromShortName(String shortName) {
		// This check comes before any table is touched, so in that case neither table is ever
		// built.
		if (VersionManager.getCtypes().startsWith("SH"))
			return shortName;
		if (shortNames == null)
			initShortNames();
		// Reverse lookup is a linear scan over the values, because the tables are keyed by model.
		// Example: "LC-2116" matches the value of key "SHT-16B-CT/PCI", which is returned. If two
		// models share a value, as "SHD-120A-CT/CPCI" and "SHT-120A-CT/CPCI" do with
		// "LC-20120-CPCI", the model returned depends on HashMap iteration order.
		Iterator it = shortNames.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (((String) shortNames.get(key)).equals(shortName))
				return key;
		}
		// The long table is built and scanned only when no short name matched. For example,
		// "LCall-2116" finds nothing in the short table and resolves here to "SHT-16B-CT/PCI".
		if (longNames == null)
			initLongNames();
		it = longNames.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (((String) longNames.get(key)).equals(shortName))
				return key;
		}
		// A null argument never equals any value, so it falls through to here and null is
		// returned.
		return shortName;
	}

	/**
	 * Despite the parameter name, the argument is looked up as a model key, so "SHT-8A/PCI" gives
	 * "LO-2008"; a product name or any unknown string comes back as given.
	 */
	public static String toShortName(String longName) {
		if (VersionManager.getCtypes().startsWith("SH"))
			return longName;
		if (shortNames == null)
			initShortNames();
		// HashMap.get returns null for a missing key, which is the signal to fall back to the
		// argument.
		String shortname = (String) shortNames.get(longName);
		if (shortname != null)
			return shortname;
		return longName;
	}

	/**
	 * Values here need not be unique: "LCall-20120-CPCI" is stored for both SHD-120A-CT/CPCI and
	 * SHT-120A-CT/CPCI.
	 */
	static void initLongNames() {
		longNames = new HashMap();
		longNames.put("SHD-60A-CT/PCI/SS1", "LCall-2060-SS1");
		longNames.put("SHT-16A-CT/PCI", "LCall-2016");
		longNames.put("SHT-16B-CT/PCI", "LCall-2116");
		longNames.put("SHT-16B-CT/PCI/FAX", "LCall-2116-FAX");
		longNames.put("SHT-8A/PCI", "LOffice-2008");
		longNames.put("SHT-8B/PCI", "LCall-2108");
		longNames.put("SHT-8B/PCI/FAX", "LCall-2108-FAX");
		longNames.put("SHT-8C/PCI/FAX", "LCall-2208-FAX");
		longNames.put("SHD-60B-CT/PCI/FAX", "LCall-2160-FAX");
		longNames.put("SHD-60A-CT/PCI/SS7", "LCall-2060-SS7");
		longNames.put("SHD-60A-CT/PCI/ISDN", "LCall-2060-ISDN");
		longNames.put("SHD-30B-CT/PCI/FAX", "LCall-2130-FAX");
		longNames.put("SHD-30A-CT/PCI/SS1", "LCall-2030-SS1");
		longNames.put("SHD-30A-CT/PCI/SS7", "LCall-2030-SS7");
		longNames.put("SHD-30A-CT/PCI/ISDN", "LCall-2030-ISDN");
		longNames.put("SHD-120A-CT/PCI/SS1", "LCall-20120-SS1");
		longNames.put("SHD-120A-CT/PCI/SS7", "LCall-20120-SS7");
		longNames.put("SHD-120A-CT/PCI/ISD", "LCall-20120-ISDN");
		longNames.put("SHN-32A-CT/PCI", "LCallP-2032");
		longNames.put("SHT-16C-CT/PCI/FAX", "LCall-2216-FAX");
		longNames.put("SHT-16C-CT/PCI/EC", "LCall-2216-E");
		longNames.put("SHT-8C/PCI/EC", "LCall-2208-E");
		longNames.put("SHT-120A-CT/PCI", "LCall-20120");
		longNames.put("SHT-16B-CT/CPCI", "LCall-2116-CPCI");
		longNames.put("SHT-16B-CT/CPCI/MP3", "LCall-2116-CPCI-MP3");
		longNames.put("SHT-16B-CT/CPCI/FAX", "LCall-2116-CPCI-FAX");
		longNames.put("SHD-120A-CT/CPCI", "LCall-20120-CPCI");
		longNames.put("SHD-60A-CT/CPCI", "LCall-2060-CPCI");
		longNames.put("SHD-60B-CT/CPCI/FAX", "LCall-2160-CPCI-FAX");
		longNames.put("SHD-30A-CT/CPCI", "LCall-2030-CPCI");
		longNames.put("SHD-240A-CT/CPCI", "LCall-20240-CPCI");
		longNames.put("SHD-240S-CT/CPCI", "LCall-20240S-CPCI");
		longNames.put("SHD-480A-CT/CPCI", "LCall-20480-CPCI");
		longNames.put("SHD-480S-CT/CPCI", "LCall-20480S-CPCI");
		longNames.put("SHD-480C-CT/CPCI", "LCall-22480-CPCI");
		longNames.put("SHD-480C-CT/CPCI/EC", "LCall-22480-CPCI-E");
		longNames.put("SHD-240C-CT/CPCI", "LCall-22240-CPCI");
		longNames.put("SHD-240C-CT/CPCI/EC", "LCall-22240-CPCI-E");

		longNames.put("SHD-240D-CT/PCI", "LCall-23240");
		longNames.put("SHD-240D-CT/PCI/EC", "LCall-23240-E");
		longNames.put("SHD-120D-CT/PCI", "LCall-23120");
		longNames.put("SHD-120D-CT/PCI/EC", "LCall-23120-E");

		longNames.put("SHD-60B-CT/PCI/FJ", "LCall-2160-F");
		longNames.put("ATP-24A/PCI", "LOffice-2024");
		longNames.put("ATP-24A/PCI+", "LOffice-2024-PCI+");

		longNames.put("SHD-30C-CT/PCI", "LCall-2230");
		longNames.put("SHD-60C-CT/PCI", "LCall-2260");
		longNames.put("SHD-60C-CT/PCI/FAX", "LCall-2260-FAX");
		longNames.put("SHD-30C-CT/PCI/FAX", "LCall-2230-FAX");
		longNames.put("SHD-120C-CT/PCI", "LCall-22120");

		longNames.put("SHD-30B-CT/PCI/FJ", "LCall-2130-F");

		longNames.put("SHT-120A-CT/CPCI", "LCall-20120-CPCI");

		longNames.put("SHT-2A/USB", "LCall-2002-USB");
		longNames.put("SHT-4A/USB", "LCall-2004-USB");
		longNames.put("SHT-2B/USB", "LCall-2102-USB");
		longNames.put("SHT-4B/USB", "LCall-2104-USB");

	}

	/**
	 * Holds the same models as the long table except "SHT-2B/USB", so toShortName returns that
	 * model unchanged and fromShortName finds it only through the long name "LCall-2102-USB".
	 */
	static void initShortNames() {
		shortNames = new HashMap();
		shortNames.put("SHD-60A-CT/PCI/SS1", "LC-2060-SS1");
		shortNames.put("SHT-16A-CT/PCI", "LC-2016");
		shortNames.put("SHT-16B-CT/PCI", "LC-2116");
		shortNames.put("SHT-16B-CT/PCI/FAX", "LC-2116-FAX");
		shortNames.put("SHT-8A/PCI", "LO-2008");
		shortNames.put("SHT-8B/PCI", "LC-2108");
		shortNames.put("SHT-8B/PCI/FAX", "LC-2108-FAX");
		shortNames.put("SHT-8C/PCI/FAX", "LC-2208-FAX");

		shortNames.put("SHD-60B-CT/PCI/FAX", "LC-2160-FAX");
		shortNames.put("SHD-60A-CT/PCI/SS7", "LC-2060-SS7");
		shortNames.put("SHD-60A-CT/PCI/ISDN", "LC-2060-ISDN");
		shortNames.put("SHD-30B-CT/PCI/FAX", "LC-2130-FAX");
		shortNames.put("SHD-30A-CT/PCI/SS1", "LC-2030-SS1");
		shortNames.put("SHD-30A-CT/PCI/SS7", "LC-2030-SS7");
		shortNames.put("SHD-30A-CT/PCI/ISDN", "LC-2030-ISDN");
		shortNames.put("SHD-120A-CT/PCI/SS1", "LC-20120-SS1");
		shortNames.put("SHD-120A-CT/PCI/SS7", "LC-20120-SS7");
		shortNames.put("SHD-120A-CT/PCI/ISD", "LC-20120-ISDN");
		shortNames.put("SHN-32A-CT/PCI", "LCP-2032");
		shortNames.put("SHT-16C-CT/PCI/FAX", "LC-2216-FAX");
		shortNames.put("SHT-16C-CT/PCI/EC", "LC-2216-E");
		shortNames.put("SHT-8C/PCI/EC", "LC-2208-E");
		shortNames.put("SHT-120A-CT/PCI", "LC-20120");
		shortNames.put("SHT-16B-CT/CPCI", "LC-2116-CPCI");
		shortNames.put("SHT-16B-CT/CPCI/MP3", "LC-2116-CPCI-MP3");
		shortNames.put("SHT-16B-CT/CPCI/FAX", "LC-2116-CPCI-FAX");
		shortNames.put("SHD-120A-CT/CPCI", "LC-20120-CPCI");
		shortNames.put("SHD-60A-CT/CPCI", "LC-2060-CPCI");
		shortNames.put("SHD-60B-CT/CPCI/FAX", "LC-2160-CPCI-FAX");
		shortNames.put("SHD-30A-CT/CPCI", "LC-2030-CPCI");
		shortNames.put("SHD-240A-CT/CPCI", "LC-20240-CPCI");
		shortNames.put("SHD-240S-CT/CPCI", "LC-20240S-CPCI");
		shortNames.put("SHD-480A-CT/CPCI", "LC-20480-CPCI");
		shortNames.put("SHD-480S-CT/CPCI", "LC-20480S-CPCI");
		shortNames.put("SHD-480C-CT/CPCI", "LC-22480-CPCI");
		shortNames.put("SHD-480C-CT/CPCI/EC", "LC-22480-CPCI-E");
		shortNames.put("SHD-240C-CT/CPCI", "LC-22240-CPCI");
		shortNames.put("SHD-240C-CT/CPCI/EC", "LC-22240-CPCI-E");

		shortNames.put("SHD-240D-CT/PCI", "LC-23240");
		shortNames.put("SHD-240D-CT/PCI/EC", "LC-23240-E");
		shortNames.put("SHD-120D-CT/PCI", "LC-23120");
		shortNames.put("SHD-120D-CT/PCI/EC", "LC-23120-E");

		shortNames.put("SHD-60B-CT/PCI/FJ", "LC-2160-F");
		shortNames.put("ATP-24A/PCI", "LO-2024");
		shortNames.put("ATP-24A/PCI+", "LO-2024-PCI+");

		shortNames.put("SHD-30C-CT/PCI", "LC-2230");
		shortNames.put("SHD-60C-CT/PCI", "LC-2260");
		shortNames.put("SHD-60C-CT/PCI/FAX", "LC-2260-FAX");
		shortNames.put("SHD-30C-CT/PCI/FAX", "LC-2230-FAX");
		shortNames.put("SHD-120C-CT/PCI", "LC-22120");

		shortNames.put("SHD-30B-CT/PCI/FJ", "LC-2130-F");

		shortNames.put("SHT-120A-CT/CPCI", "LC-20120-CPCI");

		shortNames.put("SHT-2A/USB", "LC-2002-USB");
		shortNames.put("SHT-4A/USB", "LC-2004-USB");
		shortNames.put("SHT-4B/USB", "LC-2104-USB");
	}
}
