/*
 * A CommonException subtype for reset-ID API failures. Each constructor passes an optional numeric
 * code, a message key and optional format arguments straight to CommonException.
 */
package web.amfscp.reset.id.exception;

import api.common.amfscp.exception.CommonException;

public class ResetIdApiException extends CommonException {

    private static final long serialVersionUID = 1L;

    public ResetIdApiException(String key) {
        super(key);
    }

    public ResetIdApiException(int code, String key) {
        super(code, key);
    }

    public ResetIdApiException(String key, String[] args) {
        super(key, args);
    }

    public ResetIdApiException(int code, String key, String[] args) {
        super(code, key, args);
    }
}
