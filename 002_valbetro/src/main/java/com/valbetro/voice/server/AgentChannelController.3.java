package com.valbetro.voice.server;

import com.valbetro.b.b.web.AP;
import com.valbetro.b.sa.sale.web.SP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.FlowConfig;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.voice.common.VoiceFileHelper;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.fetch.web.FetchConfig;
import com.valbetro.v.web.LicenseManager;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import org.apache.log4j.Logger;

// Handles agent channel requests: builds status XML for operators and
// channels, reloads parameters, and queues callback and outbound-call work.
public class AgentChannelController implements ServiceHandler {

  VRequest request;
  VResponse response = new VResponse(-1);
  String voId = null;
  static Logger logger = //日志
      Logger.getLogger(AgentChannelController.class);

  CUtil cUtil = null; //公共操作类

  private VResponse operStatusXml() throws Exception {
    String oper = request.getParameter("oper");
    if (oper == null ||
        !(oper.equals("logon") || ComUtil.isNumberStrict(oper))) {
      response.setRCode(0);
      response.setXMLerror("工号取值非法");
      return response;
    }
    response.setRCode(0);
    StringBuffer xmlBuf = new StringBuffer(1024);
    ChannelManager3 channelMgr = VBeanManager.getVServer().rchStatus();
    if (VBeanManager.getVServer().status().equals("已停止")) {
      channelMgr = new ChannelManager3();
    }
    long idt = System.currentTimeMillis();
    xmlBuf.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>").append("<result").
        append(" generated=\"").append(idt).append("\"")
        .append(" vo_id=\"").append(voId).append("\"").append(">");
    if (ComUtil.isNumberStrict(oper)) { //按工号查询
      int chByOper = PhoneManager.getChByOper(oper);
      if (chByOper < 0) {
        response.setRCode(0);
        response.setXMLerror("工号未配置有效通道");
        return response;
      }
      String pattern = request.getParameter("pattern");
      if (pattern != null &&
          PhoneManager.getAreaByOper(oper).substring(0, pattern.length())
          .compareTo(pattern) != 0) {
        response.setRCode(0);
        response.setXMLerror("无权查看");
        return response;
      }
      boolean whetherBusy = false; //是否找到该工号对应的通道
      for (int i = 0; i < channelMgr.count(); i++) {
        ChannelSession channel = channelMgr.get(i);
        if (channel.channelId != chByOper) continue;
        whetherBusy = true;
        xmlBuf.append("<operStatus>");
        xmlBuf.append("<ch>").append(channel.channelId).append("</ch>");
        xmlBuf.append("<inUseC>").append(channel.direction).append("</inUseC>"); //是否忙
        xmlBuf.append("<statusC>").append(channel.callState).append("</statusC>"); //占用者角色
        xmlBuf.append("<phone>").append(xmlValue(channel.calledNumber)).append(
            "</phone>"); //通话电话号码
        xmlBuf.append("<ifLoginC>").append(channel.
                                           calledPrefix.equals("1000") ? "0" :
                                           "1").append("</ifLoginC>");
        xmlBuf.append("<oper>").append(oper).append("</oper>");
        xmlBuf.append("<stime>")
            .append(channel.startMillis).
            append("</stime>");
        xmlBuf.append("<setBusyC>")
            .append("").append("</setBusyC>");
        xmlBuf.append("</operStatus>");
        break;
      }
      if (whetherBusy == false) {
        xmlBuf.append("<operStatus>");
        xmlBuf.append("<ch>").append(chByOper).append("</ch>");
        xmlBuf.append("<inUseC>").append("-1").append("</inUseC>");
        xmlBuf.append("<statusC>").append("").append("</statusC>");
        xmlBuf.append("<phone>").append("").append("</phone>");
        xmlBuf.append("<ifLoginC>").append("").append("</ifLoginC>");
        xmlBuf.append("<oper>").append(oper).append("</oper>");
        xmlBuf.append("<setBusyC>")
            .append("").append("</setBusyC>");
        xmlBuf.append("</operStatus>");
      }
    }
    else if (oper.equals("logon")) {  //如果是查看全部登录人员
      for (int i = 0; i < channelMgr.count(); i++) {
        ChannelSession channel = channelMgr.get(i);
        if (channel.calledPrefix.equals("1000")) continue;
        xmlBuf.append("<operStatus>");
        xmlBuf.append("<ch>").append(channel.channelId).append("</ch>");
        xmlBuf.append("<inUseC>")
            .append(channel.direction).
            append("</inUseC>"); //是否忙
        xmlBuf.append("<statusC>")
            .append(channel.callState).
            append("</statusC>"); //占用者角色
        xmlBuf.append("<phone>")
            .append(xmlValue(channel.calledNumber)).append("</phone>"); //通话
        xmlBuf.append("<ifLoginC>")
            .append("1")
            .append("</ifLoginC>");
        xmlBuf.append("<oper>").append(oper).append("</oper>");
        xmlBuf.append("<stime>")
            .append(channel.startMillis).
            append("</stime>");
        xmlBuf.append("<setBusyC>")
            .append("").append("</setBusyC>");
        xmlBuf.append("</operStatus>");
      }
    }
    xmlBuf.append("</result>");
    response.setRCode(0);
    response.setmsg(xmlBuf.toString());
    return response;
  }

  /**
   * @todo 提取用户通道信息
   */
  static long callCounter = 0L;
  private VResponse channelStatusXml() throws Exception {
    response.setRCode(0);
    StringBuffer xmlBuf = new StringBuffer(4096);
    ChannelManager3 channelMgr = VBeanManager.getVServer().rchStatus();
    long idt = System.currentTimeMillis();
    if (VBeanManager.getVServer().getLastMontime() > 0 &&
        (idt - VBeanManager.getVServer().getLastMontime() > 10)) {
      VBeanManager.getVServer().setLastMontime( -1L);
      VBeanManager.getVServer().resetStatus();
    }
    int xxCnt = VBeanManager.getVServer().rchCnt();
    int finish2 = (xxCnt + 1) /
        AP.monitorCnt + 1; //分页数
    callCounter++; //轮询提取各页信息
    int j = (int) (callCounter % finish2);
    if (VBeanManager.getVServer().status().equals("已停止")) {
      channelMgr = new ChannelManager3();
    }
    xmlBuf.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>").append("<result").
        append(" generated=\"").append(idt).append("\"")
        .append(" vo_id=\"").append(voId).append("\"")
        .append(" rchCnt=\"").append(channelMgr.count()).append("\">");
    for (int i = 0; i < channelMgr.count(); i++) {
      ChannelSession channel = channelMgr.get(i);
      if (i / AP.monitorCnt != j) {
        continue;
      }
      xmlBuf.append("<chStatus>");
      xmlBuf.append("<ch>").append(channel.channelId).append("</ch>");
      xmlBuf.append("<type>录音通道</type>");
      xmlBuf.append("<inUse>").append(xmlValue(VC.inUseText(channel.direction))).append(
          "</inUse>");
      xmlBuf.append("<status>").append(xmlValue(VC.statusText(channel.callState))).append(
          "</status>");
      xmlBuf.append("<step>").append(xmlValue(VC.stepText(channel.peerState))).append(
          "</step>");
      xmlBuf.append("<peerCh>").append("-1").append("</peerCh>");
      xmlBuf.append("<pstatus>").append("-1").append("</pstatus>");
      xmlBuf.append("<phone>").append(xmlValue(channel.calledNumber)).append(
          "</phone>");
      xmlBuf.append("<cust_id>").append(xmlValue(channel.queuePrefix)).append(
          "</cust_id>");
      xmlBuf.append("<contact>").append(xmlValue(channel.operatorName)).append(
          "</contact>");
      xmlBuf.append("<dtmf>").append(xmlValue(channel.transferNumber)).append(
          "</dtmf>");
      xmlBuf.append("<msg>").append(xmlValue(channel.callerNumber)).append(
          "</msg>");
      if (channel.calledPrefix.equals("1000")) { //是否已经登录
        xmlBuf.append("<oper>_NA_</oper>");
      }
      else {
        xmlBuf.append("<oper>").append(xmlValue(channel.calledPrefix)).append(
            "</oper>");
      }
      if (channel.recordFile == null) { //正在录音的文件名
        xmlBuf.append("< file>_NA_< /file>");
      }
      else {
        xmlBuf.append("< file>录音中< /file>");
      }
      xmlBuf.append("<startTime>").append(xmlValue(DateHelper.formatTime(channel.
          startMillis))).append("</startTime>");
      xmlBuf.append("<endTime>").append(xmlValue(DateHelper.formatTime(channel.
          answerMillis))).append("</endTime>");
      xmlBuf.append("<loginTime>").append(xmlValue(DateHelper.formatTime(channel.
          releaseMillis))).append("</loginTime>");
      xmlBuf.append("<idleTime>").append(xmlValue(DateHelper.formatTime(channel.
          hangupMillis))).append("</idleTime>");
      xmlBuf.append("<listen>").append(xmlValue(channel.transferred ?
                                                "被监听" : "_NA_")).append(
          "</listen>");
      xmlBuf.append("<setBusy>").append("_NA_").append("</setBusy>");
      xmlBuf.append("</chStatus>");
    }
    xmlBuf.append("</result>");
    response.setRCode(0);
    response.setmsg(xmlBuf.toString());
    return response;
  }

  /**
   * @todo 重新加载服务器配置文件
   */
  private VResponse reloadParams() throws Exception {
    String ret = "执行成功";
    try {
      logger.debug("paraload 1 ");
      if (DefaultCallFlow.isVoiceEnabled()) {
        VP.reload();
        if (DefaultCallFlow.isFetchEnabled() || LicenseManager.val("bb")) {
          FetchConfig.reload();
        }
      }
      if (DefaultCallFlow.isAppEnabled()) {
        AP.reload();
        if (LicenseInfo.getAuthLevel().equalsIgnoreCase("E") ||
            LicenseInfo.getAuthLevel().equalsIgnoreCase("P") ||
            DefaultCallFlow.hasFeature("ac") ||
            DefaultCallFlow.hasFeature("ad")) {
          SP sp = new SP();
        }
        MyHttpPost mhp = new MyHttpPost();
        CRequest reqV1 = new CRequest();
        CResponse resV1 = new CResponse(0);
        reqV1.setParameter("vo_id", "paraReload");
        reqV1.setParameter("_secs_", AP.secs);
        reqV1.setParameter("repType", "rep2xml");
        resV1 = mhp.sendRequest_XML_V1(reqV1, AP.v2url);
        response.setRCode(0);
        response.setmsg(resV1.getmsg());
        return response;
      }
    }
    catch (Exception ex) {
      response.setRCode(-1);
      response.setmsg(ex.toString());
      return response;
    }
    response.setRCode(0);
    response.setmsg(ret);
    return response;
  }

  private VResponse callbackPhone() throws Exception {
    if (LicenseManager.isv()) {
      return sendRequestV1();
    }
    response.setRCode(0);
    String phone = request.getParameter("phone");
    if (phone == null || !ComUtil.isNumber(phone)) {
      response.setRCode(0);
      response.setXMLerror("电话号码无效!");
      return response;
    }
    try {
      PhoneManager.checkPhone(phone);
    }
    catch (Exception err) {
      response.setRCode(0);
      response.setXMLerror(err.toString());
      return response;
    }
    VBeanManager.getVServer().allCallbackReq().add(new TimestampedName(phone));
    response.setXMLmsg("执行成功");
    return response;
  }

  /**
   * @todo calloutb 的功能扩展(加入流程id)
   */
  private VResponse handleCallout() throws Exception {
    if (LicenseManager.isv()) {
      MyHttpPost mhp = new MyHttpPost();
      CRequest reqV1 = new CRequest();
      CResponse resV1 = new CResponse(0);
      reqV1.setParameter("vo_id", "callusb");
      reqV1.setParameter("flow_calloutb",
                         request.getParameter("flow_calloutb"));
      reqV1.setParameter("_secs_", AP.secs);
      reqV1.setParameter("repType", "rep2xml");
      reqV1.setParameter("phone_calloutb",
                         request.getParameter("phone_calloutb"));
      reqV1.setParameter("aboutPool", request.getParameter("aboutPool"));
      String timeTypet = request.getParameter("time_type");
      if (timeTypet != null && timeTypet.equals("2")) {
        reqV1.setParameter("time_type",
                           request.getParameter("time_type"));
        reqV1.setParameter("time_schedule",
                           request.getParameter("time_schedule"));
        reqV1.setParameter("date_schedule",
                           request.getParameter("date_schedule"));
      }
      else {
        reqV1.setParameter("time_type", "1");
        reqV1.setParameter("time_schedule",
                           DateHelper.getCurTime());
        reqV1.setParameter("date_schedule",
                           DateHelper.getCurDate());
      }
      resV1 = mhp.sendRequest_XML_V1(reqV1, AP.v2url);
      logger.debug(new StringBuffer("msg=").append(resV1.getmsg()).toString());
      String aboutPool = request.getParameter("aboutPool");
      String msg = null;
      if (aboutPool != null && aboutPool.equals("getOnly")) {
        String allMsg[] = MySplit.splitSColon(resV1.getmsg());
        if (allMsg.length == 1) {
          String firstLinet[] = MySplit.splitComma(allMsg[0]);
          msg = new StringBuffer("队列最大长度:").append(firstLinet[0]).append(
              " 当前队列占用:").append(firstLinet[1]).append("\r\n").toString();
        }
        else {
          String firstLine[] = MySplit.splitComma(allMsg[0]);
          msg = new StringBuffer("队列最大长度:").append(firstLine[0]).append(
              " 当前队列占用:").append(firstLine[1]).append("<br>").toString();
          for (int j = 1; j < allMsg.length; j++) {
            String oneSc[] = MySplit.splitComma(allMsg[j]);
            msg = new StringBuffer(msg).append("流水号:").append(oneSc[0]).append(
                " 批次号:").append(oneSc[1]).append(" 电话:").append(oneSc[2]).append(
                " 流程:").append(oneSc[3]).append(" 日期:").append(oneSc[4]).append(
                " 时间:").append(oneSc[5]).append("<br>").toString();
          }
        }
        response.setmsg(msg);
      }
      else {
        response.setmsg(resV1.getmsg());
      }
      response.setRCode(0);
      return response;
    }
    response.setRCode(0);
    if (!LicenseInfo.isInitial()) {
      response.setRCode(0);
      response.setmsg("本版本不支持该操作");
      return response;
    }
    if (LicenseInfo.getAuthLevel().equalsIgnoreCase("E") ||
        LicenseInfo.getAuthLevel().equalsIgnoreCase("P") ||
        DefaultCallFlow.hasFeature("al")) {
    }
    else {
      response.setRCode(0);
      response.setmsg("本版本不支持该操作");
      return response;
    }
    CalloutBQueue calloutbQueue = VBeanManager.getVServer().allCalloutbReq();
    String aboutPool = request.getParameter("aboutPool");
    if (aboutPool != null && aboutPool.equalsIgnoreCase("cleanBeforeAdd")) {
      calloutbQueue.clear();
    }
    else if (aboutPool != null && aboutPool.equalsIgnoreCase("cleanOnly")) {
      calloutbQueue.clear();
      response.setmsg(new StringBuffer("当前外呼队列容量：").append(
          VP.maxCalloutb).append(" 当前占用：").
                      append(calloutbQueue.size()).append(" 已被清空").
                      toString());
      return response;
    }
    else if (aboutPool != null && aboutPool.equalsIgnoreCase("getOnly")) {
      response.setmsg(calloutbQueue.toText());
      logger.debug(new StringBuffer("msg=").append(response.getmsg()).toString());
      return response;
    }
    String pp = request.getParameter("phone_calloutb");
    if (pp == null) {
      response.setmsg("电话号码无效!");
      return response;
    }
    String flowb = request.getParameter("flow_calloutb");
    if (flowb == null || flowb.trim().length() == 0) {
      response.setmsg("外呼流程无效!");
      return response;
    }
    try {
      FlowConfig cfg = new FlowConfig(flowb, 1);
    }
    catch (Exception e) {
      response.setmsg(new StringBuffer("外呼流程无效!").append(e.toString()).toString());
      return response;
    }
    String parray[] = MySplit.splitSColon(pp);
    if (parray.length == 0) {
      response.setmsg("电话号码无效!");
      return response;
    }
    String time_type = request.getParameter("time_type"); //回呼类型
    String date_schedule = request.getParameter("date_schedule"); //回叫日期
    String time_schedule = request.getParameter("time_schedule"); //回呼时间
    logger.debug(new StringBuffer("phonelength=").append(parray.length).append(
        " calloutb pool size=").append(calloutbQueue.size()).toString());
    if (parray.length + calloutbQueue.size() >= VP.maxCalloutb) {
      response.setmsg("外呼容量超限!");
      return response;
    }
    for (int i = 0; i < parray.length; i++) {
      if (!ComUtil.isPhoneStrict(parray[i])) {
        response.setmsg(new StringBuffer("电话号码").append(parray[i]).append("无效!").
                        toString());
        return response;
      }
      try {
        PhoneManager.checkPhone(parray[i]);
      }
      catch (Exception err) {
        response.setmsg(err.toString());
        return response;
      }
    }
    for (int i = 0; i < parray.length; i++) {
      calloutbQueue.add(new CallRecord(parray[i], flowb,
                                       "1", "1", "1", "",
                                       Integer.valueOf(time_type).intValue(),
                                       date_schedule,
                                       time_schedule));
    }
    response.setmsg(new StringBuffer(String.valueOf(parray.length)).
                    append("个号码被提交成功,").append("当前外呼队列容量：").
                    append(VP.maxCalloutb).append(" 当前占用：").append(
        calloutbQueue.size()).toString());
    return response;
  }

  private VResponse queueCallback() throws Exception {
    response.setRCode(0);
    String phone = request.getParameter("phone");
    if (phone == null || !ComUtil.isNumber(phone)) {
      response.setRCode(0);
      response.setXMLerror("电话号码无效!");
      return response;
    }
    VBeanManager.getVServer().allCallbackReq().add(new TimestampedName(phone));
    response.setXMLmsg("执行成功");
    return response;
  }

  /**
   * @return VResponse
   * @throws Exception
   * @todo 回放选中的录音
   */
  private VResponse getPlaybackXml() throws Exception {
    String allfile = request.getParameter("allfile");
    String errortext = "";
    String ser_no = "";
    response.setRCode(0);
    String charset = request.getParameter("charset");
    if (charset == null || !isCharsetName(charset)) {
      charset = "gb2312";
    }
    response.setCharset(charset);
    if (allfile == null) { //如果没有选中个别录音
      CallRecordDao crd = new CallRecordDao();
      MyHashMap cust = crd.getCustCallById(request.getParameter(
          "id")); //提取某个打电话流水
      if (cust == null) {
        errortext = new StringBuffer("呼叫流水id=").append(request.getParameter("id")).
            append("读取错!").toString();
      }
      else {
        allfile = cust.get2("filename");
        if (allfile.trim().length() == 0) {
          errortext = "录音文件不存在!";
        }
      }
      if (errortext.trim().length() > 0) {
        response.setRCode(0);
        response.setXMLerror(errortext);
        return response;
      }
      String ciditem = allfile + ","; //文件整个id
      ciditem += cust.get2("ser_no") + ","; //文件序列号
      ciditem += cust.get2("cust_id") + ","; //客户流水id
      ciditem += cust.get2("phone_cust") + ",XYZYX"; //客户的电话
      allfile = ciditem;
      request.setParameter("allfile", allfile);
    }
    CRequest req = new CRequest();
    req.setParameter("vo_id", "getHref");
    req.setParameter("_secs_", AP.secs);
    req.setParameter("vtype", "");
    req.setParameter("repType", "");
    req.setParameter("allfile", allfile);
    boolean byInternet = false;
    if (request.getParameter("byInternet") != null &&
        request.getParameter("byInternet").equals("true")) {
      byInternet = true;
    }
    if (byInternet) {
      if (AP.v2internetUrl.trim().length() == 0) {
        errortext = "app_config.xml中v2internetUrl未配置!";
        logger.error(errortext);
      }
      if (errortext.trim().length() > 0) {
        response.setRCode(0);
        response.setXMLerror(errortext);
        return response;
      }
      req.setParameter("byInternet", "true");
      req.setParameter("v2internetUrl", AP.v2internetUrl);
    }

    CResponse resV2 = new MyHttpPost().sendRequest(req, AP.v2url);
    if (resV2.getRCode() != 0) {
      response.setRCode(0);
      response.setXMLerror(resV2.getmsg());
      return response;
    }
    String playConcat = "";
    try {
      request.setData("ArrayList", resV2.getParameter("ArrayList"));
      String para_type = request.getParameter("type");
      if (para_type != null && para_type.equals("2")) { //只选择一个
        playConcat = firstUrlFile();
      }
      else {
        VoiceFileHelper vFileHelper = new VoiceFileHelper();
        playConcat = vFileHelper.getPlayUrl(request, response);
      }
    }
    catch (Exception e) {
      response.setRCode(0);
      response.setXMLerror(e.toString());
      return response;
    }
    StringBuffer xmlBuf = new StringBuffer();
    xmlBuf.append(
        new StringBuffer("<playSelected><asxfile>").append(playConcat).append(
        "</asxfile></playSelected>").
        toString());
    long idt = System.currentTimeMillis();
    String text1 = new StringBuffer("<?xml version=\"1.0\" encoding=\"").append(
        charset).
        append("\"?><result").append(" generated=\"").append(idt).append("\"").
        append(" vo_id=\"playSelected\"").append(" rcode=\"0\"").append(
            "  error=\"").append(errortext).append("\"").append(">").
        append(xmlBuf.toString()).append("</result>").toString();
    response.setmsg(text1);
    return response;
  }

  private static boolean isCharsetName(String name) {
    try {
      Charset.isSupported(name);
      return true;
    }
    catch (IllegalCharsetNameException e) {
      return false;
    }
  }

  /**
   * @return String
   * @todo 提取第一个录音文件的hhref
   */
  private String firstUrlFile() {
    ArrayList arr = (ArrayList) request.getData("ArrayList");
    ArrayList arr0 = (ArrayList) arr.get(0);
    for (int k = 0; k < arr0.size(); k++) {
      MyHashMap aRow = (MyHashMap) arr0.get(k);
      String urlfile = aRow.get2("urlfile");
      return urlfile;
    }
    return "";
  }

  /**
   * @return VResponse
   * @throws Exception
   */
  private VResponse loadResultList() throws Exception {
    response.setRCode(0);
    ArrayList arr = null;
    try {
      VoiceFileHelper vFileHelper = new VoiceFileHelper();
      arr = vFileHelper.buildAFile(request);
    }
    catch (Exception e) {
      response.setAjax(true);
      response.setRCode(-1);
      response.setmsg(e.toString());
      return response;
    }
    response.setData("ArrayList", arr);
    return response;
  }

}
