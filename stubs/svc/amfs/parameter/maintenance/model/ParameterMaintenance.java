/*
 * Stands in for the maker's parameter maintenance service (svc.amfs.parameter.maintenance): one
 * parameter of a group.
 */
package svc.amfs.parameter.maintenance.model;

public class ParameterMaintenance {

	private final String paramValue;

	public ParameterMaintenance(String paramValue) {
		this.paramValue = paramValue;
	}

	public String getParamValue() {
		return paramValue;
	}
}
