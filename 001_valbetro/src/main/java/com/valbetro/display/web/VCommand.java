package com.valbetro.display.web;

import java.util.ArrayList;

public interface VCommand{
	public void start()throws Exception;
	public void stop();
	public void getParameter(String param);
	public void setName(String name);
	public String getName() throws Exception;
	public ArrayList getItems() throws Exception;
	public void reset();
}
