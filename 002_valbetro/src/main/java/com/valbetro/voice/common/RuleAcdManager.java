/*
 * Caches the rows of the rule_acd rule table in a static list. It matches a phone number against
 * each row's comma-separated patterns to choose agent groups (opers) or a code rule. Pattern forms
 * are "#x#" (contains x), "x#" (starts with x), "#x" (ends with x) and plain "x" (equals x). Every
 * lookup calls loadRules first. loadRules does nothing once rules is set, so reset clears the list
 * to force a fresh load.
 */
package com.valbetro.voice.common;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.web.VP;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * <p>
 * Description: 拨号规则类
 * </p>
 */
public class RuleAcdManager {

	/**
	 * Null means not loaded yet; otherwise it holds the row maps of the first result set.
	 */
	static ArrayList rules = null;

	static Logger log = Logger.getLogger(RuleAcdManager.class.getName());

	public RuleAcdManager() throws Exception {
		super();
	}

	public static void reset() throws Exception {
		RuleAcdManager.rules = null;
		loadRules();
	}

	public static void ensureLoaded() throws Exception {
		if (RuleAcdManager.rules == null)
			RuleAcdManager.loadRules();
	}

	/**
	 * The rules are read through the local QueryService when LicenseInfo reports the initial
	 * state, or by an HTTP post to VP.vurl otherwise. Synchronization keeps concurrent callers
	 * from loading twice.
	 */
	private static synchronized void loadRules() throws Exception {
		if ((RuleAcdManager.rules == null) && (LicenseInfo.isInitial())) {
			ArrayList mainal = null;
			QueryService qs = new QueryService();

			mainal = null;
			QueryRequestLocal qrl = new QueryRequestLocal("rule_acd");
			ArrayList al = null;
			mainal = qs.getMultipleRows(qrl);
			if (mainal == null)
				throw new Exception("findRuleDB error: mainal==null");
			al = (ArrayList) mainal.get(0);
			if (al == null)
				throw new Exception("findRuleDB error: al==null");
			// Set only after both null checks pass, so a failed local load throws and leaves rules
			// null.
			RuleAcdManager.rules = al;
		}else if ((RuleAcdManager.rules == null) && (LicenseInfo.isNotInitial()))
    {
      try
      {
        final CRequest mainrec = new CRequest();
        mainrec.setParameter("vo_id", "getRuleAcd");
        mainrec.setParameter("_log_", "0");
        mainrec.setParameter("_operlog_", "0");
        mainrec.setParameter("_secs_", VP.secs);
        final MyHttpPost req = new MyHttpPost();
        ArrayList al0 = (ArrayList) req.sendRequest(mainrec, VP.vurl).getParameter("ArrayList");
        ArrayList al = (ArrayList) al0.get(0);
        if (al == null)
        {
          throw new Exception("findRuleDB error: al==null url=" + VP.vurl);
        }
        RuleAcdManager.rules = al;
      	RuleAcdManager.log.debug("v2 RuleAcdMng  OK!");

      }
      catch (Exception ex)
      {
        // A remote failure is only logged; rules stays null, lookups return null, and the next
        // lookup tries again.
        log.debug("RuleAcdmanager reload error!" + ex);
      }
    }
	}

	public static HashMap getOperSet(String call_type, String tel)
			throws Exception {
		// An empty map is returned when no rule matches.
		HashMap result = new HashMap();

		String s = RuleAcdManager.findOpers(call_type, tel);
		if (s == null) {
			return result;
		}
		String[] operstrs = com.valbetro.qo.util.MySplit.splitComma(s);
		for (int i = 0; i < operstrs.length; i++) {
			String opertmp = operstrs[i].trim();
			if (opertmp.length() == 0)
				continue;
			// Each trimmed, non-empty oper id maps to itself, so duplicates collapse into one key.
			result.put(opertmp, opertmp);
		}
		return result;
	}

	/**
	 * call_type is only checked for null here; unlike findCodeRule, rows are not filtered by type.
	 * Rows are tried in list order. Within a row, its patterns come first, then its province or
	 * area default; the first hit wins.
	 */
	private static String findOpers(String call_type, String tel)
			throws Exception {
		RuleAcdManager.loadRules();

		if (call_type == null) {
			return null;
		}
		if (tel == null) {
			return null;
		}
		ArrayList currentRules = RuleAcdManager.rules;
		if (currentRules == null)
			return null;
		// The location code's first two characters plus "0000" give the province code; for
		// example, 330100 gives 330000.
		String myint = MobileLocator.getLocation(VP.areaCode, tel);

		// 获取省份缺省坐席组
		String dstProvAreacode = myint.substring(0, 2) + "0000";

		String operstr_linshi = null;
		for (int i = 0; i < currentRules.size(); i++) {
			MyHashMap mhm = (MyHashMap) currentRules.get(i);
			String details = mhm.get2("details");
			String id_rule = mhm.get2("id_rule");
			String operstr = mhm.get2("opers");
			// Rows whose opers are empty or just "1000" take no part, not even as a fallback.
			if ((operstr.trim().length() == 0) || (operstr.equals("1000,"))
					|| (operstr.equals("1000")))
				continue;
			if ((id_rule.equals("100000")) || (id_rule.equals("100100"))) {
				// A later row with one of these ids replaces the fallback from an earlier one.
				operstr_linshi = operstr;
			}

			String[] details0 = com.valbetro.qo.util.MySplit.splitComma(details);
			for (int i1 = 0; i1 < details0.length; i1++) {
				String matchStr = details0[i1].trim();
				// 判断情况=1
				if ((matchStr.indexOf("#") == 0) && (matchStr.endsWith("#"))
						&& (matchStr.length() >= 3)) {
					String matchStr0 = matchStr.substring(1,
							matchStr.length() - 1);
					if (tel.indexOf(matchStr0) != -1) {
						return operstr;
					}
				}
				// 判断情况=2
				else if ((matchStr.indexOf("#") != 0)
						&& (matchStr.endsWith("#"))) {
					// For example, "0571#" matches any number that starts with 0571.
					String matchStr0 = matchStr.substring(0,
							matchStr.length() - 1);
					if (tel.indexOf(matchStr0) == 0) {
						return operstr;
					}
				}
				// 判断情况=3
				else if ((matchStr.indexOf("#") == 0)
						&& (!matchStr.endsWith("#"))) {
					String matchStr0 = matchStr.substring(1, matchStr.length());
					if (tel.endsWith(matchStr0)) {
						return operstr;
					}
				}
				// 判断情况=4
				else if ((matchStr.indexOf("#") == -1)) {
					if (tel.equals(matchStr)) {
						return operstr;
					}
				}

			}

			// 省份缺省规则
			if ((id_rule.endsWith("0000"))
					&& (details.indexOf("default") != -1)) {
				if (id_rule.equals(dstProvAreacode)) {
					return operstr;
				}
			}
			// 地区缺省规则
			if ((!id_rule.endsWith("0000"))
					&& (details.indexOf("default") != -1)) {
				if (id_rule.equals(myint)) {
					return operstr;
				}
			}

		}
		// Null when no fallback row was seen.
		return operstr_linshi;
	}

	/**
	 * Only rows whose type_rule equals call_type and whose details are not blank are tried. The
	 * first pattern match returns that row's code_rule. A lone "#" records its row's code_rule as
	 * the fallback, and the last such row wins. With no match and no "#", the result is "1".
	 */
	public static String findCodeRule(String call_type, String tel)
			throws Exception {
		RuleAcdManager.loadRules();

		if (call_type == null) {
			return null;
		}
		if (tel == null) {
			return null;
		}
		ArrayList currentRules = RuleAcdManager.rules;
		if (currentRules == null)
			return null;
		String code_rule_linshi = "1";
		for (int i = 0; i < currentRules.size(); i++) {
			MyHashMap mhm = (MyHashMap) currentRules.get(i);
			if (!mhm.get2("type_rule").equals(call_type))
				continue;
			String details = mhm.get2("details");
			if (details.trim().length() == 0)
				continue;

			String[] details0 = com.valbetro.qo.util.MySplit.splitComma(details);
			for (int i1 = 0; i1 < details0.length; i1++) {
				String matchStr = details0[i1].trim();
				// 判断情况=1
				if ((matchStr.indexOf("#") == 0) && (matchStr.endsWith("#"))
						&& (matchStr.length() >= 3)) {
					String matchStr0 = matchStr.substring(1,
							matchStr.length() - 1);
					if (tel.indexOf(matchStr0) != -1) {
						return mhm.get2("code_rule");
					}
				}
				// 判断情况=2
				else if ((matchStr.indexOf("#") != 0)
						&& (matchStr.endsWith("#"))) {
					String matchStr0 = matchStr.substring(0,
							matchStr.length() - 1);
					if (tel.indexOf(matchStr0) == 0) {
						return mhm.get2("code_rule");
					}
				}
				// 判断情况=3
				else if ((matchStr.indexOf("#") == 0)
						&& (!matchStr.endsWith("#"))) {
					String matchStr0 = matchStr.substring(1, matchStr.length());
					RuleAcdManager.log.debug("matchStr3=" + matchStr0);
					if (tel.endsWith(matchStr0)) {
						return mhm.get2("code_rule");

					}
				}
				// 判断情况=4
				else if ((matchStr.indexOf("#") == -1)) {
					RuleAcdManager.log.debug("matchStr4=" + matchStr);
					if (tel.equals(matchStr)) {
						return mhm.get2("code_rule");
					}
				}

				// 判断情况=5
				else if ((matchStr.indexOf("#") == 0) && (matchStr.length() == 1)) {
					code_rule_linshi=mhm.get2("code_rule");
				}

			}

		}
		return code_rule_linshi;
	}

}
