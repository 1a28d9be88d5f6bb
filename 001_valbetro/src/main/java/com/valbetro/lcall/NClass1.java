package com.valbetro.lcall;

/***
 * 网络客户端类: display.web.ClassFileHandler (vo_id getNetC) 从 runenv/class/NClass1.class 读出并发给客户端;
 * 构建把编译后的类文件放到 target/runenv/class
 */
public class NClass1 {
}
