/*
 * Opens one HttpURLConnection per call and writes the body as UTF-8. It then picks a response
 * stream by status and closes both stream and connection after parsing, whether parsing succeeds
 * or not.
 */
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The one HTTP POST of the API clients: JSON in, and the response body as JSON out, error statuses too.
 */
class ApiClientUtil {
	
	static JSONObject post(String url, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		
		try(OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		
		// Codes of 400 and above are read from getErrorStream, because getInputStream would throw
		// for them.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		
		try {
			// A reply that is not a JSON object makes createJSONObject throw, after the finally
			// block has closed everything.
			return JSONFactoryUtil.createJSONObject(StringUtil.read(in));
		} finally {
			in.close();
			connection.disconnect();
		}
	}
}
