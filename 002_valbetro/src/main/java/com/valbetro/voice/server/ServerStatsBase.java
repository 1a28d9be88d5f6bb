/*
 * Holds the request queues, channel and agent lists and counters that a server shares with its
 * worker threads and exposes through its accessors. Subclasses read these inherited fields
 * directly, resetStatus swaps in fresh objects and zeroed counters, and lastMontime keeps a
 * timestamp set through its own accessors.
 */
package com.valbetro.voice.server;

public class ServerStatsBase {
    public TaskQueue callbackReqs = new TaskQueue();
    public PendingQueue calloutReqs = new PendingQueue();
    public CalloutBQueue calloutbReqs = new CalloutBQueue();
    public CallInfoQueue faxoutReqs = new CallInfoQueue();
    public int callbackReqCount = 0;
    public int calloutReqCount = 0;
    public int calloutbReqCount = 0;
    public ChannelManager2 chStats = new ChannelManager2();

    public AgentStatusList agentStats = new AgentStatusList();

    public ChannelManager3 rchStats = new ChannelManager3();

    public ChannelList ichStats = new ChannelList();
    public FaxChannelList fchStats = new FaxChannelList();
    public int ichCount = 0;
    public int rchCount = 0;
    public int chCount = 0;
    public int agentchCount = 0;
    public int allchCount = 0;

    public long lastMontime = -1;

    /**
     * Assigns new objects instead of clearing the old ones, so a thread still holding an earlier
     * queue or list keeps working on that one. lastMontime returns to -1, its starting value.
     */
    public void resetStatus() {
        callbackReqs = new TaskQueue();
        calloutReqs = new PendingQueue();
        calloutbReqs = new CalloutBQueue();
        callbackReqCount = 0;
        calloutReqCount = 0;
        calloutbReqCount = 0;
        chStats = new ChannelManager2();
        agentStats = new AgentStatusList();
        rchStats = new ChannelManager3();
        ichStats = new ChannelList();
        ichCount = 0;
        rchCount = 0;
        chCount = 0;
        agentchCount = 0;
        allchCount = 0;
        lastMontime = -1;
    }

    public void setLastMontime(long lastMontime) {
        this.lastMontime = lastMontime;
    }

    public long getLastMontime() {
        return lastMontime;
    }
}
