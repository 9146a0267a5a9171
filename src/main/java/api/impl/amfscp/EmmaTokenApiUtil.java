/*
 * Builds the JSON bodies for the OTP service's request and verify endpoints and posts them through
 * ApiClientUtil.post. The service's JSON reply is returned unchanged, error replies included.
 */
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.util.PropsUtil;

/**
 * Client of the OTP API (portal property otp.api.url): asks for an OTP sent by SMS and verifies it.
 */
public class EmmaTokenApiUtil {
	
	public static JSONObject requestOTPWithoutLoginId(String channel, String phoneNumber, String transaction) throws Exception {
		JSONObject body = JSONFactoryUtil.createJSONObject();
		body.put("channel", channel);
		body.put("phoneNumber", phoneNumber);
		body.put("transaction", transaction);
		
		// When otp.api.url is unset, the concatenation yields a URL starting with "null", which
		// new URL rejects for lacking a protocol.
		return ApiClientUtil.post(PropsUtil.get("otp.api.url") + "/otp/request", body);
	}
	
	public static JSONObject verifyOTPWithoutLoginId(String phoneNumber, String transaction, String otp) throws Exception {
		JSONObject body = JSONFactoryUtil.createJSONObject();
		body.put("phoneNumber", phoneNumber);
		body.put("transaction", transaction);
		body.put("otp", otp);
		
		return ApiClientUtil.post(PropsUtil.get("otp.api.url") + "/otp/verify", body);
	}
}
