/*
 * Cuts a string into pieces of at most a given number of gb2312 bytes, and keeps the offset pos
 * between getStr calls so the calls walk the string in order. A piece that would end inside a
 * two-byte character is shortened by one byte. getStr returns null at the end, for a null input,
 * or on any exception.
 */
package com.valbetro.util;

import java.nio.charset.Charset;

public class Substr {
	byte[] bytes = null;
	int length=0;
	int pos=0;
	int reserved = 0;
	public Substr (String str){
		init(str);
		
	}
	public void init(String str){ 
		if(str==null) return;
		bytes = (str.getBytes(Charset.forName("gb2312")));
		length = bytes.length;		
	}
	public String getStr(int len){ 
		if(pos>=length) return null; 
		byte b2[] = null;
		boolean duduicode=false;
		try{
		b2 = new byte[len];
		if(length> (pos + len)){   
			// an odd count of high bytes means a double-byte character is cut at the end
			int num=0;
			for(int i=pos;i<pos + len;i++){ 
				if(bytes[i]<0) num++;
			}
			// "a中b" is 4 bytes: the first getStr(2) sees one high byte and returns "a", the next
			// returns "中", the next returns "b" from the tail branch, and then null.
			if(num%2!=0) duduicode=true;  
			if(duduicode){
				b2 = new byte[len-1];
				System.arraycopy(bytes, pos, b2, 0, len-1);
			}else{
				System.arraycopy(bytes, pos, b2, 0, len);
					
			} 
		}else{ 
			b2 =new byte[length-pos]; 
			System.arraycopy(bytes, pos, b2, 0, length-pos);
		}
		String str = new String(b2,"gb2312");
		if(duduicode){ 
			pos= pos+len-1; 
		}else{ 
			pos= pos+len; 
		} 
		return str.toString(); 
		}catch(Exception e){ 
			return null;
		}
	}
}
