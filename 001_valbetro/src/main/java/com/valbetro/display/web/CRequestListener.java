package com.valbetro.display.web;

import com.valbetro.util.CRequest;

public interface CRequestListener {
	public abstract void onStart();
	public abstract void onRequest(CRequest cr);
	public abstract void onStop();
	public abstract void onComplete(CRequest cr);
	public abstract void onEvent(Object source,Object ev);

}
