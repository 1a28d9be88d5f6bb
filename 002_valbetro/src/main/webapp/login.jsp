<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html><head><title>登录</title></head><body>
<form method="post" action="<%= request.getContextPath() %>/logon">
<input type="hidden" name="sysId" value="<%= com.valbetro.qo.util.SysPara.getId() %>"/>
工号 <input name="j_username"/> 密码 <input type="password" name="j_password"/>
<input type="checkbox" name="j_remember_username"/>记住工号
<input type="submit" value="登录"/>
</form>
</body></html>
