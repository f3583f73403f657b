/*
 * Listens for the connectivity-recovered broadcast and, when UpdateManager.canUpdate allows, hands
 * it to the UpdateManager singleton; other actions are only logged.
 */
package com.syvetra.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

public class UpdateManagerReceiver extends BroadcastReceiver{

	private final static String TAG = "UpdateManagerReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i(TAG, "UpdateManagerReceiver OnReceive");
		
		if( intent.getAction().equals("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED") ){
			
			Log.i(TAG, "Connectivity action intent");
			
			// canUpdate is checked first, so getInstance is not called when updating is not
			// allowed.
			if( UpdateManager.canUpdate() ){
				UpdateManager updateManager = UpdateManager.getInstance(App.getAppContext());
				updateManager.onConnectivityChanged(context);
			}
		}else{
			Log.i(TAG, "Unknown Intent " + intent.getAction());
		}
	}
}
