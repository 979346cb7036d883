/*
 * Starts the reset-ID flow. It reads the policyNo and dob parameters and passes them, with a new
 * ResetIdDto, to ResetIdUtil.sendDobAndPolicyNo. On success it replies with status 200 and the URL
 * from ResetIdUtil.getPreOtpUrl. Any failure replies with status 500 and the exception message as
 * errorMessage.
 */
package web.amfscp.reset.id.resource;

import api.common.amfscp.exception.SecurityCheckException;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ContentTypes;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.reset.id.dto.ResetIdDto;
import web.amfscp.reset.id.util.ResetIdUtil;

@Component(
		immediate = true,
		property = {
				"mvc.command.name=sendResetId","javax.portlet.name=reset_Id_Portlet",
		}, 
		service = MVCResourceCommand.class
)
public class SendResetIdResource implements MVCResourceCommand{

	// The logger is held per instance and named after the runtime class.
	private Log log = LogFactoryUtil.getLog(this.getClass());
	// Returns false after the success reply and true after an error reply. The writer is flushed
	// and closed in finally either way.
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		Locale locale = themeDisplay.getLocale();
		try {
			resourceResponse.setContentType(ContentTypes.APPLICATION_JSON);
			pw = resourceResponse.getWriter();
			PortletSession psession = resourceRequest.getPortletSession();
			// ParamUtil.getString yields an empty string for a missing parameter, so absent values
			// are passed on as empty strings, not null.
			String policyNo = ParamUtil.getString(resourceRequest, "policyNo");
			String dob = ParamUtil.getString(resourceRequest, "dob");
			ResetIdDto dto = new ResetIdDto();
			ResetIdUtil.sendDobAndPolicyNo(resourceRequest,psession, policyNo, dob, dto);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_OK);
			// The URL is built only after sendDobAndPolicyNo returns normally; if that call
			// throws, no URL is sent.
			jsonResponse.put("url", ResetIdUtil.getPreOtpUrl(resourceRequest));
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}

		} catch (Exception e) {
			log.error("Error while send DOB and PolicyNo: "+ e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// Both branches write the same body: the raw exception message with no code field.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("errorMessage", e.getMessage());
			}else {
				jsonResponse.put("errorMessage",e.getMessage());
				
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
