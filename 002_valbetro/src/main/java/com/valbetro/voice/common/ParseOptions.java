/*
 * Plain holder of parse settings, defaulting to six retries, one thread and limit -1.
 */
package com.valbetro.voice.common;

public class ParseOptions
{
	 public String text = "";
	 public int retries=6;
	 public int threads=1;

	 public int limit=-1;
  	 public String prefix="";
  	 public String suffix="";
	 public int count;

	public ParseOptions() 
	{
	}

}
