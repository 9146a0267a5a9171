<%@ include file="/init.jsp" %>

<portlet:resourceURL id="verifyOtp" var="verifyOtpURL" />
<portlet:resourceURL id="resendOtp" var="resendOtpURL" />

<div class="guest-registration">
	<p><liferay-ui:message key="otp-sent-to" /> <strong>${phoneEntered}</strong></p>

	<form id="<portlet:namespace />form">
		<p class="otp">
			<c:forEach begin="1" end="6" var="i">
				<input autocomplete="off" maxlength="1" name="<portlet:namespace />otpCode${i}" required />
			</c:forEach>
		</p>

		<p><liferay-ui:message key="otp-expires-in" /> <span id="<portlet:namespace />countdown"></span></p>

		<p class="error" id="<portlet:namespace />error"></p>

		<button type="submit"><liferay-ui:message key="verify" /></button>
		<button disabled id="<portlet:namespace />resend" type="button"><liferay-ui:message key="resend-otp" /></button>
	</form>
</div>

<script>
	(function() {
		var countdown = document.getElementById('<portlet:namespace />countdown');
		var resend = document.getElementById('<portlet:namespace />resend');
		var timer;

		function start(minutes) {
			var end = Date.now() + minutes * 60000;

			clearInterval(timer);
			resend.disabled = true;

			timer = setInterval(function tick() {
				var seconds = Math.max(0, Math.round((end - Date.now()) / 1000));

				countdown.textContent = Math.floor(seconds / 60) + ':' + ('0' + seconds % 60).slice(-2);

				if (seconds == 0) {
					clearInterval(timer);
					resend.disabled = false;
				}

				return tick;
			}(), 1000);
		}

		start(${fstExpTimeout});

		document.getElementById('<portlet:namespace />form').addEventListener('submit', function(event) {
			event.preventDefault();

			<portlet:namespace />post('${verifyOtpURL}', event.target, function(json) {
				window.location.href = json.url;
			});
		});

		resend.addEventListener('click', function() {
			<portlet:namespace />post('${resendOtpURL}', null, function(json) {
				start(json.expTimeout);
			});
		});
	})();
</script>
