/*
 * Stands in for the maker's parameter maintenance service (svc.amfs.parameter.maintenance): finds
 * a parameter group by its code.
 */
package svc.amfs.parameter.maintenance.service;

import com.liferay.portal.kernel.exception.NoSuchModelException;

import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;

public class ParameterMaintenanceGroupLocalServiceUtil {

	public static ParameterMaintenanceGroup findByCode(String code) throws Exception {
		for (String[] row : ParameterMaintenanceLocalServiceUtil.rows()) {
			if (row[1].equals(code)) {
				return new ParameterMaintenanceGroup(Long.parseLong(row[0]));
			}
		}
		throw new NoSuchModelException("No ParameterMaintenanceGroup exists with the key {code=" + code + "}");
	}
}
