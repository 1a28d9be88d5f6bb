package com.valbetro.voice.server;

import com.valbetro.qo.web.BeanManager;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VServerI;

import org.apache.log4j.Logger;

/**
 * Executes a request by loading the executor class configured for it.
 */

public class RequestExecuter implements ServiceHandler
{
  VRequest req;

  String voId = null;
  /**
   * Log4J日志
   */
  static Logger log = Logger.getLogger(RequestExecuter.class.getName());
  VServerI vserver = VBeanManager.getVServer();
  String executorName = null;
  BeanManager beanManager = new BeanManager();

  /**
   * This is the loader of the thread that first loads this class, and every executor class is
   * resolved through it.
   */
  static ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

  /**
   * Constructor for the RequestExecuter object
   * 
   * @param req
   *          the request to execute
   */
  public RequestExecuter(VRequest req)
  {
    this.req = req;
    voId = req.getParameter("vo_id");
  }

  /**
   * Main process method for every conn instance
   * 1、get the java class name of the executor
   * 2、apply its execute method to the request and response.
   */
  public VResponse execute() throws Exception
  {
    //set a default response first by original request, overwrite it later

    VResponse res = new VResponse(-1);
    res.setRCode(0);
    VBizExecuterI executor = null;
    if (req.qc == null)
    {
      log.error("req.qc="+req.qc);
      throw new Exception("req.qc is null! vo_id=" + voId);
    }

    // The "executor" value names the class. It must implement VBizExecuterI and have a public
    // no-argument constructor, and a new instance is made for each request.
    executorName = req.qc.getValue("executor");

    // With no executor named, the default response with return code 0 is returned.
    if (executorName != null && executorName.trim().length() > 0)
    {
      executor = classLoader.loadClass(executorName)
          .asSubclass(VBizExecuterI.class).newInstance();
      executor.execute(req, res);
      
    }
    
    
    return res;
  }

}
