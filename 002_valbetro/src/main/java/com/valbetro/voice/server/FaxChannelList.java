/*
 * Keeps a synchronized list of ChannelStatus records, one per channelId, that tracks which fax
 * channels are free (kind 0) and which are in use (any other kind). addOrReplace keeps channelId
 * unique by overwriting a matching entry in place. acquireIdle claims the first free record whose
 * hardware state reads 0 by writing the call type into kind. release looks the record up again and
 * resets it. Every method locks the instance, so the scratch fields cursor and picked are written
 * under that lock.
 */
package com.valbetro.voice.server;

import com.valbetro.v.cutil.CUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FaxChannelList
{
  ArrayList entries;
  /**
   * Scratch references overwritten by each search, so they only hold the last record visited.
   */
  ChannelStatus cursor = null;
  ChannelStatus picked = null;

  static Logger logger = Logger.getLogger(FaxChannelList.class.getName());

  public FaxChannelList()
  {
    entries = new ArrayList();
  }

  /**
   * Linear scan; the first entry with the same channelId is replaced, otherwise t is appended at
   * the end.
   */
  public synchronized void addOrReplace(ChannelStatus t)
  {
    for (int i = 0; i < entries.size(); ++i) {
      cursor = ((ChannelStatus)entries.get(i));
      if (cursor.channelId != t.channelId) {
        continue;
      }
      entries.set(i, t);
      return;
    }
    entries.add(t);
  }

  public synchronized int count()
  {
    return entries.size();
  }

  public synchronized ChannelStatus get(int i) {
    return ((ChannelStatus)entries.get(i));
  }
  public synchronized ChannelStatus findByChannel(int channel) {
    for (int i = 0; i < entries.size(); ++i) {
      cursor = ((ChannelStatus)entries.get(i));
      if (cursor.channelId != channel) {
        continue;
      }
      return cursor;
    }
    return null;
  }
  /**
   * Counts records with kind 0, the same test acquireIdle uses to treat a channel as free.
   */
  public synchronized int countIdle() {
    int count = 0;
    for (int i = 0; i < entries.size(); ++i)
    {
      cursor = ((ChannelStatus)entries.get(i));
      if (cursor.kind != 0) {
        continue;
      }
      ++count;
    }
    return count;
  }

  /**
   * Returns the claimed channelId, or -1 when no free record also has hardware state 0.
   */
  public synchronized int acquireIdle(int callType, CUtil cUtil)
    throws Exception
  {
    for (int i = 0; i < entries.size(); ++i) {
      picked = ((ChannelStatus)entries.get(i));
      if (picked.kind != 0)
        continue;
      int s = cUtil.LcGetChState(picked.channelId);
      logger.info("get idle fax ch=" + picked.channelId + " state=" + s);

      // A record that is free in the list but not in state 0 on the line is skipped, not claimed.
      if (s == 0) {
        picked.kind = callType;
        return picked.channelId;
      }

      logger.info("fax ch still not S_CALL_STANDBY!ch=" + 
        picked.channelId + " state=" + cUtil.LcGetChState(picked.channelId));
    }

    return -1;
  }
  /**
   * Returns -1 for an unknown channel and 0 otherwise; findByChannel is also synchronized, and the
   * lock is reentrant.
   */
  public synchronized int release(int channel, CUtil cUtil) throws Exception {
    picked = findByChannel(channel);
    if (picked == null) {
      return -1;
    }
    if (picked.kind == 0) {
      logger.info("fchstatus confused state! idle ch=" + channel + 
        " " + cUtil.LcGetChState(channel));
    }
    if (cUtil.LcGetChState(picked.channelId) != 0) {
      logger.info("ch still not hangup!ch=" + channel);
      picked.reset();
      picked.kind = 0;
    }

    picked.reset();
    return 0;
  }
}
