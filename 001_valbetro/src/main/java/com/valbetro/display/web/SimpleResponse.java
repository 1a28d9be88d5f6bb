/*
 * Serializable result carrying a numeric code and a message; PopApplet reads it from its socket.
 * The set...Result methods mark it as an Ajax reply. They replace msg with a small XML document
 * declared as gb2312, whose result element carries the current time in milliseconds, the current
 * rcode and the message or error, repeated as element text.
 */
package com.valbetro.display.web;

import java.io.Serializable;

public class SimpleResponse implements Serializable {
	  public SimpleResponse(int code){
	  rcode=code;

	  }
	  public SimpleResponse(int code,String m){
	  rcode=code;
	   msg=m;
	  }
	  public void setRcode(int rcode) {
	    this.rcode = rcode;
	  }

	  public void setMsg(String msg) {
	    this.msg = msg;
	  }

	  /**
	   * Package-private defaults: code 0, empty message, not Ajax.
	   */
	  int rcode=0;
	  String msg="";
	  boolean ifAjax=false;

	  public boolean isIfAjax() {
	    return ifAjax;
	  }

	  public void setIfAjax(boolean ifAjax) {
	    this.ifAjax = ifAjax;
	  }

	  public void setAttributeResult(String propName,String propVal,String message){
	    // Call after setting rcode, since its current value goes into the XML; propName and
	    // propVal add one attribute, e.g. "id" and "7" give id="7".
	    this.ifAjax=true;
	    long t=System.currentTimeMillis();

	    StringBuffer sb=new StringBuffer();
	    sb.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>").
	       append("<result generated=\"").append(t).append("\"").

	       append(" ").append(propName).append("=\"").append(propVal).append("\"").
	       append(" rcode=\"").append(this.rcode).append("\"").
	       append(" msg=\"").append(message).append("\"").
	       append(">").append(message.toString()).append("</result>");
	    this.msg=sb.toString();
	  }


	  public void setResult(String message){
	    // A null message appends "null" and then throws NullPointerException at
	    // message.toString(), leaving msg unchanged.
	    this.ifAjax=true;
	    long t=System.currentTimeMillis();

	    StringBuffer sb=new StringBuffer();
	    sb.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>").
	       append("<result generated=\"").append(t).append("\"").
	       append(" rcode=\"").append(this.rcode).append("\"").
	       append(" msg=\"").append(message).append("\"").
	       append(">").append(message.toString()).append("</result>");

	    this.msg=sb.toString();
	  }

	  public void setErrorResult(String error){
	    this.ifAjax=true;
	    long t=System.currentTimeMillis();

	    StringBuffer sb=new StringBuffer();
	    sb.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>").
	       append("<result generated=\"").append(t).append("\"").
	       append(" rcode=\"").append(this.rcode).append("\"").
	       append(" error=\"").append(error).append("\"").
	       append(">").append(error.toString()).append("</result>");
	    this.msg=sb.toString();
	  }

	  public int getRcode() {
	    return rcode;
	  }

	  public String getMsg() {
	    return msg;
	  }
}
