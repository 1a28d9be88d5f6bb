/*
 * Plain value holder for one message entry: phone, message id, file name, start and end positions
 * and priority, with timestamp set from System.currentTimeMillis() at construction; toString()
 * prints all of these except timestamp and priority.
 */
package com.valbetro.voice.server;

public class MessageRecord

{
	public MessageRecord(String phone, String idMsg, String fileName, int priority, int startPos, int endPos)
	{
		this.phone = phone;
		this.idMsg = idMsg;
		timestamp = System.currentTimeMillis();
		this.fileName = fileName;
		this.startPos = startPos;
		this.endPos = endPos;
		this.priority = priority;
	}

	public String toString()
	{
		return "phone:" + phone + " id_msg:" + idMsg + " sp:" + startPos + " ep:" + endPos + " filename=" + fileName;
	}
	public String fileName;
	public String phone;
	public String idMsg;
	public long timestamp;
	public int startPos;
	public int endPos;
	public int priority;
}
