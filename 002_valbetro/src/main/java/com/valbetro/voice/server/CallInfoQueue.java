/*
 * Holds message records keyed by message ID and hands them back in order of smallest timestamp
 * first. Enqueueing a record whose ID is already present replaces the old record. dequeue scans
 * every entry to find the smallest timestamp, then removes that record. Each method locks both the
 * queue and the map.
 */
package com.valbetro.voice.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CallInfoQueue {
       public  HashMap channelMap = new  HashMap();

    public synchronized void enqueue(MessageRecord cho)
    {
        synchronized (this.channelMap)
        {
           //此处使用消息ID存放，保证唯一性
            this.channelMap.remove(cho.idMsg);
            this.channelMap.put(cho.idMsg, cho);
        }
    }

    //取出并移除时间戳最小的消息
    public synchronized MessageRecord dequeue()
    {
        MessageRecord cho = null;

        synchronized (this.channelMap)
        {
           
            Set set = channelMap.keySet();
                Iterator iter = set.iterator();
                while(iter.hasNext())
              {

                 String msgid = (String)iter.next();
                 MessageRecord record = (MessageRecord)this.channelMap.get(msgid);

                 if (cho == null) {
                    cho = record;
                    } else {          
                    // Strict less-than keeps the record found first when timestamps are equal, so
                    // ties are settled by HashMap iteration order.
                    if (record.timestamp < cho.timestamp)
                        cho = record;
                    }
              }


            //没有消息时返回null
            if(cho!=null)
            {
                 // On an empty map cho stays null, so nothing is removed and null is returned.
                 this.channelMap.remove(cho.idMsg);
            }
            return cho;
        }
    }

   

    public synchronized int size()
    {
            return this.channelMap.size();
    }

    public synchronized void removeByKey(String str)
    {
        synchronized (this.channelMap)
        {
            this.channelMap.remove(str);
        }
    }
}
