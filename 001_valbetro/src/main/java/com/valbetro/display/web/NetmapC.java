package com.valbetro.display.web;

/**
 * 功能：网站地图请求处理状态
 */

public class NetmapC {

  //超时
  public static int ST_TIMEOUT =4;
  //业务处理异常
  public static int ST_EXCEPTION=5;

  //未进行处理
  public static int ST_B4PROCESS = -1;

  //处理中
  public static int ST_PROCESSING = 0;

  //处理完成
  public static int ST_OK = 1;

  //处理失败
  public static int ST_FAILED = 3;

}
