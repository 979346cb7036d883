/*
 * Checks the captcha text a user typed against the captcha text kept in the portlet session, and
 * answers with a JSON object that has a single "status" field. When the check runs, "status" holds
 * the boolean from ResetIdUtil.checkCaptcha. When anything throws, "status" holds the number 500
 * instead, so a client must tell a boolean apart from a number. The writer is flushed and closed
 * in the finally block on both paths.
 */
package web.amfscp.reset.id.resource;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;

import java.io.PrintWriter;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.reset.id.util.ResetIdUtil;

@Component(
        immediate = true,
        property = {
                "mvc.command.name=validationCaptcha",
                "javax.portlet.name=reset_Id_Portlet"
        },
        service = MVCResourceCommand.class
)
public class ValidationCaptchaResource implements MVCResourceCommand {

    private Log log = LogFactoryUtil.getLog(this.getClass());

    @Override
    public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
        PrintWriter pw = null;

        try {
            // The content type is set before the writer is obtained, so the body goes out as JSON.
            resourceResponse.setContentType("application/json");
            pw = resourceResponse.getWriter();
            boolean isCaptchaValid = ResetIdUtil.checkCaptcha(resourceRequest);
            JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
            jsonResponse.put("status", isCaptchaValid);
            pw.println(jsonResponse.toString());
        } catch (Exception e) {
            log.error("Error Validation Captcha Resource : " + e.getLocalizedMessage());
            JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
            // The integer HTTP 500 code is reused as the status value, so error replies carry a
            // number where normal replies carry true or false.
            jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            pw.println(jsonResponse.toString());
            return true;
        } finally {
            pw.flush();
            pw.close();
        }

        // Returns false after a normal reply and true after the error reply written in the catch
        // block.
        return false;
    }
}
