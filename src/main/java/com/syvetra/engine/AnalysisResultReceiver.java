/*
 * Turns a scan result broadcast by AnalysisIntentService into stored events, notifications and,
 * for malware, a detection dialog. A result that is not flagged first has its app icon cached and
 * is then handled by classification. Unknown or goodware becomes a scanned-package event plus a
 * notification. Malware becomes a threat event named from the engine's malware info, followed by
 * analytics, a notification, the dialog and a wearable reload request. Other classifications get
 * only the icon caching. A flagged result puts the package into PendingAnalysisStore and shows a
 * scan-error notification.
 */
package com.syvetra.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syvetra.engine.datamodel.IResult;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.DialogFragmentActivity;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.MalwareEventInfo;
import com.syvetra.pandaav.eventstore.MalwareEventRecord;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.pandaavapi.datamodel.eResultClassification;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.PackageUtils;
import com.syvetra.utils.cache.CacheFactory;
import com.syvetra.wear.WearHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class AnalysisResultReceiver extends BroadcastReceiver
{
    private static final String TAG = "AnalysisResultReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if( intent.getAction().equals(AnalysisIntentService.ACTION_ANALYSIS_RESULT))
        {
            IResult result = intent.getParcelableExtra(AnalysisIntentService.EXTRA_RESULT_DATA);

            // A null extra, such as the one AnalysisIntentService sends after runScan, is ignored.
            if (result != null)
            {
                String packagename = result.getName();

                if (result.isFlagged() == false)
                {
                    PackageUtils.PackageData data = PackageUtils.getPackageData(context, packagename);

                    // The icon is cached under the package name; missing package data or a missing
                    // icon is only logged, and handling continues.
                    if( data!=null && data.icon!=null )
                    {
                        // Cache this icon for future use
                        CacheFactory.getDrawableCache(context).putDrawable(
                                packagename, data.icon);
                    }
                    else
                    {
                        Log.w(TAG,"No icon found in packagedata: "+packagename);
                    }

                    eResultClassification classification = result.getAnalysisResult().getClassification();

                    // Unknown is treated like goodware: both count as nothing found.
                    if (classification==eResultClassification.CLASS_UNKNOWN ||
                        classification==eResultClassification.CLASS_GOODWARE)
                    {
                        String appname = PackageUtils.getAppLabel(PackageUtils.getPackageManager(), packagename);

                        // There is nothing suspicious in this app.
                        EventDao eventdb = EventLogProvider.getInstance(context);

                        // add to the event database
                        MalwareEventInfo item = new MalwareEventRecord();
                        // Fields are reused here: the package name goes into the malware-name
                        // field and the app label into the sample-path field, while the
                        // package-name field holds the fixed string "0".
                        item.setPackageName("0");
                        item.setType(1);
                        item.setTime(CommonUtils.getCurrentTimeSeconds());

                        item.setError(3);
                        item.setDetectionId(0L);
                        item.setThreatStatus(0);
                        item.setMalwareName(packagename);
                        item.setSamplePath(appname);

                        eventdb.insertEvent(item);

                        PandaNotifications.showPackageScannedNotification(App.getAppContext(),appname);
                    }
                    else if (classification==eResultClassification.CLASS_MALWARE)
                    {
                        // The threat record maps the app label to path and the APK source
                        // directory to description, and the engine's detection id, category and
                        // type to source, action and flags.
                        ThreatEventRecord eventinfo = new ThreatEventRecord();

                        // Build the detection event
                        eventinfo.setHash("0");
                        eventinfo.setType(2);
                        eventinfo.setTime(CommonUtils.getCurrentTimeSeconds());

                        eventinfo.setSeverity(1);

                        eventinfo.setThreatName(packagename);

                        String appname = PackageUtils.getAppLabel(PackageUtils.getPackageManager(), packagename);
                        eventinfo.setPath(appname);

                        String filename = PackageUtils.getSourceDir(PackageUtils.getPackageManager(), packagename);
                        eventinfo.setDescription(filename);

                        int returnvalue = result.getAnalysisResult().getDetectionId();

                        String detectionname=null;

                        // The lookup takes a list of detection ids and returns Bundles. Only the
                        // first Bundle is read, and its detectionName is used only when its
                        // "result" int is 0; a null list, an empty list or a non-zero result
                        // leaves detectionname null.
                        ArrayList<Bundle> results = EngineFactory.getMalwareInfo(
                                App.getAppContext()).getMalwareInfo(
                                    new ArrayList<Integer>(Arrays.asList(returnvalue)), false);

                        if (results != null)
                        {
                            if (results.size() > 0 && results.get(0).getInt("result") == 0)
                            {
                                detectionname = results.get(0).getString("detectionName");
                            }
                        }

                        // Without a name the package-name field stays unset, and the notification
                        // below falls back to "Malware".
                        if( detectionname!=null )
                        {
                            eventinfo.setPackageName(detectionname);
                        }
                        eventinfo.setSource(result.getAnalysisResult().getDetectionId());
                        eventinfo.setAction(result.getAnalysisResult().getDetectionCategory());
                        eventinfo.setFlags(result.getAnalysisResult().getDetectionType());

                        eventinfo.setCount(1);
                        eventinfo.setStatus(1);


                        EventDao threatsdb = EventLogProvider.getInstance(context);
                        threatsdb.insertEvent(eventinfo);

                        // Label example: app "Notes", package com.example.notes and no detection
                        // name give "Notes - com.example.notes - ".
                        Analytics.sendEvent("Permanent_Protection", "Malware_Detected",
                                (appname != null ? appname : "NoName") + " - " + packagename + " - " +
                                        (detectionname!=null?detectionname:""));

                        // The installer tracker is sent only for non-system apps; its label uses
                        // NoName for a null or empty app label, whereas the event above checks
                        // only for null.
                        if( !PackageUtils.isSystemApp(PackageUtils.getPackageManager(),packagename))
                        {
                            String installPackage = PackageUtils.getInstallerPackageName(PackageUtils.getPackageManager(), packagename);

                            Analytics.sendTrackerEvent(Analytics.TrackerType.MARKET_DETECTED_TRACKER, "Market_Detected",
                                    installPackage != null ? installPackage : "null",
                                    (appname != null && !appname.isEmpty() ? appname : "NoName") + "_" + packagename);
                        }

                        PandaNotifications.showMalwareNotification(App.getAppContext(), eventinfo.getPath(),
                                detectionname == null ? "Malware" : detectionname);

                        // Pop up the malware detection dialog
                        Intent dialogintent = new Intent(context, DialogFragmentActivity.class);

                        dialogintent.putExtra("dialogType", "NewDetectionDialogFragment");
                        dialogintent.putExtra("packageName", packagename);
                        dialogintent.putExtra("detectionCode", result.getAnalysisResult().getDetectionId());
                        dialogintent.putExtra("appName", appname);
                        dialogintent.putExtra("threatType", 1);
                        dialogintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(dialogintent);

                        // Ask the wearables to reload
                        WearHelper.getInstance().sendReloadRequest();

                    }
                }
                else
                {
                    // The store may be null; the package is then not queued, but the error
                    // notification still shows.
                    PendingAnalysisStore store = PendingAnalysisStore.getInstance(App.getAppContext());
                    if( store!=null ) {
                        store.addPackage(packagename);
                    }

                    PandaNotifications.showPackageScanErrorNotification(App.getAppContext(), packagename);
                }
            }
        }
    }
}
