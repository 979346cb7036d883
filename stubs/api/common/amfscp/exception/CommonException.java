/*
 * Stands in for the maker's common module (api.common.amfscp), which the portal has and this
 * project does not: an error that carries a message key, an optional code and the key's arguments.
 */
package api.common.amfscp.exception;

public class CommonException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final String[] args;

	public CommonException(String key) {
		this(0, key, null);
	}

	public CommonException(int code, String key) {
		this(code, key, null);
	}

	public CommonException(String key, String[] args) {
		this(0, key, args);
	}

	public CommonException(int code, String key, String[] args) {
		super(key);
		this.code = code;
		this.args = args;
	}

	public int getCode() {
		return code;
	}

	public String[] getArgs() {
		return args;
	}
}
