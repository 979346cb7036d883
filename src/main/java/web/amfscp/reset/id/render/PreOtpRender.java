/*
 * Renders the screen shown before OTP entry. After a security check it requires a reset-ID state
 * in the portlet session, then gives the view links to the reset-ID and OTP pages. Any failure
 * keeps the error view, and a ResetIdException also triggers a redirect built by ResetIdUtil.
 */
package web.amfscp.reset.id.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.reset.id.constants.ResetIdConstants;
import web.amfscp.reset.id.constants.ResetIdPortletKeys;
import web.amfscp.reset.id.exception.ResetIdException;
import web.amfscp.reset.id.util.ResetIdUtil;

@Component(immediate = true, property = { "javax.portlet.name=" + ResetIdPortletKeys.RESET_ID, "mvc.command.name=preOtpRender" }, service = MVCRenderCommand.class)
public class PreOtpRender implements MVCRenderCommand {

	private static Log log = LogFactoryUtil.getLog(PreOtpRender.class);

	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		// This stays the error view when any exception is caught before the pre-OTP view is chosen.
		String viewPath = "/error.jsp";
		try {
			log.info("=== Render Pre OTP New Reset Password Start ===");
			// The false argument is passed unchanged; a SecurityCheckException thrown here lands
			// in the catch and ends at /error.jsp.
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);

			PortletSession psession = renderRequest.getPortletSession();

			// The value is read only for logging, and the call below does the actual session
			// check.
			Object sessionVal = psession.getAttribute(ResetIdConstants.SESSION_RESET,
					PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			// The returned object is not needed here; the call matters because a failure stops the
			// method before viewPath switches to the pre-OTP page.
			ResetIdUtil.checkSession(psession);

			String resetIdUrl = ResetIdUtil.getResetIdUrl(renderRequest);
			String otpUrl = ResetIdUtil.getOtpUrl(renderRequest);

			renderRequest.setAttribute("resetIdUrl", resetIdUrl);
			renderRequest.setAttribute("otpUrl", otpUrl);

			viewPath = ResetIdConstants.JSP_PRE_OTP;
			log.info("=== Render Pre OTP New Reset Password Start ===");

		} catch (Exception e) {
			log.error("Error while rendering pre otp new reset password, error: " + e.getMessage());

			// After the redirect the method still returns the error view, because viewPath was
			// never changed.
			if (e instanceof ResetIdException) {
				ResetIdUtil.redirectErrorToDefault(renderRequest, renderResponse, e.getMessage());
			}

			if (e instanceof SecurityCheckException) {
				return "/error.jsp";
			}
		}
		return viewPath;
	}
}
