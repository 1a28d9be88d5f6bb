/*
 * Holds at most one TimestampedName per name and hands them out oldest first. put replaces any
 * entry with the same name, and pollOldest scans every entry, removes the one with the smallest
 * timestamp and returns it, or null when empty.
 */
package com.valbetro.voice.server;

import java.util.HashMap;
import java.util.Iterator;

public class TaskQueue{

    public HashMap entries;
    public TaskQueue( ){

        entries = new HashMap( );
    }

    /**
     * Shallow clone: the returned map is separate but shares the item objects.
     */
    public synchronized HashMap copy( ){
        return( (HashMap)entries.clone( ) );
    }

    public synchronized void put( TimestampedName item ){

        synchronized( entries ){

            entries.remove( item.name );
            entries.put( item.name, item );
        }
    }

    /**
     * Example: timestamps 30, 10, 20 yield the 10 item; on a tie, the one met first in HashMap
     * iteration order wins.
     */
    public synchronized TimestampedName pollOldest( ){

        TimestampedName oldest = null;

        synchronized( entries ){

            String key;
            for( Iterator it = entries.keySet().iterator();it.hasNext(); ){

                key = (String)it.next( );
                TimestampedName item = (TimestampedName)entries.get( key );

                if( oldest == null ){

                    oldest = item;
                } else if( item.timestamp < oldest.timestamp ){

                    oldest = item;
                }
            }

            if( oldest != null ){

                entries.remove( oldest.name );
                return( oldest );
            }
            return( null );
        }
    }

    public synchronized int size( ){
        return( entries.size( ) );
    }

    public synchronized void remove( String key ){

        synchronized( entries ){

            entries.remove( key );
        }
    }
}
