/*
 * Resolves a dialed number to a location id using static in-memory tables: mobile prefixes of six
 * and seven digits, plus area codes. loadCaches fills these tables from the qo_m6, qo_m7 and
 * code_city queries, and getLocation and getLocationName read them, so lookups return the fallback
 * id until a load has run. rebuildPrefixTables and rebuildPrefixTablesByCode derive the prefix
 * tables from qo_mobile rows and then replace the contents of the m6 and m7 tables. Each full
 * block of ten seven-digit codes that share six digits and one location becomes a single six-digit
 * entry. updateLocations matches qo_mobile rows to code_city rows by city and province names and
 * writes the matched location id back.
 */
package com.valbetro.voice.common;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.Crypt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class MobileLocator
{
	/**
	 * Only read in a log line in loadCaches; nothing in this class changes it.
	 */
	static int initCount = 0;
	// 区号（3或4位）对应的location
	static HashMap areaCodes = new HashMap();
	// location对应的code_city行
	static HashMap locationRows = new HashMap();
	// 手机号前7位
	static HashMap prefix7Locations = new HashMap();
	// 手机号前6位
	static HashMap prefix6Locations = new HashMap();
	// 按号码整理时的7位号码location
	static HashMap codeLocations = new HashMap();
	// 以0结尾的号码对应的同号段号码列表
	static HashMap codeGroups = new HashMap();

	/**
	 * State of the open group in rebuildPrefixTables: the code ending in 0 that opened it, its
	 * six-digit prefix and its location. All three are null when no group is open, and addToGroup
	 * reads and resets them too.
	 */
	static String pendingCode = null;
	static String pendingPrefix = null;
	static String pendingLocation = null;

	/**
	 * One shared service runs every write in this class: the deletes, the inserts and the updates.
	 */
	static DoService dbService = new DoService();
	
	/**
	 * Numbers starting with 13, 15 or 18, with or without a leading 0, are mobiles: the 0 is
	 * dropped, and at least 11 characters must remain before the prefix lookup. Other numbers
	 * starting with 0 go to the area-code table. For example, "013512345678" becomes
	 * "13512345678", which is then looked up as "135123" and then "1351234".
	 */
	public static String getLocation(String callerId, String telephone)
	{
		String location = null;
		
		// "100100" is the single fallback id, returned for null, for numbers that are too short
		// and for any miss.
		if(telephone == null) return "100100";
		
		if(telephone.startsWith("013"))
		{
			telephone = telephone.substring(1);
			if(telephone.length()<11) return "100100";
			location = lookupCodeLocation(telephone);

		}
		else if (telephone.startsWith("13"))
		{
			if(telephone.length()<11) return "100100";
			location = lookupCodeLocation(telephone);
		}
		else if (telephone.startsWith("015"))
		{
			telephone = telephone.substring(1);
			if(telephone.length()<11) return "100100";
			location = lookupCodeLocation(telephone);

		}
		else if (telephone.startsWith("15"))
		{
			if(telephone.length()<11) return "100100";
			location = lookupCodeLocation(telephone);
		}
		else if (telephone.startsWith("018"))
		{
			telephone = telephone.substring(1);
			if(telephone.length()<11) return "100100";
			location = lookupCodeLocation(telephone);
		}
		else if (telephone.startsWith("18"))
		{
			if(telephone.length()<11) return "100100";
			location = lookupCodeLocation(telephone);
		}
		else if (telephone.startsWith("0"))
			location = getAreaLocation(telephone);
		else
		{
			// A number without a leading 0 carries no area code, so the caller's id decides the
			// location. The "888888" suffix guarantees getAreaLocation enough characters for its
			// four-character substring.
			location = getAreaLocation(callerId+"888888");
		}
		log.debug("getLocation phone="+telephone+" loc="+location);
		return location;
	}
	
	// 按区号前3位或前4位查location
	static String getAreaLocation(String callerOrCalledId)
	{
		// A three-character match wins before a four-character one. "0351234" is tried as "035"
		// first and as "0351" only if "035" is absent.
		log.debug("getAreaLocation phone="+callerOrCalledId);
		// Pads inputs of three characters or fewer to at least four, so the substring(0,4) below
		// cannot run past the end.
		if(callerOrCalledId.length()<=3) callerOrCalledId+="8888";
		String code3 = callerOrCalledId.substring(0,3);
		
		if (areaCodes.containsKey(code3))
		{
			String location = (String)areaCodes.get(code3);	
			return location;
		}
		else
		{
			String code4 = callerOrCalledId.substring(0,4);
			if (areaCodes.containsKey(code4))
			{
				String location = (String)areaCodes.get(code4);	
				return location;
			}
			else
			{
				return "100100";
			}
		}
		
	}
	
	// 按手机号前6位或前7位查location
	static String lookupCodeLocation(String telephone)
	{
		// Callers pass at least 11 characters, so both substrings are in range. The six-digit
		// table is checked first because one of its entries stands for a whole block of ten
		// seven-digit codes.
		String code = telephone.substring(0,6);
		if (prefix6Locations.containsKey(code))
		{
			String location = (String)prefix6Locations.get(code);	
			return location;
		}
		
		code = telephone.substring(0,7);
		if(prefix7Locations.containsKey(code))
		{
			String location = (String)prefix7Locations.get(code);	
			return location;
		}
		return "100100";
	}
	
	static public void loadCaches()
	{
		try {

			// The tables are filled into new maps and swapped in once every query succeeds. A
			// failure partway through leaves the previous tables in place.
			HashMap new6 = new HashMap();
			HashMap new7 = new HashMap();
			HashMap newAreas = new HashMap();
			HashMap newRows = new HashMap();

			log.info("Mobile b4 v init ="+initCount+" "+DefaultCallFlow.describe());
			QueryService qService = new QueryService();

			// The codes column is stored encrypted with Crypt and is decrypted with Crypt.getKey()
			// before being used as a map key; the location id is kept as read.
			QueryRequestI qi = new QueryRequestLocal("qo_m6");
			MyHashMap hp = null;
			

			ArrayList mainal = qService.getMultipleRows(qi);
			if (mainal == null)
				throw new Exception("Mobile error: mainal==null");
			// The first element of the query result holds the list of row maps.
			ArrayList al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("Mobile error: al==null");

			for (int i = 0; i < al.size(); i++) {
				hp = (MyHashMap) al.get(i);
				String eCode = hp.get2("codes");
				String eLocation = hp.get2("id_location");

				String code = Crypt.decrypt(Crypt.getKey(), eCode);

				new6.put(code, eLocation);
				if(code.startsWith("135100"))
					log.debug("m6 put code"+code+" "+eLocation);

			}

			qi = new QueryRequestLocal("qo_m7");
			mainal = qService.getMultipleRows(qi);
			if (mainal == null)
				throw new Exception("Mobile error: mainal==null");
			al = (ArrayList) mainal.get(0);

			if (al == null)
				throw new Exception("Mobile error: al==null");

			for (int i = 0; i < al.size(); i++) {
				hp = (MyHashMap) al.get(i);
				String eCode = hp.get2("codes");
				String eLocation = hp.get2("id_location");

				String code = Crypt.decrypt(Crypt.getKey(), eCode);

				new7.put(code, eLocation);
				if(code.startsWith("135100"))
					log.debug("m6 put code"+code+" "+eLocation);

			}

			log.info("Mobile \u6784\u9020  m6=" + new6.size()+" m7="+new7.size());

			// Builds two maps from one code_city pass: phone code to location id, and location id
			// to the whole row. With repeated keys, the later row replaces the earlier one.
			qi = new QueryRequestLocal("code_city");
			mainal = qService.getMultipleRows(qi);
			al = (ArrayList) mainal.get(0);

			if (al == null)
				throw new Exception("areaPhone error: al==null");

			for (int i = 0; i < al.size(); i++) {
				hp = (MyHashMap) al.get(i);
				String eCode = hp.get2("id_phonecode");
				String eLocation = hp.get2("id_location");

				newAreas.put(eCode,eLocation);
				newRows.put(eLocation, hp);
			}
			// These assignments run only after all three queries have been read, so each field is
			// replaced by one fully built map.
			prefix6Locations = new6;
			prefix7Locations = new7;
			areaCodes = newAreas;
			locationRows = newRows;
			log.info("Mobile inited area=" + areaCodes.size());
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the caller cannot tell that the old tables
			// are still in use.
			log.error("Mobile init err " + e);
		}
	}

	/**
	 * Joins name_location3 and name_location2, separated by a space, from the code_city row that
	 * loadCaches stored for the resolved id.
	 */
	public static String getLocationName(String callerId, String telephone)
	{
		String n = getLocation(callerId,telephone);
		MyHashMap hp = findLocationRow(n);
		String name = hp.get2("name_location3") + " "+hp.get2("name_location2");		
		return name;
	}
	public static MyHashMap findLocationRow(String locationId)
	{
		return (MyHashMap)locationRows.get(locationId);
	}

	/**
	 * Groups the qo_mobile rows in the order the query returns them. A code ending in 0 opens a
	 * group, and following codes with the same six digits and location join it; ten members
	 * collapse into one six-digit entry. For example, 1351000 to 1351009, all with location L,
	 * give "135100"→L. If 1351005 has another location instead, then 1351000 to 1351005 go to the
	 * seven-digit table, and so do 1351006 to 1351009.
	 */
	static public void rebuildPrefixTables()
	{
		try {
			log.info("Mobile b4  mobileToM6M7 ...");

			QueryService qService = new QueryService();

			QueryRequestLocal qi = new QueryRequestLocal("qo_mobile");
			MyHashMap hp = null;

			ArrayList mainal = qService.getMultipleRows(qi);
			if (mainal == null)
				throw new Exception("Mobile error: mainal==null");
			ArrayList al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("Mobile error: al==null");

			HashMap codes = new HashMap();
			// These are the maps getLocation reads, so they are emptied and refilled in place
			// while this method runs.
			prefix6Locations.clear();
			prefix7Locations.clear();

			for (int i = 0; i < al.size(); i++) {
				hp = (MyHashMap) al.get(i);
				String eCode = hp.get2("codes");
				String eLocation = hp.get2("id_location");

				String code = Crypt.decrypt(Crypt.getKey(), eCode);
				String code6 = code.substring(0, 6);

				if (i % 1000 == 0) {
					log.info("\u6784\u9020  m6=" + prefix6Locations.size()+
"" +
" m7=" + prefix7Locations.size()+
" all=" + al.size());
				}
				// A new 0-ending code first flushes any open group to the seven-digit table, then
				// opens its own group.
				if(code.endsWith("0"))
				{
					if(pendingPrefix==null)
					{
						pendingCode = code;
						pendingPrefix = code6;
						pendingLocation = eLocation;
						codes.put(pendingCode,pendingLocation);
					}
					else if(pendingPrefix!=null)
					{
						flushGroup(codes);	
						codes.clear();
						
						pendingCode = code;
						pendingPrefix = code6;
						pendingLocation = eLocation;
						codes.put(pendingCode,pendingLocation);
					}
	
				}
				else
				{
					if (pendingPrefix != null) {
						// A sibling joins only while it matches the open group's prefix and
						// location. Any mismatch flushes the group, stores this code on its own
						// and closes the group.
						if (code6.equals(pendingPrefix)) {
							if(eLocation.equals(pendingLocation))
								addToGroup(codes, code, eLocation);
							else {
								flushGroup(codes);	
								prefix7Locations.put(code, eLocation);
								codes.clear();
								pendingCode = null;
								pendingPrefix = null;
								pendingLocation = null;
							}
						} 
						else 
						{
							flushGroup(codes);	
							prefix7Locations.put(code, eLocation);
							codes.clear();
							pendingCode = null;
							pendingPrefix = null;
							pendingLocation = null;
						}
					} else {
						// With no group open, the code is stored directly with seven digits.
						prefix7Locations.put(code, eLocation);
					}
				}

			}

			// Flushes the last open group, which the loop leaves pending when the rows end.
			flushGroup(codes);
			codes.clear();
			pendingCode = null;
			pendingPrefix = null;
			pendingLocation = null;

			int m6Count = prefix6Locations.size();
			int m7Count = prefix7Locations.size();
			int mobiles = al.size();
			log.info("Mobile inited m6=" + prefix6Locations.size()+" m7="+prefix7Locations.size()+" all="+al.size());
			// Each six-digit entry stands for ten source rows and each seven-digit entry for one.
			// For example, 25 rows containing one full block give 1*10+15=25; any other total is
			// only logged as a warning.
			if(m6Count*10+m7Count!=mobiles)
			{
				log.warn("Mobile init \u8f6c\u6362\u6709\u8bef");
			}
			DoResponse rp = new DoResponse();
			// 清空数据
			try {
				// A failed delete stops the run before any insert.
				DoRequestI dqi = new DoRequestLocal("do_fastsql_mobile");
				dqi.setParameter("action", "fastSQL");
				dqi.setParameter("_statement_", "delete from m6");
				dbService.execute(dqi, rp);
				dqi.setParameter("_statement_", "delete from m7");
				dbService.execute(dqi, rp);
			} catch (Exception ce) {
				// The rethrow sends control to the outer catch, so no insert runs.
				throw ce;
			}
			// Every entry is inserted with its code encrypted again, and sec is a counter that
			// starts at 0 for each table.
			DoRequestI dqi = new DoRequestLocal("do_m6");
			java.util.Iterator it = prefix6Locations.keySet().iterator();
			dqi.setParameter("action", "Insert");
			int sec = 0;
			while (it.hasNext()) {
				String code = (String) it.next();
				String eLocation = (String) prefix6Locations.get(code);
				String eCode = Crypt.encrypt(Crypt.getKey(), code);

				dqi.setParameter("id_location", eLocation);
				dqi.setParameter("codes", eCode);
				dqi.setParameter("sec", String.valueOf(sec++));
				dbService.execute(dqi, rp);
			}

			dqi = new DoRequestLocal("do_m7");
			it = prefix7Locations.keySet().iterator();
			dqi.setParameter("action", "Insert");
			sec = 0;
			while (it.hasNext()) {
				String code = (String) it.next();
				String eLocation = (String) prefix7Locations.get(code);
				String eCode = Crypt.encrypt(Crypt.getKey(), code);

				dqi.setParameter("id_location", eLocation);
				dqi.setParameter("codes", eCode);
				dqi.setParameter("sec", String.valueOf(sec++));
				dbService.execute(dqi, rp);
			}

		} catch (Exception e) {
			log.error("Mobile init err " + e);
		}
	}

	/**
	 * The map holds the group so far, starting with the code ending in 0, so the tenth entry
	 * completes the block. The group then becomes one six-digit entry, and the map and the pending
	 * state are reset, leaving nothing for a later flushGroup to copy.
	 */
	static void addToGroup(HashMap hp,String code, String location)
	{
		hp.put(code,location);
		if(hp.size()==10)
		{
			prefix6Locations.put(pendingPrefix,pendingLocation);
			hp.clear();
			pendingCode = null;
			pendingPrefix = null;
			pendingLocation = null;			
		}
	}
	/**
	 * Copies every group member into the seven-digit table under its own code; clearing the map is
	 * left to the caller.
	 */
	static void flushGroup(HashMap hp)
	{
		java.util.Iterator it = hp.keySet().iterator();
		while (it.hasNext()) {
			String code = (String) it.next();
			String eLocation = (String) hp.get(code);

			prefix7Locations.put(code, eLocation);			
		}	
	}

	/**
	 * Unlike rebuildPrefixTables, this method does not need a group's codes to be adjacent. A
	 * sibling joins the group of its 0-ending code whenever that code was read earlier and has the
	 * same location. Groups are resolved in a second pass after all rows are read. The m7 table is
	 * written from codeLocations, and prefixLocations for seven digits is left unchanged.
	 */
	static public void rebuildPrefixTablesByCode()
	{
		try {
			log.info("Mobile b4  mobileToM6M7 ...");

			QueryService qService = new QueryService();

			QueryRequestLocal qi = new QueryRequestLocal("qo_mobile");
			MyHashMap hp = null;

			ArrayList mainal = qService.getMultipleRows(qi);
			if (mainal == null)
				throw new Exception("Mobile error: mainal==null");
			ArrayList al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("Mobile error: al==null");

			codeLocations.clear();
			codeGroups.clear();
			prefix6Locations.clear();

			for (int i = 0; i < al.size(); i++) {
				hp = (MyHashMap) al.get(i);
				String eCode = hp.get2("codes");
				String eLocation = hp.get2("id_location");

				String code = Crypt.decrypt(Crypt.getKey(), eCode);
				// For example, "1351234" gives "1351230", the 0-ending code that would open its
				// group.
				String code0 = code.substring(0, 6)+"0";

				if (i % 1000 == 0) {
					log.info("\u6784\u9020  h1=" + codeLocations.size()+
" h2=" + codeGroups.size()+
" all=" + al.size());
				}
				// Opens a group list that holds only this code and records the code's location,
				// which the group's siblings are compared against.
				if(code.endsWith("0"))
				{
					ArrayList code0AL = new ArrayList();
					code0AL.add(code);
					codeGroups.put(code,code0AL);
					codeLocations.put(code,eLocation);
				}
				else
				{
					// If no group exists yet, or the locations differ, the code is stored on its
					// own in codeLocations.
					String locationCode0 = (String)codeLocations.get(code0);
					if(locationCode0 == null)
					{
						codeLocations.put(code,eLocation);
					}	
					else
					{
						if(eLocation.equals(locationCode0))
						{
							ArrayList code0AL = (ArrayList)codeGroups.get(code0);
							if(code0AL == null)
								throw new Exception("Mobile error: code0AL==null code0="+code0);
							code0AL.add(code);
						}
						else
							codeLocations.put(code,eLocation);	
					}			
	
				}

			}

			// Groups of exactly ten become one six-digit entry, and their 0 code is removed from
			// codeLocations. Smaller groups put every member into codeLocations with the group's
			// location, including the siblings that were never stored there before.
			Set keys = codeGroups.keySet();
			Iterator it = keys.iterator();
			while(it.hasNext())
			{
				String code0 = (String) it.next();
				ArrayList b2 = (ArrayList)codeGroups.get(code0);
				String eLocation = (String) codeLocations.get(code0);
				if(b2.size()==10)
				{
					prefix6Locations.put(code0.subSequence(0,6),eLocation);
					codeLocations.remove(code0);
				}
				else
				{
					for(int j=0;j<b2.size();j++)
					{
						String code = (String)b2.get(j);
						codeLocations.put(code,eLocation);

					}
				}	
			}
			
			int m6Count = prefix6Locations.size();
			int m7Count = codeLocations.size();
			int mobiles = al.size();
			log.info("Mobile inited m6=" + prefix6Locations.size()+" m7="+codeLocations.size()+" all="+al.size());
			if(m6Count*10+m7Count!=mobiles)
			{
				log.warn("Mobile init \u8f6c\u6362\u6709\u8bef");
			}
			DoResponse rp = new DoResponse();
			// 清空数据
			try {
				DoRequestI dqi = new DoRequestLocal("do_fastsql_mobile");
				dqi.setParameter("action", "fastSQL");
				dqi.setParameter("_statement_", "delete from m6");
				dbService.execute(dqi, rp);
				dqi.setParameter("_statement_", "delete from m7");
				dbService.execute(dqi, rp);
			} catch (Exception ce) {
				throw ce;
			}
			DoRequestI dqi = new DoRequestLocal("do_m6");
			java.util.Iterator it2 = prefix6Locations.keySet().iterator();
			dqi.setParameter("action", "Insert");
			int sec = 0;
			while (it2.hasNext()) {
				String code = (String) it2.next();
				String eLocation = (String) prefix6Locations.get(code);
				String eCode = Crypt.encrypt(Crypt.getKey(), code);

				dqi.setParameter("id_location", eLocation);
				dqi.setParameter("codes", eCode);
				dqi.setParameter("_log_", "0");
				dqi.setParameter("sec", String.valueOf(sec++));
				dbService.execute(dqi, rp);
				if(code.equals("135100"))
					log.info("m6加入数据库 key="+code+" value="+eLocation+" codes="+eCode);
			}

			dqi = new DoRequestLocal("do_m7");
			it2 = codeLocations.keySet().iterator();
			dqi.setParameter("action", "Insert");
			sec = 0;
			while (it2.hasNext()) {
				String code = (String) it2.next();
				String eLocation = (String) codeLocations.get(code);
				String eCode = Crypt.encrypt(Crypt.getKey(), code);

				dqi.setParameter("id_location", eLocation);
				dqi.setParameter("codes", eCode);
				dqi.setParameter("_log_", "0");
				dqi.setParameter("sec", String.valueOf(sec++));
				dbService.execute(dqi, rp);
			}

		} catch (Exception e) {
			log.error("Mobile init err " + e);
		}
	}

	
	/**
	 * Pass one reads qo_mobile and finds a code_city row for each row whose codes value is "1". It
	 * matches on the city and province names wrapped in % and stores the found id_location on the
	 * row. Pass two updates those rows by code, writing area, the id_location and the encrypted
	 * code into codes.
	 */
	static public void updateLocations()
	{
		try
		{	
			// Maps a city name to the alternative name tried when the first code_city lookup finds
			// nothing. Repeated keys simply keep the last value put.
			HashMap nameFixes = new HashMap();
			nameFixes.put("江汉","武汉");
			nameFixes.put("兴义","黔西南");
			nameFixes.put("凯里","黔东南");			
			nameFixes.put("都匀","黔南");
			nameFixes.put("吉首","湘西");
			nameFixes.put("延吉","延边");
			nameFixes.put("锡林浩特","锡林");
			nameFixes.put("临河","巴彦");
			nameFixes.put("集宁","乌兰察布");
			nameFixes.put("海拉尔","呼伦贝尔");
			nameFixes.put("德令哈","海西");
			nameFixes.put("共和","海南");
			nameFixes.put("海晏","海北");
			nameFixes.put("巴彦浩特","巴彦");

			nameFixes.put("乌兰浩特","兴安盟");
			nameFixes.put("锡林浩特","锡林");
			nameFixes.put("临河","巴彦");
			nameFixes.put("集宁","乌兰察布");
			nameFixes.put("西昌","凉山");
			nameFixes.put("阿图什","克州");
			nameFixes.put("梅河口","通化");
			nameFixes.put("潢川","信阳");
			nameFixes.put("珲春","延边");
			nameFixes.put("东胜","鄂尔多斯");
			nameFixes.put("临河","巴彦");
			nameFixes.put("临河","巴彦");
			
			log.debug("Mobile b4 update...");
			// Waits three seconds before querying; an interrupt lands in the outer catch.
			Thread.sleep(3000);

			QueryService qService = new QueryService();
			QueryRequestI qi = new QueryRequestLocal("qo_mobile");
			QueryRequestI qiCity = new QueryRequestLocal("code_city");
			MyHashMap hp = null; // 插入或更新的中间变量
			MyHashMap cityHP = null;

			ArrayList mainal = qService.getMultipleRows(qi);
			if (mainal == null)
				throw new Exception("Mobile error: mainal==null");
			ArrayList al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("Mobile error: al==null");

			int notfound = 0;
			StringBuffer b = new StringBuffer();
			
			for (int i = 0; i < al.size(); i++) {
				hp = (MyHashMap) al.get(i);
				String code = hp.get2("code");
				
				// Only rows whose codes value is exactly "1" are handled here and in pass two; all
				// other rows are skipped.
				if (hp.get2("codes").equals("1")) {
					String city = hp.get2("city");
					String province = hp.get2("province");
					
					qiCity.setParameter("name_location2", "%" + city + "%");
					qiCity.setParameter("name_location3", "%" + province
							+ "%");
					qiCity.setParameter("_log_","0");
					cityHP = qService.getOneRowValue(qiCity);

					// The first row with no match ends the run. Either the alternative name also
					// fails, or the city has no alternative and the notfound check throws after
					// logging.
					if (cityHP == null) {
						if(nameFixes.containsKey(city))
						{
							// Only the city pattern changes for the retry; the province pattern
							// from the first try is kept.
							qiCity.setParameter("name_location2", "%" + nameFixes.get(city) + "%");
							cityHP = qService.getOneRowValue(qiCity);
							if(cityHP==null)
								throw new Exception(
									"Mobile error: cant find code " + hp);						
						}
						else
						{
							log.error("cant find code = " + code+" hp="+hp);
							notfound++;
							b.append(hp.get2("province")+" "+city+",");
							if(notfound>0)
							{
								log.error("b = "+b.toString());	
								throw new Exception(
								"Mobile error: cant find code");
							}	
						} 
					}
					// Stored on the in-memory row so that pass two can read it.
					hp.put("id_location", cityHP
							.get("id_location"));
					if (i % 1000 == 0)
						log.info("读取匹配location i = " + i);
				}
			}

			log.info("开始更新...");
			// One request object is reused for every row, so each executed row overwrites the
			// parameters of the one before.
			DoRequestI dqi = new DoRequestLocal("do_mobile");
			DoResponse rp = new DoResponse();
			
			dqi.setParameter("action", "updateByIndexField");			
			for (int i = 0; i < al.size(); i++) {
				hp = (MyHashMap) al.get(i);
				dqi.setParameter("indexId", hp.get2("code"));
				dqi.setParameter("code", hp.get2("code"));

				if (hp.get2("codes").equals("1")) {

					dqi.setParameter("area", hp.get2("area"));

					dqi.setParameter("id_location", hp.get2("id_location"));
			
					dqi.setParameter("codes", Crypt.encrypt(Crypt.getKey(),hp.get2("code")));
					
					dqi.setParameter("_log_","1");
		
					dbService.execute(dqi, rp);

					if (i % 1000 == 0)
						log.info("更新location i = " + i);
				}
			}		
		} catch (Exception e) {
			// Any failure in pass one is caught here, so the run ends before any row is written.
			log.error("Mobile updated! " + e);

		}
	}

	static Logger log = Logger.getLogger(MobileLocator.class.getName());
}
