/*
 * Adapts the license module's activation state to the LicenseStatusProvider interface.
 * getLicenseStatus reads the state synchronously and maps it onto the provider's three statuses.
 * refreshLicenseStatusAsync passes this provider, the caller's cookie and forceRefresh to a new
 * LicenseCheckTask and starts it with the caller's callback.
 */
package com.syvetra.pcop;

import android.content.Context;

import com.syvetra.license.LicenseCallback;
import com.syvetra.license.LicenseCheckTask;
import com.syvetra.license.LicenseStatusProvider;
import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

public class LicenseStatusChecker implements LicenseStatusProvider {

    private static final String LOG_TAG = "LicenseStatusChecker";

    @Override
    public LicenseStatus getLicenseStatus(Context context, boolean forceRefresh) {

        LicenseStatusProvider.LicenseStatus licenseStatusProviderStatus;

        Log.i(LOG_TAG,"getLicenseStatus");
        // Check license
        LicenseUtils.LicenseStatus status = LicenseUtils.getInstance().getActivationState(App.getAppContext());
        Log.i(LOG_TAG,"license status: " + status);

        if (status == LicenseUtils.LicenseStatus.VALID) {
            licenseStatusProviderStatus = LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_VALID;
        } else if (status == LicenseUtils.LicenseStatus.NO_ACTIVATED) {
            licenseStatusProviderStatus = LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_NOT_ACTIVATED;
        } else {
            licenseStatusProviderStatus = LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_EXPIRED;
        }

        Log.i(LOG_TAG,"return with " + licenseStatusProviderStatus);

        return licenseStatusProviderStatus;
    }

    @Override
    public boolean refreshLicenseStatusAsync(Context context,
                                             LicenseCallback processLicenseStatusCallback,
                                             Object callbackCookie,
                                             boolean forceRefresh) {

        Log.i(LOG_TAG,"getLicenseStatusAsync");

        LicenseCheckTask t =  new LicenseCheckTask(context,this, callbackCookie, forceRefresh);
        t.execute(processLicenseStatusCallback);

        return true;
    }
}
