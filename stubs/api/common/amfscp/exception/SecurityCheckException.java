/*
 * Stands in for the maker's common module (api.common.amfscp): the error of a failed security
 * check.
 */
package api.common.amfscp.exception;

public class SecurityCheckException extends CommonException {

	private static final long serialVersionUID = 1L;

	public SecurityCheckException(String key) {
		super(key);
	}
}
