/*
 * Clears the reset-ID state. After the security check it removes the application-scoped "resetId"
 * attribute when that attribute holds a ResetIdDto, then replies with status 200. A failure
 * replies with status 500: a security check failure gets the session-lost code and its raw
 * message, and any other failure gets a localized generic message.
 */
package web.amfscp.reset.id.resource;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ContentTypes;

import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.reset.id.constants.ResetIdConstants;
import web.amfscp.reset.id.dto.ResetIdDto;
import web.amfscp.reset.id.util.ResetIdUtil;

@Component(
		immediate = true,
		property = {
				"javax.portlet.name=reset_Id_Portlet",
				"mvc.command.name=reset"
		}, 
		service = MVCResourceCommand.class
)
public class ResetResource implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(ResetResource.class);

	// Returns false after the success reply and true after an error reply. The writer is flushed
	// and closed in finally either way.
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		Locale locale = themeDisplay.getLocale();
		try {
			log.info("=== Reset Resource Start ===");
			resourceResponse.setContentType(ContentTypes.APPLICATION_JSON);
			pw = resourceResponse.getWriter();
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			PortletSession psession = resourceRequest.getPortletSession();
			Object sessionVal = psession.getAttribute("resetId", PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal "+sessionVal);
			ResetIdDto dto = null;
			// A value of another type fails the cast silently and stays in the session; the reply
			// is still status 200.
			if (sessionVal != null) {
				try{
					dto = (ResetIdDto)sessionVal;
				}catch(Exception e){}
			}
			// A missing attribute is not an error: nothing is removed and the same success body is
			// sent.
			if (dto != null) {
				// clear
				psession.removeAttribute("resetId", PortletSession.APPLICATION_SCOPE);
			}

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_OK);
			pw.println(jsonResponse.toString());
			log.info("=== Reset Resource End ===");
			
		} catch (Exception e) {
			log.error("Error while clear reset password: "+ e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", ResetIdConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			} else {
				// No code field is set here, so the client receives only status and message.
				jsonResponse.put("errorMessage", ResetIdUtil.getMessage("failed-clear-reset-id", null, locale));
			}
			pw.println(jsonResponse.toString());
			return true;

		} finally {
			pw.flush();
			pw.close();
		}
		return false;
	}

}
