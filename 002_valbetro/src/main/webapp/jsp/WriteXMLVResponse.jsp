<%@ page import="com.valbetro.qo.web.DataBean,com.valbetro.v.web.VResponse,java.util.ArrayList" %><%
// The reply with its rows (VResponse.toXML), as util.MyHttpPost reads it; allAgent leaves its rows
// under its own name.
DataBean dataBean = (DataBean) session.getAttribute("dataBean");
VResponse rs = (VResponse) dataBean.getData("VResponse");
if (rs.getData("allAgent") != null) {
	ArrayList rows = new ArrayList();
	rows.add(rs.getData("allAgent"));
	rs.setData("ArrayList", rows);
}
response.setContentType("text/xml; charset=gb2312");
out.print(rs.toXML());
%>
