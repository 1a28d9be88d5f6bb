/*
 * Keeps static state for choosing a normal channel to serve as the trunk. init stores the channel
 * manager and calls reset, which loads the trunk channel, the candidate list and a map from
 * channel number to name. pickTrunkChannel picks the first idle candidate, sets its TTS text to
 * the channel name and remembers it. currentTrunkChannel reports that channel while it is busy and
 * -1 otherwise. Within this class, only reset clears the remembered channel.
 */
package com.valbetro.voice.server;

import com.valbetro.voice.common.ChPhoneManager;
import com.valbetro.v.cutil.CUtil;
import com.valbetro.v.web.VP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Picks a free channel to be used as trunk channel.
 */
public class TrunkManager
{
  //trunk channel
  public static int trunkChannel = -1;

  static boolean started = false;

  public static boolean ready = false;

  //current trunk channel used
  public static int trunkedChannel = -1;

  //channel name container
  static HashMap channelNames = new HashMap();

  //normal channel used as trunk
  static ArrayList trunkedChannelList = new ArrayList();
  static ChannelManager2 channelSource = null;

  static CUtil channelUtil = null;

  static CallSession currentChannel = null;

  //log info or error
  public static Logger log =
      Logger.getLogger(
          TrunkManager.class.getName());

  public static void init(
      ChannelManager2 source)
  {
    channelSource = source;
    reset();
  }

  /**
   * reload channel information
   */
  public static void reset()
  {
    trunkChannel = VP.trunkCh;
    ready = true;
    trunkedChannel = -1;
    // Names are added or overwritten by key without clearing the map first; a key that is not
    // numeric makes Integer.valueOf throw.
    HashMap map = ChPhoneManager.getChPhoneMap();
    for (Iterator iter = map.keySet().iterator(); iter
        .hasNext();)
    {
      String key = (String) iter.next();
      String value = (String) map.get(key);
      channelNames.put(
          Integer.valueOf(key),
          value);
    }
    // The list object from VP is assigned by reference, not copied.
    trunkedChannelList =
        VP.trunkedChAL;
  }

  public static String pickTrunkChannel()
  {
    // Once a channel has been picked, no other pick happens until reset clears trunkedChannel.
    if (trunkedChannel >= 0)
    {
      return null;
    }
    CallSession currentChannel = null;
    for (int i = 0; i < trunkedChannelList.size(); i++)
    {
      Integer ch = (Integer) trunkedChannelList.get(i);
      // Null entries and the trunk channel itself are never candidates.
      if (ch == null || ch.intValue() == trunkChannel)
      {
        continue;
      }
      currentChannel = channelSource.findChannel(ch);
      if (currentChannel == null)
      {
        continue;
      }
      // A candidate counts as idle only when loopCount, dialCount and pos are all 0.
      if (currentChannel.loopCount != 0)
      {
        continue;
      }
      if (currentChannel.dialCount != 0)
      {
        continue;
      }
      if (currentChannel.pos != 0)
      {
        //play not finish
        continue;
      }
      else
      {
        // The channel's TTS text becomes its configured name, which is null if the name map has no
        // entry for it.
        currentChannel.ttsText =
            (String) channelNames
                .get((Integer) ch);
        trunkedChannel = ch.intValue();
        return currentChannel.ttsText;
      }
    }
    return null;
  }

  /**
   * pick current available trunked channel
   * 
   * @return trunked channel
   */
  public static int currentTrunkChannel()
  {
    if (trunkedChannel == -1)
    {
      return -1;
    }
    CallSession currentChannel =
        channelSource.findChannel((Integer) trunkedChannel);
    if (currentChannel == null)
    {
      return -1;
    }
    // A positive pos means playback is still in progress, so the channel counts as in use.
    if (currentChannel.pos > 0)
    {
      return trunkedChannel;
    }
    // A channel with no loops and no dials is idle, so -1 is returned; for example, pos 0,
    // loopCount 0 and dialCount 1 still returns the channel.
    if (currentChannel.loopCount == 0
        && currentChannel.dialCount == 0)
    {
      return -1;
    }
    else
    {
      return trunkedChannel;
    }
  }
}
