package com.valbetro.qo.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads the XML configurations (app_config, sys_config, the query/do/fo/vo/meta/db configs and
 * the common configs such as v_flow.xml).
 * <p>
 * Format: a file holds elements of one tag, each named by an id attribute, under any root:
 * <pre>
 * &lt;config&gt;
 *   &lt;query query_id="code_city"&gt;
 *     &lt;sql&gt;select * from code_city&lt;/sql&gt;                  getValue("sql")
 *     &lt;field code="id_location" name="City" type="" role="1,2,"/&gt;   field cursor
 *     &lt;queryid&gt;other_query&lt;/queryid&gt;                          query-id list
 *     &lt;forward code="ok" ack="/jsp/ok.jsp"/&gt;                     beginGetConfig("forward")
 *     &lt;ackjsp&gt;/jsp/ack.jsp&lt;/ackjsp&gt;                            getAckJsp()
 *   &lt;/query&gt;
 * &lt;/config&gt;
 * </pre>
 * <ul>
 * <li>new QueryConfig(id, tag, idField, uri) selects the element &lt;tag idField="id"&gt;; a file
 * or document without it throws QueryConfigException. new QueryConfig(uri) and
 * new QueryConfig(document) select the root element.</li>
 * <li>getValue(name): the text of the selected element's first child &lt;name&gt;, else its
 * attribute name, else null. setValue sets that child (adding it when missing); saveToFile writes
 * the whole document back.</li>
 * <li>Field cursor: the selected element's &lt;field&gt; children; getFieldCode/getFieldName/
 * getFieldType read their attributes code/name/type, getFieldValue(attr) any attribute.
 * fetchOneField returns the code ("" when absent), null after the last field.</li>
 * <li>Query-id list: the &lt;queryid&gt; children; fetchOneQueryId returns the text.</li>
 * <li>Conditions: beginGetConfig(tag) walks the children named tag; fetchOneCondition returns
 * the tag, null after the last; getConfigValue(name) reads an attribute or child of the current
 * one.</li>
 * <li>getAllRows(tag): every &lt;tag&gt; element under the selected one, each as a MyHashMap of
 * its attributes and the texts of its child elements.</li>
 * </ul>
 * A uri is a file path (ConstantUtil). Parsed files are kept while SysPara.queryConfigCache is
 * on; the constructors with reload=true and the static reload() read them again.
 */
public class QueryConfig {
	static HashMap docCache = new HashMap();

	Document doc = null;
	Element current = null;

	ArrayList fields = null;
	int fieldIndex = -1;
	ArrayList queryIds = null;
	int queryIdIndex = -1;
	ArrayList conditions = null;
	int conditionIndex = -1;

	static Logger log = Logger.getLogger(QueryConfig.class.getName());

	public QueryConfig(String id, String tag, String idField, String uri) throws Exception {
		this(id, tag, idField, load(uri, false));
	}

	public QueryConfig(String id, String tag, String idField, String uri, boolean reload) throws Exception {
		this(id, tag, idField, load(uri, reload));
	}

	public QueryConfig(String uri) throws Exception {
		this(load(uri, false));
	}

	public QueryConfig(Document doc) throws Exception {
		this.doc = doc;
		current = doc.getDocumentElement();
	}

	public QueryConfig(String id, String tag, String idField, Document doc) throws Exception {
		this.doc = doc;
		ArrayList all = elements(doc.getDocumentElement(), tag, true);
		for (int i = 0; i < all.size() && current == null; i++) {
			Element e = (Element) all.get(i);
			if (e.getAttribute(idField).equals(id))
				current = e;
		}
		if (current == null)
			throw new QueryConfigException("config " + tag + " " + idField + "=" + id + " not found");
	}

	/** Drops the parsed files kept in the cache. */
	public static synchronized void reload() {
		docCache.clear();
	}

	static synchronized Document load(String uri, boolean reload) throws Exception {
		if (uri == null)
			throw new QueryConfigException("config uri is null");
		Document d = (Document) docCache.get(uri);
		if (d == null || reload || !SysPara.queryConfigCache) {
			File f = new File(uri);
			if (!f.isFile())
				throw new QueryConfigException("config file not found: " + uri);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// fully built nodes, so threads can read a cached document together
			dbf.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			d = dbf.newDocumentBuilder().parse(f);
			docCache.put(uri, d);
		}
		return d;
	}

	/** Child elements named tag (any name if tag is null); with deep, all descendants. */
	static ArrayList elements(Element parent, String tag, boolean deep) {
		ArrayList list = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (tag == null || n.getNodeName().equals(tag))
				list.add(n);
			if (deep)
				list.addAll(elements((Element) n, tag, true));
		}
		return list;
	}

	/** The text of e's first child named name, else e's attribute name, else null. */
	static String valueOf(Element e, String name) {
		ArrayList list = elements(e, name, false);
		if (list.size() > 0)
			return ((Element) list.get(0)).getTextContent();
		if (e.hasAttribute(name))
			return e.getAttribute(name);
		return null;
	}

	public Document getDoc() {
		return doc;
	}

	public String getValue(String name) {
		return valueOf(current, name);
	}

	public synchronized void setValue(String name, String value) {
		ArrayList list = elements(current, name, false);
		Element e;
		if (list.size() > 0) {
			e = (Element) list.get(0);
		} else {
			e = doc.createElement(name);
			current.appendChild(e);
		}
		e.setTextContent(value);
	}

	public synchronized void saveToFile(String fn) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(doc), new StreamResult(new File(fn)));
		log.debug("config saved to " + fn);
	}

	public String getAckJsp() {
		return getValue("ackjsp");
	}

	public ArrayList getAllRows(String tag) {
		ArrayList rows = new ArrayList();
		ArrayList list = elements(current, tag, true);
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			MyHashMap row = new MyHashMap();
			NamedNodeMap attrs = e.getAttributes();
			for (int k = 0; k < attrs.getLength(); k++)
				row.put(attrs.item(k).getNodeName(), attrs.item(k).getNodeValue());
			ArrayList children = elements(e, null, false);
			for (int k = 0; k < children.size(); k++) {
				Element c = (Element) children.get(k);
				row.put(c.getNodeName(), c.getTextContent());
			}
			rows.add(row);
		}
		return rows;
	}

	// field cursor
	public void beginGetField() {
		fields = elements(current, "field", false);
		fieldIndex = -1;
	}

	public String fetchOneField() {
		if (fields == null || fieldIndex + 1 >= fields.size())
			return null;
		fieldIndex++;
		return getFieldCode() == null ? "" : getFieldCode();
	}

	public void endGetField() {
		fields = null;
		fieldIndex = -1;
	}

	public String getFieldValue(String attr) {
		if (fields == null || fieldIndex < 0 || fieldIndex >= fields.size())
			return null;
		return valueOf((Element) fields.get(fieldIndex), attr);
	}

	public String getFieldCode() {
		return getFieldValue("code");
	}

	public String getFieldName() {
		return getFieldValue("name");
	}

	public String getFieldType() {
		return getFieldValue("type");
	}

	// query-id list
	public void beginGetQueryId() {
		queryIds = elements(current, "queryid", false);
		queryIdIndex = -1;
	}

	public String fetchOneQueryId() {
		if (queryIds == null || queryIdIndex + 1 >= queryIds.size())
			return null;
		queryIdIndex++;
		return getQueryId();
	}

	public void endGetQueryId() {
		queryIds = null;
		queryIdIndex = -1;
	}

	public String getQueryId() {
		if (queryIds == null || queryIdIndex < 0 || queryIdIndex >= queryIds.size())
			return null;
		return ((Element) queryIds.get(queryIdIndex)).getTextContent().trim();
	}

	// conditions
	public void beginGetConfig(String tag) {
		conditions = elements(current, tag, false);
		conditionIndex = -1;
	}

	public String fetchOneCondition() {
		if (conditions == null || conditionIndex + 1 >= conditions.size())
			return null;
		conditionIndex++;
		return ((Element) conditions.get(conditionIndex)).getNodeName();
	}

	public String getConfigValue(String name) {
		if (conditions == null || conditionIndex < 0 || conditionIndex >= conditions.size())
			return null;
		return valueOf((Element) conditions.get(conditionIndex), name);
	}

	public void endGetConfig() {
		conditions = null;
		conditionIndex = -1;
	}
}
