<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html><head><script>window.close();</script></head><body></body></html>
