/*
 * Crawls pages outward from a request's start URL, using the request's page store as both the
 * queue and the record of visited pages. Each URL taken from the store is marked visited and
 * parsed by PageParser against a DomainFilter, and the links it returns go back into the store. A
 * failed parse marks the URL failed instead. The loop ends when the store is empty, after more
 * than 500 processed pages, or when setStopped(true) is seen. setRequest must come before crawl or
 * reset.
 */
package com.valbetro.display.web;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class LinkCrawler {
	static Logger logger = Logger.getLogger(LinkCrawler.class.getName());
	NetmapRequest request = null;
	boolean stopped = false;
	/**
	 * Charset used for parsing. It starts from the request's value, and a charset-mismatch retry
	 * can replace it; later pages then use the new value too.
	 */
	String charset = "";

	public LinkCrawler() {
	}

	public void reset() {
		stopped = false;
		if (request != null)
			request.reset();
	}

	public void setRequest(NetmapRequest request) {
		this.request = request;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	private void enqueueUrls(String[] urls) {
		for (int i = 0; i < urls.length; i++) {
			request.pageStore.addUrl(urls[i]);
		}
	}

	public void crawl() throws Exception {
		logger.debug("begin ..anayze...");
		String startingPoint, curUrl;
		HashSet links;
		DomainFilter domainFilter = new DomainFilter(request.domain);
		charset = request.charset;
		logger.debug("begin ..anayze...2");
		startingPoint = request.url;
		startingPoint = startingPoint.trim();

		String[] urls = new String[1];
		urls[0] = startingPoint;

		enqueueUrls(urls);
		// Count passed to the parser; it rises only after a successful parse.
		int cntLinks = 1;
		logger.debug("begin ..anayze...3");
		while (true) {
			if (request.pageStore.isEmpty() || request.pageStore.getProcessedCount() > 500) {
				break;
			}
			if (stopped)
				return;
			curUrl = request.pageStore.nextUrl();
			if (curUrl == null)
				continue;
			request.pageStore.markVisited(curUrl);
			links = null;
			try {
				links = PageParser.parse(cntLinks, charset, curUrl,
						domainFilter, request.pageStore);
				cntLinks++;
			} 
			
			catch (Exception e) {
				boolean exc_flag=false;
				String err = e.toString();
				// on a charset mismatch, retry once with the charset named in the error
				if (err.indexOf("character mismatch") != -1) {
					// Pulls the target charset out of the message text, e.g. "...change from gbk
					// to utf-8 now" gives "utf-8".
					String s = err.substring(err.indexOf("change from ") + 12);
					logger.debug("s=" + s);
					String s1 = s.substring(s.indexOf("to ") + 3);
					logger.debug("s1=" + s1);
					String s2 = s1.substring(0, s1.indexOf(" "));
					logger.debug("s2=" + s2.trim() + "]");
					charset = s2.trim().toLowerCase();
					try {
						links = PageParser.parse(cntLinks, charset, curUrl,
								domainFilter, request.pageStore);
						cntLinks++;
					exc_flag=true;	
					} catch (Exception e1) {
						logger.error("analyze link " + curUrl + " error=" + e1);
						request.pageStore.markFailed(curUrl);
						continue;	
					}
				}
				// exc_flag is still false here only when the error was not a charset mismatch.
				if (exc_flag==false){
					logger.error("analyze link " + curUrl + " error=" + e);
					request.pageStore.markFailed(curUrl);
						continue;	
				}
			}
			
			Iterator iterator;
			for (iterator = links.iterator(); iterator.hasNext();) {
				String u = null;
				u = (String) iterator.next();
				request.pageStore.addUrl(u);
			}
		}

	}

}
