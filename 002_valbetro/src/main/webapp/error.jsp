<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
Object msg = session.getAttribute("ERRMSG");
if (msg == null) msg = request.getParameter("ERRMSG");
%><html><head><title>错误</title></head><body>
<h3>错误</h3>
<p id="errmsg"><%= msg == null ? "" : msg.toString().replace("&", "&amp;").replace("<", "&lt;") %></p>
<p><a href="<%= request.getContextPath() %>/login.jsp">登录</a></p>
</body></html>
