<%@ page import="com.valbetro.qo.web.DataBean,com.valbetro.v.web.VResponse" %><%
// The reply with its rows (VResponse.toXML), as util.MyHttpPost reads it.
DataBean dataBean = (DataBean) session.getAttribute("dataBean");
response.setContentType("text/xml; charset=gb2312");
out.print(((VResponse) dataBean.getData("VResponse")).toXML());
%>
