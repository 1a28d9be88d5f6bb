/*
 * Keeps the server's Channel objects in one ordered list and answers lookups, counts and
 * earliest-release checks over them. Seizing and releasing are synchronized and ask
 * CUtil.LcGetChState for the device state, accepting only 7 or 0 as ready. The scans that only
 * read are unsynchronized and see whatever other threads last wrote into the shared Channel
 * objects.
 */
package com.valbetro.voice.server;

import com.valbetro.voice.common.PhoneManager;
import com.valbetro.v.cutil.CUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ChannelList{
    ArrayList channels;

    public ChannelList( ){
        channels = new ArrayList( );
    }
    /**
     * Replaces an entry with the same channelNo in place, otherwise appends, so this path never
     * adds a second entry for one number.
     */
    public void putChannel( Channel ch ){
        for( int i = 0;i < channels.size( );i++ ){
            Channel chi_ = (Channel)channels.get( i );
            if( chi_.channelNo == ch.channelNo )
                {
                channels.set( i,ch );
                return;
            }
        }
        channels.add( ch );
    }

    public int getCount( ){
        return( channels.size( ) );
    }

    public Channel getChannel( int idx ){
        Channel chi_ = (Channel)channels.get( idx );
        return( chi_ );
    }

    public Channel findChannel( int id ){
        for( int i = 0;i < channels.size( );i++ ){
            Channel chi_ = (Channel)channels.get( i );
            if( chi_.channelNo == id ) return( chi_ );
        }
        return( null );
    }

    /**
     * Only channels with inUse 1 or 3 are compared; any with a strictly smaller releaseMillis
     * makes this false, so ties pass and ich may be in the list itself. Example: ich at 500
     * against one at 400 gives false, against one at 500 gives true.
     */
    public boolean isEarliest( Channel ich ){
        for( int i = 0;i < channels.size( );i++ ){
            Channel chi_ = (Channel)channels.get( i );
            if( chi_.inUse == 0 ) continue;
            if( chi_.inUse != 3 &&
                chi_.inUse != 1 )
                {
                continue;
            }
            if( chi_.releaseMillis < ich.releaseMillis ){
                return( false );
            }
        }
        return( true );
    }

    /**
     * Like isEarliest but only against channels whose partyNumber and sideNumber both equal ich's,
     * ignoring case; a null number on either side skips the channel.
     */
    public boolean isEarliestForSameNumber( Channel ich ){
        for( int i = 0;i < channels.size( );i++ ){
            Channel chi_ = (Channel)channels.get( i );
            if( chi_.inUse == 0 ) continue;
            if( chi_.inUse != 3 &&
                chi_.inUse != 1 )
                {
                continue;
            }
            if( ich.partyNumber == null || chi_.partyNumber == null ||
                ich.sideNumber == null || chi_.sideNumber == null )
                {
                continue;
            }
            if( ich.partyNumber.equalsIgnoreCase( chi_.partyNumber ) == true &&
                ich.sideNumber.equalsIgnoreCase( chi_.sideNumber ) == true )
                {
                if( chi_.releaseMillis < ich.releaseMillis ){
                    return( false );
                }
            }
        }
        return( true );
    }

    public int countActive(  ){
        int sum_ = 0;
        for( int i = 0;i < channels.size( );i++ ){
            Channel chi_ = (Channel)channels.get( i );
            if( chi_.busyState == 120 ||
                chi_.busyState == 119 )
                {
                sum_ ++;
            }
        }
        return( sum_ );
    }

    /**
     * A null caller or called identifier makes the count 0.
     */
    public int countActiveFor( String callerident,String calledident ){
        int sum_ = 0;
        for( int i = 0;i < channels.size( );i++ ){
            Channel chi_ = (Channel)channels.get( i );
            if( (chi_.busyState == 120 ||
                 chi_.busyState == 119) &&
                callerident != null &&
                calledident != null )
                {
                if( callerident.equalsIgnoreCase( chi_.partyNumber ) == true &&
                    calledident.equalsIgnoreCase( chi_.sideNumber ) == true )
                    {
                    sum_ ++;
                }
            }
        }
        return( sum_ );
    }

    /**
     * The new list holds the same Channel objects, not copies.
     */
    public ArrayList getActiveChannels(  ){
        ArrayList list_ = new ArrayList( );
        for( int i = 0;i < this.getCount( );i++ ){
            Channel chi_ = (Channel)channels.get( i );
            if( chi_.busyState == 120 ||
                chi_.busyState == 119 )
                {
                list_.add( chi_ );
            }
        }
        return( list_ );
    }

    static Logger logger = Logger.getLogger( ChannelList.class.getName( ) );
    public synchronized int seizeIdleChannel( int usage,CUtil cu )
        throws Exception
    {
        boolean bfind_ = false;
        int ch = 0;
        // Takes the first free channel in list order whose device is ready and stores usage in
        // inUse so later calls skip it; a free channel whose device is not ready stays free and is
        // logged.
        for( int i = 0;i < this.getCount( );i++ ){
            Channel chi_ = (Channel)channels.get( i );
            bfind_ = true;
            logger.debug( "getIdleICh ch=" + chi_.channelNo +
                          " inUse=" + chi_.inUse);

            if( chi_.inUse == 0 ){
                int nStatus = cu.LcGetChState( chi_.channelNo );
                logger.debug( "getIdleCh ch=" + chi_ + " state=" + nStatus );
                if( nStatus == 7 || nStatus == 0){
                    chi_.inUse = usage;
                    ch = chi_.channelNo;
                    return( ch );
                } else {
                    logger.info( "ch still  hangup! ip ch=" + chi_.channelNo +
                                 " state=" + cu.LcGetChState( chi_.channelNo ) );
                }
            }
        }
        // bfind_ turns true on any iteration, so -2 means an empty list and -1 means nothing could
        // be seized.
        if( bfind_ == true ){
            return( -1 );
        } else {
            return( -2 );
        }
    }

    /**
     * Returns -1 for an unknown number, else 0 after clear(), which resets inUse to 0 whatever the
     * device state.
     */
    public synchronized int releaseChannel( int ch,CUtil cu ) throws Exception{

        Channel chi_ = this.findChannel( ch );
        if( chi_ == null ) return( -1 );
        if( chi_.inUse == 0 ){
            logger.info( "confused state! idle ch=" + ch + " " +
                cu.LcGetChState( ch ) );
        }
        int nStatus = cu.LcGetChState( chi_.channelNo );
        if( nStatus != 7 && nStatus != 0 ){
            logger.info( "ch still not hangup!ch=" + ch);
            chi_.inUse = 0;
        }
        chi_.clear( );
        return( 0 );
    }


    public synchronized int seizeByOperator( int usage,String oper )
        throws Exception
    {
        String ss_ = "*";
        // Takes the text after the first '*'; with no '*', indexOf gives -1 and the whole string
        // stays, e.g. "8*desk" gives "desk".
        String operName = oper.substring( oper.indexOf( ss_ ) + 1 );
        int ch = PhoneManager.getChByOper( operName );
        logger.debug( "getChByOper(" + operName + "); ch=" + ch );
        if( ch < 0 ) return( -1 );

        for( int i = 0;i < this.getCount( );i++ ){
            Channel chi_ = (Channel)channels.get( i );

            // Only seized channels (inUse 1) in busy state 113 whose errorCode equals the
            // PhoneManager channel qualify; the match gets usage in doState, and -2 means none
            // did.
            if( chi_.inUse == 1 &&
                chi_.busyState == 113 )
                {
                if( chi_.errorCode == ch )
                {
                    chi_.doState = usage;
                    return( chi_.channelNo );
                }
            }
        }
        return( -2 );
    }


}
