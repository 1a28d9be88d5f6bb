/*
 * Handles one proxy request chosen by its vo_id. It either queues a call request (callustop) after
 * validating the phone numbers, app id and schedule, or hands out pending queued entries
 * (fetchDataFromP) and marks them. The constructor reads vo_id and a _log_ switch, and execute
 * then dispatches to the matching private method, which fills the single VResponse field and
 * returns it. Both paths create a new UncallManager and pass it this.request, first adding derived
 * parameters to that request so the manager can read them. An instance holds per-request state, so
 * each one serves one request.
 */
package com.valbetro.v.proxy;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.util.ComUtil;
import com.valbetro.v.fetch.server.UncallManager;
import com.valbetro.voice.server.ServiceHandler;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VServerI;

import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VProxyService implements ServiceHandler {
    VRequest request;
    /**
     * Starts at -1, and each handler overwrites the code before doing any work.
     */
    VResponse response = new VResponse(-1);
    int count;
    String voId = null;
    static Logger log = Logger.getLogger(VProxyService.class);
    VServerI vServer = VBeanManager.getVServer();

    String logLevel = null;

    public VProxyService(VRequest request) {
        this.request = request;
        voId = request.getParameter("vo_id");
        logLevel = request.getParameter("_log_");
        // The logger is static, so this level applies to every instance of the class, not just
        // this request. _log_=0 gives INFO, and any other value or none gives DEBUG.
        if (logLevel != null && logLevel.equals("0")) {
            log.setLevel(Level.INFO);
        } else if (logLevel != null && logLevel.equals("1")) {
            log.setLevel(Level.DEBUG);
        } else {
            log.setLevel(Level.DEBUG);
        }
        voId = request.getParameter("vo_id");
        if (log.isDebugEnabled()) {
            log.debug("VProService vo_id=" + voId);
        }
    }

    /**
     * Matching ignores case. Any other vo_id, or none, throws to the caller instead of producing a
     * response.
     */
    public VResponse execute() throws Exception {
    	if (voId != null && voId.equalsIgnoreCase("callustop")) {
            return placeCall();
        } else if (voId != null && voId.equalsIgnoreCase("fetchDataFromP")) {
            return this.fetchDataFromProxy();
        } else {
            throw new Exception("invalid vo_id=" + voId);
        }
    }

    private VResponse fetchDataFromProxy() throws Exception {
        log.debug("fetchDataFromP");
        response.setRCode(0);
        response.setAjax(true);
        Object data = null;
        String idIndex = "";
        int i = 0;
        ArrayList mainal = new ArrayList();
        try {
            UncallManager uMgr = new UncallManager();
            uMgr.checkAppIdPwd(request);
            ArrayList al = uMgr.queryUncallProxies(this.request);
            if (al != null) {
                // Only the first element of the result is treated as the row list, and the rest of
                // al is returned as it is. An empty al makes get(0) throw, which ends in the catch
                // with code -1.
                ArrayList main = (ArrayList) al.get(0);
                if (main != null) {
                    // Takes at most three rows because the break fires when i reaches 2. With five
                    // rows i ends at 2, with one row the loop exits with i at 1, and with none i
                    // stays 0. idIndex collects the ids with a trailing comma, such as "7,8,9,".
                    for (i = 0; i < main.size(); i++) {
                        MyHashMap hp = (MyHashMap) main.get(i);
                        idIndex += hp.get2("cust_uncallproxy_id") + ",";
                        mainal.add(hp);
                        if (i + 1 == 3) {
                            break;
                        }
                    }
                }
                // Replaces the full row list with the trimmed one, so the caller receives only the
                // rows being marked.
                al.set(0, mainal);
            }
            this.request.setParameter("indexId", idIndex);
            // i is above zero exactly when at least one row was taken, so the update runs only
            // when indexId names something.
            if (i > 0) {
                uMgr.updateUncallProxy(this.request);
            }
            data = al;
            response.setData("ArrayList", data);
        } catch (Exception e) {
            log.error(e);
            response.setRCode(-1);
            response.setmsg(e.toString());
            return response;
        }
        response.setmsg("执行成功");
        return response;
    }

    private VResponse placeCall() throws Exception {
        response.setRCode(0);
        Object data = null;
        try {
            String _forward = request.getParameter("forward");
            // The response is flagged as ajax only when forward equals ajax, ignoring case.
            response.setAjax(_forward != null &&
                             _forward.equalsIgnoreCase("ajax"));
            long currentMilis = System.currentTimeMillis();
            String phone = request.getParameter("phone");
            // Phone is required and must pass the strict number check. Area, country and extension
            // below are optional and are checked only when non-blank.
            if (!ComUtil.isNumberStrict(phone)) {
                String errMsg = "无效电话号码:" + phone;
                log.debug(errMsg);
                throw new Exception(errMsg);
            }
            String area = request.getParameter("phone_area");
            if (area != null && area.trim().length() > 0 &&
                !ComUtil.isNumberStrict(area)) {
                String errMsg = "无效区号:" + area;
                log.debug(errMsg);
                throw new Exception(errMsg);
            }
            
            String country = request.getParameter("phone_country");
            if (country != null && country.trim().length() > 0 &&
                    !ComUtil.isNumberStrict(country)) {
                    String errMsg = "无效国家地区号:" + country;
                    log.debug(errMsg);
                    throw new Exception(errMsg);
            }
            
            UncallManager uMgr = new UncallManager();
            String appId = request.getParameter("app_id");
            // appId must be present and checkAppId must return 0. Any other result rejects the
            // request.
            if (appId == null || uMgr.checkAppId(this.request) != 0) {
                String errMsg = "无效应用号:" + appId;
                log.debug(errMsg);
                throw new Exception(errMsg);
            }
            String callTpye = request.getParameter("time_type");
            String currentDate = DateHelper.formatDate(currentMilis);
            String currentTime = DateHelper.formatTime(currentMilis);
            // call_time and call_date always record when the request arrived, whatever the
            // schedule type.
            request.setParameter("call_time", currentTime);
            request.setParameter("call_date", currentDate);
            // Type 1 schedules the call for now. Type 2 takes schedule_time and schedule_date from
            // the request and checks them. Any other type skips both branches and is rejected at
            // the time_type check further down.
            if (callTpye != null && callTpye.equals("1")) {
                request.setParameter("schedule_time", currentTime);
                request.setParameter("schedule_date", currentDate);
            } else if (callTpye != null && callTpye.equals("2")) {
                String time = (String) request.getParameter("schedule_time");
                if (!DateHelper.isValidTime(time)) {
                    String errMsg = "无效约定时间格式(HH:MM:SS):" + time;
                    log.debug(errMsg);
                    throw new Exception(errMsg);
                }
                String date = (String) request.getParameter("schedule_date");
                // A one-character date is read as a day offset from today, so "2" becomes today
                // plus two days via addDays. A non-digit there makes Integer.valueOf throw.
                if (date != null && date.trim().length() == 1) {
                    date = DateHelper.addDays(currentDate,
                                              Integer.valueOf(date));
                    request.setParameter("schedule_date", date);
                }
                if (!DateHelper.isValidDate(date)) {

                    String errMsg = "无效约定日期格式(YYYY-MM-DD):" + date;
                    log.debug(errMsg);
                    throw new Exception(errMsg);
                }
                // Dates and times are compared as strings, which orders them correctly for
                // fixed-width forms like YYYY-MM-DD and HH:MM:SS. A time earlier than now is
                // refused only when the date is today.
                if (date.compareTo(currentDate) == 0) {
                    if (time.compareTo(currentTime) < 0) {
                        String errMsg = "约定时间小于当前时间:" + time +
                                        ",时间不能倒流:)!";
                        log.debug(errMsg);
                        throw new Exception(errMsg);
                    }
                } else if (date.compareTo(currentDate) < 0) {
                    String errMsg = "约定日期小于当前日期:" + date +
                                    ",时间不能倒流:)!";
                    log.debug(errMsg);
                    throw new Exception(errMsg);
                }
            }
            String phone_ext = request.getParameter("phone_ext");
            if (phone_ext != null && phone_ext.trim().length() > 0 &&
                !ComUtil.isNumberStrict(phone_ext)) {
                String errMsg = "无效分机号:" + phone_ext;
                log.debug(errMsg);
                throw new Exception(errMsg);
            }
            if (callTpye == null ||
                (!callTpye.equals("2") && !callTpye.equals("1"))) {
                String errMsg = "无效呼叫时间类型time_type:" + callTpye;
                log.debug(errMsg);
                throw new Exception(errMsg);
            }
            // The caller's remote address is stored as app_info with the queued entry.
            String ip = this.request.req.getRemoteAddr();
            request.setParameter("app_info", ip);
            uMgr.insertUncallProxy(this.request);
        } catch (Exception e) {
            // Removes the exception class name from the message before it is shown to the client.
            String emg = e.getMessage();
            if (emg != null) {
                emg = emg.replaceAll("java.lang.Exception", "");
            }
            log.error(e);
            response.setRCode(0);
            response.setmsg("错误信息:" + emg);
            return response;
        }
        response.setmsg("执行成功");
        return response;
    }
}
