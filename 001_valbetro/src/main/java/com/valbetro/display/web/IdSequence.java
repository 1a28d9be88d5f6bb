package com.valbetro.display.web;

public class IdSequence {
	static long counter=0;
	public static synchronized long nextId(){
		return counter++;
		
	}

}
