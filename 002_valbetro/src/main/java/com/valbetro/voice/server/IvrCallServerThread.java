/*
 * Queues incoming call requests and hands each one to a worker IvrCallThread taken from a shared
 * pool of at most 60. addCR() stores a request in the static crMap keyed by its _crid_ parameter.
 * The run() loop wakes every 200 ms, and processCR() removes one queued request and passes it to
 * an idle or newly started worker. All state is static, so every instance shares the same queue
 * and pool. Idle workers are stopped by a periodic recycling pass, and single workers can be
 * stopped by index.
 */
package com.valbetro.voice.server;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.CRequest;
import com.valbetro.v.web.IVRCallServerI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 *呼叫管理类
 *1. 分发http请求至处理队列中
 *2. 维护一个可运行的IvrCallThread线程列表对象(最多60个)
 *3. 既可申请又可释放已存在的的IvrCallThread线程
 */
public class IvrCallServerThread extends Thread implements IVRCallServerI
{
	//请求队列,key为请求HashMap中_crid_参数,value为请求CRequest类型
	static HashMap crMap = new HashMap();
	//日志指针
	static Logger logger = Logger.getLogger(IvrCallServerThread.class.getName());

	/**
	 *IvrCallThread线程列表对象
	 */
	static LinkedList threads = new LinkedList();

	/**
	 *下一个线程编号
	 */
	static int nextIndex = 0;

	/**
	 *run()函数.
	 *每隔200毫秒调用processCR()函数处理crMap中的CRequest请求(http webservice请求)
	 *在循环体中，还计算循环的次数，累积到36000次并且时间在01:00:00至04:00:00之间时进行线程回收
	 */
	public void run()
	{
		long loops = 0L;
		try
		{
			logger.info(this + " Hello from a IVRCallServerThread!..........");
			while (true)
			{
				loops++;
				sleep(200L);
				try
				{
					processCR();
					// 36000 passes of roughly 200 ms each is about two hours, so the recycling
					// check runs about every two hours. It acts only when the time string falls
					// between 01:00:00 and 04:00:00 inclusive; the string comparison orders
					// correctly for zero-padded HH:mm:ss text.
					if((loops % 36000L) == 0L)
					{
						String curTime = DateHelper.getCurTime();
						if((curTime.compareTo("04:00:00") <= 0) && (curTime.compareTo("01:00:00") >= 0))
						{
							logger.info("checkThread(); time=" + curTime);
							recycleThreads();
						}
					}
				}
				catch(Exception e)
				{
					// Errors from a single pass are logged and the loop keeps running; only an
					// interrupt during sleep reaches the outer catch and ends the thread.
					logger.error("IVRCallServerThread error! " + e);
				}
			}
		}catch(Exception e3){
			logger.info("IVRCallServerThread  interrupted! " + e3);
		}
	}

	/**
	 *启动IvrCallServerThread线程
	 *@exception java.lang.Exception 未使用
	 */
	public void startThread() throws Exception
	{
		start();
		setPriority(5);
	}

	/**
	 *停止IvrCallServerThread线程
	 *@exception java.lang.Exception 未使用
	 */
	public void interruptThread() throws Exception
	{
		logger.info("IVRCallServerThread begin do interrupt");
		interrupt();
	}

	/**
	 *向crMap中加入CRequest请求
	 *@param cr 请求包属性值包含_crid_业务编号
	 *@exception java.lang.Exception 
	 */
	public void addCR(CRequest cr) throws Exception
	{
		String crId = (String)cr.getParameter("_crid_");
		logger.debug("IVRCallServerThread addCR  ..." + crId + "..............................................");
		try
		{
			synchronized(crMap)
			{
				// A second request with the same _crid_ replaces one that is still waiting; a
				// request without _crid_ is stored under the null key, which HashMap allows.
				crMap.put(crId,cr);
			}
		}
		catch(Exception e)
		{
			logger.error("IvrCallServerManager  addCR error! " + e);
		}
	}

	/**
	 *处理crMap
	 *如果crMap中存在CRequest请求命令则调用acquireOrCreateThread()处理
	 *@exception java.lang.Exception 
	 */
	public void processCR() throws Exception
	{
		try
		{
			synchronized(crMap)
			{
				Iterator it = crMap.keySet().iterator();
				// Only the first key is handled per call, so at most one request is dispatched in
				// each 200 ms pass. crMap stays locked while a worker is acquired or started.
				if(it.hasNext())
				{
					String crId = (String)it.next();
					CRequest cr = (CRequest)crMap.get(crId);
					logger.debug("IVRCallServerThread processCR  ..." + crId + "..................................");
					//call outbound call thread to process request.
					//choose an idle thread to process cr,or creat this thread then choose it.
					IvrCallThread ct = acquireOrCreateThread();
					ct.setRequest(cr);
					// The request leaves the queue only after setRequest returns. If no worker can
					// be had, the exception is logged and the request stays queued for the next
					// pass.
					it.remove();
					crMap.remove(crId);
				}
			}
		}
		catch(Exception e)
		{
			logger.error("ICallServerManager  addCR error! " + e);
		}
	}

	/**
	 *申请可运行的线程，或创建新线程
	 *@exception java.lang.Exception 
	 *@return    返回IvrCallThread
	 */
	public static synchronized IvrCallThread acquireThread() throws Exception
	{
		Object obj = null;
		logger.debug("before get IVRCallThread .................................................");
		logger.debug("................................................. ...");
		IvrCallThread ct = findIdleThread();
		if(ct == null)
		{
			if(threads.size() < 60)
			{
				logger.debug("add a ivrcall thread index=" + nextIndex);
				ct = new IvrCallThread(nextIndex++);
				ct.startThread();
				threads.add(ct);
			}
			else
			{
				logger.error("max IVRCallThread limitation err!size=" + threads.size());
				throw new Exception("No threads!max limitation " + threads.size());
			}
		}
		logger.debug("after get IVRCallThread thread ...idx=" + ct.threadIndex);
		return ct;
	}

	/**
	 *申请可运行的线程，或创建新线程
	 *如果threads链表中不存在线程则创建并启动.
	 *如果存在线程则进行线程状态检测,返回第一个空闲的线程.
	 *如果空闲的线程=0,并且threads长度小于60.则创建一个线程并启动.
	 *如果空闲的线程=0,并且threads长度不小于60.则抛出异常.
	 *@exception java.lang.Exception 
	 *@return    返回IvrCallThread
	 */
	public static IvrCallThread acquireOrCreateThread() throws Exception
	{
		Object obj = null;
		logger.debug("before get IVRCallThread .................................................");
		logger.debug("................................................. ...");
		// The pool is scanned in order under the threads lock, so the earliest-created worker that
		// is not pending is reused first. A new worker is started only when none is idle and fewer
		// than 60 exist, and its number comes from nextIndex.
		synchronized(threads)
		{
			int size = threads.size();
			if(size == 0)
			{
				IvrCallThread ct0 = new IvrCallThread(nextIndex++);
				ct0.startThread();
				threads.add(ct0);
				logger.debug("create first,after get  first IVRCallThread thread ...idx=" + ct0.threadIndex);
				return ct0;
			}
			for(int i=0;i<size;i++)
			{
				IvrCallThread ct = (IvrCallThread)threads.get(i);
				if(!ct.isPending())
				{
					logger.debug("after get existing IVRCallThread thread ...idx=" + ct.threadIndex);
					return ct;
				}
			}

			if(size < 60)
			{
				IvrCallThread ct = new IvrCallThread(nextIndex++);
				ct.startThread();
				threads.add(ct);
				logger.debug("create another,after get IVRCallThread thread ...idx=" + ct.threadIndex);
				return ct;
			}
			else
			{
				logger.error("max IVRCallThread limitation err!size=" + size);
				throw new Exception("No threads!max limitation " + size);
			}
		}
	}

	/**
	 * 获取可运行的线程
	 *@exception java.lang.Exception 
	 *@return    返回IvrCallThread
	 */
	private static IvrCallThread findIdleThread() throws Exception
	{
		Object obj = null;
		if(threads.size() == 0)
			return null;
		for(int i=0;i<threads.size();i++)
		{
			IvrCallThread ct = (IvrCallThread)threads.get(i);
			if(!ct.isPending())
				return ct;
		}

		return null;
	}

	/**
	 * 根据index获取线程
	 *@exception java.lang.Exception 
	 *@return    返回IvrCallThread
	 */
	private synchronized static IvrCallThread findThreadByIndex(int index) throws Exception
	{
		Object obj = null;
		if(threads.size() == 0)
			return null;
		for(int i=0;i<threads.size();i++)
		{
			IvrCallThread ct = (IvrCallThread)threads.get(i);
			if(ct.threadIndex == index)
				return ct;
		}

		return null;
	}

	/**
	 *线程回收函数
	 *如果线程数小于10.结束.
	 *循环检测每个线程，获取非运行状态的线程,将该非运行状态的线程从列表中去掉.并停止它
	 *@exception java.lang.Exception 
	 */
	private synchronized static void recycleThreads() throws Exception
	{
		logger.debug("IVRCallThread check thread ...size=" + threads.size());
		// Pools smaller than 10 are left alone. Above that, every idle worker is removed and
		// stopped, so the pool can shrink below 10.
		if(threads.size() < 10)
			return;

		synchronized(threads)
		{
			int size = threads.size();
			// Walking from the end keeps the indexes still to be visited valid while elements are
			// removed.
			for(int i=size-1;i>=0;i--)
			{
				IvrCallThread ct = (IvrCallThread)threads.get(i);
				logger.debug("IVRCallThread get thread =" + ct + " iscalling=" + ct.pending + " tid=" + ct.getThreadIndex());
				if(!ct.isPending() && (ct.getThreadIndex() >= 0))
				{
					threads.remove(ct);
					ct.stopThread();
				}
			}
		}
	}

	/**
	 *输出各线程及其请求的状态
	 */
	public synchronized String logcr()
	{
		try
		{
			// With an empty pool a fixed message is returned instead of an empty string.
			if(threads.size() == 0)
			{
				logger.debug("IVRcall no CR now!");
				return "IVRcall no CR now!";
			}
			StringBuffer sb = new StringBuffer();
			synchronized(threads)
			{
				int size = threads.size();
				for(int i=0;i<size;i++)
				{
					IvrCallThread ct = (IvrCallThread)threads.get(i);
					if(ct.request != null)
					{
						String s2 = "thread idx=" + ct.threadIndex + " isCalling=" + ct.isPending() + "crcode=" + ct.request.rcode + " cr=" + ct.request.toString() + "\r\n";
						logger.debug(s2);
						sb.append(s2);
					}
					else
					{
						String s2 = "thread idx=" + ct.threadIndex + " isCalling=" + ct.isPending() + " cr=null" + "\r\n";
						logger.debug(s2);
						sb.append(s2);
					}
				}

			}
			return sb.toString();
		}
		catch(Exception e)
		{
			logger.error("logcr error=" + e);
			return "logcr error=" + e.toString();
		}
	}

	/**
	 *根据线程index终止对应的线程
	 */
	public synchronized String stopThread(int index)
	{
		try
		{
			if(threads.size() == 0)
			{
				logger.debug("IVRcall no CR now!");
				return "IVRcall no CR now!";
			}
			IvrCallThread ct = findThreadByIndex(index);
			if(ct == null)
				return index + " thread not exist!";
			// The worker leaves the list under the threads lock but is stopped after that lock is
			// released; an unknown index returns a message rather than throwing.
			synchronized(threads)
			{
				threads.remove(ct);
			}
			ct.stopThread();
			return index + " thread stopped!";
		}
		catch(Exception e)
		{
			logger.error("stopThread error=" + e);
			return e.toString();
		}
	}
}
