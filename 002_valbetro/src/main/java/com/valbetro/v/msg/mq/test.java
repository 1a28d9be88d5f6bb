/*
 * Writes the first six characters of a literal to tt.txt in the working directory, reads the
 * file's first line back and prints it through Debug.print2. Any exception's message is printed
 * instead.
 */
package com.valbetro.v.msg.mq;

import com.valbetro.qo.util.Debug;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

public class test{
	public static void main(String args[]){
		try{
	FileOutputStream fos = new FileOutputStream("tt.txt");
		OutputStreamWriter os = new OutputStreamWriter(fos);
	os.write("tyuwwwwwww",0,6);
	os.close();
	fos.close();

			FileReader r = new FileReader("tt.txt");
			BufferedReader bw0 = new BufferedReader(r);
			String s = bw0.readLine();
			bw0.close();
			Debug.print2("s="+s);
		}catch(Exception e){
			System.out.println("e="+e.getMessage());
		}
	}
}
