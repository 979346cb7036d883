/*
 * Verifies the OTP for the reset-ID flow. It loads the session ResetIdDto through
 * ResetIdUtil.checkSession, joins the six submitted digits into one code and stores it on the DTO.
 * It then verifies the code and submits the reset on a worker thread bounded by
 * ResetIdConstants.RESPONSE_TIMEOUT minutes. The caller reads the task's isDone and exception
 * fields after a shared one-count CountDownLatch opens. A failure becomes a status 500 body whose
 * code and localized message depend on the exception type and on keywords in its message.
 */
package web.amfscp.reset.id.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ContentTypes;
import com.liferay.portal.kernel.util.ParamUtil;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.reset.id.constants.ResetIdConstants;
import web.amfscp.reset.id.dto.ResetIdDto;
import web.amfscp.reset.id.exception.ResetIdApiException;
import web.amfscp.reset.id.exception.ResetIdException;
import web.amfscp.reset.id.util.ResetIdUtil;

@SuppressWarnings("unchecked")
@Component(
		immediate = true,
		property = {
				"javax.portlet.name=reset_Id_Portlet",
				"mvc.command.name=verifyOtp"
		}, 
		service = MVCResourceCommand.class
)
public class ResetIdVerifyOtp implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(ResetIdVerifyOtp.class);

	// Returns false after the success reply and true after an error reply. The writer is flushed
	// and closed in finally on both paths.
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		Locale locale = themeDisplay.getLocale();
		try {
			log.info("=== ResetIdVerifyOtp Resource Start ===");
			resourceResponse.setContentType(ContentTypes.APPLICATION_JSON);
			pw = resourceResponse.getWriter();
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			PortletSession psession = resourceRequest.getPortletSession();
			Object sessionVal = psession.getAttribute("resetId", PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal "+ sessionVal);
			// The attribute fetched above is only logged; the DTO used from here on comes from
			// checkSession.
			ResetIdDto dto = ResetIdUtil.checkSession(psession);
			// get and set otp code
			String otpCode1 = ParamUtil.getString(resourceRequest, "otpCode1");
			String otpCode2 = ParamUtil.getString(resourceRequest, "otpCode2");
			String otpCode3 = ParamUtil.getString(resourceRequest, "otpCode3");
			String otpCode4 = ParamUtil.getString(resourceRequest, "otpCode4");
			String otpCode5 = ParamUtil.getString(resourceRequest, "otpCode5");
			String otpCode6 = ParamUtil.getString(resourceRequest, "otpCode6");
			// ParamUtil.getString gives an empty string for a missing parameter. Digits "1" to "6"
			// yield "123456", while a missing digit yields a shorter code instead of an error.
			String otpCode = otpCode1.concat(otpCode2).concat(otpCode3).concat(otpCode4).concat(otpCode5).concat(otpCode6);
			dto.setOtpCode(otpCode);
			// The code is written to the session before verification, so it stays there even when
			// the call fails.
			psession.setAttribute("resetId", dto, PortletSession.APPLICATION_SCOPE);
			
			callVerifyOtpAndSubmitReset(resourceRequest, psession, dto, locale);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_OK);
			log.info("Response Ke UI"+jsonResponse.toString());
			pw.println(jsonResponse.toString());
			log.info("=== ResetIdVerifyOtp Resource End ===");
		} catch (Exception e) {
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// Branches are tested in order. Any type not listed, including the plain Exception
			// thrown on timeout, ends in the last branch with SC_DATA_NOT_VALID and the
			// failed-submit-resetid message.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", ResetIdConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			} else if(e instanceof ResetIdApiException) {
				ResetIdApiException rae = (ResetIdApiException) e;
				// A non-positive API code leaves the body without a code field. The message key
				// and its arguments are still localized.
				if (rae.getCode() > 0) {
					jsonResponse.put("code", rae.getCode());
				}
				jsonResponse.put("errorMessage", ResetIdUtil.getMessage(e.getMessage(), rae.getArgs(), locale));
			}else if(e instanceof CommonException || e instanceof ResetIdException) {
				log.info("message"+e.getMessage());
				int resendMaxCount = ResetIdUtil.getOtpResendMaxCount();
				// This test is case-sensitive and comes first, so a message containing both
				// "invalid" and "expired" counts as a wrong attempt.
				if(e.getMessage().contains("invalid")) {
					try {
						PortletSession psession = resourceRequest.getPortletSession();
						ResetIdDto dto = ResetIdUtil.checkSession(psession);
						// Each wrong code adds one to the session's incorrect count. The tries
						// left are the maximum resend count minus that count: with a maximum of 3,
						// a second wrong code leaves 3 - 2 = 1, and a third gives 0, which
						// switches to the retry-tomorrow reply.
						dto.setIncorrectCount(dto.getIncorrectCount()+1);
						psession.setAttribute("resetId", dto, PortletSession.APPLICATION_SCOPE);
						log.info("DTO RESEND"+dto.getResendCount());
						int countLeft = resendMaxCount - dto.getIncorrectCount();
						log.info("count Resend"+countLeft);
						if(countLeft > 0) {
							jsonResponse.put("code", ResetIdConstants.SC_OTP_INVALID);
							jsonResponse.put("errorMessage", ResetIdUtil.getMessage("otp-incorrect-note", new String[] {String.valueOf(countLeft)}, locale));
						}else {
							jsonResponse.put("code", ResetIdConstants.SC_OTP_RETRY_TMRW);
							jsonResponse.put("errorMessage", ResetIdUtil.getMessage("otp-tommorow-note", new String[] {String.valueOf(resendMaxCount)}, locale));
						}
					}catch(Exception e1) {
						// If reloading or saving the session fails, the reply carries only its
						// status field.
						e1.printStackTrace();
					}
				}else if(e.getMessage().contains("not found") || e.getMessage().equalsIgnoreCase("user-data-not-found")) {
					jsonResponse.put("code", ResetIdConstants.SC_CUSTOMER_NOT_FOUND);
					jsonResponse.put("errorMessage", ResetIdUtil.getMessage("user-data-not-found", null, locale));
				} else if (e.getMessage().contains("expired")) {
					jsonResponse.put("code", ResetIdConstants.SC_OTP_EXPIRED);
					jsonResponse.put("errorMessage", ResetIdUtil.getMessage("otp-expired-note", new String[] {String.valueOf(ResetIdUtil.getOtpValidity())}, locale));
				} else {
					// These tests ignore case. A message that matches none of them leaves the body
					// with status only.
					if (e.getMessage().toLowerCase().contains("tomorrow")) {
						jsonResponse.put("code", ResetIdConstants.SC_OTP_RETRY_TMRW);
						jsonResponse.put("errorMessage", ResetIdUtil.getMessage("otp-tommorow-note", new String[]{String.valueOf(resendMaxCount)}, locale));
					} else if (e.getMessage().toLowerCase().contains("try again")) {
						jsonResponse.put("code", ResetIdConstants.SC_OTP_RESEND_FAILED);
						jsonResponse.put("errorMessage", ResetIdUtil.getMessage("failed-resend-otp", null, locale));
					}
				}
			}else {
				jsonResponse.put("code", ResetIdConstants.SC_DATA_NOT_VALID);
				jsonResponse.put("errorMessage", ResetIdUtil.getMessage("failed-submit-resetid", null, locale));
			}
			pw.println(jsonResponse.toString());
			return true;

		} finally {
			pw.flush();
			pw.close();
		}
		return false;
	}
	
	// Runs verification and submission on a fresh single-thread executor and waits up to
	// RESPONSE_TIMEOUT minutes. On timeout the future is cancelled, the latch is released here and
	// Exception("failed-verify-otp") is thrown. Otherwise the worker releases the latch, and any
	// exception it recorded is rethrown.
	private void callVerifyOtpAndSubmitReset(PortletRequest request, PortletSession psession, ResetIdDto dto, Locale locale) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		CountDownLatch latch = new CountDownLatch(1);
		FutureTask ft = new FutureTask(request, psession, dto, locale, latch);
		
		boolean isTimeout = false;
		Future future = executor.submit(ft);
		try {
			future.get(ResetIdConstants.RESPONSE_TIMEOUT, TimeUnit.MINUTES);
		} catch (TimeoutException e) {
			log.info("interrupt verifyOtp & submitReset service call");
			future.cancel(true);
			latch.countDown();
			isTimeout = true;
		} finally {
			executor.shutdownNow();
		}
		
		latch.await();
		log.info("calling verifyOtp & submitReset done");
		
		// Timeout is checked before the worker's exception, so the timeout message wins when both
		// apply. A worker that set isDone causes nothing to be thrown.
		if (!ft.getIsDone()) {
			if (isTimeout){
				throw new Exception("failed-verify-otp");
			}
			if(ft.getException() != null){
				throw ft.getException();
			}
		}
		
	}
	
	// Carries the request state into the worker and records isDone and exception for
	// callVerifyOtpAndSubmitReset to read once the latch opens.
	class FutureTask implements Runnable{
		
	    private PortletRequest request;
	    private PortletSession psession;
		private ResetIdDto dto;
		private Locale locale;
		private CountDownLatch latch;
		
		private Boolean isDone = false;
		private Exception exception = null;
		
		public FutureTask(PortletRequest request, PortletSession psession, ResetIdDto dto, Locale locale, CountDownLatch latch){
			this.request = request;
			this.psession=psession;
			this.dto=dto;
			this.locale = locale;
			this.latch = latch;
		}

		public Boolean getIsDone() {
			return isDone;
		}
		
		public Exception getException(){
			return exception;
		}
		
		
		@Override
		public void run() {
			try{
				log.info("calling verifyOtp & submitResetID service start");
				// ServiceContextThreadLocal is per thread, so a context built from this request is
				// pushed onto the worker thread.
				ServiceContext serviceContext = ServiceContextFactory.getInstance(getClass().getName(), request);
				ServiceContextThreadLocal.pushServiceContext(serviceContext);
				
				ResetIdUtil.verifyOtp(request, psession, dto, locale);
				// Reached only after verifyOtp returns normally. It clears the OTP expiry, timer
				// and resend expiry on the shared DTO before submission.
				dto.setOtpExpiredTime(null);
				dto.setTimer(0);
				dto.setResendExpiredTime(null);
				// The two-argument setAttribute uses portlet scope, so this "resetId" entry is
				// separate from the application-scoped one that holds the DTO.
				psession.setAttribute("resetId",1);
				ResetIdUtil.submitResetId(request,psession, dto, locale);
				
				// True only when both verification and submission returned normally.
				isDone = true;
				log.info("calling verifyOtp & submitResetID service end");
			} catch (Exception e) {
				log.error("Error while calling verifyOtp & submitResetID service: "+ e.getMessage(), e);
				exception = e;
				Thread.currentThread().interrupt();
			}
			// Counts down on success and failure alike, releasing the caller's await.
			latch.countDown();
		}
		
	}

}
