/*
 * Callback contract for delivering events singly or as an array, plus a periodic tick.
 */
package com.valbetro.voice.server;

public interface EventListener{

    public void onEvent( Object a,Object b,Object c,Object d,Object e );
    public void onEvents( Object[] objs ) ;
    public void onTick( ) throws Exception;
}
