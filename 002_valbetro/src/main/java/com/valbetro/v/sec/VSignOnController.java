/*
 * Checks an operator's login against the licence state, remote-access rules and a peer service
 * reached over HTTP at AP.v2url, and logs the operator out there on sign-out. authenticate runs in
 * a fixed order. It accepts at once when ch is not numeric, refuses expired licences, accepts when
 * VersionManager reports callback proxy mode, refuses disallowed remote logins, then sends
 * agentLogin. If the operator picked a new ch, it persists it, reloads PhoneManager locally and
 * asks the peer to reload too. Finally, when the request carries a referer, it records the local
 * port.
 */
package com.valbetro.v.sec;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.sec.ejb.LoginInfo;
import com.valbetro.qo.sec.ejb.SignOnControllerI;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.v.web.VersionManager;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class VSignOnController implements SignOnControllerI {

    static Logger log = Logger.getLogger(VSignOnController.class);
    /**
     * Shared by every call to the peer. If its construction fails, the error is logged and the
     * field stays null.
     */
    MyHttpPost httpPost = null;
    public VSignOnController() {
        try {
            httpPost = new MyHttpPost();
        } catch (Exception e) {
            log.error("VSignOnController Err! \t");
        }
    }

    public boolean authenticate(LoginInfo sec, HttpServletRequest request) throws
            Exception {
        String ch = (String) sec.get("ch");
        log.debug("chs=" + ch);
        // A non-numeric ch accepts the login at once and skips every check below.
        if (!ComUtil.isNumber(ch)) {
            return true;
        }
        String newCh = request.getParameter("j_ch");
        boolean chChanged = false;
        // newCh counts as a change only if it passes the strict number check and differs from the
        // stored ch.
        if (ComUtil.isNumberStrict(newCh) && !newCh.equals(ch)) {
            chChanged = true;
        }
        log.debug("authenticate ltype="+VersionManager.getLType()+
                  " edays="+VersionManager.getEDays());
        // Expiry applies only when getEDays is positive. Type b fails at once, type d from 15, and
        // type e from 720 (30 * 24). For example, d with 10 passes and e with 720 fails, and any
        // other type is never refused here.
        if (VersionManager.getEDays() > 0) {
            if (VersionManager.getLType().equals("b")) {
                throw new Exception("软件已经过期,请联系经销商");
            } else if (VersionManager.getLType().equals("d") &&
                       VersionManager.getEDays() >= 15) {
                      throw new Exception("软件已经过期,请联系经销商");
            } else if (VersionManager.getLType().equals("e") &&
                       VersionManager.getEDays() >= (30 *24)) {
                       throw new Exception("本版本为试用版软件,请重新下载安装");
            }
        }

        // Returns before the remote-access check and the peer login.
        if(VersionManager.isLCallbackProxy()){
            return true;
        }

        boolean notrvs = true;
        String  refer= request.getHeader("referer");
        log.debug(
                "登录 local addr="+request.getLocalAddr()+
                " requestURL"+request.getRequestURL()+" refer=" +
                request.getHeader("referer"));
        String remoteAddr = request.getRemoteAddr();
        // Remote-access rules apply only to callers that are neither loopback nor the server's own
        // address, and never to operator 1000.
        if(remoteAddr != null &&
           !InetAddress.getByName(remoteAddr).isLoopbackAddress() &&
           !remoteAddr.equals(request.getLocalAddr()) &&
           !sec.code_oper.equals("1000")) {
            log.debug("check... ifAllowRemoteLogin");
            if (PhoneManager.ifAllowRemoteLogin(sec.code_oper) == false) {
                throw new Exception("此工号不允许远程访问");
            }
        }
        CRequest req = new CRequest();
        CResponse resp = new CResponse(0);
        req.setParameter("vo_id", "agentLogin");
        req.setParameter("_secs_", AP.secs);
        // With a changed ch, the peer receives the new value and loginByCh=1. Otherwise it
        // receives the stored ch.
        if (chChanged) {
            req.setParameter("ch", newCh);
            req.setParameter("loginByCh", "1");
        } else {
            req.setParameter("ch", ch);
        }
        req.setParameter("oper", sec.code_oper);
        req.setParameter("code_area", sec.code_area);
        req.setParameter("id_skill", sec.get("id_skill"));
        req.setParameter("ext", sec.get("ext"));
        log.debug("authenticate send2 v2="+AP.v2url);
        resp = this.httpPost.sendRequest_XML_V1(req, AP.v2url);
        // Only a negative code aborts. A positive code is logged and the login continues, but the
        // ch update below needs exactly 0.
        if (resp.getRCode() < 0) {
            String msg = "send v2 err:"+resp.getRCode()+" "+resp.getmsg();
            throw new Exception(msg);
        } else {
            log.debug("crep rcode="+resp.getRCode()+" msg="+resp.getmsg());
        }
        if (chChanged && resp.getRCode() == 0 && !sec.code_oper.equals("1000")) {
            try {
                // The operator's record is updated through DoService, and any failure is rethrown
                // as a login error.
                DoRequestI doReq = new DoRequestLocal("do_5008");
                DoResponse doResp = new DoResponse();
                doReq.setParameter("action", "updateByIndexField");
                doReq.setParameter("indexId", sec.code_oper);
                doReq.setParameter("id_oper", sec.code_oper);
                doReq.setParameter("ch", newCh);

                DoService doSvr = new DoService();
                log.debug("更新工号表...");
                doSvr.execute(doReq, doResp);
            } catch (Exception e) {
                log.error("更新工号表错 : " + e);
                throw new Exception("更新工号表错:" + e);
            }
            // Reloading before reading getDBOper lets sec.hp pick up the newly stored ch. The peer
            // is then told to reload its own copy, and a negative reply fails the login.
            PhoneManager.Reload();
            log.debug("reset opInfo...");
            sec.hp = (MyHashMap) PhoneManager.getDBOper().get(sec.code_oper);
            log.debug("let v2 reload phonemanger......");
            CRequest reqA = new CRequest();
            CResponse respA = new CResponse(0);
            reqA.setParameter("vo_id", "reloadPhoneManager");
            reqA.setParameter("_secs_", AP.secs);
            reqA.setParameter("vtype", "Para");
            reqA.setParameter("repType", "xml");
            log.debug("reloadPhoneManager send2 v2=" + AP.v2url);
            respA = this.httpPost.sendRequest_XML_V1(reqA, AP.v2url);
            if (respA.getRCode() < 0) {
                String msg = "send v2 reloadPhoneManager err:" +
                             respA.getRCode() + " " + respA.getmsg();
                throw new Exception(msg);
            }
            log.debug("let v2 reload phonemanger.....OK");

        }
        // keep the stored v1 port in line with the port this login request arrived on
        if(refer != null) {
            int localPort = request.getLocalPort();
            String port = String.valueOf(localPort);
            if(localPort > 0 &&
               AP.v1Port != localPort) {
                log.debug("refer="+refer+" port="+port);
                // AP.v1Port is updated in memory as well as saved, so later logins on the same
                // port skip the write.
                AP.setValue("v1Port",port);
                AP.v1Port = localPort;
                AP.saveToFile();
            }
        }


        return true;
    }

    /**
     * Always reports logged on without checking any state.
     */
    public boolean isLogon(LoginInfo sec, HttpServletRequest request) throws Exception {
        return true;
    }

    public boolean signOut(LoginInfo sec, HttpServletRequest request) throws
            Exception {
        // As in authenticate, a non-numeric ch needs no peer call. Otherwise agentLogout is sent,
        // and a negative code throws with the peer's message.
        String ch = (String) sec.get("ch");
        if (!ComUtil.isNumber(ch)) {
            return true;
        }
        CRequest req = new CRequest();
        CResponse resp = new CResponse(0);
        req.setParameter("vo_id", "agentLogout");
        req.setParameter("_secs_", AP.secs);
        req.setParameter("ch", ch);
        req.setParameter("oper", sec.code_oper);
        resp = this.httpPost.sendRequest_XML_V1(req, AP.v2url);
        if (resp.getRCode() < 0) {
            throw new Exception(resp.getmsg());
        }
        return true;
    }
}
