/*
 * Resets the device password through the device policy service, then locks the screen and reports
 * whether the reset succeeded.
 */
package com.syvetra.antitheft;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

public class DeviceLockManager {
	private static final String TAG="DeviceLockManager";
	String password;
	
	public DeviceLockManager(String value){
		this.password = value;
	}

    public boolean resetPasswordAndLock(){
        boolean devicePasswordReset=false;

    	DevicePolicyManager mDPM = (DevicePolicyManager)App.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mDPM != null) {
        	try {
                // A flags value of 0 sets the password with no extra reset options.
                devicePasswordReset = mDPM.resetPassword(password,0);
                Log.i(TAG, "password reset " + devicePasswordReset);
            } catch (Exception ex) {
                Log.exception(ex);
            }

            // The lock runs even when resetPassword threw or returned false, so the result
            // reflects only the reset.
            mDPM.lockNow();
        }

    	return devicePasswordReset;
    }
}
