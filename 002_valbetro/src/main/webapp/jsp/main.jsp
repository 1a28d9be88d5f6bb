<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.valbetro.qo.sec.ejb.LoginInfo" %><%
LoginInfo info = (LoginInfo) session.getAttribute("LOGININFO");
%><html><head><title>v</title></head><body>
<p id="oper"><%= info == null ? "" : info.code_oper %></p>
<p><a href="<%= request.getContextPath() %>/j_signout">退出</a></p>
</body></html>
