<%@ include file="/init.jsp" %>

<portlet:resourceURL id="generateOtp" var="generateOtpURL" />
<portlet:resourceURL id="resetResource" var="resetURL" />

<div class="guest-registration">
	<c:if test="${flagSuccess}">
		<p class="success">
			<liferay-ui:message key="registration-success" />
			<a href="${loginUrl}"><liferay-ui:message key="login" /></a>
		</p>
	</c:if>

	<form id="<portlet:namespace />form">
		<label><liferay-ui:message key="full-name" /> <input name="<portlet:namespace />fullName" required /></label>
		<label><liferay-ui:message key="phone-number" /> <input name="<portlet:namespace />phoneNumber" type="tel" required /></label>
		<label><liferay-ui:message key="gender" /> <select name="<portlet:namespace />gender"><option value="M"><liferay-ui:message key="male" /></option><option value="F"><liferay-ui:message key="female" /></option></select></label>
		<label><liferay-ui:message key="date-of-birth" /> <input name="<portlet:namespace />dob" pattern="\d{2}/\d{2}/\d{4}" placeholder="dd/MM/yyyy" required /></label>
		<label><liferay-ui:message key="email" /> <input name="<portlet:namespace />email" type="email" /></label>
		<label><liferay-ui:message key="identity-number" /> <input name="<portlet:namespace />identityNumber" /></label>

		<p class="error" id="<portlet:namespace />error"></p>

		<button type="submit"><liferay-ui:message key="request-otp" /></button>
		<button id="<portlet:namespace />reset" type="button"><liferay-ui:message key="start-over" /></button>
	</form>
</div>

<script>
	document.getElementById('<portlet:namespace />form').addEventListener('submit', function(event) {
		event.preventDefault();

		<portlet:namespace />post('${generateOtpURL}', event.target, function(json) {
			window.location.href = json.urlOtp;
		});
	});

	document.getElementById('<portlet:namespace />reset').addEventListener('click', function() {
		<portlet:namespace />post('${resetURL}', null, function() {
			document.getElementById('<portlet:namespace />form').reset();
		});
	});
</script>
