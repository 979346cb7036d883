/*
 * Stands in for the maker's parameter maintenance service (svc.amfs.parameter.maintenance): reads
 * the rows of parameter-maintenance.csv beside it in place of the parameter tables.
 */
package svc.amfs.parameter.maintenance.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;

public class ParameterMaintenanceLocalServiceUtil {

	public static List<ParameterMaintenance> findByParameterMaintenanceGroupIdAndParamCode(
			long parameterMaintenanceGroupId, String paramCode) throws Exception {

		List<ParameterMaintenance> list = new ArrayList<>();
		for (String[] row : rows()) {
			if (Long.parseLong(row[0]) == parameterMaintenanceGroupId && row[2].equals(paramCode)) {
				list.add(new ParameterMaintenance(row[3]));
			}
		}
		return list;
	}

	static List<String[]> rows() throws Exception {
		List<String[]> rows = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				ParameterMaintenanceLocalServiceUtil.class.getResourceAsStream("/svc/amfs/parameter/maintenance/parameter-maintenance.csv"),
				StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null;) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					rows.add(line.trim().split(",", 4));
				}
			}
		}
		return rows;
	}
}
