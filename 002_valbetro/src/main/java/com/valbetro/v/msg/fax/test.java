/*
 * Writes characters 0 to 5 of the literal, "tyuwww", to tt.txt in the working directory using the
 * default encoding. It then reads back the first line, prints it through Debug.print2, and prints
 * any exception message to standard output.
 */
package com.valbetro.v.msg.fax;

import com.valbetro.qo.util.Debug;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

public class test {
  public test() {
  }

  public static void main(String[] args)
  {
    try
    {
      FileOutputStream fs = new FileOutputStream("tt.txt");
      OutputStreamWriter so = new OutputStreamWriter(fs);
      so.write("tyuwwwwwww",0,6);
      so.close();

      fs.close();
      FileReader fr = new FileReader("tt.txt");
      BufferedReader fb = new BufferedReader(fr);
      try
      {
        String s  = fb.readLine();
        Debug.print2("s="+s);
      }
      finally
      {
        // The finally block closes the reader even when readLine throws.
        fb.close();
      }

    }
    catch(Exception e )
    {
      System.out.println("e="+e.getMessage());
    }

  }
}
