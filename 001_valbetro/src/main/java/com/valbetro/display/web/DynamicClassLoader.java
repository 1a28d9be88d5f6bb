package com.valbetro.display.web;

import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 自定义类加载器,继承自URLClassLoader
 *
 * 带URL参数的构造器接受一组URL：这些URL代表字节码所在的目录或JAR文件。
 * 如果URL以/结尾，代表目录，否则代表JAR文件
 */
class DynamicClassLoader extends URLClassLoader {

 
 DynamicClassLoader(URL[] url, ClassLoader parent) {
  super(url, parent);
 }

 
 public Class defineFromBytes(String className, byte[] buffer, int offset, 
                                int length) throws Exception {
  Class cls = defineClass(className, buffer, offset, length);

  return cls;
 }

 public Class loadTT2Class() throws Exception {
  FileInputStream fis = new FileInputStream("TT2.class");
  byte[] buffer = new byte[100000];
  int count = fis.read(buffer);
  fis.close();
  /**
         * defineClass读取字节数组形式的class信息，并返回Class对象
         */
  Class cls = defineClass("TT2", buffer, 0, count);

  return cls;
 }
}
