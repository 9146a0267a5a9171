<%@ include file="/init.jsp" %>

<%@ page import="web.amfscp.guest.registration.exception.RegisterApiException" %>

<portlet:resourceURL id="guestRegisterResource" var="guestRegisterURL" />
<portlet:actionURL name="regisGuestPasswordAction" var="regisGuestPasswordURL" />
<portlet:renderURL var="passwordURL">
	<portlet:param name="mvcRenderCommandName" value="regisPasswordRender" />
	<portlet:param name="authToken" value="${authToken}" />
</portlet:renderURL>

<div class="guest-registration">
	<liferay-ui:error key="same-password" message="same-password" />
	<liferay-ui:error key="password-hint" message="password-hint" />
	<liferay-ui:error key="password-not-valid" message="password-not-valid" />
	<liferay-ui:error key="failed-register-password" message="failed-register-password" />
	<liferay-ui:error exception="<%= RegisterApiException.class %>" message="failed-request" />

	<form id="<portlet:namespace />form">
		<label><liferay-ui:message key="new-password" /> <input name="<portlet:namespace />newPwd" type="password" required /></label>
		<label><liferay-ui:message key="confirm-password" /> <input name="<portlet:namespace />confirmPwd" type="password" required /></label>

		<p class="hint"><liferay-ui:message key="password-hint" /></p>

		<p class="error" id="<portlet:namespace />error"></p>

		<button type="submit"><liferay-ui:message key="register" /></button>
	</form>

	<form action="${regisGuestPasswordURL}" id="<portlet:namespace />actionForm" method="post">
		<input name="<portlet:namespace />newPwd" type="hidden" />
		<input name="<portlet:namespace />confirmPwd" type="hidden" />
		<input name="<portlet:namespace />redirectUrl" type="hidden" value="${passwordURL}" />
	</form>

	<p>
		<a href="${registerUrl}"><liferay-ui:message key="back-to-registration" /></a>
		<a href="${loginUrl}"><liferay-ui:message key="login" /></a>
	</p>
</div>

<script>
	document.getElementById('<portlet:namespace />form').addEventListener('submit', function(event) {
		event.preventDefault();

		<portlet:namespace />post('${guestRegisterURL}', event.target, function() {
			var actionForm = document.getElementById('<portlet:namespace />actionForm');

			actionForm.elements['<portlet:namespace />newPwd'].value = event.target.elements['<portlet:namespace />newPwd'].value;
			actionForm.elements['<portlet:namespace />confirmPwd'].value = event.target.elements['<portlet:namespace />confirmPwd'].value;
			actionForm.submit();
		});
	});
</script>
