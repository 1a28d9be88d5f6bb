package com.valbetro.display.web;

import java.util.HashSet;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.NodeList;

/**
 * 页面分析: fetches and parses one page of a site-map crawl.
 */
public class PageParser {

	/**
	 * Puts the page and its title into the store (the first page's title is also the site title)
	 * and returns its page-like links under the filter's prefix. When the page declares another
	 * charset than the one given, htmlparser's "character mismatch ... change from X to Y ..."
	 * error is thrown for the caller to retry with Y.
	 */
	public static HashSet parse(int pageNo, String charset, String url, DomainFilter filter,
			PageStore store) throws Exception {
		Parser parser = new Parser(url);
		parser.setEncoding(charset);
		NodeList nodes = parser.parse(new OrFilter(new NodeClassFilter(TitleTag.class),
				new NodeClassFilter(LinkTag.class)));
		HashSet links = new HashSet();
		String title = "";
		for (int i = 0; i < nodes.size(); i++) {
			Node node = nodes.elementAt(i);
			if (node instanceof TitleTag) {
				title = ((TitleTag) node).getTitle().trim();
			} else {
				String link = ((LinkTag) node).getLink();
				if (filter.isUnderPrefix(link) && UrlSuffixes.isDynamicUrl(link))
					links.add(link);
			}
		}
		if (pageNo == 1)
			store.siteTitle = title;
		store.put(url, title);
		return links;
	}
}
