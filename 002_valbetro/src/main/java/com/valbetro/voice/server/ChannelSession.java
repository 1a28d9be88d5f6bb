/*
 * Carries per-channel call session data in public fields, plus a private work state that changes
 * only through synchronized methods so other threads read it consistently. reset() clears the call
 * data for reuse, and copy() builds a new session from part of the current one.
 */
package com.valbetro.voice.server;

import java.net.Socket;

public class ChannelSession {

    public int channelNo;

    public long begin = 0L;
    public String calledPrefix = "1000";
    public String sampleRate = "10010101";
    public int status = 0;

    public int callState;
    public int peerState;

    public int upDownState;
    public String caller;
    public String called;
    public String tranTo;
    public String playFile = null;
    public long callBeginTick = 0L;
    public long lastTick = 0L;
    public long connectTick = 0L;
    public long releaseTick = 0L;
    public long hangupTick = 0L;

    public int state = 0;
    public long duration = 0L;
    public boolean ringback = false;
    public String operPrefix = "1000";
    public String clerk = null;
    public int forState = -1;
    public boolean playRing = false;
    public int retries = 0;
    public int longTimes = 0;
    public Socket fs = null;

    public boolean fixed = false;
    public int amfHead = -1;
    public boolean nSending = false;

    public int nElse = 0;
    public boolean upSending = false;

    public boolean cp = false;
    public long atick = 0L;
    public boolean seized = false;
    /**
     * Read by getWorkState; the setters and reset store only 0, 1 or 3 here.
     */
    private int state_ = 0;

    public String mac = null;

    int ii = 0;
    public short gpsNo = -1;
    public String cdn = null;


    public ChannelSession(int id) {
        channelNo = id;
    }

    /**
     * Keeps channelNo, calledPrefix, sampleRate, upDownState, caller, callBeginTick, connectTick,
     * releaseTick, hangupTick, playRing, fs, fixed and amfHead; every other field returns to its
     * initial value.
     */
    public void reset() {

        begin = 0L;
        callState = 0;
        peerState = 0;
        status = 0;
        called = null;
        duration = 0L;
        lastTick = 0L;
        tranTo = null;
        called = null;
        playFile = null;
        state = 0;
        ringback = false;
        operPrefix = "1000";
        clerk = null;
        retries = 0;
        longTimes = 0;
        forState = -1;

        nSending = false;
        nElse = 0;
        upSending = false;
        cp = false;
        atick = 0L;
        seized = false;
        state_ = 0;
        mac = null;
        ii = 0;
        gpsNo = -1;
        cdn = null;
    }

    /**
     * The copy takes identity, numbers, states and the callBegin, connect and release ticks, with
     * playRing and seized always false; state_ is not copied, so the copy's getWorkState returns
     * 0, and fs, lastTick, hangupTick and duration are not carried over.
     */
    public ChannelSession copy() {

        ChannelSession s_ = new ChannelSession(channelNo);

        s_.begin = begin;
        s_.calledPrefix = calledPrefix;
        s_.sampleRate = sampleRate;
        s_.status = status;

        s_.upDownState = upDownState;
        s_.peerState=peerState;
        s_.callState = callState;
        s_.caller = caller;
        s_.called = called;
        s_.tranTo = tranTo;
        s_.playFile = playFile;
        s_.callBeginTick = callBeginTick;
        s_.connectTick = connectTick;
        s_.releaseTick = releaseTick;
        s_.state = state;
        s_.forState = forState;
        s_.playRing = false;
        s_.seized = false;

        return s_;
    }

    public synchronized void setRinging() {
        state_ = 1; // ringing...
    }

    public synchronized void setHangup() {
        state_ = 3; // hangup
    }

    public synchronized void setIdle() {
        state_ = 0; // idle
    }

    public synchronized int getWorkState() {
        return state_;
    }

}
