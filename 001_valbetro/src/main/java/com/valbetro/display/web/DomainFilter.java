package com.valbetro.display.web;

public class DomainFilter {
  String domain = null;
  String urlPrefix="http://";
  public DomainFilter(String domain) {
    this.domain = domain;
    if (domain != null)
      urlPrefix += domain;
  }

  public boolean isUnderPrefix(String url){
    if (url.startsWith(urlPrefix))
      return true;
    return false;
  }
}
