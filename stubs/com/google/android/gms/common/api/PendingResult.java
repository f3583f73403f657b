// Stand-in for Google Play services' PendingResult (not served). The local stand-ins finish their
// work at once, so the result is already there: setResultCallback hands it on straight away and
// await returns it.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
