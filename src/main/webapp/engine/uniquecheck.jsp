<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine,net.sylaria.util.StringTools" %><%
// ?tid=<temp_Id>&fid=<template field Id>&v=<value> : empty when the value is unique, else the message (rule $10)
out.print(StringTools.ifNull(TemplateEngine.getInstance().isUniqueRecord(request)));
%>
