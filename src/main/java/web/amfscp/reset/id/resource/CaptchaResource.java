package web.amfscp.reset.id.resource;

import com.liferay.captcha.util.CaptchaUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Serves the captcha image of view.jsp; the portal's captcha keeps its text in the portlet session,
 * where ResetIdUtil.checkCaptcha looks for it.
 */
@Component(
		immediate = true,
		property = {
				"javax.portlet.name=reset_Id_Portlet",
				"mvc.command.name=captcha"
		},
		service = MVCResourceCommand.class
)
public class CaptchaResource implements MVCResourceCommand {

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
		try {
			CaptchaUtil.getCaptcha().serveImage(resourceRequest, resourceResponse);
		} catch (Exception e) {
			// serveImage can throw checked exceptions that this method cannot declare, so they are
			// wrapped in PortletException with the cause kept.
			throw new PortletException(e);
		}
		return false;
	}

}
