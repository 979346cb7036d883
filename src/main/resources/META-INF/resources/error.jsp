<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="javax.portlet.PortletSession" %>

<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>

<portlet:defineObjects />

<%
String errorMessage = (String)portletSession.getAttribute("fmErrorMessage", PortletSession.APPLICATION_SCOPE);
String redirectUrl = (String)request.getAttribute("redirectUrl");
%>

<c:if test="<%= errorMessage != null %>">
	<p class="alert alert-danger"><liferay-ui:message key="<%= errorMessage %>" /></p>
</c:if>

<c:if test="<%= redirectUrl != null %>">
	<script>
		window.location.href = '<%= HtmlUtil.escapeJS(redirectUrl) %>';
	</script>
</c:if>
