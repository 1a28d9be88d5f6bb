package com.valbetro.qo.sec.ejb;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * The core sign-on: operators (query dm_oper) are checked by password, and a signed-on operator
 * may run an action (_idaction_) when its role holds it (query role_action).
 */
public class SignOnController {
	static Logger log = Logger.getLogger(SignOnController.class.getName());

	MyHashMap getOper(String oper) throws Exception {
		if (oper == null || oper.trim().length() == 0)
			return null;
		QueryRequestLocal qr = new QueryRequestLocal("dm_oper");
		qr.setParameter("id_oper", oper);
		return new QueryService().getOneRowValue(qr);
	}

	/**
	 * Fills the area, role and row of the operator; a wrong id or password throws.
	 */
	public boolean authenticate(LoginInfo info, HttpServletRequest request) throws Exception {
		MyHashMap row = getOper(info.code_oper);
		if (row == null || info.passwd == null || !info.passwd.equals(row.get2("passwd")))
			throw new Exception("工号或密码错误");
		info.code_area = row.get2("id_area");
		info.code_role = row.get2("id_role");
		info.hp = row;
		log.debug("signon " + info);
		return true;
	}

	public boolean signOut(LoginInfo info, HttpServletRequest request) throws Exception {
		return true;
	}

	public boolean validateAuthorization(LoginInfo info, String idaction) throws Exception {
		if (info.code_role == null || info.code_role.trim().length() == 0)
			return false;
		QueryRequestLocal qr = new QueryRequestLocal("role_action");
		qr.setParameter("id_role", info.code_role);
		qr.setParameter("code_action", idaction);
		MyHashMap row = new QueryService().getOneRowValue(qr);
		String cnt = row == null ? "0" : row.get2("cnt");
		return cnt.length() > 0 && Integer.parseInt(cnt) > 0;
	}

	public void modifyPWD(String oper, String oldPassword, String newPassword) throws Exception {
		MyHashMap row = getOper(oper);
		if (row == null || !row.get2("passwd").equals(oldPassword))
			throw new Exception("工号或旧密码错误");
		resetPWD(oper, newPassword);
	}

	public void resetPWD(String oper, String newPassword) throws Exception {
		if (getOper(oper) == null)
			throw new Exception("工号不存在:" + oper);
		DoRequestI req = new DoRequestLocal("do_oper_passwd");
		req.setParameter("action", "updateByIndexField");
		req.setParameter("indexId", oper);
		req.setParameter("passwd", newPassword);
		new DoService().execute(req, new DoResponse());
	}
}
