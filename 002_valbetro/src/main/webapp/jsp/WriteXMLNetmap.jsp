<%@ page import="com.valbetro.qo.web.DataBean,com.valbetro.v.web.VResponse" %><%
// The reply of buildNetmap: rcode and msg, and in one <_row_> (as util.MyHttpPost reads it) the
// id of the queued site map, whose page is written to WebRoot/download/<id_nm>.html.
DataBean dataBean = (DataBean) session.getAttribute("dataBean");
VResponse rs = (VResponse) dataBean.getData("VResponse");
response.setContentType("text/xml; charset=gb2312");
out.print("<?xml version=\"1.0\" encoding=\"gb2312\"?><result rcode=\"" + rs.getRCode() + "\" msg=\""
	+ VResponse.escape(rs.getmsg()) + "\"><_row_><id_nm>" + VResponse.escape(String.valueOf(rs.getData("id_nm")))
	+ "</id_nm></_row_></result>");
%>
