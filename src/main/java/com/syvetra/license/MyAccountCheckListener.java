/*
 * Callback reporting whether a MyAccount check succeeded or failed, with error text.
 */
package com.syvetra.license;

public interface MyAccountCheckListener {
    enum MyAccountCheckResult {
        MYACCOUNT_CHECKING_OK,
        MYACCOUNT_CHECKING_ERROR
    }

    void onMyAccountChecked(MyAccountCheckResult result, String errorInfo);
}
