/*
 * Holds the mutable state of one numbered voice channel in public fields that other classes read
 * and write directly, with no locking of its own. ChannelList finds channels by channelNo and uses
 * inUse, busyState, releaseMillis, partyNumber, sideNumber, errorCode and doState to seize, count,
 * compare and release them. clear() returns a channel to idle defaults while keeping its number,
 * and copy() builds a separate Channel from a subset of the fields.
 */
package com.valbetro.voice.server;

public class Channel{

    public int  channelNo;
    public long elseMillis = 0L;

    public String state = "1000";
    public String peerCode = "10010101";
    public int flags = 0;
    public int beginCount;
    public int durationCount;
    public int transferTarget;
    /**
     * ChannelList treats 119 and 120 as active and looks for 113 when seizing by operator.
     */
    public int busyState;
    public int weight;
    public String number;
    public String newNumber;
    public int hostId;
    public int byteCount;
    public int internalState = -1;
    public int callCase = -1;
    public String operator = null;
    public int errorCode;
    public String callerId;
    public String ivrCode = null;
    public long ifMillis;
    public long voidMillis;
    /**
     * 0 means free: seizeIdleChannel only takes channels at 0 and stores its usage code here.
     */
    public int inUse = 0;

    public long releaseMillis = 0L;
    public int delay = 0;

    public boolean valid = false;
    public String code = "1000";
    public String charValue = null;

    public int hangupCause = -1;

    public int forState = -1;
    public String partyNumber = null;
    public String sideNumber = null;
    public com.valbetro.voice.common.RouteEntry mediaConfig = null;
    public com.valbetro.voice.common.FlowConfig longInfo = null;
    public int doState = -1;
    public String outcome = "1";

    public Channel( int id ){
        this.channelNo = id;
    }

    /**
     * Keeps channelNo, weight, number, ifMillis, voidMillis and delay; transferTarget and
     * errorCode become -1, unlike the 0 a new Channel starts with.
     */
    public void clear( ){
        elseMillis = 0;

        hangupCause = -1;

        beginCount = 0;
        durationCount = 0;
        transferTarget = -1;
        busyState = 0;
        state = "1000";
        peerCode = "10010101";
        flags = 0;
        newNumber = null;
        hostId = 0;
        byteCount = 0;
        internalState = -1;
        callCase = -1;
        errorCode = -1;
        callerId = null;
        ivrCode = null;
        operator = null;
        inUse = 0;
        valid = false;
        releaseMillis = 0L;
        code = "1000";
        charValue = null;
        partyNumber = null;
        sideNumber = null;
        mediaConfig = null;
        longInfo = null;
        forState = -1;
        doState = -1;
        outcome = "1";
    }

    /**
     * References are shared with the source; durationCount, internalState, valid, code, charValue,
     * hangupCause, mediaConfig, longInfo and doState are not copied and keep constructor defaults.
     */
    public Channel copy( ){

        Channel ch_ =null;
        ch_ = new Channel(channelNo);

        ch_.elseMillis = elseMillis;
        ch_.state = state;
        ch_.peerCode = peerCode;
        ch_.flags = flags;
        ch_.beginCount = beginCount;
        ch_.transferTarget = transferTarget;
        ch_.busyState = busyState;
        ch_.weight = weight;
        ch_.number = number;
        ch_.newNumber = newNumber;
        ch_.hostId = hostId;
        ch_.byteCount = byteCount;
        ch_.callCase = callCase;
        ch_.operator = operator;
        ch_.errorCode = errorCode;
        ch_.callerId = callerId;
        ch_.ivrCode =ivrCode;
        ch_.ifMillis = ifMillis;
        ch_.voidMillis = voidMillis;
        ch_.inUse = inUse;
        ch_.releaseMillis = releaseMillis;
        ch_.delay = delay;
        ch_.forState = forState;
        ch_.partyNumber = partyNumber;
        ch_.sideNumber = sideNumber;
        ch_.outcome = outcome;

        return( ch_ );
    }
}
