/*
 * Holds the string keys, page paths, command names, date patterns and status codes that the
 * reset-ID action and render commands share, so each side refers to the same literal.
 */
package web.amfscp.reset.id.constants;

public class ResetIdConstants {
    public static final String DEF_AJAX_ERROR = "RXJyb3Igb2NjdXJlZCB3aGlsZSBwcm9jZXNzaW5nIHlvdXIgcmVxdWVzdA==";
    public static final String REQUEST_OTP_SMS = "SMS";
    /**
     * Day-first pattern for date-of-birth strings, while SIMPLE_DATE_FORMAT below orders year,
     * month, day.
     */
    public static final String DOB_FORMAT = "dd/MM/yyyy";
    public static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * RESPONSE_TIMEOUT is how many minutes the OTP calls wait for their worker thread.
     */
    public static final long RESPONSE_TIMEOUT = 1;
    public static final String REGISTER_URL = "/register";
    public static final String FORGOT_USER_ID_URL="/reset-id";
    public static final String FORGOT_PASSWORD_URL="/reset-password";
    /**
     * JSP paths begin with a slash and end in .jsp, while the other PAGE_ and _URL values are page
     * routes without an extension.
     */
    public static final String RESET_ID_OTP_JSP = "/otp-view.jsp";
    public static final String PAGE_REGISTRATION_REQUEST = "/registration-request";
    public static final String PAGE_OTP = "/otp";
    public static final String PAGE_REGISTER_PASSWORD = "/register-password";
    public static final String PAGE_SUCCESS_REGIST = "/success-register";
    public static final String PAGE_LOGIN = "/login";
    public static final String JSP_PRE_OTP = "/pre-otp.jsp";
    /**
     * Names of resource commands, which take effect only where a command registers the same name.
     */
    public static final String GENERATE_OTP_RESOURCE = "generateOtp";
    public static final String VALIDATION_CAPTCHA_RESOURCE = "validationCaptcha";
    public static final String VERIFY_OTP_RESOURCE = "verifyOtp";
    public static final String RESEND_OTP_RESOURCE = "resendOtp";
    public static final String SEND_RESET_ID_RESOURCE = "sendResetId";
    public static final String RESET_RESOURCE = "reset";
    /**
     * These equal the mvc.command.name values registered by PreOtpRender and ResetIdOtpRender, so
     * changing one without the other breaks the binding.
     */
    public static final String RESET_ID_PRE_RENDER_OTP = "preOtpRender";
    public static final String RESET_ID_RENDER_OTP = "otpRender";
    
    /**
     * These hold the names of OTP settings, not the timeout or count values themselves.
     */
    public static final String OTP_FIRST_TIMEOUT = "OTP_FIRST_TIMEOUT";
    public static final String OTP_TIMEOUT = "OTP_TIMEOUT";
    public static final String OTP_VALIDITY = "OTP_VALIDITY";
    public static final String OTP_INCORRECT_MAXCOUNT = "OTP_INCORRECT_MAXCOUNT";
    public static final String PARAM_GROUP_RESET_ID = "RESET_ID";
    public static final String RESET_ID_ACTION = "resetIdAction";
    /**
     * Session attribute that both render commands read in APPLICATION_SCOPE to log the current
     * reset-ID state.
     */
    public static final String SESSION_RESET = "resetId";
    public static final String FORM_ERR_KEY = "fmErrorMessage";
    /**
     * Session flag that ResetIdAction sets to true before it redirects.
     */
    public static final String SESSION_SUCCESS_RESET_ID = "successResetId";

    /**
     * Application status codes: the 42x values describe request, session or OTP problems and the
     * 51x values describe customer and password outcomes.
     */
    public static final int SC_DATA_NOT_VALID = 420;
    public static final int SC_SESSION_LOST = 421;
    public static final int SC_OTP_INVALID = 422;
    public static final int SC_OTP_EXPIRED = 423;
    public static final int SC_OTP_RETRY_TMRW = 424;

    public static final int SC_CUSTOMER_NOT_FOUND = 510;
    public static final int SC_CUSTOMER_EXIST = 511;

    /**
     * Unlike its neighbours, this code reuses the standard 400 value.
     */
    public static final int SC_OTP_RESEND_FAILED = 400;

    public static final int SC_PASSWORD_SAME_AS_CURRENT = 512;

    /**
     * Canned JSON bodies with a code, message and data shape.
     */
    public static final String SAMPLE_RESPONSE = "{\"code\":\"200\",\"message\":\"OK\",\"data\":{\"isValid\":true,\"messages\":\"Sucess\"}}";
    public static final String SAMPLE_RESPONSE2 = "{\"code\":\"404\",\"message\":\"otp invalid\",\"data\":\"null\"}";
    public static final String SAMPLE_RESPONSE_DOB_POLICY = "{\"code\":\"200\",\"message\":\"OK\",\"data\":{\"phone\":\"081200000000\",\"login_id\":\"SAMPLEUSER0001\"}}";
    
}
