/*
 * Sends HTTP POST requests through one shared commons-httpclient client and turns the replies into
 * CResponse objects. Each public method checks the URL, builds a form, multipart or raw XML body,
 * executes it and throws on any status but 200. Otherwise it reads the body as a string or parses
 * it with the DOM builder set up in the constructor. The parsing variants read the rcode, msg and
 * error attributes of the root element. Depending on the method, they then collect row elements
 * into maps, copy one row into response parameters, or hand the document to QueryConfig. The last
 * URL passed in is kept in the url field.
 */
package com.valbetro.util;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyHttpPost {
	private String url="";
	HttpClient httpClient = new HttpClient();
	DocumentBuilderFactory factory=null;
	DocumentBuilder builder =null;
	static Logger logger = Logger.getLogger(MyHttpPost.class.getName());
	/**
	 * Builds the shared DOM parser and sets gbk as the client's content charset. httpclient uses
	 * it to encode form parameters and to decode a response body whose Content-Type names no
	 * charset.
	 */
	public MyHttpPost()throws Exception{
		factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs in responses
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		HttpClientParams params=new HttpClientParams();
		params.setContentCharset("gbk");
		httpClient.setParams(params);
		builder = factory.newDocumentBuilder();

	}
	/**
	 * Same setup as the no-argument constructor, but the caller supplies the content charset.
	 */
	public MyHttpPost(String charset)throws Exception{
		factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs in responses
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		HttpClientParams params=new HttpClientParams();
		params.setContentCharset(charset);
		httpClient.setParams(params);
		builder = factory.newDocumentBuilder();
	}
	/**
	 * On a parse failure the connection is released before rethrowing, because callers release
	 * only after a successful parse.
	 */
	private Document parseResponse(PostMethod post)throws Exception{
		try{
			return builder.parse(post.getResponseBodyAsStream());
		}catch(Exception e){
			post.releaseConnection();
			throw e;
		}
	}
	/**
	 * @param row_tag <row_tag>rcv parameters</row_tag>
	 */
	public CResponse sendRequestWithTag(CRequest cRequest,String url,String row_tag)throws Exception{
		this.url=url;
		if(url==null||(url.indexOf("http://")==-1&&url.indexOf("https://")==-1))
			throw new Exception("Invalid http post url:"+url);
		CResponse cRsp = new CResponse(0);
		PostMethod post = new PostMethod(url);
		// Entries with a null value are left out of the form. Each key and value is cast to
		// String, so a non-String entry throws ClassCastException.
		Iterator it = cRequest.hp.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			String val = (String)cRequest.hp.get(key);
			if(val==null) continue;
			post.addParameter(key,val);
		}

		int statusCode = httpClient.executeMethod(post);

		// Any status other than 200 releases the connection and throws, so no CResponse is
		// returned for a failed HTTP exchange.
		if (statusCode != HttpStatus.SC_OK) {
			logger.error("PostMethod failed: " + post.getStatusLine());
			post.releaseConnection();
			throw new Exception("PostMethod failed: " + post.getStatusLine());
		}else{

			Document document = parseResponse(post);
			Element root = document.getDocumentElement();
			String rcode = root.getAttribute("rcode");
			String msg= root.getAttribute("msg");
			// Releasing here is possible because the document is already parsed into memory; a
			// non-numeric rcode is reported as -1.
			post.releaseConnection();
			if(!ComUtil.isNumber(rcode)) rcode="-1";
			cRsp.setRCode(Integer.valueOf(rcode));
			cRsp.setmsg(msg);
			ArrayList nodeList = new ArrayList();
			ArrayList nodeList0 = new ArrayList();
			// getElementsByTagName searches all descendants in document order, so rows nested at
			// any depth are collected; <r rcode="0"><_row_><id>7</id><name/></_row_></r> yields
			// one map {id=7, name=""}.
			NodeList rowList=root.getElementsByTagName(row_tag);
			if(rowList!=null){
				for(int k=0;k<rowList.getLength();k++){
					Element element=(Element)rowList.item(k);
					NodeList rowNodes = element.getChildNodes();
					MyHashMap child = new MyHashMap();
					if(rowNodes!=null){
						String tmpName="";
						String tmpValue="";
						for(int i=0;i<rowNodes.getLength();i++){
							tmpName=rowNodes.item(i).getNodeName();
							tmpValue="";
							// Text directly inside a row, such as indentation whitespace, is
							// skipped. A childless element maps to an empty string because an
							// element's own node value is null.
							if(tmpName.equals("#text")) continue;
							if(!rowNodes.item(i).hasChildNodes()){
								Node n = rowNodes.item(i);
								tmpValue = n.getNodeValue();
								if(tmpValue==null) tmpValue="";
								child.put(tmpName, tmpValue);
							}else{
								NodeList tmp = ((Element)rowNodes.item(i)).getChildNodes();
								// Only a child holding exactly one node, such as a single text or
								// CDATA node, yields a value; mixed or nested content maps to an
								// empty string.
								if(tmp!=null &&tmp.getLength()==1){
									tmpValue = tmp.item(0).getNodeValue();
								}
								child.put(tmpName, tmpValue);
							}
						}
					}
					// add one row

					nodeList0.add(child);
				}
			}
			// The result is a list holding one list of row maps, so callers reach the rows through
			// get(0) on the ArrayList parameter; with no matching rows that inner list is empty.
			nodeList.add(nodeList0);
			// add a row list
			cRsp.setParameter("ArrayList", nodeList);

		}

		return cRsp;

	}
	/**
	 * 读取XML中row=... 这个格式的数据
	 */
	public CResponse sendRequest(CRequest cRequest,String url)throws Exception{
		return sendRequestWithTag(cRequest, url, "_row_");
	}


	/**
	 * 返回原始的XML字符串,放在参数xml中
	 */
	public CResponse sendRequest_XML_V4(CRequest cRequest,String url)throws Exception{
		this.url=url;
		if(url==null||(url.indexOf("http://")==-1&&url.indexOf("https://")==-1))
			throw new Exception("Invalid http post url:"+url);
		CResponse cRsp = new CResponse(0);
		PostMethod post = new PostMethod(url);
		Iterator it = cRequest.hp.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			String val = (String)cRequest.hp.get(key);
			if(val==null) continue;
			post.addParameter(key,val);
		}

		int statusCode = httpClient.executeMethod(post);

		if (statusCode != HttpStatus.SC_OK) {
			logger.error("PostMethod failed: " + post.getStatusLine());
			post.releaseConnection();
			throw new Exception("PostMethod failed: " + post.getStatusLine());
		}else{
			// The body is decoded with the response charset, or with the client's content charset
			// when the response names none, and is returned unparsed.
			String sX=post.getResponseBodyAsString();
			post.releaseConnection();
			if(sX==null){
				cRsp.setRCode(-1);
				cRsp.setmsg("执行失败");
			}else{
				cRsp.setRCode(0);
				cRsp.setmsg("执行成功");
				cRsp.setParameter("xml", sX);
			}
		}
		return cRsp;
	}



	/**
	 * 读取XML中row下的有key的values
	 */
	public CResponse sendRequest_XML_V2(CRequest cRequest,String url)throws Exception{
		this.url=url;
		if(url==null||(url.indexOf("http://")==-1&&url.indexOf("https://")==-1))
			throw new Exception("Invalid http post url:"+url);
		CResponse cRsp = new CResponse(0);
		PostMethod post = new PostMethod(url);
		Iterator it = cRequest.hp.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			String val = (String)cRequest.hp.get(key);
			if(val==null) continue;
			post.addParameter(key,val);
		}

		int statusCode = httpClient.executeMethod(post);

		if (statusCode != HttpStatus.SC_OK) { 
			post.releaseConnection();
			throw new Exception("PostMethod failed: " + post.getStatusLine());
		}else{

			Document document = parseResponse(post);
			Element root = document.getDocumentElement();
			String rcode = root.getAttribute("rcode");
			String msg= root.getAttribute("msg");
			String error= root.getAttribute("error");
			post.releaseConnection();

			if(!ComUtil.isNumber(rcode)) rcode="-1";
			int trcode=Integer.valueOf(rcode).intValue();
			// A negative rcode, including a non-numeric one mapped to -1, returns at once without
			// reading rows. Its message is the error text when that is not blank, and msg
			// otherwise.
			if(trcode<0){
				cRsp.setRCode(Integer.valueOf(rcode));
				if(error!=null&&error.trim().length()>0){
					cRsp.setmsg(error);
				}else{
					cRsp.setmsg(msg);
				}
				return cRsp;
			}
			// With a non-negative rcode, a non-blank error still fails the call as -1; rcode="0"
			// with error="busy" gives -1 and message busy.
			if(error!=null&&error.trim().length()>0){
				cRsp.setRCode(-1);
				cRsp.setmsg(error);
				return cRsp;
			}
			// When no _row_ element exists, the tag name of the root's first child node is used
			// instead. If that child is whitespace, its name is #text, which matches no element,
			// so nothing is read.
			NodeList rowList=root.getElementsByTagName("_row_");
			if(rowList==null||rowList.getLength()==0){
				NodeList nodest = root.getChildNodes();
				if(nodest.getLength()>0){
					rowList=root.getElementsByTagName(nodest.item(0).getNodeName());
				}
			}
			// Only the first matching row is read, and each of its child elements becomes a
			// response parameter under its own name, using the same value rules as
			// sendRequestWithTag. On this path setRCode is never called, so the response keeps the
			// code given to its constructor.
			if(rowList!=null&&rowList.getLength()>0){
				Element element=(Element)rowList.item(0);
				NodeList rowNodes = element.getChildNodes();
				if(rowNodes!=null){
					String tmpName="";
					String tmpValue="";
					for(int i=0;i<rowNodes.getLength();i++){
						tmpName=rowNodes.item(i).getNodeName();
						tmpValue="";
						if(tmpName.equals("#text")) continue;
						if(!rowNodes.item(i).hasChildNodes()){
							Node n = rowNodes.item(i);
							tmpValue = n.getNodeValue();
							if(tmpValue==null) tmpValue="";
							cRsp.setParameter(tmpName, tmpValue);
							logger.debug("MyHttpPost:sendRequest rcv= "+tmpName+":"+tmpValue);
						}else{
							NodeList tmp = ((Element)rowNodes.item(i)).getChildNodes();
							if(tmp!=null &&tmp.getLength()==1){
								tmpValue = tmp.item(0).getNodeValue();
							}
							cRsp.setParameter(tmpName, tmpValue);
							logger.debug("MyHttpPost:sendRequest rcv= "+tmpName+":"+tmpValue);
						}
					}
				}
			}

		}
		return cRsp;

	}



	/**
	 * 简单读取XML中的rcode,msg,error
	 */
	public CResponse sendRequest_XML_V1(CRequest cRequest,String url)throws Exception{
		this.url=url;
		if(url==null||(url.indexOf("http://")==-1&&url.indexOf("https://")==-1))
			throw new Exception("Invalid http post url:"+url);
		CResponse cRsp = new CResponse(0);
		PostMethod post = new PostMethod(url);
		 
		Iterator it = cRequest.hp.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			String val = (String)cRequest.hp.get(key);
			if(val==null) continue;
			post.addParameter(key,val);
		}

		int statusCode = httpClient.executeMethod(post);

		if (statusCode != HttpStatus.SC_OK) {
			logger.error("PostMethod failed: " + post.getStatusLine());
			post.releaseConnection();
			throw new Exception("PostMethod failed: " + post.getStatusLine());
		}else{

			Document document = parseResponse(post);
			Element root = document.getDocumentElement();
			String rcode = root.getAttribute("rcode");
			String msg= root.getAttribute("msg");
			String error= root.getAttribute("error");
			post.releaseConnection();
			// A non-numeric rcode becomes -1 and so takes the negative branch, which returns msg
			// and ignores error.
			if(!ComUtil.isNumber(rcode)) rcode="-1";

			int trcode=Integer.valueOf(rcode).intValue();
			if(trcode<0){//平台错误的情况,rcode为负值
				cRsp.setRCode(Integer.valueOf(rcode));
				cRsp.setmsg(msg);
				return cRsp;
			}
			if(error!=null&&error.length()>0){//是执行错误,rcode不是负值

				// Any non-negative code becomes -1 here: rcode="0" with error="timeout" returns -1
				// and message timeout. With rcode="-3", the same error would already have returned
				// -3 and msg above.
				if(!rcode.equals("-1")) rcode="-1";
				cRsp.setRCode(Integer.valueOf(rcode));
				cRsp.setmsg(error);
				return cRsp;
			}
			cRsp.setRCode(Integer.valueOf(rcode));
			cRsp.setmsg(msg);
		}
		return cRsp;
	}

	
	/**
	 * Sends a multipart POST. Entries of cRequest1 go into the query string, except _filename_,
	 * which names the file attached as the last part. Each entry of cRequest2 becomes a gb2312
	 * text part. The reply follows the rules of sendRequest_XML_V1, except that a negative rcode
	 * with a blank msg reports error.
	 */
	public CResponse sendFileRequest_XML_V1(CRequest cRequest1,CRequest cRequest2, String url)throws Exception{
		this.url=url;
		if(url==null||(url.indexOf("http://")==-1&&url.indexOf("https://")==-1))
			throw new Exception("Invalid http post url:"+url);
		CResponse cRsp = new CResponse(0);
		Iterator it1 = cRequest1.hp.keySet().iterator();
		String tempTiffFile="";
		// Each value is appended GBK-encoded as &key=value, so {a=1, _filename_=x.tif} turns base
		// into base?&a=1.
		url=url+"?";
		while(it1.hasNext()){
			String key = (String)it1.next();
			String val = (String)cRequest1.hp.get(key);
			if(val==null) continue;
			if(key.equals("_filename_")){
				tempTiffFile=val;	
			}else{
				url+= "&"+key+"="+URLEncoder.encode(val,"GBK");
			}
			
		}
		// Without a _filename_ entry the path is empty; FilePart needs an existing readable file,
		// so a missing or bad path throws here before anything is sent.
		File tempFile= new File(tempTiffFile);
    	FilePart filePart = new FilePart(tempFile.getName(),tempFile,null,"gb2312");
		
    	// There is one slot per cRequest2 entry plus one for the file. Null values are not skipped
    	// in this loop, so the loop fills every slot but the last, and the file lands at index i,
    	// equal to the map size.
    	Part[] parts = new Part[cRequest2.hp.size()+1]; 
		Iterator it2 = cRequest2.hp.keySet().iterator();
		int i=0;
		while(it2.hasNext()){
			String key = (String)it2.next();
			String val = (String)cRequest2.hp.get(key);		
			parts[i++] = new StringPart(key,val,"gb2312");
		}
		
		PostMethod post = new PostMethod(url);
		parts[i] = filePart; 
    	MultipartRequestEntity entity = new MultipartRequestEntity(parts,post.getParams());	
    	post.addRequestHeader("Content-Type", entity.getContentType()+ ";charset=gb2312");
    	post.setRequestEntity(entity);
    	// The 20000 ms connection timeout is set on the shared connection manager, so it stays in
    	// effect for every later call through this client.
    	httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(20000);
    	int status = httpClient.executeMethod(post);  
		if (status != HttpStatus.SC_OK) { 
			logger.error("PostMethod failed: " + post.getStatusLine());
			post.releaseConnection();
			throw new Exception("PostMethod failed: " + post.getStatusLine());
		}else{

			Document document = parseResponse(post);
			Element root = document.getDocumentElement();
			String rcode = root.getAttribute("rcode");
			String msg= root.getAttribute("msg");
			String error= root.getAttribute("error");
			post.releaseConnection();
			if(!ComUtil.isNumber(rcode)) rcode="-1";

			int trcode=Integer.valueOf(rcode).intValue();
			if(trcode<0){//平台错误的情况,rcode为负值
				// getAttribute gives an empty string for an absent attribute, so a blank or
				// missing msg is replaced by the error text.
				if(msg.trim().length()==0) msg=error; 
				cRsp.setRCode(Integer.valueOf(rcode));
				cRsp.setmsg(msg);
				return cRsp;
			}
			if(error!=null&&error.length()>0){//是执行错误,rcode不是负值
				if(!rcode.equals("-1")) rcode="-1";
				cRsp.setRCode(Integer.valueOf(rcode));
				cRsp.setmsg(error);
				return cRsp;
			}
			cRsp.setRCode(Integer.valueOf(rcode));
			cRsp.setmsg(msg);
		}
		
		
		return cRsp;
	}
	
	
	/**
	 * 读取QueryConfig
	 */
	public CResponse sendRequest_XML_V3(CRequest cRequest,String url)throws Exception{
		this.url=url;
		if(url==null||(url.indexOf("http://")==-1&&url.indexOf("https://")==-1))
			throw new Exception("Invalid http post url:"+url);
		CResponse cRsp = new CResponse(0);
		PostMethod post = new PostMethod(url);
		Iterator it = cRequest.hp.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			String val = (String)cRequest.hp.get(key);
			if(val==null) continue;
			post.addParameter(key,val);
		}
		 
		int statusCode = httpClient.executeMethod(post);

		if (statusCode != HttpStatus.SC_OK) {
			logger.error("PostMethod failed: " + post.getStatusLine());
			post.releaseConnection();
			throw new Exception("PostMethod failed: " + post.getStatusLine());
		}else{
			
			Document document = parseResponse(post);
			Element root = document.getDocumentElement();
			String rcode = root.getAttribute("rcode");
			String msg= root.getAttribute("msg");
			post.releaseConnection();
			// An absent or blank rcode skips the code check and the document is still parsed;
			// rcode="" builds a QueryConfig, while rcode="x" becomes -1 and returns with msg.
			if(rcode!=null&&rcode.trim().length()==0) rcode=null;
			if(rcode!=null&&!ComUtil.isNumber(rcode)) rcode="-1";
			if(rcode!=null){
				int trcode=Integer.valueOf(rcode).intValue();
				if(trcode<0){//平台错误的情况,rcode为负值
					cRsp.setRCode(Integer.valueOf(rcode));
					cRsp.setmsg(msg);
					return cRsp;
				}
				
			}
		 
			// The whole parsed document goes to QueryConfig, and this path always reports success
			// with rcode 0.
			QueryConfig queryConfig = new QueryConfig(document);
			cRsp.setParameter("QueryConfig", queryConfig);
			cRsp.setRCode(0);
			cRsp.setmsg("执行成功");
		}
		return cRsp;

	} 
	
	
	/**
	 * Posts postData as a text/xml body and returns the raw reply text as the message. The reply
	 * is not parsed and no rcode is set.
	 */
	public CResponse postXMLData(String postData, String url)throws Exception{
		this.url=url;
		if(url==null||(url.indexOf("http://")==-1&&url.indexOf("https://")==-1))
			throw new Exception("Invalid http post url:"+url);
		CResponse cRsp = new CResponse(0);
		PostMethod post = new PostMethod(url);
		post.setRequestEntity(new StringRequestEntity(postData,"text/xml",null));
		int statusCode = httpClient.executeMethod(post);
		if(statusCode == HttpStatus.SC_OK){
			String returnInfo= post.getResponseBodyAsString();
			post.releaseConnection();
			cRsp.setmsg(returnInfo);
		}else{
			post.releaseConnection();
			throw new Exception("PostMethod failed: " + post.getStatusLine());
		}
		
		return cRsp;		
	}
}
