package com.valbetro.voice.server;
import com.valbetro.b.b.web.AP;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.DefaultCallFlow;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.cutil.CUtilFactory;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VServerI;
import com.valbetro.v.web.LicenseManager;

/**
 * Handles agent and channel commands and writes results into the shared response field. Every path
 * sets rCode to 0, even on failure, except a failed local reload. Callers tell failure from
 * success by an XML error versus an XML message. When LicenseManager.isv() is true, most commands
 * go to sendRequestV1 instead of acting locally.
 */
public class AgentChannelController implements ServiceHandler {

    VRequest request;
    /**
     * Starts at -1 and is shared by every method of this instance, so values set by one call
     * persist into the next.
     */
    VResponse response = new VResponse(-1);
    String pendingText = null;
    VServerI vServer = VBeanManager.getVServer();
    VDBServerThread dbServer = null;
    CUtil cUtil = null;

    /**
     * Finds the channel where the given extension is in a call and sends LcFlash to it. Call
     * sessions of types 1, 3 and 8 are searched first, then agents of types 0, 2 and 4.
     */
    private VResponse flashChannelByOper() throws Exception {
        if (LicenseManager.isv()) {
            return sendRequestV1();
        }
        int i;
        CallSession cs;
        int ch = -1;
        response.setRCode(0);

        if (DefaultCallFlow.isSupported()) {
        } else {
            response.setRCode(0);
            response.setXMLerror("不支持此功能");
            return response;
        }
        String _oper = this.request.getParameter("oper");
        if (_oper == null || _oper.trim().length() == 0) {
            response.setRCode(0);
            response.setXMLerror("分机无效(为空)!");
            return response;
        } else {
            i = 0;
            ch = -1;
            int j = 0;

            // Look for the extension among the channels in a call, then among the agents
            ChannelManager2 csm2 = VBeanManager.getVServer().chStatus();
            AgentStatusList asm = VBeanManager.getVServer().agentStatus();
            for (; i < csm2.getCount(); i++) {
                cs = csm2.get(i);
                int channelTYPE = cs.type;
                // Sessions of any other type are skipped even when their oper matches.
                if (channelTYPE == 1 || channelTYPE == 3 || channelTYPE == 8) {
                } else {
                    continue;
                }

                CallSession cs2 = csm2.get(i);
                // The match compares the state's display name with "通话中", so changing the text
                // VC.statusName returns would stop any channel from matching.
                if (cs2.oper.equals(_oper) && VC.statusName(cs2.state).equals("通话中")) {
                    ch = cs.ch;
                    break;
                }
            }
            // Agents are searched only when no call session matched. In both loops the first match
            // wins because of the break.
            if (ch == -1) {
                for (i = 0; i < asm.getCount(); i++) {
                    ChannelState cs2 = asm.get(i);
                    int agentType = cs2.type;
                    if (agentType == 0 || agentType == 2 || agentType == 4) {
                    } else {
                        continue;
                    }
                    if (cs2.oper.equals(_oper) && VC.statusName(cs2.state).equals("通话中")) {
                        ch = cs2.ch;
                        j = 1;
                        break;
                    }
                }
            }
            if (ch == -1) {
                response.setRCode(0);
                response.setXMLerror("目的分机通话状态无效");
                return response;
            }

            // Created on first use and reused for later flashes on this handler instance.
            if (this.cUtil == null) {
                this.cUtil = CUtilFactory.getCUtil();
            }
            this.cUtil.LcFlash(ch);
            response.setRCode(0);
            this.response.setXMLmsg("执行成功");
            return response;
        }

    }

    private VResponse queueMessage() throws Exception {
        MsgServerThread msgServer = (MsgServerThread) (VBeanManager.getServerByName("ComMsgThread"));
        if (msgServer == null) {
            response.setRCode(0);
            response.setXMLmsg("执行成功");
        }
        String receiver = request.getParameter("receiver");
        if (receiver == null) {
            response.setRCode(0);
            response.setXMLerror("无接收者!");
            return response;
        }
        String content = request.getParameter("memo");
        if (content == null) {
            response.setRCode(0);
            response.setXMLerror("无内容!");
            return response;
        }
        String msgType = request.getParameter("type");
        // Without a type the message is queued as a plain SMS. With a type it is queued with that
        // type.
        if (msgType == null) {
            msgServer.queueSms(receiver, content);
        } else {
            msgServer.queueSmsWithType(receiver, content, msgType);
        }
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse addMqMessage() throws Exception {
        // The looked-up server is kept in the field, so later calls skip the name lookup.
        if (dbServer == null) {
            dbServer = (VDBServerThread) (VBeanManager.getServerByName("VDBServerThread"));
        }
        if (dbServer == null) {
            response.setRCode(0);
            response.setXMLmsg("执行成功");
        }
        // Only these seven parameters are copied into the queued record, and each is passed as
        // getParameter returns it.
        CRequest req = new CRequest();
        req.setParameter("dt_create", request.getParameter("dt_create"));
        req.setParameter("tm_create", request.getParameter("tm_create"));
        req.setParameter("id_area", request.getParameter("id_area"));
        req.setParameter("id_msg_type", request.getParameter("id_msg_type"));
        req.setParameter("title", request.getParameter("title"));
        req.setParameter("memo", request.getParameter("memo"));
        req.setParameter("id_area_creator", request.getParameter("id_area_creator"));
        dbServer.addMq(req);
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse sendChannelMessage() throws Exception {
        String _chstr = request.getParameter("ch");
        // A channel number must be present, pass ComUtil.isNumber and contain no '-'. For example,
        // "-3" is rejected before Integer.valueOf sees it.
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        if (DefaultCallFlow.isSupported()) {
            // A negative result from sendMessage means the channel is not in a usable state. When
            // DefaultCallFlow is unsupported, nothing is sent and the reply reports success.
            if (VBeanManager.getVServer().agentStatus().sendMessage(Integer.valueOf(_chstr), request.getParameter("msg")) < 0) {
                response.setRCode(0);
                response.setXMLerror("通道状态无效!ch=" + _chstr);
                return response;
            }
        }
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse restartChannels() throws Exception {
        if (LicenseManager.isv()) {
            return sendRequestV1();
        }
        response.setRCode(0);
        // Reinitialization runs only when LicenseInfo.isSupported(). Otherwise the reply says the
        // version does not support it, still with rCode 0.
        if (LicenseInfo.isSupported()) {
            CUtilFactory.getInstance().reinitialize();
            response.setRCode(0);
            response.setXMLmsg("执行成功");
        } else {
            response.setRCode(0);
            response.setXMLmsg("本版本不支持该操作");
        }
        return response;
    }

    private VResponse setChannelState() throws Exception {
        if (LicenseManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        // Only ch is checked. A missing or non-numeric "state" makes Integer.valueOf throw
        // NumberFormatException, which propagates out of this method.
        VBeanManager.getVServer().chStatus().setMode(Integer.valueOf(_chstr), Integer.valueOf(request.getParameter("state")));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse setChannelCount() throws Exception {
        if (LicenseManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        // As with state, a missing or non-numeric "count" throws from Integer.valueOf rather than
        // producing an error reply.
        VBeanManager.getVServer().chStatus().setRingCount(Integer.valueOf(_chstr).intValue(), Integer.valueOf(request.getParameter("count")).intValue());
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse setChannelPhone() throws Exception {
        if (LicenseManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().setPhone(Integer.valueOf(_chstr), request.getParameter("phone"));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse resetChannel() throws Exception {
        if (LicenseManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().setMode3(Integer.valueOf(_chstr));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse releaseChannel() throws Exception {
        if (LicenseManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().clearMode(Integer.valueOf(_chstr));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse sendDtmf2() throws Exception {
        if (LicenseManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().setData(Integer.valueOf(_chstr), request.getParameter("dtmf"));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse ringChannel() throws Exception {
        if (LicenseManager.isv()) {
            return sendRequestV1();
        }
        String _chstr = request.getParameter("ch");
        if (_chstr == null || !ComUtil.isNumber(_chstr) || _chstr.indexOf("-") != -1) {
            response.setRCode(0);
            response.setXMLerror("通道号无效! ch=" + _chstr);
            return response;
        }
        VBeanManager.getVServer().chStatus().clearData(Integer.valueOf(_chstr));
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse restartChannelStatus() throws Exception {
        if (LicenseManager.isv()) {
            return sendRequestV1();
        }
        VBeanManager.getVServer().chStatus().markAllIdleTask20();

        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    private VResponse checkChannelIdle() throws Exception {
        if (LicenseManager.isv()) {
            return sendRequestV1();
        }
        int ch = -1;
        response.setRCode(0);
        String _oper = request.getParameter("oper");
        // A negative channel means the extension has no local channel.
        ch = PhoneManager.getChByOper(_oper);
        if (ch < 0) {
            response.setRCode(0);
            response.setXMLerror("本地分机无效! ch=" + ch);
            return response;
        }
        // The queueing call depends on the license. A negative result from either branch is
        // reported as "not in a call".
        if (LicenseInfo.isSupported()) {
            if (VBeanManager.getVServer().chStatus().queueTask22(ch) < 0) {
                response.setRCode(0);
                response.setXMLerror("非通话状态! ch=" + ch);
                return response;
            }
        } else {
            if (VBeanManager.getVServer().rchStatus().queueCallTask(ch) < 0) {
                response.setRCode(0);
                response.setXMLerror("非通话状态! ch=" + ch);
                return response;
            }
        }
        response.setRCode(0);
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * Under isv, an autoChConf request is posted to AP.v2url and its message is relayed. Otherwise
     * the configuration is reloaded in this process.
     */
    private VResponse reloadAutoChannelConf() throws Exception {
        if (LicenseManager.isv()) {
            MyHttpPost s_post = new MyHttpPost();
            CRequest creq = new CRequest();
            CResponse cres = new CResponse(0);
            creq.setParameter("vo_id", "autoChConf");
            creq.setParameter("_secs_", AP.secs);
            creq.setParameter("vtype", "V");
            creq.setParameter("repType", "rep2xml");
            cres = s_post.sendRequest_XML_V1(creq, AP.v2url);
            response.setRCode(0);//设置返回值
            response.setmsg(cres.getmsg());
            return response;
        } else {
            // On a successful local reload the reply message is a single space.
            String reloadresult = " ";
            try {
                // The server is stopped before autoChConf runs and started only after it succeeds.
                // If autoChConf throws, the server stays stopped and the exception text is
                // returned with rCode -1.
                vServer.stop();
                CtiStarter s = new CtiStarter();
                s.autoChConf();
                vServer.start();
            } catch (Exception ex) {
                response.setRCode(-1);
                response.setmsg(ex.toString());
                return response;
            }
            response.setRCode(0);//设置返回值
            response.setmsg(reloadresult);
            return response;
        }
    }

}
