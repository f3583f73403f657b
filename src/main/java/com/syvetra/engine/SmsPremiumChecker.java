/*
 * Inspects an installed package's requested permissions and its SMS_RECEIVED broadcast receivers
 * to sort it into an SMS-risk group, and reports that group to analytics. hasAllPermissions is the
 * shared test. classifySMSPackage builds on it and on a receiver-priority check, while
 * hasPermissions and hasHigherPriorityBroadcastReceiver expose the same kinds of checks for single
 * queries.
 */
package com.syvetra.engine;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.PackageUtils;

import java.util.List;

public class SmsPremiumChecker {

    private static final String TAG = "SMSPremiumProtection";

    /**
     * True only when every required permission appears in the requested list; the break counts
     * each required entry at most once. An empty required array returns true when
     * requestedPermissions is non-null; null package info or no requested permissions returns
     * false.
     */
    public boolean hasAllPermissions(PackageInfo pm,String packageName,String[] permissions)
    {
        if ((pm != null) &&
            (pm.requestedPermissions != null)
           )
        {
            int permissionsFound = 0;
            for (String permission : permissions)
            {
                for (String pi : pm.requestedPermissions)
                {
                    if (permission.compareTo(pi) == 0)
                    {
                        permissionsFound++;
                        break;
                    }
                }
            }

            if (permissionsFound == permissions.length)
            {
                return true;
            }
        }

        return false;
    }

    public boolean hasPermissions(String packageName,String[] permissions)
    {
        // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
        PackageInfo pm = PackageUtils.getPackageInfo(packageName,PackageManager.GET_PERMISSIONS);

        if (pm != null)
        {
            return hasAllPermissions(pm,packageName,permissions);
        }

        return false;
    }

    // Only the first SMS_RECEIVED receiver of the package is checked
    public boolean hasHigherPriorityBroadcastReceiver(String packageName,int expectedPriority)
    {
        Log.i(TAG, "hasHigherPriorityBroadcastReceiver package " + packageName + " priority " + expectedPriority);

        boolean retVal = false;
        Intent i = new Intent();
        i.setAction("android.provider.Telephony.SMS_RECEIVED");

        PackageManager pm = PackageUtils.getPackageManager();
        if (pm != null)
        {
            // Lists every receiver on the device for SMS_RECEIVED, across all packages.
            List<ResolveInfo> receivers = pm.queryBroadcastReceivers(i, 0);
            if (!receivers.isEmpty()) {

                Log.i(TAG, "Listing broadcast receivers");

                for (ResolveInfo receiver : receivers) {

                    Log.i(TAG, "Receiver " + receiver.toString());
                    Log.i(TAG, "Package " + receiver.activityInfo.packageName);

                    if (receiver.activityInfo.packageName.compareTo(packageName) == 0) {

                        // Equal priority counts as higher. Example: a receiver at 1000 with
                        // expected 1000 returns true, while 999 returns false.
                        if (receiver.priority >= expectedPriority) {

                            retVal = true;
                        }
                        break;
                    }

                }

                Log.i(TAG, "End of list");
            }
        }
        else
        {
            Log.d(TAG,"Invalid Package Manager");
        }

        Log.i(TAG, "hasHigherPriorityBroadcastReceiver returns " + retVal);
        return retVal;
    }

    public boolean isPremiumSMSNumber(String countryCode,String destination)
    {
        Log.i(TAG, "isPremiumSMSNumber " + destination + " country " + countryCode);

        boolean retVal = false;

        Log.i(TAG, "isPremiumSMSNumber retVal " + retVal);
        return retVal;
    }

    public void classifySMSPackage(String packageName)
    {
        // 0 Unknown Package
        // 1 SMS + Internet permissions
        // 2 Permissions + accounts, no SMS receiver
        // 3 Permissions + accounts + SMS receiver below priority 1000
        // 4 Permissions + accounts + SMS receiver with priority 1000 or higher
        // 5 SEND SMS permission only

        int type = 0; // Unknown
        String[] dangerousPermissions = {Manifest.permission.RECEIVE_SMS,
                                         Manifest.permission.INTERNET};
        String[] privacyPermissions = {Manifest.permission.GET_ACCOUNTS};
        String[] smsServicePermissions = {Manifest.permission.SEND_SMS};

        // Missing package info leaves type 0, which sends no analytics event.
        PackageInfo pm = PackageUtils.getPackageInfo(packageName,PackageManager.GET_PERMISSIONS);
        if (pm != null)
        {
            do
            {
                // Groups 1 to 4 nest: each needs the previous group's permissions, and the deepest
                // match wins.
                if (hasAllPermissions(pm,packageName,dangerousPermissions))
                {
                    type = 1;

                    PackageManager pmng = PackageUtils.getPackageManager();
                    // Without a package manager the type stays 1, even when account permissions
                    // are present.
                    if (pmng != null)
                    {
                        // PRIVACY
                        if (hasAllPermissions(pm,packageName,privacyPermissions)) {

                            type = 2;

                            Intent i = new Intent();
                            i.setAction("android.provider.Telephony.SMS_RECEIVED");

                            List<ResolveInfo> receivers = pmng.queryBroadcastReceivers(i, 0);
                            // Only the package's first receiver entry decides; if none belongs to
                            // the package, the type stays 2.
                            if (!receivers.isEmpty()) {
                                for (ResolveInfo receiver : receivers) {

                                    if (receiver.activityInfo.packageName.compareTo(packageName) == 0) {

                                        // Example: priority 1000 or above gives 4, while 999 gives
                                        // 3.
                                        if (receiver.priority >= 1000) {
                                            type = 4;
                                            break;
                                        }

                                        type = 3;
                                        break;
                                    }
                                }
                            }
                        }

                    }
                }

            }
            while (false);

            // SEND_SMS alone is checked only when no richer group matched, so a package already in
            // group 1 is not reported as 5.
            if ((type == 0) && (hasAllPermissions(pm,packageName,smsServicePermissions)))
            {
                type = 5;
            }
        }

        // Type 0 has no case, so unknown packages are logged but not reported.
        switch (type)
        {
            case 1:
                Analytics.sendEvent("SMS_Premium","Group_1",packageName);
                break;
            case 2:
                Analytics.sendEvent("SMS_Premium","Group_2",packageName);
                break;
            case 3:
                Analytics.sendEvent("SMS_Premium","Group_3",packageName);
                    break;
            case 4:
                Analytics.sendEvent("SMS_Premium","Group_4",packageName);
                break;
            case 5:
                Analytics.sendEvent("SMS_Premium","Group_5",packageName);
                break;
        }

        Log.i(TAG, "Package " + packageName + " type " + type);
        return;
    }
}
