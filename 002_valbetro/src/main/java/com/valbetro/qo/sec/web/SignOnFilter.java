/*
 * Guards web requests with a session-based sign-on. Each request is first written to an operation
 * log, then routed by the path segment after the context into logon, sign-out or ordinary
 * handling. Sign-on state lives in the HTTP session as a Boolean flag plus a LoginInfo under
 * LOGININFO: processLogon sets both, handleSignOut clears them, and validateAuthorization and
 * checkLogon read them on later requests. Page names, the optional application login class and the
 * protected and unprotected URL patterns and request values are read in init, which must run
 * before doFilter. Authentication, sign-out and action checks go to a central SignOnController
 * from BeanManager, and the configured application class, when set, is consulted after it.
 */
package com.valbetro.qo.sec.web;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.sec.ejb.LoginInfo;
import com.valbetro.qo.sec.ejb.SignOnController;
import com.valbetro.qo.sec.ejb.SignOnControllerI;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SignOnFilter implements Filter
{
	/**
	 * Matched against the path segment after the context, so a URI such as /app/logon selects the
	 * logon branch in doFilter.
	 */
	public static final String LOGON = "logon" ;
	public static final String SIGNOUT_ACTION = "j_signout";
	public static final String USERNAME_PARAM = "j_username";
	public static final String PASSWORD_PARAM = "j_password";
	public static final String REMEMBER_USERNAME_PARAM = "j_remember_username";
    public static final String SIGNON_USERNAME_ATTR = "j_signon_username";
    public static final String SIGNON_ATTR = "j_signon";
    public static final String ORIGINAL_URL_ATTR = "j_signon_original_url";
    public static final String CREATE_USER_PARAM = "j_create_user";
	/**
	 * Holds the username when the logon form sends REMEMBER_USERNAME_PARAM; it is expired on any
	 * logon without that parameter.
	 */
	public static final String SIGNON_COOKIE = "bp_signon";
	public static final String AREA_PATTERN = "area_pattern";
	public static final String AREA2_PATTERN = "area2_pattern";
	public static final String AREA3_PATTERN = "area3_pattern";
	public static final String AREA4_PATTERN = "area4_pattern";
	public static final String AREA_LOGON = "area_logon";
	public static final String AREA2_LOGON = "area2_logon";
	public static final String AREA3_LOGON = "area3_logon";
	public static final String AREA4_LOGON = "area4_logon";
	public static final String AREA_LEVEL = "area_level";	
    /**
     * Values are ProtectedResource entries; only getURLPattern of each value is used, and the keys
     * are ignored.
     */
    private HashMap protectedResources;
    private HashMap unProtectedResources;
    /**
     * Only the keys are read, as the attribute or parameter names to inspect on anonymous
     * requests.
     */
    private HashMap unprotectedRequestTypes;
    /**
     * Keys are a type name joined directly to a trimmed value, so type do_id with value 12 is
     * looked up as do_id12.
     */
    private HashMap unprotectedRequestValues;
    private FilterConfig filterConfig = null;
    private String signOnErrorPage = null;
    private String signOnPage = null;
    /**
     * Class name of an optional application SignOnControllerI; when null or blank, the extra
     * logon, check and sign-out calls are skipped.
     */
    private String appLoginClass = null;
    /**
     * Holds the instance created by the latest successful logon and is shared by every session;
     * checkLogon lets sessions pass while it is still null.
     */
    private Object appLoginController = null;
    /**
     * Context-relative path forwarded to after a successful logon; when blank, the saved original
     * URL is used instead.
     */
    private String appStartPage = null;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        URL resourceUrl = null;
		b_2 config = null;
        try
        {
            // If the URL cannot be formed, the error is only logged and every page and map field
            // stays null.
            resourceUrl = filterConfig.getServletContext().getResource("/WEB-INF/signon-config.xml");
            // All settings are read once here from the object built over this resource and kept
            // for the filter's lifetime.
            config = new b_2(resourceUrl);
            this.signOnErrorPage = config.getSignOnErrorPage();
            this.signOnPage = config.getSignOnPage();	
            this.appLoginClass = config.getAppLoginClass();
            this.appStartPage = config.getAppStartPage();
            this.protectedResources = config.getProtectedResources();
            this.unProtectedResources = config.getUnProtectedResources();
            this.unprotectedRequestTypes = config.getUnprotectedRequestTypes();
            this.unprotectedRequestValues = config.getUnprotectedRequestValues();                                                

        }catch(MalformedURLException e)
        {     
            logger.error("SignonFilter: malformed URL exception: "+e);
        }
    }
    public void destroy() {
        this.filterConfig = null;
    }
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
    	HttpServletRequest httpServletRequest = ( HttpServletRequest ) request;
		HttpServletResponse httpServletResponse = ( HttpServletResponse ) response;
		
		// Logging runs before any sign-on decision, so logon, sign-out and rejected requests are
		// recorded too when logging is on.
		this.saveToOperLog(request) ;

        String resourceRequested = ( ( HttpServletRequest ) request ).getRequestURI();
        // Skips the context segment: for /app/orders/list.do the next slash is at index 4, so
        // targetURL becomes orders/list.do. A URI with no second slash, such as /logon, leaves
        // targetURL null.
        int i=resourceRequested.indexOf("/",1);
        String targetURL =null;  
        if (i!=-1)
        {
        	targetURL = resourceRequested.substring(i+1, resourceRequested.length());
        }
        // A missing sysId becomes 0, which passes the logon test below only when SysPara.getId()
        // is 0.
        String localeSysId = httpServletRequest.getParameter("sysId"); 
        if (localeSysId == null)
        {
        	localeSysId = "0";
        }
        //logon系列方法进入
		if (targetURL != null && targetURL.equals(SignOnFilter.LOGON))	
		{
		    // Logon is handled only when sysId is exactly 8888 or equals this system's id;
		    // otherwise a logon request falls through to the ordinary checks below.
		    if (localeSysId.equals("8888") || SysPara.getId() == Long.valueOf(localeSysId).longValue())
		    {
		    	logger.debug("SignOnFilter here begin validate: targetURL="+targetURL);
	        	processLogon(request, response, chain);
	        	return;
		    }
	    }
        // Reading the flag creates a session if none exists, and a first visit stores false so
        // later reads find a Boolean.
        boolean signedOn = false;
    	//得到登录标志
		if (((HttpServletRequest) request).getSession().getAttribute(SIGNON_ATTR)!=null)
		{
	        signedOn = ( (Boolean) ( ( HttpServletRequest ) request ).getSession().getAttribute(SIGNON_ATTR) ).booleanValue();
		}else
		{
			((HttpServletRequest) request).getSession().setAttribute(SIGNON_ATTR,new Boolean(false));
		}

		// Sign-out is honoured only for a signed-on session; for others j_signout is treated like
		// any other URL.
		if (signedOn && targetURL != null && targetURL.equals(SignOnFilter.SIGNOUT_ACTION))
		{
        	handleSignOut(request, response, chain);
            return;
        }

   	    // Authorization runs before the unprotected-URL test, so a signed-on user is checked even
   	    // on unprotected pages. On a denial, validateAuthorization has already written the
   	    // response.
   	    if (signedOn)
    	{  
    	    //如果登录过校验权限
    	    if(!validateAuthorization(request, response))
    	    {
    	   		return ;
    	    }
   	    }

		// Unprotected patterns take priority over protected ones because this test runs first.
		boolean doLogon = !isUnProtectedUrl(targetURL);
        //不需要登录，直接处理
        if (!doLogon)
        {
            chain.doFilter(request, response);
            return;
        }
        //_secs_
        String secs = httpServletRequest.getParameter("_secs_");
        // A _secs_ value equal to SysPara.secs skips the remaining sign-on checks for this
        // request.
        if (isSecs(secs))
        {
	        chain.doFilter(request, response);
            return;
        }
        
        //登录过检测登录信息
        if(signedOn && !checkLogon(request, response))
        {
       		// checkLogon has already forwarded to the sign-on page when it returns false.
       		return ;
        }
    	// A signed-on session that reaches here has passed both the action check and the
    	// application check.
    	if (signedOn)
   	    {
        	chain.doFilter(request, response);
            return;
   	    }               
   	    //判断非保护请求
   	    if(isUnprotectedRequest((HttpServletRequest) request))
   	    {
       	    // A configured type/value pair lets an anonymous request through without sign-on.
       	    chain.doFilter(request, response);
            return;
   	    }   	    
        String resourceJ;
       	if(!doLogon)
       	{
       	    chain.doFilter(request, response);
            return;
       	}           	
       	// Each protected pattern is tried in the map's iteration order. The first exact or suffix
       	// match forwards to the sign-on page, and a target that matches none is passed on without
       	// sign-on.
       	for(Iterator iter=this.protectedResources.keySet().iterator(); iter.hasNext(); )
        {
            resourceJ = (String)iter.next();
            String protectedUrl = ((ProtectedResource)this.protectedResources.get(resourceJ)).getURLPattern();
            //如果请求的地址是保护资源
            if ( protectedUrl.equalsIgnoreCase(targetURL))
            {
                ((HttpServletRequest) request).getSession().setAttribute(ORIGINAL_URL_ATTR, targetURL);
                // The target is saved first so that processLogon can redirect back to it after a
                // successful logon. The forward leaves the browser URL unchanged.
                filterConfig.getServletContext().getRequestDispatcher("/" + this.signOnPage).forward(request, response);
                return;
            }
            //判断资源是否以*开始
            if(protectedUrl.indexOf('*')==0)
            {               
                //*.boss_query
                int len = protectedUrl.length() - 1;
                // For *.boss_query, len is 11 and postPattern is .boss_query, so a/b.boss_query
                // matches on its last 11 characters, ignoring case. A target shorter than len
                // yields null and never matches.
                String postPattern = protectedUrl.substring(1);
                String postRequested = (targetURL != null && targetURL.length() >= len) ? targetURL.substring(targetURL.length()-len) : null;
                if (postPattern.equalsIgnoreCase(postRequested))
                {
                    ((HttpServletRequest) request).getSession().setAttribute(ORIGINAL_URL_ATTR, targetURL);
                    filterConfig.getServletContext().getRequestDispatcher("/" + this.signOnPage).forward(request, response);
                    return;
                }
            }
            
        }
        // Reached for targets that match no protected pattern, including a null target.
        chain.doFilter(request, response);
        return;
    }
	/**
	 * 判断当前请求是否带有内部请求标志
	 * @param secs
	 * @return
	 */
	private boolean isSecs(String secs)
	{
		// A missing _secs_ parameter never grants the bypass.
		if (secs == null)
		{
			return false;
		}
		if (SysPara.secs.equals(secs))
		{
			return true;
		}else
		{
			return false;
		}

	}
	/**
	 * 检测地址是否是非保护资源
	 * @param targetURL
	 * @return
	 */
    private  boolean isUnProtectedUrl(String targetURL)
    {
        String resource;
        // Unlike the protected check, the whole-URL comparison here is case-sensitive, while the
        // suffix comparison ignores case.
        for(Iterator iter=this.unProtectedResources.keySet().iterator(); iter.hasNext(); )
        {
            resource = (String)iter.next();
            String unProtectedUrl= ((ProtectedResource)unProtectedResources.get(resource)).getURLPattern();

            // A null target fails this test and also fails the suffix test, because postRequested
            // is then null.
            if (unProtectedUrl.equals(targetURL))
            {
                return true;
            }
            //判断资源是否以*开始
            if(unProtectedUrl.indexOf('*') == 0)
            {                               
                //*.boss_query
                int len = unProtectedUrl.length() - 1;
                String postPattern = unProtectedUrl.substring(1);
                String postRequested = (targetURL != null && targetURL.length() >= len) ? targetURL.substring(targetURL.length()-len ) : null;
                if (postPattern.equalsIgnoreCase(postRequested))
                {
       				return true;
                }
            }            
        }
        return false;
    }
    
    private boolean isUnprotectedRequest(HttpServletRequest request) throws IOException, ServletException {
    String type;
		// Returns true on the first configured type whose current value is listed.
		for(Iterator iter = this.unprotectedRequestTypes.keySet().iterator(); iter.hasNext();){
    		type = (String)iter.next();
    		if (hasUnprotectedValue(request, type))
    		{
    			return true;
    		}

    	}
    	return false;
    }
    
    private boolean hasUnprotectedValue(HttpServletRequest request, String type) throws IOException, ServletException {
        
    	// A request attribute takes precedence over a parameter of the same name.
    	String requestValue = (String)request.getAttribute(type);
    	if (requestValue == null){
    	    requestValue = request.getParameter(type);
    	}
    	// Blank or whitespace-only values never match; other values are trimmed before the lookup.
    	if ((requestValue != null) && (requestValue.trim().length() > 0))
    	{
    	 	if (this.unprotectedRequestValues.containsKey(type + requestValue.trim()))
    	 	{
    	    	return true;
    	 	}
    	}

    	return false;
    }    
    /**
     * 处理登录，如果登录失败抛导向错误页面
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    private void processLogon(ServletRequest request, ServletResponse response, FilterChain chain)
    	throws IOException, ServletException 
	{
        HttpServletRequest httpServletRequest = ( HttpServletRequest ) request;
		HttpServletResponse httpServletResponse = ( HttpServletResponse ) response;
    	boolean loginSuccess;
		String oper = httpServletRequest.getParameter(USERNAME_PARAM);//user id
		String passwd = httpServletRequest.getParameter(PASSWORD_PARAM);
    	String remember = httpServletRequest.getParameter(REMEMBER_USERNAME_PARAM);
    	//如果选择记住用户名
    	if (remember != null)
    	{
    	   // The submitted username is stored before authentication runs, so it is remembered
    	   // whether or not this logon succeeds.
    	   Cookie cookie = new Cookie (SIGNON_COOKIE, oper);
    	   // Max age is in seconds, so 400000 seconds is about four and a half days.
    	   cookie.setMaxAge(400000);
    	   httpServletResponse.addCookie(cookie);
    	   
    	}else
    	{
    	   //删除自动登录cookie
    	   Cookie cookies[] = httpServletRequest.getCookies();
		   if( cookies != null ) 
		   {
		      for(int i = 0; i<cookies.length; i++)
		      {
		         if(cookies[i].getName().equals(SIGNON_COOKIE))
		         {
		         	// Re-adding the cookie with max age 0 tells the browser to delete it.
		         	cookies[i].setMaxAge(0);
		         	httpServletResponse.addCookie(cookies[i]);
		         }
		      }
		   }    	
    	}
        // getSignOnController returns null when the lookup fails; the call on it below then throws
        // inside the try and counts as a failed logon.
        SignOnController signOnController = getSignOnController();
	    LoginInfo info = new LoginInfo();
	    info.code_oper = oper;
	    info.passwd = passwd;
	    boolean loginSuccess1 = true;
	    logger.debug("SignonFilter begin authenticate opInfo="+info+ " oper="+oper);
	    try
	    {
	    	// The central controller is asked first, and the application class is consulted only
	    	// when it accepts.
	    	loginSuccess1 = signOnController.authenticate(info, (HttpServletRequest) request);
	    	// 配置了应用自己的登录类时，再调用它的登录校验
		    if (loginSuccess1 && appLoginClass != null && appLoginClass.trim().length() > 0)
		    {
		
		        // The class is loaded and instantiated again on every accepted logon, replacing
		        // the shared appLoginController that checkLogon uses for all sessions.
		        Class appSignon = Thread.currentThread().getContextClassLoader().loadClass(appLoginClass);
		        appLoginController = appSignon.newInstance();
		        loginSuccess1 = ((SignOnControllerI)appLoginController).authenticate(info, (HttpServletRequest) request);
		
		    }
	    
	    }catch(Exception x)
	    {
	        logger.debug("SignonFilter authenticate error! "+x);
	        ((HttpServletRequest) request).getSession().setAttribute("ERRMSG", x.getMessage());
	        // Any exception, including a failed class load or cast, becomes a failed logon, with
	        // its message left in ERRMSG.
	        loginSuccess1 = false;
	    }
	    loginSuccess = loginSuccess1;
	    logger.debug("SignonFilter begin authenticate opInfo="+info+ " oper="+oper+ " authenticate="+loginSuccess);
	    if (loginSuccess)
	    {
	    	// 登录成功后更换会话，保留原会话中的属性
	    	HttpSession oldSession = httpServletRequest.getSession();
	    	// Attributes are copied out before invalidate because they cannot be read afterwards;
	    	// this carries ORIGINAL_URL_ATTR and the rest into the new session.
	    	HashMap oldAttrs = new HashMap();
	    	for (Enumeration e = oldSession.getAttributeNames(); e.hasMoreElements(); )
	    	{
	    		String name = (String)e.nextElement();
	    		oldAttrs.put(name, oldSession.getAttribute(name));
	    	}
	    	oldSession.invalidate();
	    	// A fresh session id is issued after authentication, and the copied attributes are
	    	// restored into it.
	    	HttpSession newSession = httpServletRequest.getSession(true);
	    	for (Iterator it = oldAttrs.keySet().iterator(); it.hasNext(); )
	    	{
	    		String name = (String)it.next();
	    		newSession.setAttribute(name, oldAttrs.get(name));
	    	}
	    	//避免重复登录
			if (((HttpServletRequest) request).getSession().getAttribute("LOGININFO")!=null)
			{
				// Any LOGININFO copied from the old session is dropped before the new one is
				// stored.
				logger.debug("SignonFilter begin authenticate opInfo="+info+ " oper="+oper+ " remove old LOGININFO");
	    		((HttpServletRequest) request).getSession().removeAttribute("LOGININFO");
			}
	    	logger.debug("SignonFilter begin authenticate opInfo="+info+ " oper="+oper+ " set new LOGININFO");
	        ((HttpServletRequest) request).getSession().setAttribute("LOGININFO",info);	        	
	        
	        // The flag ends as true; on later requests doFilter and validateAuthorization read it
	        // together with LOGININFO.
	        if (( ( HttpServletRequest ) request ).getSession().getAttribute(SIGNON_ATTR) != null)
	        {
	        	( ( HttpServletRequest ) request ).getSession().removeAttribute(SIGNON_ATTR);
	        }
	        ((HttpServletRequest)request).getSession().setAttribute(SIGNON_ATTR, new Boolean(true));

	        String targetURL = null;
	        // 登录完成后导向指定的起始页
	        if (appStartPage != null && appStartPage.trim().length() > 0) {
	        	// The start page is forwarded to through the servlet context, so it must begin
	        	// with / and the browser keeps the logon URL.
	        	targetURL = appStartPage.trim();
	        	logger.debug("SignonFilter sendredirect,targetURL="+targetURL);
                ((HttpServletRequest)request).getSession().getServletContext().getRequestDispatcher(targetURL).forward((HttpServletRequest)request,(HttpServletResponse)response);	
            }
	        else {
	        	// The saved target is the path after the context segment, such as orders/list.do,
	        	// so sendRedirect resolves it relative to the logon URI. Without a saved target,
	        	// the context root is used.
	        	targetURL = (String)((HttpServletRequest)request).getSession().getAttribute(ORIGINAL_URL_ATTR);
	        	if (targetURL == null)
	        	{
	        		targetURL = httpServletRequest.getContextPath() + "/";
	        	}
	        	logger.debug("SignonFilter sendredirect,targetURL="+targetURL);
	        	httpServletResponse.sendRedirect(targetURL);
	        }
	    }else
	    {
	        logger.error("SignonFilter sendredirect,errURL="+this.signOnErrorPage);
	        // A failed logon redirects to the configured error page.
	        httpServletResponse.sendRedirect(this.signOnErrorPage);
	    }
    }
    /**
     * Each call builds a new BeanManager; a lookup error is logged and null is returned.
     */
    private SignOnController  getSignOnController()
    {
        SignOnController signOnController = null;
    	BeanManager beanManager = new BeanManager();
         try
         {
            signOnController = beanManager.getSignOnController();
         }catch(Exception x)
         {
	     	 logger.error("signOnFilter getsignon ctl error!"+x.getMessage());
         }
         return signOnController ;
    }
    /**
     * 处理登出，清除会话并调用登出控制类
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    private void handleSignOut(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpServletRequest = ( HttpServletRequest ) request;
		HttpServletResponse httpServletResponse = ( HttpServletResponse ) response;
        SignOnController signOnController = getSignOnController();
	    boolean signOut = true;
	    //remove signedOn in case there is an exception
      	((HttpServletRequest) request).getSession().removeAttribute(SIGNON_ATTR);
	    // The flag is removed before anything can fail, so the session no longer counts as signed
	    // on even if a controller throws.
	    logger.error("signOnFilter  remove signedOn");
        // LoginInfo is read before invalidate so that it can still be passed to the controllers
        // afterwards.
        LoginInfo info = (LoginInfo)((HttpServletRequest) request).getSession().getAttribute("LOGININFO");
	    ((HttpServletRequest) request).getSession().removeAttribute("LOGININFO");

	    ((HttpServletRequest) request).getSession().invalidate();
		// Without LoginInfo, no controller is called and the user goes straight to the sign-on
		// page.
		if (info == null)
		{
      		httpServletResponse.sendRedirect(this.signOnPage);
      		return;
		}	    
	    try
	    {
        	// The application class gets a fresh instance for sign-out rather than the shared
        	// appLoginController, and only when the central sign-out returns true. Its own result
        	// is ignored.
        	signOut = signOnController.signOut(info, (HttpServletRequest) request);
        	// 配置了应用自己的登录类时，再调用它的登出方法
			if (signOut && appLoginClass != null && appLoginClass.trim().length() > 0)
	        {
				Class appSignon = Thread.currentThread().getContextClassLoader().loadClass(appLoginClass);
				SignOnControllerI tempAppLoginController = (SignOnControllerI)appSignon.newInstance();
	       		tempAppLoginController.signOut(info, (HttpServletRequest) request);
	        }
	    }catch(Exception x)
	    {
	        logger.error("SignonFilter signOut error! "+x);
	        ((HttpServletRequest) request).getSession().setAttribute("ERRMSG", x.getMessage());
	        signOut = false;
            // A controller failure sends the user to the error page instead of the sign-on page.
            httpServletResponse.sendRedirect(this.signOnErrorPage);
            return;
	    }
	    // closeWindow=true, in any letter case, forwards to a page that closes the window;
	    // otherwise the user is redirected to the sign-on page.
	    if (httpServletRequest.getParameter("closeWindow") != null && httpServletRequest.getParameter("closeWindow").equalsIgnoreCase("true"))
	    {
		    filterConfig.getServletContext().getRequestDispatcher("/jsp/justCloseWindow.jsp").forward(httpServletRequest, httpServletResponse);
	    }else
	    {
	        httpServletResponse.sendRedirect(this.signOnPage);
	    }
    }
    /**
     * check action and oper valid,if not at lease return valid=false !!
     * @param request
     * @return
     */
    public boolean validateAuthorization(ServletRequest request, ServletResponse response) throws IOException, ServletException
    {
    	// Starts as allowed; only a controller refusal or an exception turns it false.
    	boolean auth=true;
    	HttpServletRequest httpServletRequest = ( HttpServletRequest ) request;
		HttpServletResponse httpServletResponse = ( HttpServletResponse ) response;

		String msg = "权限不足!";
		try{
	    	// If LOGININFO is absent, the dereference throws and the catch treats it as a denial.
	    	// The role list gets a trailing comma, so role admin is stored in _code_role_ as
	    	// admin,.
	    	LoginInfo opInfo = (LoginInfo)((HttpServletRequest) request).getSession().getAttribute("LOGININFO");
	    	//将用户对应的角色包装在请求对象中，结尾加","
	    	((HttpServletRequest) request).setAttribute("_code_role_",opInfo.code_role.trim()+",");
	    	//得到本次调用的权限号
	    	String idaction = httpServletRequest.getParameter("_idaction_");
	    	// A parameter wins over an attribute of the same name, and a missing or blank action
	    	// number means no check is made.
	    	if(idaction == null)
	    	{
		        idaction = (String)httpServletRequest.getAttribute("_idaction_");
		    }
		    if(idaction == null || idaction.trim().length()<=0 )
		    {
		    	auth = true;
		    }else
		    {
				// A null controller throws here and is treated as a denial.
				auth = getSignOnController().validateAuthorization(opInfo,idaction);
				if (auth == false)
				{
					//得到权限名称
					QueryService qs = new QueryService();
					// On a denial, the action's name is looked up by code_action for the message;
					// if that lookup fails, the catch records the same denial.
					QueryRequestLocal qoReq = new QueryRequestLocal("code_action");
					qoReq.setParameter("code_action", idaction);
					String actName = qs.getOneFieldValue(qoReq,"name");
					msg = "权限不足!"+" action="+escapeXml(idaction)+","+escapeXml(actName);
					// Throwing routes the denial through the catch, so ERRMSG gets the exception
					// text and auth ends false.
					throw new Exception("Invalid authorization information! action="+idaction+","+actName);
				}
		    }
		}catch(Exception x)
		{
		    logger.debug("SignonFilter validateAuthorization error! "+x);
		    ((HttpServletRequest) request).getSession().setAttribute("ERRMSG", x.getMessage());
		    auth = false;
		}
		if(auth == false)
		{
		    //判断是否ajax
		    String ifAjax = httpServletRequest.getParameter("ifAjax");
		    // ifAjax=true gets an XML body instead of a redirect. In both cases false is returned
		    // and doFilter stops without calling the chain.
		    if (ifAjax != null && ifAjax.equalsIgnoreCase("true"))
		    {
		    	long time_res = System.currentTimeMillis();
		    	// ajax请求以xml返回权限错误信息
		    	String xml = "<?xml version=\"1.0\" encoding=\"gb2312\"?>";
	    		// The request ids are escaped because they are echoed into attributes. msg carries
	    		// the escaped action and name, rcode is fixed at -1, and generated is the current
	    		// time in epoch milliseconds.
	    		xml = xml+"<result " +
	    				"generated=\"" + time_res + "\" "+
						"vo_id=\"" + escapeXml(httpServletRequest.getParameter("vo_id")) + "\" "+
						"query_id=\"" + escapeXml(httpServletRequest.getParameter("query_id")) + "\" "+
						"do_id=\"" + escapeXml(httpServletRequest.getParameter("do_id")) + "\" "+
						"fo_id=\"" + escapeXml(httpServletRequest.getParameter("fo_id")) + "\" "+
						"rcode=\"" + "-1"+ "\" "+
						"error=\"" + msg + "\" "+		    						    		
						"msg=\"" + msg + "\""+
						">" + 
				msg+
				"</result>";
				System.out.println("here singonFilter xml="+xml);
		    	// The charset is set before getWriter so the writer encodes in gb2312, matching
		    	// the XML declaration.
		    	httpServletResponse.setContentType("application/xml");
		    	httpServletResponse.setCharacterEncoding("gb2312");
		    	httpServletResponse.getWriter().write(xml);
		    	httpServletResponse.getWriter().flush();
		    	return auth;
		    }
			logger.error("SignonFilter  error! ");
	        httpServletResponse.sendRedirect(this.signOnErrorPage);
		}
		return auth;
    }
    /**
     * 转义xml属性值中的特殊字符
     * @param value
     * @return
     */
    private static String escapeXml(String value)
    {
    	// String.valueOf turns null into the text null, so absent parameters still produce a
    	// value.
    	String text = String.valueOf(value);
    	// The ampersand is replaced first so the entities added by the later replacements are not
    	// escaped again; for example a<"b becomes a&lt;&quot;b. Single quotes are left unchanged.
    	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    /**
     * 判断登录控制java类是否登录
     * @param request
     * @param response
     * @return
     * @throws IOException
     * @throws ServletException
     */
    private boolean checkLogon(ServletRequest request, ServletResponse response)
			throws IOException, ServletException {
    	// Returns true unless the application controller reports that the session is no longer
    	// logged on, or throws.
    	boolean isLogon=true;
    	HttpServletRequest httpServletRequest = ( HttpServletRequest ) request;
		HttpServletResponse httpServletResponse = ( HttpServletResponse ) response;
	    try
	    {
	    	// With no application class configured, or before any logon has created the shared
	    	// controller, every session passes.
	    	if(this.appLoginClass == null) return true;
	    	if (appLoginController == null) return true;
			LoginInfo opInfo = (LoginInfo)((HttpServletRequest) request).getSession().getAttribute("LOGININFO");
			// Without LOGININFO the application check is skipped and the session passes.
			if (opInfo != null)
			{
				isLogon = ((SignOnControllerI)appLoginController).isLogon(opInfo,(HttpServletRequest) request);
			}
	    }catch(Exception x)
	    {
	        logger.debug("SignonFilter isLogon error! "+x);
	        ((HttpServletRequest) request).getSession().setAttribute("ERRMSG", x.getMessage());
	        isLogon = false;
	    }
	    if (!isLogon)
	    {
	      // A failed check forwards to the sign-on page, and doFilter then returns without calling
	      // the chain.
	      filterConfig.getServletContext().getRequestDispatcher("/" + this.signOnPage).forward(request, response);
       }
       return isLogon;
    }
    /**
     * 保存操作日志到库，记录操作员、地区、请求类型、权限号及请求参数
     * @param request
     */
    private void saveToOperLog(ServletRequest request)throws IOException, ServletException 
    {
    	// Any failure is logged and swallowed, so recording never stops the request.
    	// SysPara.operLog 0 turns logging off, 1 logs only do_id, vo_id and fo_id requests, and
    	// any other value logs every request that reaches the insert.
    	try
    	{
    		//是否记录日志
	   		if (SysPara.operLog == 0)
	   		{
		   		return;
	   		}
	   		// 6开头全部不记录
	   		HttpServletRequest httpServletRequest = ( HttpServletRequest ) request;
	   		String idaction = httpServletRequest.getParameter("_idaction_");
	   		// Action numbers starting with 6 are never recorded.
	   		if (idaction != null && idaction.startsWith("6"))
	   		{
	   	   		return;
	   		}	   			
	   		// 页面输入_operlog_0的不记录
	   		String operlog = httpServletRequest.getParameter("_operlog_");
	   		// A page can opt out of logging for one request with _operlog_=0.
	   		if (operlog != null && operlog.equals("0"))
	   		{
		   		return;
	   		}	   			
	   		//得到输入的所有参数并记录
    		StringBuffer key = new StringBuffer(512);
    		String memo = "";
    		String memo2 = "";
    		String memo3 = "";
    		String memo4 = "";
	   	    Enumeration paramNames = request.getParameterNames();
	   	    boolean hasParam = false;
	   	    while ( paramNames.hasMoreElements() ) 
	   	    {
	   	      String paramName = (String) paramNames.nextElement();
	   	      //密码参数不记录
	   	      if (!paramName.equals("j_password") &&!paramName.equals("old_password") && !paramName.equals("new_password"))
	   	      {
		      	  // Each parameter is written as name:value; using getParameter's first value. The
		      	  // three password fields are left out, so a request whose only parameters are
		      	  // those is not logged.
		      	  key.append(paramName + ":" + request.getParameter(paramName) + ";");
		      	  hasParam = true;
		      }
	   	    }
	   	    if (!hasParam)
	   	    {
		    	return;
	   	    }
	   	    String temp = key.toString();
	   	    int keyLen = temp.length();
	   	    // The text is cut into at most four 250-character pieces, and anything past 1000
	   	    // characters is dropped. For example, 600 characters give memo 0-250, memo2 250-500,
	   	    // memo3 500-600 and an empty memo4.
	   	    if (keyLen < 250)
	   	    {
	   	    	memo = temp.substring(0,keyLen);
	   	    }else if (keyLen >= 250 && keyLen <500)
	   	    {
	   	    	memo = temp.substring(0,250);
	   	    	memo2 = temp.substring(250,keyLen);
	   	    }else if (keyLen >= 500 && keyLen <750)
	   	    {	   	    	
	   	    	memo = temp.substring(0,250);
	   	    	memo2 = temp.substring(250,500);
	   	    	memo3 = temp.substring(500,keyLen);
	   	    }else if (keyLen >= 750 && keyLen < 1000)
	   	    {
	   	    	memo = temp.substring(0,250);
	   	    	memo2 = temp.substring(250,500);
	   	    	memo3 = temp.substring(500,750);
	   	    	memo4 = temp.substring(750,keyLen);
	   	    }else if (keyLen >= 1000)
	   	    {
	   	    	memo = temp.substring(0,250);
	   	    	memo2 = temp.substring(250,500);
	   	    	memo3 = temp.substring(500,750);
	   	    	memo4 = temp.substring(750,1000);
	   	    }

			String id_oper = "";
			String id_area = "";
        	LoginInfo opInfo = (LoginInfo)((HttpServletRequest) request).getSession().getAttribute("LOGININFO");
        	// A logon request has no LOGININFO yet, so the operator comes from j_username and the
        	// area from the id_area parameter.
        	if (opInfo != null)
        	{
	        	id_oper = opInfo.code_oper;
        		id_area = opInfo.code_area;
        	}else
        	{
	        	id_oper = httpServletRequest.getParameter("j_username");
	        	id_area = httpServletRequest.getParameter("id_area");
        	}
	   		String do_id = httpServletRequest.getParameter("do_id");
	   		String request_type = "";
	   		// Later checks overwrite earlier ones, so the precedence is query_id, then fo_id,
	   		// vo_id and do_id; a request with both do_id and fo_id is typed fo_id.
	   		if (do_id != null)
	   		{
	   			request_type = "do_id";
	   		}
	   		if (httpServletRequest.getParameter("vo_id") != null)
	   		{
				request_type = "vo_id";
	   		}
	   		if (httpServletRequest.getParameter("fo_id") != null)
	   		{
	   			request_type = "fo_id";
	   		}
	   		// request_id is taken only from query_id and stays null for the other request types.
	   		String request_id = httpServletRequest.getParameter("query_id");
	   		if (request_id != null)
	   		{
	   			request_type = "query_id";
	   		}

	   		// Level 1 skips requests with no recognised type and all query_id requests.
	   		if (SysPara.operLog == 1)
	   		{
		   		//仅仅记录带合法操作号的操作
		   		if (request_type.trim().length()==0)
		   		{
			   		return;
		   		}
		   		//不记录外部查询
		   		if (request_type.equals("query_id"))
		   		{
			   		return;
		   		}
	   		}
	   		DoRequestI doRequest = null;
	   		DoResponse doResponse = new DoResponse();
  			doRequest = new DoRequestLocal("do_oper_log");
   			doRequest.setParameter("action", "Insert");
  		    doRequest.setParameter("id_log", "自动");
   		    doRequest.setParameter("id_oper", id_oper);
   		    doRequest.setParameter("id_area", id_area);
   		    doRequest.setParameter("request_type", request_type);
   		    doRequest.setParameter("request_id", request_id);
   		    doRequest.setParameter("id_action", idaction);
   		    // One timestamp feeds id_time, date_log and time_log so that the three agree.
   		    long currentTimeMillis = System.currentTimeMillis();
   		    doRequest.setParameter("id_time", DateHelper.getIdTime(currentTimeMillis));
   		    doRequest.setParameter("date_log", DateHelper.formatDate(currentTimeMillis));
   		    doRequest.setParameter("time_log", DateHelper.formatTime(currentTimeMillis));
   		    doRequest.setParameter("memo", memo);
   		    doRequest.setParameter("memo2", memo2);
   		    doRequest.setParameter("memo3", memo3);
   		    doRequest.setParameter("memo4", memo4);
   			DoService doService = new DoService();
   			// The DoResponse is not inspected; only exceptions reach the catch and are logged.
   			doService.execute(doRequest,doResponse);
   		
    	}catch (Exception ex)
    	{
    		logger.error(" saveToOperLog error:"+ex);
    	}
    }


	/**
	 * A single log4j logger shared by all instances and methods.
	 */
	static Logger logger = Logger.getLogger(SignOnFilter.class.getName());

    
}
