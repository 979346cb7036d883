/*
 * Stands in for the maker's single login API module and the account directory server behind it:
 * answers from the accounts in users.csv beside it, in the server's JSON shapes.
 */
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class SingleLoginApiUtil {

	static final int POLICY_NO = 0, DOB = 1, LOGIN_ID = 2, PHONE = 3, EMAIL = 4;

	public static JSONObject getLoginIdByPolicyNoAndDob(String policyNo, String dob) throws Exception {
		for (String[] account : accounts()) {
			if (account[POLICY_NO].equals(policyNo) && account[DOB].equals(dob)) {
				return ok(JSONFactoryUtil.createJSONObject().put("phone", account[PHONE]).put("login_id", account[LOGIN_ID]));
			}
		}
		return notFound();
	}

	public static JSONObject sendLoginIdToEmailAndSms(String loginId) throws Exception {
		String[] account = findAccount(loginId);
		if (account == null) {
			return notFound();
		}
		String text = "Your login ID is " + account[LOGIN_ID];
		Outbox.send("E-mail", account[EMAIL], text);
		Outbox.send("SMS", account[PHONE], text);
		return ok(JSONFactoryUtil.createJSONObject().put("email", account[EMAIL]).put("phone", account[PHONE]));
	}

	static String[] findAccount(String loginId) throws Exception {
		for (String[] account : accounts()) {
			if (account[LOGIN_ID].equals(loginId)) {
				return account;
			}
		}
		return null;
	}

	static JSONObject ok(JSONObject data) {
		return JSONFactoryUtil.createJSONObject().put("code", "200").put("message", "OK").put("data", data);
	}

	static JSONObject error(String code, String message) {
		return JSONFactoryUtil.createJSONObject().put("code", code).put("message", message).put("data", "null");
	}

	static JSONObject notFound() {
		return error("404", "user data not found");
	}

	private static String[][] accounts() throws Exception {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				SingleLoginApiUtil.class.getResourceAsStream("/api/impl/amfscp/users.csv"), StandardCharsets.UTF_8))) {
			return reader.lines().filter(line -> !line.trim().isEmpty() && !line.startsWith("#"))
					.map(line -> line.trim().split(",")).toArray(String[][]::new);
		}
	}
}
