package com.syvetra.license;

public interface ResultListener {
    /**
     * Only two outcomes. Callers get success or failure with no further detail.
     */
    public enum ResultCode {
        RESULT_OK,
        RESULT_ERROR
    }

    /**
     * Called when the result of an operation is available.
     */
    public void onResult(ResultCode code);
}
