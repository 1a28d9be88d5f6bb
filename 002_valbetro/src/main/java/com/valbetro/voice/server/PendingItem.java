/*
 * Holds one queued entry whose timestamp is taken at construction, which PendingQueue uses to pick
 * the oldest item of each type.
 */
package com.valbetro.voice.server;

public class PendingItem {
	public String id;
	public int type;
	public long timestamp;
	public int priority = 0;
	public String payload;
	public PendingItem(String id1,int type1,int pr,String p){
		super();
		id = id1;
		type = type1;
		timestamp = System.currentTimeMillis();
		priority = pr;
		payload = p;
	}
	
}
