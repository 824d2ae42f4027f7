<%@ page import="java.util.ArrayList,java.net.URLEncoder,com.lanbetra.pubpic.FileBean" %>
<%
	// the pictures that ImagesServlet forwards here, each served by it with the same config
	ArrayList files=(ArrayList)request.getAttribute("imagefiles");
	String cfg=request.getParameter("config");
	String show=request.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI)+"?"+
		(cfg==null?"":"config="+cfg+"&")+"show=";
%>
<html>
<body>
<%	for (int i=0; i<files.size(); ++i){
		String name=((FileBean)files.get(i)).getName();
		String src=show+URLEncoder.encode(name); %>
<p><a href="<%=src%>"><img src="<%=src%>" alt=""></a><br><%=name%>
<%	} %>
</body>
</html>
