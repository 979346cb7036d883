/*
 * Renders the OTP entry page for the reset-ID flow. It checks the request and session state, shows
 * a masked phone number, and either generates a first OTP when no resend expiry is stored or
 * reports the minutes left on the current one. OTP generation runs on a short-lived single-thread
 * executor through the inner FutureTask, which records success or its exception and releases a
 * CountDownLatch, so callGenerateOtp can wait, time out after RESPONSE_TIMEOUT minutes and
 * rethrow. Failures become view attributes while the OTP page is still returned, except after a
 * ResetIdException or SecurityCheckException.
 */
package web.amfscp.reset.id.render;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Date;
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
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.reset.id.constants.ResetIdConstants;
import web.amfscp.reset.id.constants.ResetIdPortletKeys;
import web.amfscp.reset.id.dto.ResetIdDto;
import web.amfscp.reset.id.exception.ResetIdException;
import web.amfscp.reset.id.util.ResetIdUtil;

@Component(immediate = true, property = { "javax.portlet.name=" + ResetIdPortletKeys.RESET_ID,
		"mvc.command.name=otpRender" }, service = MVCRenderCommand.class)
public class ResetIdOtpRender implements MVCRenderCommand {
	private static Log log = LogFactoryUtil.getLog(ResetIdOtpRender.class);

	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		// This is read outside the try, so a missing theme display fails the render instead of
		// reaching the error handling.
		ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
			log.info("=== RegisOtpRender Start ===");
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			PortletSession psession = renderRequest.getPortletSession();

			Object sessionVal = psession.getAttribute(ResetIdConstants.SESSION_RESET,
					PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			ResetIdDto dto = ResetIdUtil.checkSession(psession);

			// replaceFirst swaps the first zero anywhere in the string, so 08123 becomes 628123,
			// while a number without a leading zero has a later zero replaced instead.
			String phoneEntered = dto.getPhoneNo().replaceFirst("0", "62");

			String preOtpUrl = ResetIdUtil.getPreOtpUrl(renderRequest);
			String resetIdUrl = ResetIdUtil.getResetIdUrl(renderRequest);
			String loginUrl = ResetIdUtil.getLoginUrl(renderRequest);

			renderRequest.setAttribute("phoneEntered", "+".concat(ResetIdUtil.maskingNumber(phoneEntered)));
			renderRequest.setAttribute("preOtpUrl", preOtpUrl);
			renderRequest.setAttribute("resetIdUrl", resetIdUrl);
			renderRequest.setAttribute("loginUrl", loginUrl);
			// Default value, set to true in the catch when the failure message mentions tomorrow.
			renderRequest.setAttribute("isTomorrow", false);

			if(Validator.isNull(dto.getResendExpiredTime())) {
				callGenerateOtp(renderRequest, psession, dto, locale);
				renderRequest.setAttribute("fstExpTimeout", dto.getTimer());
			} else {
				// Remaining time in fractional minutes: 90000 ms left gives 1.5, and an expiry
				// already passed gives 0.
				long remMs = dto.getResendExpiredTime().getTime() - new Date().getTime();
				double remainingTime = remMs > 0 ? ((double)remMs/60000) : 0;
				renderRequest.setAttribute("fstExpTimeout", remainingTime);
			}

			log.info("=== RegisOtpRender End ===");

		} catch (Exception e) {
			renderRequest.setAttribute("isError", true);
			if (e instanceof ResetIdException) {
				ResetIdUtil.redirectErrorToDefault(renderRequest, renderResponse, e.getMessage());
				return "/error.jsp";
			} else if (e instanceof CommonException) {
				CommonException ce = (CommonException) e;
				String errMsg = ResetIdUtil.getMessage(ce.getMessage(), ce.getArgs(), locale);
				SessionErrors.add(renderRequest, CommonException.class, errMsg);

				// A timeout from callGenerateOtp carries the message try again, so it lands in the
				// isTryAgain branch.
				if (e.getMessage().contains("tomorrow")) {
					log.info("test tomorrow2");
					String errMsg2 = ResetIdUtil.getMessage("otp-tommorow-note",
							new String[] { String.valueOf(ResetIdUtil.getOtpResendMaxCount()) }, locale);
					renderRequest.setAttribute("isTomorrow", true);
					renderRequest.setAttribute("errMsg", errMsg2);
				} else {
					String errMsg2 = ResetIdUtil.getMessage("failed-resend-otp", null, locale);
					renderRequest.setAttribute("isTryAgain", true);
					renderRequest.setAttribute("errMsg", errMsg2);
				}
			} else {
				// A failure that is not a CommonException gets only a generic message key.
				SessionErrors.add(renderRequest, "failed-send-otp");
			}

			// Hides the portlet's default error message so the view shows its own.
			SessionMessages.add(renderRequest, PortalUtil.getPortletId(renderRequest) + ".hideDefaultErrorMessage");
			if (e instanceof SecurityCheckException) {
				return "/error.jsp";
			}
		}
		return ResetIdConstants.RESET_ID_OTP_JSP;
	}

	// Generates the OTP on a worker thread, giving up after one minute
	private void callGenerateOtp(PortletRequest request, PortletSession psession, ResetIdDto dto, Locale locale) throws Exception {
		// A new executor is created on each call and shut down in the finally block, so no worker
		// thread outlives the render.
		ExecutorService executor = Executors.newSingleThreadExecutor();
        // Released either by the task at the end of run or by the timeout path, so the await below
        // reads the outcome flags only after one of them.
        CountDownLatch latch = new CountDownLatch(1);
        FutureTask ft = new FutureTask(request, psession, dto, locale, latch);
        boolean isTimeout = false;
        Future future = executor.submit(ft);
        try {
            // run catches its own exceptions, so this wait normally ends by completion or by
            // TimeoutException.
            future.get(ResetIdConstants.RESPONSE_TIMEOUT, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            log.info("interrupt requestOtp service call");
            // cancel(true) interrupts the worker, and the explicit countDown keeps latch.await
            // from waiting on a worker that may still be running.
            future.cancel(true);
            latch.countDown();
            isTimeout = true;
        } finally {
            executor.shutdownNow();
        }

        latch.await();
        log.info("calling requestOtp done");

        // If isDone is already true, the call counts as a success even when a timeout was also
        // seen.
        if (!ft.getIsDone()) {
            if (isTimeout) throw new CommonException("try again");

            if (ft.getException() != null) throw ft.getException();
        }
	}

    // Inner class so it can use the outer log; it is the Runnable the executor runs and is
    // distinct from java.util.concurrent.FutureTask.
    class FutureTask implements Runnable {
        private PortletRequest request;
        private PortletSession psession;
        private ResetIdDto dto;
        private Locale locale;
        private CountDownLatch latch;
        private Boolean isDone = false;
        private Exception exception = null;

        public FutureTask(PortletRequest request, PortletSession psession, ResetIdDto dto, Locale locale, CountDownLatch latch) {
            this.request = request;
            this.psession = psession;
            this.dto = dto;
            this.locale = locale;
            this.latch = latch;
        }

        public Boolean getIsDone() {
            return isDone;
        }

        public Exception getException() {
            return exception;
        }

        public void run() {
            try {
                log.info("calling requestOtp service start");
                // The service context is built from the request and pushed onto this worker
                // thread, because thread-local state from the render thread is not present here.
                ServiceContext serviceContext = ServiceContextFactory.getInstance(getClass().getName(), request);
                ServiceContextThreadLocal.pushServiceContext(serviceContext);

                ResetIdUtil.generateOtp(request, this.psession, this.dto, true, locale);
                this.isDone = true;

                log.info("calling requestOtp service end");
            } catch (Exception e) {
                log.error("Error while calling requestOtp service: " + e.getMessage(), e);
                this.exception = e;
                Thread.currentThread().interrupt();
            }
            // Reached after both success and a caught failure, so the await in callGenerateOtp is
            // released in either case.
            latch.countDown();
        }
    }
}
