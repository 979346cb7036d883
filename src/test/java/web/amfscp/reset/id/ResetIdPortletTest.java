/*
 * Drives each request of the Reset ID flow through Portal, whose single portlet session carries
 * the ResetIdDto and auth token from one step to the next within a test. The helpers chain the
 * steps in the order the pages need: sendResetId gives the pre-OTP URL, openOtpPage renders it and
 * then the OTP page it links to, and verifyOtp splits a code into six digit parameters. Sent
 * messages are read back from Outbox by phone number or e-mail address. setUp builds a new Portal,
 * and so a new session, for each test.
 */
package web.amfscp.reset.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import api.impl.amfscp.Outbox;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.PortletSession;

import org.junit.Before;
import org.junit.Test;

import portal.Portal;

import web.amfscp.reset.id.dto.ResetIdDto;
import web.amfscp.reset.id.util.ResetIdUtil;

/**
 * Each job of the Reset ID portlet through the portal stand-in, then the branches they rest on.
 */
public class ResetIdPortletTest {

	/**
	 * The phones the accounts of POL0001001 and POL0001002 receive their messages at, used as
	 * Outbox keys in the tests below.
	 */
	private static final String ANDI_PHONE = "081234567890";
	private static final String SITI_PHONE = "085711223344";

	private Portal portal;

	@Before
	public void setUp() throws Exception {
		portal = new Portal();
	}

	@Test
	public void openResetIdPageShowsForm() throws Exception {
		assertEquals("/view.jsp", portal.render(Portal.PAGE_URL));
	}

	@Test
	public void validationCaptchaComparesWithServedText() throws Exception {
		// The captcha resource writes its text into the response and the session, so appending "0"
		// gives a wrong answer first and the exact text then passes.
		String captchaText = portal.serveResource("captcha");
		assertFalse(json(portal.serveResource("validationCaptcha", "captchaText=" + captchaText + "0")).getBoolean("status"));
		assertTrue(json(portal.serveResource("validationCaptcha", "captchaText=" + captchaText)).getBoolean("status"));
	}

	@Test
	public void validationCaptchaFailsWithoutCaptchaInSession() throws Exception {
		// No captcha was served in this session, so even an empty answer fails.
		assertFalse(json(portal.serveResource("validationCaptcha", "captchaText=")).getBoolean("status"));
	}

	@Test
	public void sendResetIdKeepsAccountInSession() throws Exception {
		// POL0001003 with 19/07/1978 matches BUDI.SANTOSO; the answer's URL carries the
		// portlet-namespaced preOtpRender command.
		JSONObject answer = json(portal.serveResource("sendResetId", "policyNo=POL0001003", "dob=19/07/1978"));
		assertEquals(200, answer.getInt("status"));
		assertTrue(answer.getString("url").contains("_reset_Id_Portlet_mvcRenderCommandName=preOtpRender"));
		// The matched account is kept in the application-scoped "resetId" session attribute.
		ResetIdDto dto = resetState();
		assertEquals("BUDI.SANTOSO", dto.getLoginId());
		assertEquals("087899887766", dto.getPhoneNo());
	}

	@Test
	public void sendResetIdRejectsUnknownAccountAndBadDates() throws Exception {
		// An unknown policy gets the directory's "user data not found" message, while an empty
		// date and the impossible 31 February both fail as unparseable dates.
		assertError("user data not found", portal.serveResource("sendResetId", "policyNo=POL0009999", "dob=31/01/1990"));
		assertError("Unparseable date", portal.serveResource("sendResetId", "policyNo=POL0001001", "dob="));
		assertError("Unparseable date", portal.serveResource("sendResetId", "policyNo=POL0001001", "dob=31/02/1990"));
		// None of the failed attempts leaves an account in the session.
		assertNull(portal.getSession().getAttribute("resetId", PortletSession.APPLICATION_SCOPE));
	}

	@Test
	public void preOtpPageLinksToOtpPage() throws Exception {
		String preOtpUrl = sendResetId("POL0001003", "19/07/1978");
		// Collects every message logged under web.amfscp.reset.id while the pre-OTP page renders.
		Logger logger = Logger.getLogger("web.amfscp.reset.id");
		StringBuilder logged = new StringBuilder();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.append(record.getMessage()).append('\n');
			}
			public void flush() {
			}
			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			assertEquals("/pre-otp.jsp", portal.render(preOtpUrl));
		}
		finally {
			// Removed in finally so the handler does not keep collecting when the render throws.
			logger.removeHandler(handler);
		}
		// The logged session values must show the policy number but never the account's phone
		// number.
		assertTrue(logged.toString(), logged.indexOf("sessionVal {policyNo=POL0001003") >= 0);
		assertFalse(logged.toString(), logged.indexOf("087899887766") >= 0);
		// The pre-OTP page gets a link back to the form page and one on to the otpRender command.
		assertEquals(Portal.PAGE_URL, portal.getRequest().getAttribute("resetIdUrl"));
		assertTrue(String.valueOf(portal.getRequest().getAttribute("otpUrl")).contains("mvcRenderCommandName=otpRender"));
	}

	@Test
	public void otpPageSendsFirstOtp() throws Exception {
		openOtpPage("POL0001001", "31/01/1990");
		// The page shows the phone masked with a +62 prefix, keeping only its last two digits, 90
		// as in ANDI_PHONE.
		assertEquals("+62xxxxxxxxx90", portal.getRequest().getAttribute("phoneEntered"));
		// Matches the one-minute resend wait the token API returns as its timer.
		assertEquals(1, portal.getRequest().getAttribute("fstExpTimeout"));
		assertEquals(false, portal.getRequest().getAttribute("isTomorrow"));
		assertTrue(Outbox.lastSentTo(ANDI_PHONE).startsWith("Your OTP code is "));
		// Opening the OTP page sends the first OTP, which already counts as one send.
		assertEquals(1, resetState().getResendCount());
	}

	@Test
	public void resendOtpWaitsForTimer() throws Exception {
		String authToken = openOtpPage("POL0001001", "31/01/1990");
		String firstOtp = Outbox.lastSentTo(ANDI_PHONE);

		// Inside the resend wait, resendOtp answers status 500 with code 0 and sends nothing, so
		// the last message is still the first OTP.
		JSONObject early = json(portal.serveResource("resendOtp", "authToken=" + authToken));
		assertEquals(500, early.getInt("status"));
		assertEquals(0, early.getInt("code"));
		assertEquals(firstOtp, Outbox.lastSentTo(ANDI_PHONE));

		// Moving the resend expiry a second into the past lets the next resend through, raising
		// the count to 2 and setting a new expiry in the future.
		resetState().setResendExpiredTime(new Date(System.currentTimeMillis() - 1000));
		JSONObject answer = json(portal.serveResource("resendOtp", "authToken=" + authToken));
		assertEquals(200, answer.getInt("status"));
		assertEquals(1, answer.getInt("timer"));
		assertEquals(2, resetState().getResendCount());
		assertTrue(resetState().getResendExpiredTime().after(new Date()));
	}

	@Test
	public void verifyOtpSendsLoginId() throws Exception {
		String authToken = openOtpPage("POL0001002", "05/12/1985");
		assertEquals(200, verifyOtp(authToken, lastOtp(SITI_PHONE)).getInt("status"));
		// A verified OTP sends the login ID both by SMS and by e-mail.
		assertEquals("Your login ID is SITI.RAHAYU", Outbox.lastSentTo(SITI_PHONE));
		assertEquals("Your login ID is SITI.RAHAYU", Outbox.lastSentTo("siti.rahayu@example.com"));
		assertTrue(resetState().getVerified());
		assertTrue(resetState().getIsSuccess());
	}

	@Test
	public void verifyOtpCountsWrongCodesThenRefusesUntilTomorrow() throws Exception {
		String authToken = openOtpPage("POL0001002", "05/12/1985");
		String otp = lastOtp(SITI_PHONE);
		// Picks a code that cannot be the real one: "000000", or "999999" when the real code
		// happens to be "000000".
		JSONObject first = verifyOtp(authToken, "000000".equals(otp) ? "999999" : "000000");
		assertEquals(422, first.getInt("code"));
		assertEquals("The OTP is incorrect. 2 tries left.", first.getString("errorMessage"));
		// Non-digit codes count as wrong tries too; the third wrong one reports the limit of 3.
		assertEquals(422, verifyOtp(authToken, "abcdef").getInt("code"));
		assertEquals("You have reached the limit of 3 tries. Please try again tomorrow.",
				verifyOtp(authToken, "abcdef").getString("errorMessage"));

		// Past the limit even the right code is refused with 424, and no new OTP is sent, so the
		// last SMS still holds the same code.
		JSONObject refused = verifyOtp(authToken, otp);
		assertEquals(424, refused.getInt("code"));
		assertEquals(otp, lastOtp(SITI_PHONE));
	}

	@Test
	public void resetIdActionMarksSuccessAndRedirects() throws Exception {
		String loginUrl = Portal.PORTAL_URL + "/web/guest/login";
		// The action redirects to the login URL given as redirectUrl and marks the reset as done
		// in the session.
		assertEquals(loginUrl, portal.processAction("resetIdAction", "redirectUrl=" + loginUrl));
		assertEquals(true, portal.getSession().getAttribute("successResetId", PortletSession.APPLICATION_SCOPE));
	}

	@Test
	public void resetClearsStateAndPagesThenSendBackToStart() throws Exception {
		String preOtpUrl = sendResetId("POL0001003", "19/07/1978");
		// The reset resource answers exactly {"status":200} and drops the account from the
		// session.
		assertEquals("{\"status\":200}", portal.serveResource("reset", "authToken=" + authToken(preOtpUrl)));
		assertNull(portal.getSession().getAttribute("resetId", PortletSession.APPLICATION_SCOPE));

		// With no account in the session, both the pre-OTP and the OTP pages show the error view,
		// leave "no-active-reset-id" for it and redirect the HTTP response back to the form page.
		assertEquals("/error.jsp", portal.render(preOtpUrl));
		assertEquals("no-active-reset-id", portal.getSession().getAttribute("fmErrorMessage", PortletSession.APPLICATION_SCOPE));
		assertEquals(Portal.PAGE_URL, portal.getRedirectedUrl());
		assertEquals("/error.jsp", portal.render(preOtpUrl.replace("preOtpRender", "otpRender")));
		assertEquals(Portal.PAGE_URL, portal.getRedirectedUrl());
	}

	@Test
	public void wrongAuthTokenFailsSecurityCheck() throws Exception {
		String preOtpUrl = sendResetId("POL0001003", "19/07/1978");
		// Swaps the real token in the URL for "forged", so every page and resource below fails its
		// security check.
		String forged = preOtpUrl.replace(authToken(preOtpUrl), "forged");
		assertEquals("/error.jsp", portal.render(forged));
		assertEquals("/error.jsp", portal.render(forged.replace("preOtpRender", "otpRender")));
		for (String resource : new String[] {"resendOtp", "verifyOtp", "reset"}) {
			assertEquals(421, json(portal.serveResource(resource, "authToken=forged")).getInt("code"));
		}
		// A failed check leaves the account kept in the session as it was.
		assertEquals("BUDI.SANTOSO", resetState().getLoginId());
	}

	@Test
	public void devModeUsesBuiltInTestAccount() throws Exception {
		// Portal reads portal properties from Java system properties, so this turns dev mode on:
		// any policy number then gives TESTUSER0001, whose accepted OTP is 111111.
		System.setProperty("amfscp.dev", "true");
		try {
			String authToken = openOtpPage("ANY", "01/01/2000");
			assertEquals("+62xxxxxxxxx01", portal.getRequest().getAttribute("phoneEntered"));
			assertEquals("TESTUSER0001", resetState().getLoginId());
			JSONObject wrong = verifyOtp(authToken, "222222");
			assertEquals(422, wrong.getInt("code"));
			assertEquals("The OTP is incorrect. 2 tries left.", wrong.getString("errorMessage"));
			assertEquals(200, verifyOtp(authToken, "111111").getInt("status"));
			assertTrue(resetState().getIsSuccess());
		}
		finally {
			// Cleared in finally so the remaining tests run outside dev mode even when this one
			// fails.
			System.clearProperty("amfscp.dev");
		}
	}

	@Test
	public void maskingNumberKeepsFirstAndLastTwo() {
		// Ten digits keep the first two and last two with six x's between; a four-character number
		// has nothing between them and comes back unchanged.
		assertEquals("08xxxxxx78", ResetIdUtil.maskingNumber("0812345678"));
		assertEquals("1234", ResetIdUtil.maskingNumber("1234"));
	}

	@Test
	public void changeFormatTurnsDobIntoApiDate() throws Exception {
		// Day/month/year becomes year-month-day; month 13 is rejected with a message starting
		// "Unparseable date".
		assertEquals("1990-01-31", ResetIdUtil.changeFormat("31/01/1990"));
		try {
			ResetIdUtil.changeFormat("1/13/1990");
			fail();
		}
		catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Unparseable date"));
		}
	}

	private static JSONObject json(String text) throws Exception {
		return JSONFactoryUtil.createJSONObject(text);
	}

	private static void assertError(String message, String text) throws Exception {
		JSONObject answer = json(text);
		assertEquals(500, answer.getInt("status"));
		// The full error message is the assertion's text, so a failure shows what the portlet
		// answered.
		assertTrue(answer.getString("errorMessage"), answer.getString("errorMessage").startsWith(message));
	}

	private static String authToken(String url) {
		// Takes everything after "_authToken=", so the token must be the URL's last parameter;
		// "...&_reset_Id_Portlet_authToken=abc" gives "abc".
		return url.substring(url.indexOf("_authToken=") + "_authToken=".length());
	}

	private static String lastOtp(String phone) {
		// Reads the six digits after "OTP code is" from the last message to that phone and fails
		// when that message carries no OTP.
		Matcher matcher = Pattern.compile("OTP code is (\\d{6})").matcher(Outbox.lastSentTo(phone));
		assertTrue(matcher.find());
		return matcher.group(1);
	}

	private ResetIdDto resetState() {
		return (ResetIdDto) portal.getSession().getAttribute("resetId", PortletSession.APPLICATION_SCOPE);
	}

	private String sendResetId(String policyNo, String dob) throws Exception {
		return json(portal.serveResource("sendResetId", "policyNo=" + policyNo, "dob=" + dob)).getString("url");
	}

	private String openOtpPage(String policyNo, String dob) throws Exception {
		// The pre-OTP page must render first, since its otpUrl attribute is the only source of the
		// OTP page's URL and token.
		assertEquals("/pre-otp.jsp", portal.render(sendResetId(policyNo, dob)));
		String otpUrl = (String) portal.getRequest().getAttribute("otpUrl");
		assertEquals("/otp-view.jsp", portal.render(otpUrl));
		return authToken(otpUrl);
	}

	private JSONObject verifyOtp(String authToken, String otp) throws Exception {
		// Seven parameters: the token, then otpCode1 to otpCode6 with one character each; a code
		// shorter than six characters throws in charAt.
		String[] parameters = new String[7];
		parameters[0] = "authToken=" + authToken;
		for (int i = 0; i < 6; i++) {
			parameters[i + 1] = "otpCode" + (i + 1) + "=" + otp.charAt(i);
		}
		return json(portal.serveResource("verifyOtp", parameters));
	}
}
