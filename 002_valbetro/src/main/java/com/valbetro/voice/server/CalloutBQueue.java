/*
 * Holds pending callout records in arrival order, capped at VP.maxCalloutb, and hands them out
 * either as immediate work or once their scheduled date and time has passed. enqueue appends at
 * the tail. takeImmediate and takeDue scan from the head and remove the first match. toXml and
 * toText render a snapshot of the whole queue. Access goes through instance-synchronized methods,
 * and most of them also lock the list.
 */
package com.valbetro.voice.server;

import com.valbetro.v.web.VP;
import com.valbetro.v.web.VRequest;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class CalloutBQueue {
    LinkedList queue = new LinkedList();	
	static long lastTime = 0;
	static Logger log = Logger.getLogger(VP.class.getName());
    public CalloutBQueue(){
    }

	/**
	 * Returns 0 when the record was appended and -100 when the queue is already full. For example,
	 * with maxCalloutb 50 and 50 queued records, the call is refused and the record is not stored.
	 */
	public synchronized int enqueue(CallRecord cr){
		int result= 0;
		synchronized(queue){
			if(queue.size()>=VP.maxCalloutb)
				result = -100;
			else
				queue.addLast(cr);
		}
		return result;
	}
	
    public synchronized CallRecord takeImmediate(){
        return takeMatching(1);
	}

	public synchronized CallRecord takeDue(){
		return takeMatching(2);
	}

	/**
	 * Removes and returns the first record from the head that qualifies. A record with priority 1
	 * qualifies in both modes, and in mode 1 nothing else does. In mode 2 any other record also
	 * qualifies when its groupId sorts before VP.curDate, or equals it and its fromId sorts at or
	 * before VP.curTime. Returns null when the list is empty or nothing qualifies.
	 */
	CallRecord takeMatching(int priority){
		synchronized(queue){
			if(queue.size()==0)
				return null;
			// Passes the current clock to VP.refreshTime before VP.curDate and VP.curTime are read
			// below.
			VP.refreshTime(System.currentTimeMillis());
			int result=0;
			for(Iterator it=queue.iterator(); it.hasNext(); ){
				CallRecord cr = (CallRecord)it.next();
				if(cr.priority ==1){
					queue.remove(cr);
					return cr;
				}if(priority==1)continue;
				// These are plain string comparisons. A groupId equal to curDate gives 0, so
				// fromId decides. An earlier groupId gives a negative result, and the record is
				// returned whatever its fromId. A later groupId is skipped.
				if(( result = cr.groupId.compareTo(VP.curDate))==0){
					if(cr.fromId.compareTo(VP.curTime)<=0){
						queue.remove(cr);
						return cr;
					}
				}else if(result<0){
					queue.remove(cr);
					return cr;
				}			
				
			}
			return null;
		}
    } 

    public synchronized int size(){
        return queue.size();
    }

    public synchronized void clear(){
		synchronized(queue){
			queue.clear();
		}
	}

	public synchronized String toXml(VRequest request){		 
		String charSet = request.getParameter("charset");
		// The charset parameter is only put into the XML declaration if it starts with a letter or
		// digit and holds only letters, digits and . : _ + -. Otherwise gb2312 is used.
		if(charSet==null || !charSet.matches("[A-Za-z0-9][A-Za-z0-9.:_+-]*"))charSet = "gb2312"; 
		long generated=System.currentTimeMillis();

		StringBuffer responseBuf = null;
		synchronized(queue){
			if(queue.size()==0){
				responseBuf=new StringBuffer(512);
				responseBuf.append("<?xml version=\"1.0\" encoding=\"" +charSet+ "\"?>").append("<result generated=\"").append(generated).append("\"");
				responseBuf.append(" maxCalloutb=\"").append(VP.maxCalloutb).append("\"");
				responseBuf.append(" curCalloutb=\"").append("0").append("\"").append(" >");
				responseBuf.append("</result>");
				return responseBuf.toString();
			}
			responseBuf=new StringBuffer(512);
			responseBuf.append("<?xml version=\"1.0\" encoding=\"" +charSet+ "\"?>").append("<result generated=\"").append(generated).append("\"");
			responseBuf.append(" maxCalloutb=\"").append(VP.maxCalloutb).append("\"");
			responseBuf.append(" curCalloutb=\"").append(queue.size()).append("\"").append(" >");
			for(Iterator it = queue.iterator();it.hasNext();){
				CallRecord cr = (CallRecord)it.next();
				responseBuf.append("<CalloutB>");			 
				// Element names differ from field names: id carries calleeExt, bid callerExt,
				// phone sessionId, flow caller, date groupId and time fromId.
				responseBuf.append("<id>").append(cr.calleeExt).append("</id>");
				responseBuf.append("<bid>").append(cr.callerExt).append("</bid>");
				responseBuf.append("<phone>").append(cr.sessionId).append("</phone>");
				responseBuf.append("<flow>").append(cr.caller).append("</flow>");
				responseBuf.append("<date>").append(cr.groupId).append("</date>");
				responseBuf.append("<time>").append(cr.fromId).append("</time>");
				responseBuf.append("</CalloutB>");		
			}
			responseBuf.append("</result>");
		}
		return responseBuf.toString();
	}

	/**
	 * With capacity 10 and one record, the text reads 10,1,; followed by the six field values,
	 * each ending in a comma, and a closing semicolon.
	 */
	public synchronized String toText(){		 
		StringBuffer builder = new StringBuffer(512);
		synchronized(queue){
			if(queue.size()==0){
				builder.append(VP.maxCalloutb).append(",").append("0").append(",");
				builder.append(";");
				return builder.toString();
			}
			builder.append(VP.maxCalloutb).append(",").append(queue.size()).append(",");
			builder.append(";");
			for(Iterator it = queue.iterator();it.hasNext();){
				CallRecord cr = (CallRecord)it.next();			 
				builder.append(cr.calleeExt).append(",");
				builder.append(cr.callerExt).append(",");
				builder.append(cr.sessionId).append(",");
				builder.append(cr.caller).append(",");
				builder.append(cr.groupId).append(",");
				builder.append(cr.fromId).append(",");
				builder.append(";");
			}
		}
		return builder.toString();
	}
}
