/*
 * Sends HTTP GET requests through one commons-httpclient HttpClient per instance. sendRequest
 * builds the query from the request's parameters, encoded in the client's content charset (gb2312
 * unless setCharset changes it). It runs the request without retries, returns the body in a
 * CResponse, and throws on any status other than 200.
 */
package com.valbetro.util;

import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

public class MyHttpGet
{
		private String url = "";
		HttpClient client = new HttpClient();
		static Logger logger = Logger.getLogger(MyHttpGet.class.getName());
		public MyHttpGet() throws Exception
		{
			HttpClientParams clientp=new HttpClientParams();
			clientp.setContentCharset("gb2312");
			client.setParams(clientp);
		}
		public void setCharset(String charset)
		{
			// Replaces the whole parameter set with a fresh one that holds only the charset.
			HttpClientParams clientp=new HttpClientParams();
			clientp.setContentCharset(charset);
			client.setParams(clientp);
		}
		public void setTimeout(int tsecond)
		{
			// Converts seconds to milliseconds and sets only the connection timeout.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(tsecond*1000);
		}
	
		public CResponse sendRequest(CRequest req, String url) throws
				Exception
		{
			this.url = url;
			if ( (url == null) || (url.indexOf("http://") == -1 && url.indexOf("https://") == -1) )
			{
				throw new Exception("Invalid http get url:" + url);
			}
			String queryString = "";
			CResponse cResponse = new CResponse(0);
			
			for (Iterator j= (req.hp.keySet()).iterator(); j.hasNext();	)
			{
				String key = (String) j.next();
				String value = (String) req.hp.get(key);
				if (value==null)
					continue;
				// Each pair begins with "&" and goes straight after url, so a url ending in "?a=1"
				// with b set to "x y" ends in "?a=1&b=x+y"; null values are left out.
				queryString += "&" + key + "=" + URLEncoder.encode(value, client.getParams().getContentCharset());
			}
			String myurl = url + queryString;

			String urllog = (String) req.getParameter("_urllog_");
			logger.debug("url=" + myurl);
			 
			GetMethod getMethod = new GetMethod(myurl);
			
			// A retry count of 0 makes a failed request throw at once instead of being sent again.
			getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
			try
			{
			int statusCode = client.executeMethod(getMethod);

			if (statusCode != HttpStatus.SC_OK)
			{
				logger.error("GetMethod failed: " + getMethod.getStatusLine());
		        getMethod.releaseConnection();
				throw new Exception("GetMethod failed:" + getMethod.getStatusLine());
			}

			String msg = getMethod.getResponseBodyAsString();
			logger.debug("GetMethod: resp=" + msg);
			getMethod.releaseConnection();			
			cResponse.setmsg(msg);
			return cResponse;
			}
			finally
			{
				getMethod.releaseConnection();
			}

		}
	
}
