package com.valbetro.v.web;

import com.valbetro.util.CRequest;
import com.valbetro.voice.server.CallSession;
import com.valbetro.voice.server.Channel;
import com.valbetro.voice.server.ChannelSession;
import com.valbetro.voice.server.ChannelState;

/**
 * The web node's database writer (VDBServerThread), registered as "VDBServerThread".
 */
public interface VDBServerI {
	public void addCallin(CallSession cir) throws Exception;

	public void addCallEnd(CallSession cir) throws Exception;

	public void addChannelEvent(Channel intlk) throws Exception;

	public void addStateEvent(ChannelSession cs) throws Exception;

	public void addReleaseEvent(ChannelState es) throws Exception;

	public void addPopModifyCustCall(CRequest mcc) throws Exception;

	public void addMq(CRequest mcc) throws Exception;
}
