package com.valbetro.voice.server;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.MyHttpPost;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;
import com.valbetro.voice.common.VC;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.LicenseManager;

import java.util.ArrayList;
import org.apache.log4j.Logger;

public class AgentChannelController implements ServiceHandler {
	VRequest request ; 
	VResponse response = new VResponse(-1);
	static Logger logger;
	CUtil cUtil=null;



    /**
     * 校验分机是否处于通话状态
     * 
     * @return 返回VResponse对象
     * @throws Exception
     */
    private VResponse setTalkingState() throws Exception {
        if (LicenseManager.isv())
            return this.sendRequestV1();

        response.setRCode(0); // 0 为成功； <0 为失败

        if (LicenseInfo.hasAnyCallType() == false)
        {
            response.setRCode(0);
            response.setXMLmsg("本版本不支持该操作");
            return response;
        }
        // 找到AgentStatusList对象
        AgentStatusList agentList = VBeanManager.getVServer().agentStatus();
        ChannelManager2 masterCM = VBeanManager.getVServer().chStatus();

        /**
         * 类型 oper 本地分机 ch 通道号
         */
        String type = this.request.getParameter("type");
        if ( type==null || type.trim().length() == 0) {
            response.setRCode(0);
            response.setXMLerror("类型为空!");
            return response;
        }
        if ( type.equals("1")) {
            String option = this.request.getParameter("oper");
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }
            String ch = this.request.getParameter("ch");
            if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) {
                response.setRCode(0);
                response.setXMLerror("外线通道号无效! ch="+ch);
                return response;
            }
            //检查要求的外线通道是否处于呼入通话状态
            int x = masterCM.queueTask3Checked(Integer.valueOf(ch), option);
            if ( x < 0) {
                response.setRCode(0);
                response.setXMLerror("分机不处于呼入通话状态! ch="+ch);
                return response;
            }

          
            


        }else if ( type.equals("0")){
    

            String option = this.request.getParameter("oper"); // 必须要求的本地分机
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }

            String ch = this.request.getParameter("ch"); // 必要接入的呼出通道
            if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) {
                response.setRCode(0);
                response.setXMLerror("通道号无效! ch="+ch);
                return response;
            }
            //要检查要求的呼出通道是否处于呼出通话状态
            int x = agentList.checkCalloutTalking(Integer.valueOf(ch), option);
            if ( x < 0) {
                response.setRCode(0);
                response.setXMLerror("分机不处于呼出通话状态! ch="+ch);
                return response;
            }

      
        }else if ( type.equals("2")){


            String option = this.request.getParameter("oper"); //本地分机号
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }
            int tch = -1;
            String ty = "";
            //先找呼入通话通道
            for (int i=0;i < masterCM.channelCount();i++) {
	              CallSession ch = masterCM.getChannel(i);
	              if (ch.loopCount != 1 && ch.loopCount != 3 && ch.loopCount != 8) continue;
	              CallSession cs = masterCM.getChannel(i);
	              if (cs.volume.equals(option) && VC.stateName(cs.dialCount).equals("通话中")) {
	                  tch = ch.type;
	                  ty = "1";
	                  break;
	              }
            }

            //再找呼出通话通道
            int j = 0;
            while (tch == -1 && j < agentList.count()) // //检查是否找到
            {
              ChannelState ca = agentList.getAgent(j);
              if (ca.useFlag != 0 && ca.useFlag != 2 && ca.useFlag != 4) //不能用的通道
              {
                j ++;
                continue;
              }
              if (ca.oper.equals(option) && VC.stateName(ca.step).equals("通话中")) {
                  tch = ca.channelNo;
                  ty = "0";
                  break;
              }
              j ++;
            }

            if (tch == -1) //没有找到
            {
                response.setRCode(0);
                response.setXMLerror("目的分机通话状态无效");
                return response;
            }
        
            if (ty.equals("1")){

                //检查要求的外线通道是否处于呼入通话状态
                int x = masterCM.queueTask3Checked(tch, option);
                if ( x < 0) {
                    response.setRCode(0);
                    response.setXMLerror("分机不处于呼入通话状态! ch="+tch);
                    return response;
                }

              
             
            }else if (ty.equals("0"))
            {//该分机为呼出通话
  
                //要检查要求的呼出通道是否处于呼出通话状态
                int x = agentList.checkCalloutTalking(tch, option);
                if ( x < 0) {
                    response.setRCode(0);
                    response.setXMLerror("分机不处于呼出通话状态! ch="+tch);
                    return response;
                }

              
            }else {
                response.setRCode(0);
                response.setXMLerror("不支持的类型type!"); 
                return response;
            }
            
            
        }else { //type错误
                response.setRCode(0);
                response.setXMLerror("类型非法!"); 
                return response;
        }


        // 返回成功
        response.setRCode(0); // 0 为成功； <0 为失败
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * 设置通话保持
     * 
     * @return 返回VResponse对象
     * @throws Exception
     */
    private VResponse holdCall() throws Exception {
        if (LicenseManager.isv()) {
            return this.sendRequestV1();
        }

        response.setRCode(0); // 0 为成功； <0 为失败
        if (LicenseInfo.hasAnyCallType() == false) {
            response.setRCode(0);
            response.setXMLmsg("本版本不支持该操作");
            return response;
        }
        // 找到AgentStatusList对象
        AgentStatusList agentList = VBeanManager.getVServer().agentStatus();
        ChannelManager2 masterCM = VBeanManager.getVServer().chStatus();

        /**
         * 类型 oper 本地分机 ch 通道号
         */
        String type = this.request.getParameter("type");
        if ( type==null || type.trim().length() == 0) {
            response.setRCode(0);
            response.setXMLerror("类型为空!");
            return response;
        }
        if ( type.equals("1")) {
            String option = this.request.getParameter("oper");
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }
            //必须要求的外线通道号
            String ch = this.request.getParameter("ch");
            if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) {
                response.setRCode(0);
                response.setXMLerror("外线通道号无效! ch="+ch);
                return response;
            }
            //检查要求的外线通道是否处于呼入通信保持状态
            int x = masterCM.queueTask15Checked(Integer.valueOf(ch), option);
            if ( x < 0) {
                response.setRCode(0);
                response.setXMLerror("分机不处于呼入通话保持状态! ch="+ch);
                return response;
            }

           
          
        }else if ( type.equals("0")) {
            String option = this.request.getParameter("oper"); //必须的本地分机号
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }
            String ch = this.request.getParameter("ch"); //必须的呼出通道
            if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) {
                response.setRCode(0);
                response.setXMLerror("通道号无效! ch="+ch);
                return response;
            }

            int x = agentList.checkCalloutHold(Integer.valueOf(ch), option);
            if ( x < 0) 
            {
                response.setRCode(0);
                response.setXMLerror("分机不处于呼出通话状态! ch="+ch);
                return response;
            }
    
            
        }else if ( type.equals("2")){


            String option = this.request.getParameter("oper"); //本地分机号
            if ( option==null || option.trim().length() == 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机无效(为空)!");
                return response;
            }
            int tch = -1;
            String ty = "";
            //先找呼入通话的处于保持状态的通道
            for (int i=0;i < masterCM.channelCount();i++) {
	              CallSession ch = masterCM.getChannel(i);
	              if (ch.loopCount != 1 && ch.loopCount != 3 && ch.loopCount != 8) continue;
	              CallSession cs = masterCM.getChannel(i);
	              if (cs.volume.equals(option) && VC.stateName(cs.dialCount).equals("通话保持")) {
	                  tch = ch.type;
	                  ty = "1";
	                  break;
	              }
            }

            //再找呼出通话处于保持状态的通道
            int j = 0;
            while (tch == -1 && j < agentList.count()) // //检查是否找到
            {
              ChannelState ca = agentList.getAgent(j);
              if (ca.useFlag != 0 && ca.useFlag != 2 && ca.useFlag != 4) //不能用的通道
              {
                j ++;
                continue;
              }
              if (ca.oper.equals(option) && VC.stateName(ca.step).equals("通话保持")) {
                  tch = ca.channelNo;
                  ty = "0";
                  break;
              }
              j ++;
            }

            if (tch == -1) //没有找到
            {
                response.setRCode(0);
                response.setXMLerror("目的分机通话状态无效");
                return response;
            }
        
            if (ty.equals("1")){
                //呼入通话通道
                //检查要求的外线通道是否处于呼入通话保持状态
                int x = masterCM.queueTask15Checked(tch, option);
                if ( x < 0) {
                    response.setRCode(0);
                    response.setXMLerror("分机不处于呼入通话状态! ch="+tch);
                    return response;
                }

              
            }else if (ty.equals("0"))
            {//该分机为呼出通话
 

                int x = agentList.checkCalloutHold(tch, option);
                if ( x < 0) 
                {
                response.setRCode(0);
                response.setXMLerror("分机不处于呼出通话状态! ch="+tch);
                return response;
                }

               
            }else {
                response.setRCode(0);
                response.setXMLerror("不支持的类型type!"); 
                return response;
            }
            
            
        }else { //type错误
                response.setRCode(0);
                response.setXMLerror("类型非法!"); 
                return response;
        }

        




        // 返回成功
        response.setRCode(0); // 0 为成功； <0 为失败
        response.setXMLmsg("执行成功");

        return response;
    }

    /**
     * 在指定通道上推送DTMF码
     * 
     * @return 返回VResponse对象
     * @throws Exception
     */
    private VResponse sendDtmf() throws Exception 
    {
        if (LicenseManager.isv()) {
            return this.sendRequestV1();
        }

        response.setRCode(0); // 0 为成功； <0 为失败
        if (LicenseInfo.hasAnyCallType() == false) {
            response.setRCode(0);
            response.setXMLmsg("本版本不支持该操作");
            return response;
        }
        // 找到AgentStatusList对象
        AgentStatusList agentList = VBeanManager.getVServer().agentStatus();
        ChannelManager2 masterCM = VBeanManager.getVServer().chStatus();

        String ch = this.request.getParameter("ch");
        if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) {
            int i = PhoneManager.getChByOper(this.request.getParameter("oper"));
            if (i < 0) {
                response.setRCode(0);
                response.setXMLerror("本地分机(通道号)无效! ch="+i);
                return response;
            }
            ch = String.valueOf(i);
        }

        String dtmf = this.request.getParameter("dtmf");
        if ( dtmf==null || dtmf.trim().length() == 0) {
            response.setRCode(0);
            response.setXMLerror("dtmf为空!");
            return response;
        }

        if (agentList.queueDtmf(Integer.valueOf(ch), dtmf) < 0) {
            if (masterCM.queueTask16(Integer.valueOf(ch), dtmf) < 0) {
                response.setRCode(0);
                response.setXMLerror("分机通话状态无效! ch="+ch);
                return response;
            }
        }

        // 返回成功
        response.setRCode(0); // 0 为成功； <0 为失败
        response.setXMLmsg("执行成功");

        return response;
    }

    /**
     * 坐席登陆
     * 
     * @return 返回VResponse对象
     * @throws Exception
     */
    private VResponse agentLogin() throws Exception {
        response.setRCode(0); // 0 为成功； <0 为失败
        String oper = request.getParameter("oper");
        String ch = request.getParameter("ch");
        String code_area = request.getParameter("code_area");
        String id_skill = request.getParameter("id_skill");
        String ext = request.getParameter("ext");
        String loginByCh = request.getParameter("loginByCh");
        boolean byChFlag = false;
        if (loginByCh != null && loginByCh.equals("1"))
            byChFlag = true;

        try {
            if ((LicenseInfo.hasCallback()) || (LicenseInfo.hasCall())
                    || (LicenseInfo.hasCallPlus())) {
                AgentStatusList agentList = VBeanManager.getVServer().agentStatus();
                if (byChFlag) {
                    int findCode = agentList.findLoginCh(Integer.valueOf(ch).intValue(), oper);
                    if (findCode == -2) {
                        response.setRCode(-1);
                        response.setXMLmsg("其它工号在该通道已经登录，请先注销");
                        return response;
                    }
                    if (findCode == -1) {
                        response.setRCode(-1);
                        response.setXMLmsg("通道不存在");
                        return response;
                    }
                    if (findCode >= 0) {
                        response.setRCode(-1);
                        response.setXMLmsg("该工号在其它通道[" + findCode + "]登录，请先注销");
                        return response;
                    }
                }
                agentList.login(Integer.valueOf(ch).intValue(), oper, code_area, id_skill, ext);
                if (!byChFlag) {
                    // 登录附属多工号
                    ArrayList opers = PhoneManager.getMopers(oper);
                    logger.debug("mopers login " + oper + "  opers=" + opers);
                    for (int i = 0; (opers != null) && (i < opers.size()); i++) {
                        String moper = (String) opers.get(i);
                        MyHashMap agentInfo = PhoneManager.getAgentByOper(moper);
                        if (agentInfo == null)
                            logger.error("mopers 不合法的附属工号 " + moper + " " + agentInfo);
                        else {
                            ch = agentInfo.get2("ch");
                            if ((!ComUtil.isNumber(ch)) || (ch.equals("-1")))
                                logger.error("mopers 不合法的附属工号 " + moper + " " + agentInfo);
                            else {
                                code_area = agentInfo.get2("code_area");
                                id_skill = agentInfo.get2("id_skill");
                                ext = agentInfo.get2("ext");
                                agentList
                                        .login(Integer.valueOf(ch).intValue(), moper, code_area, id_skill, ext);

                                logger.debug("mopers login " + moper + " " + agentInfo);
                            }
                        }
                    }
                }
            }
            if (LicenseInfo.hasFull()) {
                ChannelManager3 agentList = VBeanManager.getVServer().rchStatus();
                agentList.login(Integer.valueOf(ch).intValue(), oper, code_area, id_skill, ext);

                ArrayList opers = PhoneManager.getMopers(oper);
                if (!byChFlag) {
                    for (int i = 0; (opers != null) && (i < opers.size()); i++) {
                        String moper = (String) opers.get(i);
                        MyHashMap agentInfo = PhoneManager.getAgentByOper(moper);
                        if (agentInfo == null) {
                            logger.error("mopers 不合法的附属工号 " + moper + " " + agentInfo);
                        } else {
                            String moperCh = agentInfo.get2("ch");
                            if ((!ComUtil.isNumber(moperCh)) || (moperCh.equals("-1"))) {
                                logger.error("mopers 不合法的附属工号 " + moper + " " + agentInfo);
                            } else {
                                String moperArea = agentInfo.get2("code_area");
                                String moperSkill = agentInfo.get2("id_skill");
                                String moperExt = agentInfo.get2("ext");
                                agentList
                                        .login(Integer.valueOf(moperCh).intValue(), moper, moperArea, moperSkill, moperExt);

                                logger.debug("mopers login " + moper + " " + agentInfo);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            response.setRCode(-1);
            response.setXMLmsg(e.toString());
            return response;
        }

        // 返回成功
        response.setRCode(0); // 0 为成功； <0 为失败
        response.setXMLmsg("执行成功");
        return response;
    }

    /**
     * 坐席注销
     * 
     * @return 返回VResponse对象
     * @throws Exception
     */
    private VResponse agentLogout() throws Exception {
        if (LicenseManager.isv()) {
            MyHttpPost vo = new MyHttpPost();
            String ch = this.request.getParameter("ch");
            String oper = this.request.getParameter("oper");
            if ( ch==null || ( !ComUtil.isNumber(ch)) || ch.indexOf("-") != -1) 
            {
                oper = this.request.getParameter("oper");

                int i = PhoneManager.getChByOper(oper);
                if (i < 0) {
                    response.setRCode(0);
                    response.setXMLerror("本地分机(通道号)无效! ch="+i);
                    return response;
                }
                ch = String.valueOf(i);
            }
            CRequest pizzaRequest = new CRequest();
            CResponse pizzaResponse = new CResponse(0);
            pizzaRequest.setParameter("vo_id", "agentLogout");
            pizzaRequest.setParameter("_secs_", AP.secs);

            pizzaRequest.setParameter("ch", ch);
            pizzaRequest.setParameter("oper", oper);
            pizzaResponse = vo.sendRequest_XML_V1(pizzaRequest, AP.v2url);
            if (pizzaResponse.getRCode() < 0) {
                response.setRCode(0);
                response.setXMLmsg("执行失败" + pizzaResponse.getmsg());
                return response;
            }

            // 返回成功
            response.setRCode(0); // 0 为成功； <0 为失败
            response.setXMLmsg("执行成功");
            return response;
        }

        response.setRCode(0); // 0 为成功； <0 为失败
        String ch = request.getParameter("ch");
        String oper = request.getParameter("oper");
        try {
            if ((LicenseInfo.hasCallback()) || (LicenseInfo.hasCall())
                    || (LicenseInfo.hasCallPlus())) {
                AgentStatusList agentList = VBeanManager.getVServer().agentStatus();
                agentList.logoutCh(Integer.valueOf(ch).intValue());
                ArrayList opers = PhoneManager.getMopers(oper);
                for (int i = 0; i < opers.size(); i++) {
                    String moper = (String) opers.get(i);
                    int moperCh = PhoneManager.getChByOper(moper);
                    logger.debug("mopers logout " + moper);
                    agentList.logoutCh(moperCh);
                }
            }
            if ((LicenseInfo.hasTalk()) || (LicenseInfo.hasBox())
                    || (LicenseInfo.hasOffice())) {
                ChannelManager3 agentList = VBeanManager.getVServer().rchStatus();
                agentList.logout(Integer.valueOf(ch).intValue());
                ArrayList opers = PhoneManager.getMopers(oper);
                for (int i = 0; i < opers.size(); i++) {
                    String moper = (String) opers.get(i);
                    int moperCh = PhoneManager.getChByOper(moper);
                    logger.debug("mopers logout " + moper);
                    agentList.logout(moperCh);
                }
            }
        } catch (Exception e) {
            response.setRCode(-1);
            response.setXMLmsg(e.toString());
            return response;
        }

        // 返回成功
        response.setRCode(0); // 0 为成功； <0 为失败
        response.setXMLmsg("执行成功");
        return response;
    }

}
