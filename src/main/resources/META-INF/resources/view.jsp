<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/captcha" prefix="liferay-captcha" %>
<%@ taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>

<portlet:defineObjects />

<portlet:resourceURL id="captcha" var="captchaURL" />
<portlet:resourceURL id="validationCaptcha" var="validationCaptchaURL" />
<portlet:resourceURL id="sendResetId" var="sendResetIdURL" />

<h2><liferay-ui:message key="reset-id" /></h2>

<form id="<portlet:namespace />resetIdForm">
	<liferay-captcha:captcha url="<%= captchaURL %>" />

	<label for="<portlet:namespace />policyNo"><liferay-ui:message key="policy-no" /></label>
	<input id="<portlet:namespace />policyNo" name="<portlet:namespace />policyNo" required type="text" />

	<label for="<portlet:namespace />dob"><liferay-ui:message key="dob" /></label>
	<input id="<portlet:namespace />dob" name="<portlet:namespace />dob" pattern="\d{2}/\d{2}/\d{4}" placeholder="dd/MM/yyyy" required type="text" />

	<p id="<portlet:namespace />errorMessage"></p>

	<button type="submit"><liferay-ui:message key="submit" /></button>
</form>

<script>
	(function() {
		var ns = '<portlet:namespace />';
		var form = document.getElementById(ns + 'resetIdForm');
		var errorMessage = document.getElementById(ns + 'errorMessage');

		function post(url, names) {
			var body = new FormData();
			names.forEach(function(name) {
				body.append(ns + name, form.elements[ns + name].value);
			});
			return fetch(url, {body: body, credentials: 'include', method: 'POST'}).then(function(response) {
				return response.json();
			});
		}

		form.addEventListener('submit', function(event) {
			event.preventDefault();
			post('<%= validationCaptchaURL %>', ['captchaText']).then(function(captcha) {
				if (captcha.status !== true) {
					errorMessage.textContent = '<liferay-ui:message key="captcha-invalid" />';
					return;
				}
				return post('<%= sendResetIdURL %>', ['policyNo', 'dob']).then(function(answer) {
					if (answer.status === 200) {
						window.location.href = answer.url;
					}
					else {
						errorMessage.textContent = answer.errorMessage;
					}
				});
			});
		});
	})();
</script>
