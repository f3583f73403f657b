/*
 * Listens for three system broadcasts and passes them to the LocksManager singleton. Screen-off
 * and screen-on are forwarded as false and true to onScreenStateChanged. After boot it only
 * obtains the singleton instance. Any other action is logged and ignored.
 */
package com.syvetra.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvetra.pandaavapi.utils.Log;

public class AppLockReceiver extends BroadcastReceiver {
	private static final String TAG="AppLockReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		Log.i(TAG,"onReceive with action " + action);

		// compareTo returning 0 means the action string is exactly equal to the system action
		// name.
		if (action.compareTo("android.intent.action.BOOT_COMPLETED") == 0) {
			Log.i(TAG, "Boot complete");

			// The returned instance is not used; the call is made only so the singleton exists
			// once the device has booted.
			LocksManager.getInstance();
		}
		else if (action.compareTo("android.intent.action.SCREEN_OFF") == 0) {

			LocksManager.getInstance().onScreenStateChanged(false);
		}
		else if (action.compareTo("android.intent.action.SCREEN_ON") == 0) {

			LocksManager.getInstance().onScreenStateChanged(true);
		}
		else {
			Log.i(TAG,"Unknown action " + action);
		}
	}
}
