<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="com.liferay.portal.kernel.util.ParamUtil" %>

<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>

<portlet:defineObjects />

<portlet:resourceURL id="resendOtp" var="resendOtpURL" />
<portlet:resourceURL id="verifyOtp" var="verifyOtpURL" />
<portlet:resourceURL id="reset" var="resetURL" />
<portlet:actionURL name="resetIdAction" var="resetIdActionURL" />

<p><liferay-ui:message arguments="${phoneEntered}" key="otp-sent-to" /></p>

<form id="<portlet:namespace />otpForm">
	<% for (int i = 1; i <= 6; i++) { %>
		<input maxlength="1" name="<portlet:namespace />otpCode<%= i %>" required size="1" type="text" />
	<% } %>

	<p id="<portlet:namespace />errorMessage">${errMsg}</p>

	<button type="submit"><liferay-ui:message key="verify" /></button>
</form>

<p id="<portlet:namespace />countdown"><liferay-ui:message key="resend-otp-in" /> <span></span></p>
<button hidden id="<portlet:namespace />resend" type="button"><liferay-ui:message key="resend-otp" /></button>
<button id="<portlet:namespace />back" type="button"><liferay-ui:message key="back" /></button>

<form action="<%= resetIdActionURL %>" id="<portlet:namespace />resetIdActionForm" method="post">
	<input name="<portlet:namespace />redirectUrl" type="hidden" value="${loginUrl}" />
</form>

<script>
	(function() {
		var ns = '<portlet:namespace />';
		var authToken = '<%= HtmlUtil.escapeJS(ParamUtil.getString(renderRequest, "authToken")) %>';
		var resetIdUrl = '<%= HtmlUtil.escapeJS((String)request.getAttribute("resetIdUrl")) %>';
		var form = document.getElementById(ns + 'otpForm');
		var errorMessage = document.getElementById(ns + 'errorMessage');
		var countdown = document.getElementById(ns + 'countdown');
		var resend = document.getElementById(ns + 'resend');
		var timer;

		function post(url, fields) {
			var body = new FormData(fields);
			body.append(ns + 'authToken', authToken);
			return fetch(url, {body: body, credentials: 'include', method: 'POST'}).then(function(response) {
				return response.json();
			});
		}

		function showError(answer) {
			if (answer.code === 421) {
				window.location.href = resetIdUrl;
			}
			else {
				errorMessage.textContent = answer.errorMessage;
			}
		}

		function startCountdown(minutes) {
			var seconds = Math.round(minutes * 60);
			clearInterval(timer);
			resend.hidden = true;
			countdown.hidden = false;
			timer = setInterval(function() {
				countdown.querySelector('span').textContent = Math.floor(seconds / 60) + ':' + ('0' + seconds % 60).slice(-2);
				if (seconds-- <= 0) {
					clearInterval(timer);
					countdown.hidden = true;
					resend.hidden = false;
				}
			}, 1000);
		}

		resend.addEventListener('click', function() {
			post('<%= resendOtpURL %>').then(function(answer) {
				if (answer.status === 200) {
					startCountdown(answer.timer);
				}
				else {
					showError(answer);
				}
			});
		});

		form.addEventListener('submit', function(event) {
			event.preventDefault();
			post('<%= verifyOtpURL %>', form).then(function(answer) {
				if (answer.status === 200) {
					document.getElementById(ns + 'resetIdActionForm').submit();
				}
				else {
					showError(answer);
				}
			});
		});

		document.getElementById(ns + 'back').addEventListener('click', function() {
			post('<%= resetURL %>').then(function() {
				window.location.href = resetIdUrl;
			});
		});

		startCountdown(${empty fstExpTimeout ? 0 : fstExpTimeout});
	})();
</script>
