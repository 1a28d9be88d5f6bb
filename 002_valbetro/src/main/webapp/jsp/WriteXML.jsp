<%@ page import="com.valbetro.qo.web.DataBean,com.valbetro.v.web.VResponse" %><%
// Writes the reply message as it is: the <result> XML built by VResponse, or the XML a handler
// built itself.
DataBean dataBean = (DataBean) session.getAttribute("dataBean");
VResponse rs = dataBean == null ? null : (VResponse) dataBean.getData("VResponse");
response.setContentType("text/xml; charset=" + (rs == null ? "gb2312" : rs.getCharset()));
Object msg = rs == null ? session.getAttribute("RESPONSE") : rs.getmsg();
out.print(msg == null ? "" : msg);
%>
