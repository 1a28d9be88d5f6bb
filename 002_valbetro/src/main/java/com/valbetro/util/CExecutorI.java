package com.valbetro.util;

/** A pluggable executor: does its work on the request and leaves its result in it. */
public interface CExecutorI {
	int execute(CRequest req);
}
