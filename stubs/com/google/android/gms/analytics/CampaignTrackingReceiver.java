// Stand-in for Google Analytics' CampaignTrackingReceiver (not served): takes the install
// referrer broadcast; with no analytics server here, it keeps nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
