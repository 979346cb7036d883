/*
 * Identifies the reset-ID portlet that the commands bind to, plus its listing category and title.
 */
package web.amfscp.reset.id.constants;

public class ResetIdPortletKeys {
    public static final String RESET_ID           = "reset_Id_Portlet";
    public static final String CATEGORY           = "AMFSCP New Registration";
    public static final String DISPLAY_NAME       = "New Reset ID";
}
