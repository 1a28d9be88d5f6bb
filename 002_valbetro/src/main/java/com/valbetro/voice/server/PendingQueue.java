/*
 * Keeps PendingItem objects in a HashMap keyed by id, so there is at most one item per id. put,
 * takeByType and removeById lock both the queue and the map.
 */
package com.valbetro.voice.server;

import java.util.HashMap;
import java.util.Iterator;

public class PendingQueue {
	public HashMap items = new HashMap();
    
    public synchronized void put(PendingItem item){
    	synchronized (items) {
			// Putting an id that is already present replaces the old item, and its age, with the
			// new one.
			items.remove(item.id);
    		items.put(item.id, item);			
		}
    }
    
    // Removes and returns the oldest item of the given type, or null if there is none.
    public synchronized  PendingItem takeByType(int type){
    	synchronized (items) {
			Iterator it = items.keySet().iterator();
			PendingItem firstItem = null;			
			while(it.hasNext()){
				String key = (String)it.next();
				PendingItem item = (PendingItem)items.get(key);
				if(item.type == type){
					// Linear scan for the smallest timestamp; when timestamps are equal, the first
					// item met in HashMap order wins, since the comparison is strict.
					if(firstItem == null) firstItem = item;
					else if(item.timestamp < firstItem.timestamp)
						firstItem = item;
				}			
			}

			if(firstItem != null){
				items.remove(firstItem.id);
				return firstItem;
			}
			
			return null;
		}
    }

	public synchronized int size() {
		return items.size();
	}

	public synchronized void removeById(String id) {
		synchronized (items) {
			items.remove(id);
		}		
	}
}
