/*
 * A CommonException subtype that both reset-ID render commands single out: catching it makes them
 * redirect through ResetIdUtil.redirectErrorToDefault.
 */
package web.amfscp.reset.id.exception;

import api.common.amfscp.exception.CommonException;

public class ResetIdException extends CommonException {

    private static final long serialVersionUID = 1L;

    public ResetIdException(String key) {
        super(key);
    }

    public ResetIdException(int code, String key) {
        super(code, key);
    }

    public ResetIdException(String key, String[] args) {
        super(key, args);
    }

    public ResetIdException(int code, String key, String[] args) {
        super(code, key, args);
    }
}
