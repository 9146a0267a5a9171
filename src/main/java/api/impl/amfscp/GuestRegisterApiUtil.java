/*
 * Wraps the guest service's check-phone and register endpoints. Each method copies its arguments
 * into a flat JSON object with keys named after them, posts it through ApiClientUtil.post and
 * returns the reply as is.
 */
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.util.PropsUtil;

/**
 * Client of the guest API (portal property guest.api.url): checks a phone and registers a guest.
 */
public class GuestRegisterApiUtil {
	
	public static JSONObject checkPhoneExist(String phoneNumber) throws Exception {
		JSONObject body = JSONFactoryUtil.createJSONObject();
		body.put("phoneNumber", phoneNumber);
		
		return ApiClientUtil.post(PropsUtil.get("guest.api.url") + "/guest/check-phone", body);
	}
	
	/**
	 * All seven values go out exactly as given, password included. Nothing is checked or
	 * reformatted here, so callers must pass the phone and birth date in the form the service
	 * expects.
	 */
	public static JSONObject registerAsGuest(String dob, String email, String fullName, String gender, 
			String identityNumber, String password, String phoneNumber) throws Exception {
		JSONObject body = JSONFactoryUtil.createJSONObject();
		body.put("dob", dob);
		body.put("email", email);
		body.put("fullName", fullName);
		body.put("gender", gender);
		body.put("identityNumber", identityNumber);
		body.put("password", password);
		body.put("phoneNumber", phoneNumber);
		
		return ApiClientUtil.post(PropsUtil.get("guest.api.url") + "/guest/register", body);
	}
}
