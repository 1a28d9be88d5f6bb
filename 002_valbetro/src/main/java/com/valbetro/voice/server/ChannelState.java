/*
 * Holds the mutable state of one numbered channel: a socket, numbers, linked channel indexes,
 * command and busy settings, and a step state. Other code reads and writes the public fields
 * directly, reset() returns them to idle values for reuse, copy() takes a snapshot and describe()
 * renders a one-line summary. Only the step state is private, and it is read and changed under the
 * object's lock.
 */
package com.valbetro.voice.server;

import java.net.Socket;
import java.util.Date;

import org.apache.log4j.Logger;

public class ChannelState {
    static Logger log = Logger.getLogger(ChannelState.class);
    /**
     * reset() drops this reference without closing it; VoiceServer.stop() closes the connected
     * sockets of agent entries.
     */
    public Socket socket;

    public long lastActive = 0;
    public String oper = "1000";
    public String operMask = "10010101";
    public int channelNo;
    public long seq = 0;
    public int resultCode;
    public int flags = 0;
    public String destNum;
    public String srcNum;
    public long startSec;
    public long endSec;
    public long lastSec;
    public int outCh;
    public int agentCh;
    public int hangupCause = -1;
    public int stepCount = 0;
    public int step;
    public long createTime;
    public int useFlag = 0;
    public int hookState = -1;
    public int callDirection = -1;

    public int lineState = -1;

    public int retryCount = 0;

    public String callId = null;
    public String callerNo = null;
    public String calleeNo = null;
    public String operAlt = "1000";
    public String dialedNo = null;
    public String mode = "1";
    public String extra = null;
    public int reqType = -1;
    public int confAgCh = -1;
    public int busyFlag = -1;
    public int cmdId = -1;
    public short cmd = -1;
    public String ivrData = null;
    public short setBusy = -1;
    public int resultId = -1;
    public String busyMode = "1";
    public boolean setBusyFlag = false;
    /**
     * Values used: 0 after markIdle or reset, 1 after markBusy, 3 after markDone; the mark methods
     * and getStepState share this object's lock, so a reader sees the latest value they wrote.
     */
    private int stepState = 0;

    public String extraData = null;

    public ChannelState(int channelNo) {

        this.channelNo = channelNo;
        this.createTime = new Date().getTime();
    }

    /**
     * Builds a semicolon-separated key=value line, for example a freshly reset channel 3 starts
     * "ch=3;oper=1000;use=0;id_result=-1;agentCh=-1;outCh=-1".
     */
    public String describe() {
        String s = "ch=" + this.channelNo + ";oper=" + oper + ";use=" +
                useFlag
                + ";id_result=" + this.resultId + ";agentCh=" + this.agentCh +
                ";outCh=" + outCh + "";
        s += "reqType=" + this.reqType + ";confAgCh=" +
                this.confAgCh + ";cmd=" +
                this.cmd + ";setBusy=" + this.setBusyFlag + ";step=" +
                this.step + ";hookState=" + this.hookState + ";lineState=" +
                this.lineState;
        return s;
    }

    /**
     * Keeps channelNo so the object can serve the same channel again. outCh and agentCh become -1,
     * whereas a new object starts them at 0, and createTime becomes 0 instead of a timestamp.
     */
    public void reset() {

        seq = 0;
        socket = null;
        this.lastActive = 0;
        this.oper = "1000";
        this.operMask = "10010101";

        this.flags = 0;
        this.destNum = null;
        this.srcNum = null;
        this.startSec = 0;
        this.createTime = 0;
        this.stepCount = 0;
        this.useFlag = 0;
        this.step = 0;
        this.hookState = -1;
        this.callDirection = -1;

        this.lineState = -1;
        this.retryCount = 0;

        this.callId = null;
        this.calleeNo = null;
        this.outCh = -1;
        this.step = 0;
        this.operAlt = "1000";
        this.dialedNo = null;
        this.mode = "1";
        this.extra = null;

        agentCh = -1;
        this.hangupCause = -1;
        this.reqType = -1;
        this.resultId = -1;
        this.busyMode = "1";
        this.confAgCh = -1;
        this.busyFlag = -1;
        this.cmdId = -1;
        this.cmd = -1;
        this.ivrData = null;
        this.setBusy = -1;
        this.stepState = 0;
        this.extraData = null;
    }

    public synchronized void markBusy() {
        stepState = 1;
    }

    public synchronized void markDone() {
        stepState = 3;
    }

    public synchronized void markIdle() {
        stepState = 0;
    }

    public synchronized int getStepState() {
        return stepState;
    }

    /**
     * The constructor stamps createTime with the current time, and the next assignments overwrite
     * it with the source's value. Fields not copied here, such as socket and lastActive, keep the
     * constructor's values in the copy.
     */
    public ChannelState copy() {
        ChannelState cs = new ChannelState(this.channelNo);
        cs.seq = seq;
        cs.createTime = createTime;
        cs.oper = oper;
        cs.operMask = operMask;
        cs.resultCode = resultCode;
        cs.flags = flags;
        cs.destNum = destNum;
        cs.srcNum = srcNum;
        cs.startSec = startSec;
        cs.endSec = endSec;
        cs.lastSec = lastSec;
        cs.outCh = outCh;
        cs.agentCh = agentCh;
        cs.stepCount = stepCount;
        cs.step = step;
        cs.useFlag = useFlag;

        cs.hookState = hookState;

        cs.lineState = lineState;

        cs.retryCount = retryCount;
        cs.callId = callId;
        cs.callerNo = callerNo;
        cs.calleeNo = calleeNo;

        cs.mode = mode;
        cs.extra = extra;

        cs.resultId = resultId;
        cs.reqType = reqType;
        cs.busyMode = busyMode;
        cs.cmd = cmd;
        cs.ivrData = ivrData;
        return cs;
    }
}
