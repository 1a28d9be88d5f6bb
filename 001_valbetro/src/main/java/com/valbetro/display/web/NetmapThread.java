package com.valbetro.display.web;

import org.apache.log4j.Logger;

/**
 * 网站地图处理线程: NetmapServerThread assigns it one request at a time; it crawls the request
 * with a LinkCrawler and marks it done. A thread marked ST_TIMEOUT stops its crawl and ends.
 */
public class NetmapThread extends Thread {
	static Logger log = Logger.getLogger(NetmapThread.class.getName());
	public int index;
	public boolean busy = false;
	volatile boolean running = true;
	volatile int status = NetmapC.ST_PROCESSING;
	NetmapRequest cr = null;
	LinkCrawler crawler = new LinkCrawler();

	public NetmapThread(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void startThread() {
		start();
	}

	public synchronized void assign(NetmapRequest cr) {
		busy = true;
		this.cr = cr;
		notify();
	}

	public void run() {
		try {
			while (running) {
				NetmapRequest req;
				synchronized (this) {
					while (cr == null)
						wait();
					req = cr;
				}
				process(req);
				synchronized (this) {
					cr = null;
					busy = false;
				}
			}
		} catch (InterruptedException e) {
			log.info("NetmapThread " + index + " interrupted");
		}
	}

	void process(NetmapRequest req) {
		int st;
		log.debug("NetmapThread " + index + " crawl " + req.url);
		crawler.setRequest(req);
		crawler.reset();
		try {
			crawler.crawl();
			st = req.isErrorFirstTime() ? NetmapC.ST_FAILED : NetmapC.ST_OK;
		} catch (Exception e) {
			log.error("NetmapThread " + index + " crawl error " + e);
			req.msg = e.toString();
			st = NetmapC.ST_EXCEPTION;
		}
		if (status == NetmapC.ST_TIMEOUT)
			st = NetmapC.ST_TIMEOUT;
		synchronized (req) {
			req.status = st;
			req.ltm_complete = System.currentTimeMillis();
			req.setCompleted("1");
		}
	}

	public void setStatus(int status) {
		this.status = status;
		if (status == NetmapC.ST_TIMEOUT) {
			running = false;
			crawler.setStopped(true);
		}
	}

	public void shutdown() {
		running = false;
		interrupt();
	}
}
