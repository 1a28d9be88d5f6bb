package com.valbetro.v.web;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The count is kept per listener instance. The context attribute "count" holds it as a String.
 * Both methods are synchronized so each change and its publish happen together.
 */
public class SessionCounter implements HttpSessionListener {    
	private long sessionCount = 0L;    
  
	//会话开始计数器加1   
	public synchronized void sessionCreated(HttpSessionEvent se) {    
		sessionCount++;    
        //put the updated counter into the application scope    
        se.getSession().getServletContext().setAttribute("count",sessionCount+"");    
	}    
  
	//会话结束计数器减1   
	public synchronized void sessionDestroyed(HttpSessionEvent se) {    
		sessionCount--;    
        //put the updated counter into the application scope    
        se.getSession().getServletContext().setAttribute("count",sessionCount+"");    
	}    
}
