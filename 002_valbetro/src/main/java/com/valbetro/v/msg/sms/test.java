/*
 * Writes the first six characters of a fixed string to tt.txt in the working directory, reads the
 * first line back and prints it through Debug.print2; any exception only prints its message.
 */
package com.valbetro.v.msg.sms;

import com.valbetro.qo.util.Debug;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

public class test {
    public static void main(String[] args) {
        try {
            FileOutputStream out = new FileOutputStream("tt.txt");
            OutputStreamWriter owt = new OutputStreamWriter(out);
            String c = "tyuwwwwwww";
            // Only "tyuwww" is written, so that is the line read back.
            owt.write(c, 0, 6);
            owt.close();
            out.close();

            FileReader fr = new FileReader("tt.txt");
            BufferedReader bf = new BufferedReader(fr);
            String s = bf.readLine();
            Debug.print2("s="+s);
        } catch (Exception ex) {
            System.out.println("e=" + ex.getMessage());
        }

    }
}
