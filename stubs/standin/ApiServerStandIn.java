package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for the OTP API server and the guest API server (the servers behind EmmaTokenApiUtil and
 * GuestRegisterApiUtil), which can't be had here: one JDK HTTP server on a loopback port, its state in
 * memory. "Sending" an SMS prints the line "SMS to <phone>: <code>". The OTP timer, in minutes, is the
 * system property otp.timer (default 1), read at each request.
 * Start alone: java standin.ApiServerStandIn <port>
 */
public class ApiServerStandIn {
	private static final int MAX_OTP_PER_DAY = 3;

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String[]> otps = new HashMap<>(); // phone|transaction -> code, expiry millis
	private final Map<String, LocalDate> otpDays = new HashMap<>();
	private final Map<String, Integer> otpCounts = new HashMap<>();
	private final Set<String> guests = new HashSet<>();

	public static void main(String[] args) throws IOException {
		System.out.println("API stand-in on " + start(Integer.parseInt(args[0])));
	}

	/** Starts the server on the port (0: a free one) and answers its base URL. */
	public static String start(int port) throws IOException {
		ApiServerStandIn api = new ApiServerStandIn();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", api::handle);
		server.start();
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		JSONObject data = new JSONObject();
		String refusal;
		try {
			JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			switch (exchange.getRequestURI().getPath()) {
				case "/otp/request": refusal = requestOtp(body, data); break;
				case "/otp/verify": refusal = verifyOtp(body); break;
				case "/guest/check-phone": refusal = guests.contains(body.optString("phoneNumber")) ? "User already exist as guest" : null; break;
				case "/guest/register": refusal = register(body); break;
				default: refusal = "Not found";
			}
		} catch (RuntimeException e) {
			refusal = "Bad request: " + e.getMessage();
		}
		JSONObject answer = new JSONObject().put("code", refusal == null ? "200" : "400")
				.put("message", refusal == null ? "OK" : refusal).put("data", data);
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(refusal == null ? 200 : 400, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String requestOtp(JSONObject body, JSONObject data) {
		String phone = body.getString("phoneNumber");
		String key = phone + "|" + body.getString("transaction");
		long now = System.currentTimeMillis();
		if (!LocalDate.now().equals(otpDays.put(phone, LocalDate.now()))) {
			otpCounts.put(phone, 0);
		}
		if (otpCounts.get(phone) >= MAX_OTP_PER_DAY) {
			return "OTP limit for today reached, come back tomorrow";
		}
		if (otps.containsKey(key) && Long.parseLong(otps.get(key)[1]) > now) {
			return "OTP is still active, please try again later";
		}
		int timer = Integer.getInteger("otp.timer", 1);
		String code = String.format("%06d", random.nextInt(1_000_000));
		otps.put(key, new String[] {code, String.valueOf(now + timer * 60_000L)});
		otpCounts.merge(phone, 1, Integer::sum);
		System.out.println("SMS to " + phone + ": " + code);
		data.put("timer", timer);
		return null;
	}

	private String verifyOtp(JSONObject body) {
		String key = body.getString("phoneNumber") + "|" + body.getString("transaction");
		String[] otp = otps.get(key);
		if (otp == null || Long.parseLong(otp[1]) <= System.currentTimeMillis()) {
			return "otp expired";
		}
		if (!otp[0].equals(body.optString("otp"))) {
			return "otp invalid";
		}
		otps.remove(key);
		return null;
	}

	private String register(JSONObject body) {
		if (guests.contains(body.getString("phoneNumber"))) {
			return "User already exist as guest";
		}
		if (body.optString("password").length() < 8) {
			return "Password not valid";
		}
		guests.add(body.getString("phoneNumber"));
		return null;
	}
}
