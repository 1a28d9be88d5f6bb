/*
 * Carries the data of one call request as public fields, stamped with its creation time in epoch
 * milliseconds. The constructor fills the parties, extensions, type, priority, group and source,
 * and setBilling attaches a TtsBuffer later; the other public fields stay at their defaults until
 * something assigns them directly.
 */
package com.valbetro.voice.server;

import com.valbetro.v.cutil.TtsBuffer;

public class CallRecord {
    public String sessionId;
    public String caller = null;
    public String callType = "2";

    public String callee = null;
    public String callerExt = null;
    public String calleeExt = null;
    public int priority = 1;
    public int seqNo;
    public String groupId;

    public String fromId;
    public String info;
    public String extInfo;

    public long createTime;
    public String remark;
    public String code;

    public String voiceFile;
    public String tag;
    public String detail;
    public String endInfo;
    public TtsBuffer billing;

    /**
     * Every field given an initializer above is assigned again here, so caller, callType, callee,
     * priority and the extensions always take the passed values, nulls included.
     */
    public CallRecord(String oid, String caller, String callerExt,
            String calleeExt, String callType, String callee, int priority,
            String groupId, String fromId) {
        this.sessionId = oid;
        this.createTime = System.currentTimeMillis();
        this.caller = caller;
        this.callType = callType;
        this.callee = callee;
        this.callerExt = callerExt;
        this.calleeExt = calleeExt;
        this.priority = priority;
        this.groupId = groupId;
        this.fromId = fromId;
    }
    public void setBilling(TtsBuffer billing){
    	this.billing = billing;
    }
}
