/*
 * Registers the Reset ID portlet as an OSGi Portlet service with no code of its own, so
 * MVCPortlet's default view renders /view.jsp.
 */
package web.amfscp.reset.id.portlet;

import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;

import javax.portlet.Portlet;

import org.osgi.service.component.annotations.Component;

import web.amfscp.reset.id.constants.ResetIdPortletKeys;

/**
 * The javax.portlet.name value is what the command components of this portlet name in their own
 * javax.portlet.name property.
 */
@Component(
		immediate = true,
		property = {
				"com.liferay.portlet.display-category=" + ResetIdPortletKeys.CATEGORY,
				"javax.portlet.display-name=" + ResetIdPortletKeys.DISPLAY_NAME,
				"javax.portlet.init-param.view-template=/view.jsp",
				"javax.portlet.name=" + ResetIdPortletKeys.RESET_ID,
				"javax.portlet.resource-bundle=content.Language",
				"javax.portlet.security-role-ref=guest,power-user,user"
		},
		service = Portlet.class
)
public class ResetIdPortlet extends MVCPortlet {
}
