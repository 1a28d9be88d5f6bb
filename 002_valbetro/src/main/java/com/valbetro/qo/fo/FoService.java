/*
 * Forwards each execute call, with its request and response unchanged, to one delegate object made
 * in the constructor, and returns its int result.
 */
package com.valbetro.qo.fo;

import b.h;

public class FoService
{
	h delegate = null;
	public FoService()
	{
		delegate = new h();
	}
	
	public int execute(
            FoRequestI request,
            FoResponseI response) throws Exception
	{
		return delegate.char_(request ,response);
	}
}
