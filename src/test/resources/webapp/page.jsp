<%@ page contentType="text/plain" %>jsp <%= request.getRequestURI() %>
