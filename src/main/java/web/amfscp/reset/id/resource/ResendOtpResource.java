/*
 * Serves the resend-OTP request of the reset-ID flow. It reads the ResetIdDto from the
 * application-scoped session attribute "resetId" and calls ResetIdUtil.generateOtp on a one-off
 * worker thread, so the request waits at most ResetIdConstants.RESPONSE_TIMEOUT minutes. The
 * worker and the timeout path share a one-count CountDownLatch, which decides when the caller may
 * read the worker's outcome. A success reply carries status 200 and the DTO's timer; a failure
 * reply carries status 500 with a code and a localized message chosen by exception type.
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
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ContentTypes;
import com.liferay.portal.kernel.util.Validator;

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
import web.amfscp.reset.id.exception.ResetIdException;
import web.amfscp.reset.id.util.ResetIdUtil;

@Component(
		immediate = true,
		property = {
				"javax.portlet.name=reset_Id_Portlet",
				"mvc.command.name=resendOtp"
		}, 
		service = MVCResourceCommand.class
)
public class ResendOtpResource  implements MVCResourceCommand{
	
	private static  Log log = LogFactoryUtil.getLog(ResendOtpResource.class);

	// Returns false after the success reply and true after an error reply. The writer is flushed
	// and closed in finally on both paths.
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		Locale locale = themeDisplay.getLocale();
		PortletSession psession = resourceRequest.getPortletSession();

		try {
			resourceResponse.setContentType(ContentTypes.APPLICATION_JSON);
			pw = resourceResponse.getWriter();
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			Object sessionVal = psession.getAttribute("resetId", PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal "+sessionVal);
			ResetIdDto dto = null;
			// A session value of any other type fails the cast silently and leaves dto null, so it
			// is rejected the same way as a missing value.
			if (sessionVal != null) {
				try{
					dto = (ResetIdDto)sessionVal;
				}catch(Exception e){}
			}
			if (dto == null) {
				throw new ResetIdException("no-active-reset-id");
			}
			
			// Blocks until the worker ends or the timeout fires; any failure it rethrows is
			// handled by the catch below.
			callResendOtp(resourceRequest, psession, dto, locale);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_OK);
			jsonResponse.put("timer", dto.getTimer());
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}

		} catch (Exception e) {
			log.error("Error while resend otp ResetID: "+ e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// Types are tested in order: SecurityCheckException, ResetIdException,
			// CommonException, then anything else, which gets code 0 and uses its own message as
			// the message key.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", ResetIdConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			}else if(e instanceof ResetIdException) {
				String errorMessage = ResetIdUtil.getMessage(e.getMessage(), null, locale);
				jsonResponse.put("code", ResetIdConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", errorMessage);
				if(Validator.isNotNull(e.getMessage())) {
					ResetIdUtil.sendErrorToSession(resourceRequest, e.getMessage());
				}
			}else if(e instanceof CommonException) {
				// A timeout in callResendOtp surfaces as CommonException("try again"), so it is
				// reported here as a failed resend. Matching is a case-insensitive substring test.
				if(e.getMessage().toLowerCase().contains("try again")) {
					jsonResponse.put("code", ResetIdConstants.SC_OTP_RESEND_FAILED);
					jsonResponse.put("errorMessage", ResetIdUtil.getMessage("failed-resend-otp", null, locale));
				} else if(e.getMessage().toLowerCase().contains("tomorrow")) {
					
					jsonResponse.put("code", ResetIdConstants.SC_OTP_RETRY_TMRW);
					// The note is filled with the configured maximum resend count; for example, a
					// maximum of 3 puts "3" into the text.
					jsonResponse.put("errorMessage", ResetIdUtil.getMessage("otp-tommorow-note", new String[] {String.valueOf(ResetIdUtil.getOtpResendMaxCount())}, locale));
				} else {
					String errorMessage = "failed-resend-otp";
					jsonResponse.put("code", ResetIdConstants.SC_OTP_RESEND_FAILED);
					jsonResponse.put("errorMessage", ResetIdUtil.getMessage(errorMessage, null, locale));
					SessionErrors.add(resourceRequest, errorMessage);
				}
			}else {
				jsonResponse.put("code", 0);
				jsonResponse.put("errorMessage", ResetIdUtil.getMessage(e.getMessage(), null, locale));
				SessionErrors.add(resourceRequest, e.getMessage());
			}
			pw.println(jsonResponse.toString());
			return true;

		} finally {
			pw.flush();
			pw.close();
		}
		return false;
	}
	
	// Runs generateOtp on a fresh single-thread executor. On timeout the future is cancelled, the
	// latch is released here and "try again" is thrown. Otherwise the worker releases the latch,
	// and any exception it recorded is rethrown.
	private void callResendOtp(PortletRequest request, PortletSession psession, ResetIdDto dto, Locale locale) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		CountDownLatch latch = new CountDownLatch(1);
		FutureTask ft = new FutureTask(request, psession, dto, locale, latch);
		
		boolean isTimeout = false;
		Future future = executor.submit(ft);
		try {
			future.get(ResetIdConstants.RESPONSE_TIMEOUT, TimeUnit.MINUTES);
		} catch (TimeoutException e) {
			log.info("interrupt resendOtp service call");
			future.cancel(true);
			latch.countDown();
			isTimeout = true;
		} finally {
			// Runs on both paths, so this call's executor accepts no more work and its thread is
			// interrupted if still running.
			executor.shutdownNow();
		}
		
		// With a count of one, this returns as soon as either the worker or the timeout handler
		// counts down; a second countDown has no effect.
		latch.await();
		log.info("calling resendOtp done");
		
		// Timeout is checked before the worker's exception, so when both apply the caller sees
		// "try again". A worker that set isDone causes nothing to be thrown.
		if (!ft.getIsDone()) {
			if (isTimeout){
				throw new CommonException("try again");
			}
			if(ft.getException() != null){
				throw ft.getException();
			}
		}
		
	}
	
	// Carries the request state into the worker thread and records the outcome in isDone and
	// exception for callResendOtp to read once the latch opens.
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
				log.info("calling resendOtp service start");
				// ServiceContextThreadLocal is per thread, so a context built from this request is
				// pushed onto the worker thread for the code it runs.
				ServiceContext serviceContext = ServiceContextFactory.getInstance(getClass().getName(), request);
				ServiceContextThreadLocal.pushServiceContext(serviceContext);
				
				ResetIdUtil.generateOtp(request, psession, dto, false, locale);
				isDone = true;
				log.info("calling resendOtp service end");
			} catch (Exception e) {
				log.error("Error while calling resendOtp service: "+ e.getMessage(), e);
				exception = e;
				Thread.currentThread().interrupt();
			}
			// Reached on success and failure alike, so the caller's latch.await is always released
			// when the task ends.
			latch.countDown();
		}
		
	}

}
