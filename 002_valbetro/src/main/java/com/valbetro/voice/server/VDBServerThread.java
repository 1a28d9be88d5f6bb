/*
 * Runs as a background thread that takes call, channel, state, release and request records handed
 * in by other threads and writes them through a CallRecordDao, then forwards queued MQ requests to
 * MqW. Producers only append through the add methods; run() waits 14 seconds, then every
 * intervalSeconds drains each queue in a fixed order. Each drain handles only the items present
 * when it starts and removes an item after the DAO call returns, so an exception leaves that item
 * at the head for the next pass and skips the rest of the current pass.
 */
package com.valbetro.voice.server;

import com.valbetro.b.b.web.AP;
import com.valbetro.b.rmd.rmd.web.MqW;
import com.valbetro.util.CRequest;
import com.valbetro.v.web.VDBServerI;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.log4j.Logger;

public class VDBServerThread extends Thread implements VDBServerI{

    ConcurrentLinkedDeque callinQueue;
    /**
     * Serial numbers of recent call-ins for checkRepeatedSerial; touched only by the run thread.
     */
    LinkedList recentSerials;
    ConcurrentLinkedDeque channelQueue;
    ConcurrentLinkedDeque callEndQueue;
    ConcurrentLinkedDeque releaseQueue;
    ConcurrentLinkedDeque stateQueue;
    ConcurrentLinkedDeque requestQueue;
    /**
     * Plain list, so every access is guarded by synchronized(mqQueue).
     */
    LinkedList mqQueue;
    static Logger logger = Logger.getLogger( VDBServerThread.class.getName( ) );
    CallRecordDao processor;

    MqW mqSender;

    /**
     * Pause between passes in seconds; 10 gives sleep(10000).
     */
    static int intervalSeconds = 10;

    public VDBServerThread( ){
        callinQueue = new ConcurrentLinkedDeque( );
        recentSerials = new LinkedList( );
        channelQueue = new ConcurrentLinkedDeque( );
        callEndQueue = new ConcurrentLinkedDeque( );
        releaseQueue = new ConcurrentLinkedDeque( );
        stateQueue = new ConcurrentLinkedDeque( );
        requestQueue = new ConcurrentLinkedDeque( );
        mqQueue = new LinkedList( );

        processor = new CallRecordDao( );

        mqSender = new MqW( );
    }

    public void run( ){

        try{
            long run_count = 0;

            Thread.sleep( 4000L );
            logger.info(new StringBuffer( ).append( this ).append(" ").append(run_count).
                        append(" Hello from a VDBServerThread Thread!..........").toString());

            Thread.sleep( 10000L );

            while(true){

                try{

                    processCallins( );
                    processReleases( );
                    processCallEnds( );
                    processStates( );

                    retryRequests( );
                    processChannelEvents( );

                    flushMq( );

                } catch( Exception e ){

                    logger.error( "VDBThread error! " + e );
                }

                // An interrupt from stopThread surfaces here as InterruptedException, which
                // escapes the inner catch and ends the loop through the outer one; if an interrupt
                // arrives during processing and the flag is still set, this sleep throws at once.
                sleep( intervalSeconds * 1000);
                run_count ++;
            }
        } catch( Exception e ){

            logger.info( "VDBThread  interrupted! " + e );
        }
    }

    public void startThread( ) throws Exception{

        start( );
        // Priority is lowered only after the thread has started.
        setPriority( Thread.MIN_PRIORITY );
    }

    public void stopThread( ) throws Exception{

        logger.info( "VDBThread begin do interrupt" );

        interrupt( );
    }

    public void addCallin( CallSession cir ) throws Exception{

        callinQueue.addLast( cir );
    }

    public void addCallEnd( CallSession cir ) throws Exception{

        callEndQueue.addLast( cir );
    }

    public void addChannelEvent( Channel intlk ) throws Exception{

        channelQueue.addLast( intlk );
    }

    public void addStateEvent( ChannelSession cs ) throws Exception{

        stateQueue.addLast( cs );
    }

    public synchronized void addPopModifyCustCall( CRequest mcc ) throws Exception{

        requestQueue.addLast( mcc );
    }

    public synchronized void addMq( CRequest mcc ) throws Exception{

        // When AP.needMQ is false the request is dropped, not queued.
        if( AP.needMQ == false ) return;

        synchronized( mqQueue ){

            mqQueue.addLast( mcc );
        }
    }

    public void addReleaseEvent( ChannelState es ) throws Exception{

        releaseQueue.addLast( es );
    }


    /**
     * Returns true when sn is among the remembered serials; otherwise records it and returns
     * false. Once 50 are stored, the oldest is dropped for each new one, so a serial repeated
     * after 50 newer ones passes again.
     */
    private boolean checkRepeatedSerial( long sn ){

        boolean already = false;

        for(int ss_size = recentSerials.size( ), i_ = 0; i_ < ss_size; i_++ ){

            Long sl_ = (Long)recentSerials.get( i_ );
            if( sn == sl_.longValue( ) ){

                logger.error(new StringBuffer( "hasCallinCheck, found repeated sn=" ).
                             append(sn).toString());
                already = true;
                break;
            }
        }

        if( already == true ) return( true );
        Long sl_ = new Long( sn );

        int ss_size = recentSerials.size( );
        if( ss_size > 100 ){

            logger.error(new StringBuffer( "hasCallinCheck out out of numer " ).append(ss_size).toString());
            return( false );
        }

        if( ss_size >= 50 ){

            recentSerials.removeFirst( );
            recentSerials.addLast( sl_ );

            logger.debug(new StringBuffer( "callinListCheck size>=50, replace new sn=" ).append(sl_).toString());
        } else {

            recentSerials.addLast( sl_ );
            logger.debug(new StringBuffer( "callinListCheck, add new sn=" ).append(sl_).toString());
        }
        return( false );
    }

    private void processCallins( ) throws Exception{

        int ci_size = callinQueue.size( );

        for( int i_ = 0; i_ < ci_size; i_++ ){

            CallSession csi = (CallSession)callinQueue.getFirst( );
            // The duration field serves as the serial for duplicate detection; a duplicate is
            // removed without being inserted.
            if( checkRepeatedSerial( csi.duration ) == true ){

                callinQueue.remove( csi );
                continue;
            }

            // Each DAO call is preceded by clearState().
            processor.clearState( );

            processor.insertCallin( csi );

            callinQueue.remove( csi );
        }
    }

    private void processChannelEvents( ) throws Exception{

        int ce_size = channelQueue.size( );
        for( int i_ = 0; i_ < ce_size; i_++ ){

            Channel chi = (Channel)channelQueue.getFirst( );

            processor.clearState( );

            processor.insertCallplusinIP( chi );

            channelQueue.remove( chi );
        }
    }

    private void processReleases( ) throws Exception{

        int es_size = releaseQueue.size( );
        for( int i_ = 0; i_ < es_size; i_++ ){

            ChannelState es = (ChannelState)releaseQueue.getFirst( );

            processor.clearState( );

            processor.insertCalloutDetail( es );

            releaseQueue.remove( es );
        }
    }

    private void processCallEnds( ) throws Exception{

        int cfi_size = callEndQueue.size( );
        for( int i_ = 0; i_ < cfi_size; i_++ ){

            CallSession cf = (CallSession)callEndQueue.getFirst( );

            processor.clearState( );

            processor.insertFaxout( cf );

            callEndQueue.remove( cf );
        }
    }

    private void processStates( ) throws Exception{

        int sts_size = stateQueue.size( );
        for( int i_ = 0; i_ < sts_size; i_++ ){

            ChannelSession cs = (ChannelSession)stateQueue.getFirst( );

            processor.clearState( );

            processor.insertCallrec( cs );

            stateQueue.remove( cs );
        }
    }

    private void flushMq( ) throws Exception{

        short i = 0;

        // The lock is held while every request is handed to MqW, so addMq callers wait until the
        // flush ends.
        synchronized( mqQueue ){

            for(int mq_size = mqQueue.size(); i < mq_size; i++ ){

                CRequest pmc = (CRequest)mqQueue.getFirst( );

                mqSender.addMq( pmc );

                mqQueue.remove( pmc );
            }
        }
    }

    /**
     * A result of 0 from updatePopModifyCustCall counts as a miss: the request moves to the tail
     * and is retried on later passes until 600000 ms have passed since its first miss, kept in the
     * unfoundTime parameter; any other result removes it. Example: first miss at 1,000,000 ms and
     * another at 1,700,000 ms gives 700,000 > 600,000, so it is logged and dropped.
     */
    private void retryRequests( ) throws Exception{

        int req_size = requestQueue.size( );
        long unfoundRetryInterval = 600 * 1000;

        long now = System.currentTimeMillis( );
        String snow = String.valueOf( now );

        // Runs req_size times while misses go to the tail, so each request present at the start is
        // examined once per pass.
        for(int i_ = 0; i_ < req_size; i_++ ){

            CRequest pmc = (CRequest)requestQueue.getFirst( );

            processor.clearState( );

            int r = processor.updatePopModifyCustCall( pmc );

            logger.debug(new StringBuffer( "crequest size=" ).append(req_size).
                         append(" i=").append(i_ + 1).append(" r=").append(r).append(" ").
                         append(pmc.toString()).toString());

            if( r == 0 ){

                // move the unmatched request behind the others so the rest of the queue gets its turn
                requestQueue.remove( pmc );
                requestQueue.addLast( pmc );

                String unfoundTime = (String)pmc.getParameter( "unfoundTime" );

                if( unfoundTime == null ){

                    pmc.setParameter( "unfoundTime",snow );
                } else {
                    long lt = Long.valueOf( unfoundTime ).longValue( );
                    if( now - lt > unfoundRetryInterval ){
                        logger.info(new StringBuffer( "VDBServer coundnt find record," ).
                                    append(pmc.toString()).toString());
                        requestQueue.remove( pmc );
                    }
                }
            } else {

                requestQueue.remove( pmc );
            }
        }
    }
}
