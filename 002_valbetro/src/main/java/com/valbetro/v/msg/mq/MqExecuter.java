package com.valbetro.v.msg.mq;

import com.valbetro.b.rmd.rmd.web.MqW;
import com.valbetro.util.CRequest;
import com.valbetro.v.msg.common.MsgExecuterI;

import org.apache.log4j.Logger;

/**
 * Only addRcvMsgDB does work: it creates the MqW on first use and passes each message to it.
 * The other interface methods do nothing.
 */
public class MqExecuter implements MsgExecuterI {
	static Logger logger = Logger.getLogger(MqExecuter.class.getName());
	MqW mqSender = null;
	public MqExecuter() {

	}
	public void runRcvOnce(){};
	public void runSendOnce(Object d1, Object s1_8){};
	public void initSender() {
		mqSender = new MqW();
	}
	public String getBal(){
		return null;
	}

	public void addRcvMsgDB(CRequest msgHashTable) {
		try {
			if (mqSender == null) {
				initSender();
			}
			if (mqSender == null) {
				logger.error("MQExecuter:sender 没有初始化");
				return;
			}

			mqSender.addMq(msgHashTable);

		}
		catch (Exception e) {
			logger.error(" mqExecuter:addRcvMsg :"+e);
		}
	}
	public void addMsgDB(CRequest msgHashTable) {
	}
	public void runSendOnce(){};
	private String nullToEmpty(String s0){
		return (s0==null)?"":s0;
	}

}
