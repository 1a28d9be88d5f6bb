<%@ page import="com.valbetro.qo.web.DataBean,com.valbetro.v.web.VResponse,java.util.*" %><%
// Writes the reply as <result rcode msg> with one <_row_> per row of the reply's "ArrayList"
// (its first element is the row list, each row a map of field to value), as util.MyHttpPost
// reads it.
DataBean dataBean = (DataBean) session.getAttribute("dataBean");
VResponse rs = (VResponse) dataBean.getData("VResponse");
response.setContentType("text/xml; charset=gb2312");
StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
sb.append("<result generated=\"").append(System.currentTimeMillis()).append("\" rcode=\"").append(rs.getRCode())
	.append("\" msg=\"").append(VResponse.escape(rs.getmsg())).append("\">");
ArrayList al = (ArrayList) rs.getData("ArrayList");
List rows = al == null || al.isEmpty() ? null : (List) al.get(0);
for (int i = 0; rows != null && i < rows.size(); i++) {
	sb.append("<_row_>");
	Map row = (Map) rows.get(i);
	for (Iterator it = row.keySet().iterator(); it.hasNext();) {
		String k = (String) it.next();
		Object v = row.get(k);
		sb.append("<").append(k).append(">").append(VResponse.escape(v == null ? "" : v.toString()))
			.append("</").append(k).append(">");
	}
	sb.append("</_row_>");
}
sb.append("</result>");
out.print(sb.toString());
%>
