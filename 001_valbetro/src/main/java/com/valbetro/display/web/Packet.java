package com.valbetro.display.web;

public class Packet {

    public int kind;

    public int nameLength;
    public int flag;
    public int dataLength;
    public byte[] name;
    public byte[] data;
    public int flags = 0;
    public long createdAt;
    public long updatedAt;

    public String getDataAsString() {
        return new String(data, 0, dataLength);
    }

    public String getNameAsString() {
        return new String(name, 0, nameLength);
    }

    public void setData(byte[] buffer, int length) {
        data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
    }
}
