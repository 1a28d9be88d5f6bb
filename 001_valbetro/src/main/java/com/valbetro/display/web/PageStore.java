package com.valbetro.display.web;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * 网站地图的页面集: the URLs a crawl still has to visit, the pages it found with their titles
 * (in the order found) and the URLs that failed. A URL is queued only once.
 */
public class PageStore {
	public String siteTitle = "";
	public String lastCount = "";
	LinkedList queue = new LinkedList();
	HashSet known = new HashSet();
	HashMap<String, String> pages = new LinkedHashMap<String, String>();
	HashSet errors = new HashSet();
	int processed = 0;
	String currentPage = "";
	String title = "";

	public synchronized void addUrl(String url) {
		if (known.add(url))
			queue.add(url);
	}

	public synchronized boolean isEmpty() {
		return queue.isEmpty();
	}

	public synchronized String nextUrl() {
		return (String) queue.poll();
	}

	public synchronized void markVisited(String url) {
		processed++;
		currentPage = url;
	}

	public synchronized void markFailed(String url) {
		errors.add(url);
	}

	public synchronized void put(String url, String title) {
		pages.put(url, title);
		this.title = title;
	}

	public synchronized void clear() {
		queue.clear();
		known.clear();
		pages.clear();
		errors.clear();
		processed = 0;
		currentPage = "";
		title = "";
		siteTitle = "";
	}

	public synchronized int getProcessedCount() {
		return processed;
	}

	public synchronized int getSuccessCount() {
		return pages.size();
	}

	public synchronized int getErrorCount() {
		return errors.size();
	}

	public synchronized String getCurrentPage() {
		return currentPage;
	}

	public synchronized String getTitle() {
		return title;
	}

	public synchronized HashSet getErrorUrls() {
		return errors;
	}

	public synchronized HashMap<String, String> getPageMap() {
		return pages;
	}
}
