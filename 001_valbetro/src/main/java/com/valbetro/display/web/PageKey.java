/*
 * Identifies a page by URL and domain for hashing. Two keys are equal when both strings match, and
 * the tag plays no part in equality or in the hash.
 */
package com.valbetro.display.web;

public class PageKey {
  public String url = "";
  public String domain = "";
  String tag = "";
  public PageKey(String url, String domain) {
    this.url = url;
    this.domain = domain;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public boolean equals(Object key) {
    PageKey page = (PageKey)key;
    if (page.url.equals(this.url) && page.domain.equals(domain))
      return true;
    return false;
  }

  public int hashCode() {
    return url.hashCode() + domain.hashCode();
  }

}
