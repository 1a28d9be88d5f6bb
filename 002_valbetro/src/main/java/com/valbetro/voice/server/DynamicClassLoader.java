/*
 * A URLClassLoader that can also define classes from raw bytes, either a caller's array slice or
 * the file TT2.class in the working directory.
 */
package com.valbetro.voice.server;

import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;

class DynamicClassLoader extends URLClassLoader {
    DynamicClassLoader(URL[] urls, ClassLoader classLoader) {
        super(urls, classLoader);
    }

    /**
     * offset and length select the slice of bt holding the class file; the class is defined in
     * this loader.
     */
    public Class defineFromBytes(String className, byte[] bt, int offset,
            int length) throws Exception {

        return defineClass(className, bt, offset, length);
    }

    /**
     * The relative path resolves against the process working directory, and the class is named TT2
     * with no package.
     */
    public Class defineTT2() throws Exception {

        FileInputStream fis = new FileInputStream("TT2.class");
        byte[] bt = new byte[100000];
        int n = fis.read(bt);
        fis.close();
        Class tmpCls = defineClass("TT2", bt, 0, n);
        return tmpCls;
    }
}
