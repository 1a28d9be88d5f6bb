/*
 * Empty subclass that exposes everything inherited from CallStateCodes under this name.
 */
package com.valbetro.voice.common;

public class VC extends CallStateCodes {
  
}
