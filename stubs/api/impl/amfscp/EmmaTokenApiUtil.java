/*
 * Stands in for the maker's token API module and the OTP token server behind it: makes, sends by
 * SMS and checks one-time codes, in the server's JSON shapes.
 */
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class EmmaTokenApiUtil {

	static final int VALID_MINUTES = 5;
	static final int RESEND_WAIT_MINUTES = 1;
	static final int MAX_REQUESTS_A_DAY = 5;
	static final int MAX_WRONG_TRIES = 3;

	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, Otp> otps = new HashMap<>();
	private static final Map<String, Integer> requestsToday = new HashMap<>();

	public static synchronized JSONObject requestOTP(String channel, String loginId, String transactionName) throws Exception {
		String[] account = SingleLoginApiUtil.findAccount(loginId);
		if (account == null) {
			return SingleLoginApiUtil.notFound();
		}
		String dayKey = LocalDate.now() + "|" + loginId;
		int requests = requestsToday.getOrDefault(dayKey, 0);
		if (requests >= MAX_REQUESTS_A_DAY) {
			return SingleLoginApiUtil.error("429", "otp request limit reached, try again tomorrow");
		}
		requestsToday.put(dayKey, requests + 1);

		Otp otp = new Otp(String.format("%06d", random.nextInt(1000000)),
				System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(VALID_MINUTES));
		otps.put(loginId + "|" + transactionName, otp);
		Outbox.send(channel, account[SingleLoginApiUtil.PHONE], "Your OTP code is " + otp.code + ", valid for " + VALID_MINUTES + " minutes");
		return SingleLoginApiUtil.ok(JSONFactoryUtil.createJSONObject().put("timer", RESEND_WAIT_MINUTES));
	}

	public static synchronized JSONObject verifyOTP(String loginId, String transactionName, String otpCode) {
		Otp otp = otps.get(loginId + "|" + transactionName);
		if (otp == null) {
			return SingleLoginApiUtil.error("404", "otp invalid");
		}
		if (otp.wrongTries >= MAX_WRONG_TRIES) {
			return SingleLoginApiUtil.error("429", "too many wrong codes, try again tomorrow");
		}
		if (System.currentTimeMillis() > otp.expiresAt) {
			return SingleLoginApiUtil.error("410", "otp expired");
		}
		if (!otp.code.equals(otpCode)) {
			otp.wrongTries++;
			return SingleLoginApiUtil.error("404", "otp invalid");
		}
		otps.remove(loginId + "|" + transactionName);
		return SingleLoginApiUtil.ok(JSONFactoryUtil.createJSONObject().put("isValid", true).put("messages", "Success"));
	}

	private static class Otp {

		final String code;
		final long expiresAt;
		int wrongTries;

		Otp(String code, long expiresAt) {
			this.code = code;
			this.expiresAt = expiresAt;
		}
	}
}
