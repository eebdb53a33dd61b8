<%@ page contentType="text/plain" %><% if (request.getParameter("ms") != null) { Thread.sleep(Long.parseLong(request.getParameter("ms"))); } %>jsp <%= request.getRequestURI() %>
