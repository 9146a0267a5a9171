<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>

<portlet:defineObjects />

<script>
	/* Posts the form's fields, namespaced, with the session's authToken; on status 200 calls onSuccess, else shows errorMessage. */
	function <portlet:namespace />post(url, form, onSuccess) {
		var data = new URLSearchParams(form ? new FormData(form) : undefined);

		data.append('<portlet:namespace />authToken', '${authToken}');

		fetch(url, {method: 'POST', body: data, credentials: 'same-origin'}).then(function(response) {
			return response.json();
		}).then(function(json) {
			var error = document.getElementById('<portlet:namespace />error');

			error.textContent = '';

			if (json.status == 200) {
				onSuccess(json);
			}
			else {
				error.textContent = json.errorMessage;
			}
		});
	}
</script>
