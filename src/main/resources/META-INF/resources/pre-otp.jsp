<%@ taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>

<p><liferay-ui:message key="otp-will-be-sent" /></p>

<a class="btn btn-primary" href="${otpUrl}"><liferay-ui:message key="send-otp" /></a>
<a href="${resetIdUrl}"><liferay-ui:message key="back" /></a>
