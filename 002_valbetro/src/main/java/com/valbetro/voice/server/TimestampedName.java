/*
 * Pairs a name with the wall-clock milliseconds when it was created.
 */
package com.valbetro.voice.server;

public class TimestampedName {
    public String name;
    public long timestamp;

    public TimestampedName(String name) {
        this.name = name;
        this.timestamp = System.currentTimeMillis();
    }
}
