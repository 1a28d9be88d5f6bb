/*
 * Runs batch SMS sending as a standalone loop. It configures log4j from bsms.lcf and loads AP from
 * the WebRoot directory two levels above the working directory. It then gets the "BSMS" executer
 * from VMsgFactory and calls runSendOnce at start and again after each interval.
 */
package com.valbetro.v.msg.sms;

import com.valbetro.b.b.web.AP;
import com.valbetro.v.msg.common.MsgExecuterI;
import com.valbetro.v.web.VMsgFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class BSmsRun {

	public static void main(String[] args) {
		//批量短信
		PropertyConfigurator.configure("bsms.lcf");
		Logger logger = Logger.getLogger( BSmsRun.class.getName());
		try {
			int intInterval=30;
			// The first argument is the interval in seconds; a non-numeric value throws to the
			// outer catch and ends the program.
			if(args.length>=1){
				intInterval=Integer.valueOf(args[0]);
			}
			logger.debug(System.getProperty("user.dir"));
			// 工作目录上两级目录下的 WebRoot
			String str1 = System.getProperty("user.dir");
			// Drops the last two path segments, so /app/bin/run becomes /app
			// and then /app/WebRoot/; a directory with fewer than two separators throws and
			// ends the run.
			str1=str1.substring(0,str1.lastIndexOf(java.io.File.separator));
			str1=str1.substring(0,str1.lastIndexOf(java.io.File.separator));
			str1=str1+"/WebRoot/";
			new AP(str1);	
			AP.reloadLocal();
			VMsgFactory vMsgFactory = new VMsgFactory();	
			MsgExecuterI bSmsExecuter = null; 
			bSmsExecuter=(MsgExecuterI) vMsgFactory.createExecuter("BSMS");
			if (bSmsExecuter!=null){
				((MsgExecuterI)bSmsExecuter).runSendOnce();
			}			
			logger.debug("BSmsRun start...");
			System.out.println("BSmsRun批量短信发送开始启动... "+"检查间隔="+intInterval+"秒");	
			while (true){				
             		// The long factor keeps large intervals from overflowing int milliseconds.
             		Thread.sleep(intInterval*1000L);
             		
					if (bSmsExecuter!=null){
						try{
							((MsgExecuterI)bSmsExecuter).runSendOnce();
						}
						catch(Exception e2){
							logger.error("BSmsRun error! "+e2);
						}
					}
					else{
						// Without an executer the loop ends after one sleep.
						break;
					}
			}
		        	
		} catch (Exception e) {
			// An interrupted sleep or any setup failure ends main here.
			logger.info("BSMSRun  interrupted! "+e);
			logger.debug("BSmsRun completed.");
		}
	}

}
