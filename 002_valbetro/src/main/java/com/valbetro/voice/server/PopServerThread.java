/*
 * Accepts agent login connections on a server socket and registers each one with the agent status
 * list, the channel manager, or both, depending on license flags. startServer stores the socket
 * and both handlers, then starts the thread. run loops over accept, reads one login message, and
 * resolves the operator's channel, skill and area. It then binds the socket to that operator and
 * its linked operators. stopServer closes the server socket, so the blocked accept fails and the
 * loop ends.
 */
package com.valbetro.voice.server;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.voice.common.LicenseInfo;
import com.valbetro.voice.common.PhoneManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PopServerThread extends Thread {
	static Logger log =  Logger.getLogger(PopServerThread.class.getName());
	static int connectionCount = 0;
	ServerSocket serverSocket = null;
	AgentStatusList agentHandler;
	ChannelManager3 popHandler;
	DataInputStream inputStream = null;
	DataOutputStream outputStream = null;

	public void run(){
		
		try{
			log.info(this +" Hello from a PopServerThread!");
			log.info("PopServerThread begin accept at "+serverSocket.getLocalPort());
			
			while(true){
				Socket remoteSocket = null;
				boolean bound = false;
				remoteSocket = serverSocket.accept();
					try{
						// A read that waits longer than 15 seconds fails, and the error path then
						// closes the unbound socket.
						remoteSocket.setSoTimeout(15*1000);//15s
						inputStream = new DataInputStream(remoteSocket.getInputStream());
						outputStream = new DataOutputStream(remoteSocket.getOutputStream());
						//receive the login request
						byte[] inBuf = new byte[256];
						// The login is taken from a single read of at most 256 bytes, decoded with
						// the platform default charset. End of stream closes the socket.
						int length = inputStream.read(inBuf, 0, 256);
						if(length<=0){
							remoteSocket.close();
							continue;
						}
						String userReq = new String(inBuf, 0, length);
						
						log.debug("login req="+userReq+" remoteIP="+remoteSocket.getInetAddress().getHostAddress()+" localIp="+remoteSocket.getLocalAddress().getHostAddress());
						// Splits into at most ten comma fields: the first is the operator and the
						// third the board. For example, 1001,x,2 gives oper 1001 and board 2, and
						// fewer than three fields rejects the login.
						String[] items = userReq.split(",", 10);
						if(items.length<3){//oper,board,...
							log.error("invalid req str"+userReq);
							remoteSocket.close();
							continue;
						}
						String oper = items[0];
						String board = items[2];
						// These defaults stay in effect when the operator is not found.
						String ch = "-1";
						String idSkill="1";
						String idArea="10010101";
						MyHashMap map=PhoneManager.getAgentByOper(oper);
						if(map!=null){
							ch= map.get2("ch");
							idSkill= map.get2("id_skill");
							idArea= map.get2("id_area");
						}
						String mainCh = ch;
						if(LicenseInfo.hasCallback() || LicenseInfo.hasCall()||LicenseInfo.hasCallPlus()){
							// Linked operators get their own channel and skill but keep the main
							// operator's area, and they all share this socket.
							agentHandler.updateSocket(remoteSocket, Integer.valueOf(ch).intValue(),oper,idSkill,idArea);
							bound = true;
							//also register the operator's linked operators
							ArrayList mopers = PhoneManager.getMopers(oper);
							for(int i = 0;i<mopers.size();i++){
								String ioper=(String)mopers.get(i);
								map=PhoneManager.getAgentByOper(ioper);
								if(map !=null ){
									ch = map.get2("ch");
									idSkill= map.get2("id_skill");
									agentHandler.updateSocket(remoteSocket,Integer.valueOf(ch).intValue(),ioper,idSkill,idArea);						
								}
							}
						}
						if(LicenseInfo.hasAnyOtherType()){					
							// Registers under the main operator's channel with skill notUsed.
							// Linked operators take their channel from getChByOper.
							popHandler.updateAgentSocket(remoteSocket, Integer.valueOf(mainCh).intValue(),oper,"notUsed",idArea);
							bound = true;

							ArrayList mopers = PhoneManager.getMopers(oper);
							for(int i = 0;i<mopers.size();i++){
								String ioper=(String)mopers.get(i);
								int ich=PhoneManager.getChByOper(ioper);
								popHandler.updateAgentSocket(remoteSocket,ich,ioper,"notUsed",idArea);
							}
						}
						// Counts successful logins; stopServer resets it to 0.
						connectionCount ++;
					}	
					catch(Exception e){
						log.error("PopServerThread process agent login err!"+e);
						// Once a handler holds the socket, it must stay open, so only an unbound
						// socket is closed here.
						if(!bound) try{ remoteSocket.close(); }catch(Exception e2){}
	
					} 
				}
			}
        catch ( Exception e1) {
			log.info("PopThread  interrupted! "+e1);
		} 
		
	}

	public AgentStatusList getAgentHandler() {
		return agentHandler;
	}

	public void startServer(ServerSocket ss,
			AgentStatusList ah,ChannelManager3 popHandler) throws Exception{
		log.info("PopServerThread start here"+this);
		serverSocket = ss;
		agentHandler = ah;
		this.popHandler = popHandler;
		start(); 
		
	}  
	public void stopServer()throws Exception{
		connectionCount = 0;	
		if(serverSocket!=null)
			serverSocket.close();
		log.info("PopServerThread begin do interrupt");
		interrupt(); 
	} 
	
}
