/*
 * Stands in for the maker's parameter maintenance service (svc.amfs.parameter.maintenance): a
 * group of parameters.
 */
package svc.amfs.parameter.maintenance.model;

public class ParameterMaintenanceGroup {

	private final long parameterMaintenanceGroupId;

	public ParameterMaintenanceGroup(long parameterMaintenanceGroupId) {
		this.parameterMaintenanceGroupId = parameterMaintenanceGroupId;
	}

	public long getParameterMaintenanceGroupId() {
		return parameterMaintenanceGroupId;
	}
}
