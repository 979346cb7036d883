/*
 * Handles the reset_Id_Portlet action named resetIdAction. It reads a redirectUrl parameter,
 * stores a success flag in the portlet session through ResetIdUtil, and redirects the browser. The
 * portlet name and command name here are literals that match ResetIdPortletKeys.RESET_ID and
 * ResetIdConstants.RESET_ID_ACTION, so renaming only one side unbinds the command.
 */
package web.amfscp.reset.id.action;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletSession;

import org.osgi.service.component.annotations.Component;

import web.amfscp.reset.id.constants.ResetIdConstants;
import web.amfscp.reset.id.util.ResetIdUtil;

@Component(immediate = true, property = { "javax.portlet.name=reset_Id_Portlet",
        "mvc.command.name=resetIdAction" }, service = MVCActionCommand.class)
public class ResetIdAction extends BaseMVCActionCommand {

    private static Log log = LogFactoryUtil.getLog(ResetIdAction.class);

    @Override
    protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
        try {

            log.info("=== ResetIdAction Start ===");
            PortalUtil.getHttpServletResponse(actionResponse);

            // ParamUtil.getString gives an empty string when the parameter is absent, and the
            // value passes through PortalUtil.escapeRedirect before sendRedirect uses it.
            String redirectUrl = PortalUtil.escapeRedirect(ParamUtil.getString(actionRequest, "redirectUrl"));
            PortletSession psession = actionRequest.getPortletSession();

            // mark the reset id as successful in the session
            ResetIdUtil.addSession(psession, ResetIdConstants.SESSION_SUCCESS_RESET_ID, true);
            sendRedirect(actionRequest, actionResponse, redirectUrl);
            log.info("=== ResetIdAction End ===");
        } catch (Exception e) {
            // Failures are only logged and never rethrown, so an exception before sendRedirect
            // leaves the request without a redirect.
            log.error("Error While ResetIdAction : " + e.getLocalizedMessage());
        }

    }

}
