<%@ include file="/init.jsp" %>

<portlet:renderURL var="registrationURL" />

<div class="guest-registration">
	<p class="error"><liferay-ui:message key="registration-step-not-available" /></p>

	<a href="${registrationURL}"><liferay-ui:message key="back-to-registration" /></a>
</div>
