// Stand-in for Android's hidden com.android.internal.telephony.ITelephony: the telephony binder
// interface that TelephonyManager.getITelephony() returns. The framework jar on the class path no
// longer declares endCall, which the code calls to hang up a blocked call.
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
