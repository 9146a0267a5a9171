<%@ include file="/init.jsp" %>

<%@ page import="web.amfscp.guest.registration.exception.RegisterApiException" %>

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

	<form action="${regisGuestPasswordURL}" method="post">
		<input name="<portlet:namespace />redirectUrl" type="hidden" value="${passwordURL}" />

		<label><liferay-ui:message key="new-password" /> <input name="<portlet:namespace />newPwd" type="password" required /></label>
		<label><liferay-ui:message key="confirm-password" /> <input name="<portlet:namespace />confirmPwd" type="password" required /></label>

		<p class="hint"><liferay-ui:message key="password-hint" /></p>

		<button type="submit"><liferay-ui:message key="register" /></button>
	</form>

	<p>
		<a href="${registerUrl}"><liferay-ui:message key="back-to-registration" /></a>
		<a href="${loginUrl}"><liferay-ui:message key="login" /></a>
	</p>
</div>
