package com.syvetra.antitheft;

/**
 * Result code returned by the anti theft server code
 */
public enum ServerResultCode {
    Undefined(0), /// Undefined value
    Ok(1001); /// Operation complete ok

    private int code;
    ServerResultCode(int result) {
        code = result;
    }

    /**
     * Returns 1001 for Ok and 0 for Undefined.
     */
    public int getCode() {
        return code;
    }

}
