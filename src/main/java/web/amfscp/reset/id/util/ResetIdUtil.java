/*
 * Holds the static helpers behind the reset-ID flow: the captcha check, configuration read from
 * the RESET_ID parameter group, URL building, session storage, and the three remote steps. The
 * three steps are looking up the login ID by policy number and birth date, requesting and
 * verifying an SMS OTP, and sending the login ID to the user. Every step reads and updates one
 * ResetIdDto and stores it again in application scope under "resetId", where checkSession finds it
 * for the next request. In dev mode no remote call is made, and the test* methods fill the DTO
 * with fixed values instead.
 */
package web.amfscp.reset.id.util;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.DateUtil;
import api.common.amfscp.util.SiteURLUtil;
import api.impl.amfscp.EmmaTokenApiUtil;
import api.impl.amfscp.SingleLoginApiUtil;

import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceGroupLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceLocalServiceUtil;

import web.amfscp.reset.id.constants.ResetIdConstants;
import web.amfscp.reset.id.dto.ResetIdDto;
import web.amfscp.reset.id.exception.ResetIdApiException;
import web.amfscp.reset.id.exception.ResetIdException;

public class ResetIdUtil {

	private static Log log = LogFactoryUtil.getLog(ResetIdUtil.class);

    private static final String DEFAULT_API_ERROR_OTP = "No response or error retrieved from API request OTP";
    private static final String DEFAULT_API_ERROR_VERIFY_OTP = "No response or error retrieved from API verify OTP";
    private static final String DEFAULT_API_ERROR_SUBMIT_RESET_ID = "No response or error retrieved from API submit Reset ID";

    /**
     * Valid only when a captcha value exists in the session and exactly equals the submitted
     * "captchaText"; the comparison is case-sensitive. A missing submitted value never matches a
     * stored one.
     */
    public static boolean checkCaptcha(PortletRequest request)
            throws PortletException {

        String enteredCaptchaText = ParamUtil.getString(request, "captchaText");
        boolean isValid = true;

       PortletSession session = request.getPortletSession();
        String captchaText = getCaptchaValueFromSession(session);

        if (Validator.isNull(captchaText)) {
            log.info("Internal Error! Captcha text not found in session");
            isValid = false;
        } else if (!captchaText.equals(enteredCaptchaText)) {
            log.info("Error captcha not valid.");
            isValid = false;
        }
        return isValid;
    }

    /**
     * getAttributeNames without a scope lists portlet-scope attributes. The first name that
     * contains "CAPTCHA_TEXT" wins, and its value is cast to String. If no name matches, the
     * result is null.
     */
    public static String getCaptchaValueFromSession(PortletSession session){
        Enumeration<String> atNames = session.getAttributeNames();
        while (atNames.hasMoreElements()){
            String name = atNames.nextElement();
            if (name.contains("CAPTCHA_TEXT")){
                return (String) session.getAttribute(name);
            }
        }
        return null;
    }

    /**
     * Reads OTP_FIRST_TIMEOUT for the first request and OTP_TIMEOUT otherwise. A missing value
     * keeps the default of 1, and so does a non-numeric one, because NumberFormatException is
     * swallowed.
     */
    public static int getOtpExpiredTime(boolean isFirstTime){
    	int expiredTimeout = 1;
    	try {
    		String otpExpVal = getParamValue(isFirstTime ? "OTP_FIRST_TIMEOUT" : "OTP_TIMEOUT");
    		if (Validator.isNotNull(otpExpVal)) {
    			expiredTimeout = Integer.valueOf(otpExpVal);
    		}
		} catch (Exception e) {
			// keep default value
		}
    	return expiredTimeout;
    }

    /**
     * Resolves the RESET_ID group, then returns the value of the first parameter row with the
     * given code. It returns null when there is no row. Any exception, such as a failed group
     * lookup, is logged and also gives null, so callers only need a null check.
     */
    public static String getParamValue(String paramCode) {
		try {
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode("RESET_ID");
			List<ParameterMaintenance> list = ParameterMaintenanceLocalServiceUtil.findByParameterMaintenanceGroupIdAndParamCode(pg.getParameterMaintenanceGroupId(), paramCode);
			if (!ListUtil.isNotEmpty(list))
				return null;
			return list.get(0).getParamValue();
    	} catch (Exception e) {
    		log.error("Error while getParamValue: " + e.getMessage(), e);
    		return null;
    	}
	}

    public static String getBasePath(PortletRequest portletRequest, boolean isPrivate) {
        return SiteURLUtil.getBasePath(portletRequest, isPrivate);
    }

    public static String getLoginUrl(PortletRequest portletRequest) {
        // Public (non-private) site base path with "/login" appended.
        return getBasePath(portletRequest, false).concat("/login");
    }

    public static String getResetIdUrl(PortletRequest portletRequest) {
        return getBasePath(portletRequest, false).concat("/reset-id");
    }

	/**
	 * Creates a render-phase URL for the portlet whose ID is read from the request attribute
	 * "PORTLET_ID".
	 */
	public static PortletURL getBasePortletUrl(PortletRequest portletRequest) {
        HttpServletRequest request = PortalUtil.getHttpServletRequest(portletRequest);
        String portletName = (String) portletRequest.getAttribute("PORTLET_ID");
        return PortletURLFactoryUtil.create(request, portletName, PortletRequest.RENDER_PHASE);
	}

    /**
     * The render URL targets the "otpRender" command and carries the CSRF token as "authToken", so
     * the receiving render can validate it.
     */
    public static String getOtpUrl(PortletRequest portletRequest){
        PortletURL portletUrl = getBasePortletUrl(portletRequest);
		String authToken = CSRFValidationUtil.authToken(portletRequest);
        portletUrl.getRenderParameters().setValue("mvcRenderCommandName", "otpRender");
		portletUrl.getRenderParameters().setValue("authToken", authToken);
        return portletUrl.toString();
    }

    /**
     * Same as getOtpUrl, but for the "preOtpRender" command.
     */
    public static String getPreOtpUrl(PortletRequest portletRequest){
        PortletURL portletUrl = getBasePortletUrl(portletRequest);
		String authToken = CSRFValidationUtil.authToken(portletRequest);
		portletUrl.getRenderParameters().setValue("mvcRenderCommandName", "preOtpRender");
        portletUrl.getRenderParameters().setValue("authToken", authToken);
        return portletUrl.toString();
    }

    public static String getMessage(String key, String[] arguments, Locale locale) {
		return CommonUtil.getMessage(key, arguments, locale, "reset_Id_Portlet");
	}

    /**
     * Presence is checked on the given session, but removal goes through the request's current
     * session; both use application scope. Returns true only when something was there to remove.
     */
    public static boolean removeSession(PortletRequest request, PortletSession psession, String sessionName) {
		if(psession.getAttribute(sessionName, PortletSession.APPLICATION_SCOPE) != null) {
    		request.getPortletSession().removeAttribute(sessionName, PortletSession.APPLICATION_SCOPE);
    		return true;
    	}
		return false;
	}

    public static void addSession(PortletSession psession, String sessionName, Object value) {
		psession.setAttribute(sessionName, value, PortletSession.APPLICATION_SCOPE);
	}

    /**
     * Keeps the first two and last two characters and replaces the rest with "x". For example,
     * "0812345678" (length 10) keeps indices 0, 1, 8 and 9 and gives "08xxxxxx78". With four or
     * fewer characters every index is in the set, so nothing is masked. An empty string gives "".
     */
    public static String maskingNumber(String phoneNo) {
    	String result = "";
    	Set<Integer> indexMask = new HashSet<Integer>();
    	indexMask.add(0);
    	indexMask.add(1);
    	indexMask.add(phoneNo.length() - 1);
    	indexMask.add(phoneNo.length() - 2);
    	for(int i = 0; i < phoneNo.length(); i++) {
    		result +=  indexMask.contains(i) ? phoneNo.charAt(i) : "x";
    	}
    	return result;
    }

    /**
     * The message is stored in application scope under "fmErrorMessage", where other portlets in
     * the session can read it.
     */
    public static void sendErrorToSession(PortletRequest request, String errorMessage) {
    	PortletSession psession = request.getPortletSession();
		psession.setAttribute("fmErrorMessage", errorMessage, PortletSession.APPLICATION_SCOPE);
    }

    /**
     * Returns the DTO saved under "resetId". It throws ResetIdException("no-active-reset-id") when
     * the attribute is absent or is not a ResetIdDto, because a failed cast leaves dto null.
     */
    public static ResetIdDto checkSession(PortletSession psession) throws Exception {
		Object sessionVal = psession.getAttribute("resetId", PortletSession.APPLICATION_SCOPE);
        log.info("sessionVal "+sessionVal);
		ResetIdDto dto = null;
		if (sessionVal != null) {
			try {
				dto = (ResetIdDto) sessionVal;
			} catch (Exception e) {
				// not a ResetIdDto, treated as no active session
			}
		}
		if(dto == null) {
			throw new ResetIdException("no-active-reset-id");
		}
		return dto;
    }

    /**
     * Minutes an OTP stays valid, read from OTP_VALIDITY. It defaults to 1 when the value is
     * missing or not a number.
     */
    public static int getOtpValidity() {
    	int validity = 1;
    	try {
			String otpValidityVal = getParamValue("OTP_VALIDITY");
			if (Validator.isNotNull(otpValidityVal)) {
				validity = Integer.valueOf(otpValidityVal);
			}
		} catch (Exception e) {
			// keep default value
		}
    	return validity;
    }

    /**
     * Most wrong OTP entries allowed, read from OTP_INCORRECT_MAXCOUNT, with a default of 1.
     */
    public static int getOtpIncorrectMaxCount() {
    	int maxCount = 1;
    	try {
			String maxCountVal = getParamValue("OTP_INCORRECT_MAXCOUNT");
			if (Validator.isNotNull(maxCountVal)) {
				maxCount = Integer.valueOf(maxCountVal);
			}
		} catch (Exception e) {
			// keep default value
		}
    	return maxCount;
    }

    /**
     * Reads OTP_INCORRECT_MAXCOUNT and falls back to 1 when it is missing or not numeric.
     */
    public static int getOtpResendMaxCount() {
    	int maxCount = 1;
    	try {
			String maxCountVal = getParamValue("OTP_INCORRECT_MAXCOUNT");
			if (Validator.isNotNull(maxCountVal)) {
				maxCount = Integer.valueOf(maxCountVal);
			}
		} catch (Exception e) {
			// keep default value
		}
    	return maxCount;
    }

    /**
     * First step of the flow. The birth date is converted from dd/MM/yyyy to yyyy-MM-dd before the
     * lookup. The reply counts as success only with code "200" and message "OK"
     * (case-insensitive); otherwise the API message, or a default text, is thrown. On success the
     * DTO gets the login ID, the phone number, the policy number and a transaction name, and is
     * saved to the session.
     */
    public static void sendDobAndPolicyNo(ResourceRequest request, PortletSession psession, String policyNo, String dob, ResetIdDto dto) throws Exception {
		log.info("Calling API getLoginIdByPolicyNoAndDob........");
        JSONObject jsonResponse = null;

		if( !CommonUtil.isDev(request)){
		    jsonResponse = SingleLoginApiUtil.getLoginIdByPolicyNoAndDob(policyNo, changeFormat(dob));
        }

		log.info("End Call API getLoginIdByPolicyNoAndDob.......");
		if (Validator.isNotNull(jsonResponse)) {
            JSONObject data = jsonResponse.has("data") ? jsonResponse.getJSONObject("data") : null;
            String message = jsonResponse.has("message") ? jsonResponse.getString("message").trim() : null;
            
            if (!jsonResponse.getString("code").trim().equals("200") || !jsonResponse.getString("message").equalsIgnoreCase("OK")) {
                if (Validator.isNotNull(message)) {
                    throw new CommonException(message);
                } else {
                    throw new Exception(DEFAULT_API_ERROR_OTP);
                }
            }

            // Builds the transaction name, e.g. "forgotID [P123]" for policy P123. Later OTP
            // request and verify calls send it with the login ID.
            String transactionName = "forgotID [" + policyNo + "]";
            String loginId = data.getString("login_id");
            String phoneNo = data.getString("phone");

            dto.setLoginId(loginId);
            dto.setPhoneNo(phoneNo);
            dto.setPolicyNo(policyNo);
            dto.setTransactionName(transactionName);
            psession.setAttribute("resetId", dto, PortletSession.APPLICATION_SCOPE);

        } else {
		    // A null reply is expected only in dev mode, where no call was made. Outside dev mode
		    // it is an error.
		    if(!CommonUtil.isDev(request))
                throw new Exception(DEFAULT_API_ERROR_OTP);
		       testSendDobAndPolicyNo( request,  psession,  policyNo,  dob,  dto);
        }

	}

    public static void testSendDobAndPolicyNo(ResourceRequest request, PortletSession psession, String policyNo, String dob, ResetIdDto dto) throws Exception {
        String transactionName = "forgotID [" + policyNo + "]";
        dto.setLoginId("TESTUSER0001");
        dto.setPhoneNo("080000000001");
        dto.setPolicyNo(policyNo);
        dto.setTransactionName(transactionName);
        psession.setAttribute("resetId", dto, PortletSession.APPLICATION_SCOPE);
    }

	/**
	 * Resends are refused while resendExpiredTime is still in the future; the first request skips
	 * this check. On success resendCount goes up by one. The OTP expiry becomes now plus
	 * getOtpValidity() minutes, and resending is blocked for "timer" minutes, taken from the
	 * reply's data. For example, at 10:00 with a validity of 3 and a timer of 2, the OTP expires
	 * at 10:03 and a resend is allowed from 10:02.
	 */
	public static void generateOtp(PortletRequest request, PortletSession psession, ResetIdDto dto, boolean isFirstTime, Locale locale) throws Exception {
        if (!isFirstTime && Validator.isNotNull(dto.getResendExpiredTime()) && dto.getResendExpiredTime().compareTo(new Date()) > 0) {
            throw new Exception("Too much request otp at the given time");
        }

        log.info("Calling API requestOtp........");
        JSONObject jsonResponse = null;

        if(!CommonUtil.isDev(request))
            jsonResponse = EmmaTokenApiUtil.requestOTP("SMS", dto.getLoginId(), dto.getTransactionName());

        log.info("End Call API requestOtp.......");

		if (Validator.isNotNull(jsonResponse)) {
            JSONObject data = jsonResponse.has("data") ? jsonResponse.getJSONObject("data") : null;
            String message = jsonResponse.has("message") ? jsonResponse.getString("message").trim() : null;
            // A missing data object or "timer" field gives 0, which means the next resend is not
            // blocked.
            int timer = Validator.isNotNull(data) && data.has("timer") ? data.getInt("timer", 0) : 0;

            if (!jsonResponse.getString("code").trim().equals("200") || !jsonResponse.getString("message").equalsIgnoreCase("OK")) {
                if (Validator.isNotNull(message)) {
                    throw new CommonException(message);
                } else {
                    throw new Exception(DEFAULT_API_ERROR_OTP);
                }
            }

            dto.setResendCount(dto.getResendCount()+1);
            log.info("getResendCount: "+dto.getResendCount());

            Calendar cal = CalendarFactoryUtil.getCalendar();
            cal.add(Calendar.MINUTE, getOtpValidity());
            log.info("otp exp: "+cal.getTime());

            dto.setOtpExpiredTime(cal.getTime()); //wkt verify otp

            dto.setTimer(timer);

            cal = CalendarFactoryUtil.getCalendar();
            cal.add(Calendar.MINUTE, timer);
            log.info("resend exp: "+cal.getTime());

            dto.setResendExpiredTime(cal.getTime()); //disable resend otp

            psession.setAttribute("resetId", dto, PortletSession.APPLICATION_SCOPE);
        } else {
		    if(!CommonUtil.isDev(request))
                throw new Exception(DEFAULT_API_ERROR_OTP);
		    testGenerateOtp( psession,  dto,  isFirstTime);
        }
	}

    public static void testGenerateOtp(PortletSession psession, ResetIdDto dto, boolean isFirstTime) throws Exception {

        dto.setResendCount(dto.getResendCount()+1);
        log.info("getResendCount: "+dto.getResendCount());

        Calendar cal = CalendarFactoryUtil.getCalendar();
        cal.add(Calendar.MINUTE, getOtpValidity());
        log.info("otp exp: "+cal.getTime());

        int timer = dto.getResendCount();
        dto.setOtpExpiredTime(cal.getTime()); //wkt verify otp

        dto.setTimer(timer);

        cal = CalendarFactoryUtil.getCalendar();
        cal.add(Calendar.MINUTE, timer);
        log.info("resend exp: "+cal.getTime());

        dto.setResendExpiredTime(cal.getTime()); //disable resend otp

        psession.setAttribute("resetId", dto, PortletSession.APPLICATION_SCOPE);
    }

	/**
	 * Sends the login ID, the transaction name and the code the user entered. The reply must
	 * contain "data", have code "200", and have data.isValid parse as true. Boolean.valueOf turns
	 * anything other than "true" (ignoring case) into false. On failure the error text comes from
	 * data.messages first, then the top-level "message", then a default. Success marks the DTO
	 * verified and saves it.
	 */
	public static void verifyOtp(PortletRequest request, PortletSession psession, ResetIdDto dto, Locale locale) throws Exception {
        log.info("Calling API verifyOtp........");
        JSONObject jsonResponse = null;

		if( !CommonUtil.isDev(request) ) {
            jsonResponse = EmmaTokenApiUtil.verifyOTP(dto.getLoginId(), dto.getTransactionName(), dto.getOtpCode());
        }

		log.info("End Call API verifyOtp.......");

		if (Validator.isNotNull(jsonResponse)) {

		    if (!jsonResponse.has("data"))
                throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);

            JSONObject data = jsonResponse.getJSONObject("data");
            boolean isValid = false;
            String message = null;

            if (data != null) {
                isValid = data.has("isValid") ? Boolean.valueOf(data.getString("isValid").toLowerCase().trim()) : false;
                message = data.has("messages") ? data.getString("messages").trim() : null;
            }

            if (!jsonResponse.getString("code").trim().equals("200") || !isValid) {
		        if (Validator.isNotNull(message)) {
                    throw new CommonException(message);
                } else {
		            String message2 = jsonResponse.getString("message");
		            if (message2 != null)
                        throw new CommonException(message2);
		            else
                        throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
                }
            }

            dto.setVerified(true);

            psession.setAttribute("resetId", dto, PortletSession.APPLICATION_SCOPE);
        } else {
            if(!CommonUtil.isDev(request))
                throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
                testVerifyOtp( psession,  dto);
        }
	}

    /**
     * Dev-mode check against a fixed code. A wrong code raises incorrectCount, capped at the
     * maximum, and the DTO is saved before the exception so the count outlasts the request. With a
     * maximum of 3, the first miss leaves 2 tries and throws SC_OTP_INVALID with "2". The third
     * miss leaves 0 and throws SC_OTP_RETRY_TMRW with "3".
     */
    public static void testVerifyOtp(PortletSession psession, ResetIdDto dto) throws Exception {
        if(dto.getOtpCode().equalsIgnoreCase("111111")) {
            dto.setVerified(true);
            psession.setAttribute("resetId", dto, PortletSession.APPLICATION_SCOPE);
        }  else  {
            int incorrectMaxCount = getOtpIncorrectMaxCount();
            if(dto.getIncorrectCount()<incorrectMaxCount) {
                dto.setIncorrectCount(dto.getIncorrectCount()+1);
            }
            psession.setAttribute("resetId", dto, PortletSession.APPLICATION_SCOPE);
            int countLeft = getOtpIncorrectMaxCount() - dto.getIncorrectCount();
            if(countLeft > 0) {
                throw new ResetIdApiException(ResetIdConstants.SC_OTP_INVALID, "otp.invalid", new String[] { String.valueOf(countLeft) });
            } else {
                throw new ResetIdApiException(ResetIdConstants.SC_OTP_RETRY_TMRW, "otp.tomorrow", new String[] { String.valueOf(dto.getIncorrectCount()) });
            }
        }
    }

	/**
	 * Final step: asks the API to send the login ID by email and SMS. Unlike the other calls,
	 * success needs only code "200", not an "OK" message. The psession argument may be null, in
	 * which case the DTO is marked successful but not stored.
	 */
	public static void submitResetId(PortletRequest request, PortletSession psession, ResetIdDto dto, Locale locale) throws Exception {
        log.info("Calling API submit Reset ID........");
        JSONObject jsonResponse = null;

		if( !CommonUtil.isDev(request) )
		    jsonResponse = SingleLoginApiUtil.sendLoginIdToEmailAndSms(dto.getLoginId());

		log.info("End Call API submit Reset ID.......");

		if (Validator.isNotNull(jsonResponse)) {

		    if (!jsonResponse.has("data"))
                throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);

            jsonResponse.getJSONObject("data");
            String messages = jsonResponse.has("message") ? jsonResponse.getString("message").trim() : null;
            log.info("test submit1"+jsonResponse.toString());
            if (!jsonResponse.getString("code").trim().equals("200")) {
                if (Validator.isNotNull(messages))
                    throw new CommonException(messages);
                else
                    throw new Exception(DEFAULT_API_ERROR_SUBMIT_RESET_ID);
            }

            log.info("test submit2"+jsonResponse.getString("code"));
            dto.setIsSuccess(true);
            if(psession != null)
                psession.setAttribute("resetId", dto, PortletSession.APPLICATION_SCOPE);
        } else {
            if(!CommonUtil.isDev(request))
                throw new Exception(DEFAULT_API_ERROR_SUBMIT_RESET_ID);
            testSubmitResetId(psession, dto);
        }
	}

    public static void testSubmitResetId(PortletSession psession, ResetIdDto dto) throws Exception {
        dto.setIsSuccess(true);
        log.info("pession"+psession);
        if(psession != null)
            psession.setAttribute("resetId", dto, PortletSession.APPLICATION_SCOPE);
    }

    /**
     * Converts a user-entered date to the API's format, e.g. "25/12/1990" becomes "1990-12-25".
     */
    public static String changeFormat(String dateString) throws Exception {
        Date d = DateUtil.parseDate(dateString, "dd/MM/yyyy");

		return DateUtil.formatDate(d, "yyyy-MM-dd", null);
    }

	/**
	 * A non-empty error is put in the session first, so the reset-ID page can show it after the
	 * redirect. With no render response, the target URL is left in the "redirectUrl" request
	 * attribute for the view to act on. Otherwise the servlet response is redirected at once, and
	 * a failed redirect is only logged.
	 */
	public static void redirectErrorToDefault(RenderRequest renderRequest, RenderResponse renderResponse, String errorMessage) {
		if(Validator.isNotNull(errorMessage)) {
			sendErrorToSession(renderRequest, errorMessage);
		}
		String redirectUrl = getResetIdUrl(renderRequest);
		if(renderResponse == null) {
			renderRequest.setAttribute("redirectUrl", redirectUrl);
		} else {
			HttpServletResponse httpResponse = PortalUtil.getHttpServletResponse(renderResponse);
			try {
				httpResponse.sendRedirect(redirectUrl);
			} catch (Exception e) {
                log.error( e.getMessage() );
			}
		}
	}

}
