/*
 * Acts as the engine's scan listener, turning scan callbacks into stored events, in-app
 * broadcasts, wear updates, analytics and a progress notification. A scan runs onProgress first,
 * which resets per-scan state and takes the scan ID, then onScanStart, then onResult for each
 * scanned item, then onScanCompleted. Each detection is written to the event log as it arrives. A
 * detection whose name could not be resolved is kept in pendingMalwareIds and looked up
 * asynchronously once the scan ends. The progress notification is created at start, updated as
 * result progress changes and finalized at completion, all through the progressNotification field.
 */
package com.syvetra.engine;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;
import com.syvetra.notifications.ContentConfig;
import com.syvetra.notifications.NotificationBuilderHolder;
import com.syvetra.notifications.NotificationContent;
import com.syvetra.notifications.NotificationTarget;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.ActionExecutor;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.ScanFragment;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.MalwareEventInfo;
import com.syvetra.pandaav.eventstore.MalwareEventRecord;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.pandaavapi.datamodel.eSampleType;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ContentUriUtils;
import com.syvetra.utils.PackageUtils;
import com.syvetra.wear.WearHelper;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/* *
 * DefaultScanClient will handle the main engine callbacks to provide the base functionality as the DAO insertion
 */
public class DefaultScanClient implements ScanListener {

    public static final String TAG = "ScanDefaultClient";
    /**
     * Scan identifier taken from the engine context; the broadcasts read it, and it is also
     * written into every stored detection and scan record. It starts as "0".
     */
    String  scanId = "0";
    /**
     * Decides only whether the broadcasts carry the scan ID extra; resetScanState clears this flag
     * but leaves scanId holding its last value, which saveScanStats and saveDetectionToDB still
     * read.
     */
    boolean hasScanId = false;
    /**
     * Detection IDs whose names the synchronous lookup did not return during this scan; being a
     * set, a threat seen many times is requested only once at completion.
     */
    private HashSet<Integer> pendingMalwareIds = new HashSet<>();
    /**
     * scanTypeCode maps this to the code stored with each detection; it defaults to on-demand.
     */
    private IAvEngine.ScanType  scanType=IAvEngine.ScanType.TYPE_ONDEMMAND;
    private SettingsManager settings=null;
    /**
     * Non-null only between a successful startProgressNotification and finishProgressNotification;
     * updates are skipped while it is null.
     */
    private NotificationBuilderHolder progressNotification = null;
    /**
     * Last percentage pushed to the notification, used to drop repeated updates with the same
     * value.
     */
    private int             lastProgress = 0;

    public DefaultScanClient()
    {
        // Read in onResult for the auto-remove switch and in saveDetectionToDB for the first-scan
        // flag.
        settings = new SettingsManager(App.getAppContext());
    }

    public void setScanId(String scanId)
    {
        this.scanId = scanId;
        // Marks the ID as set, so both broadcasts include it.
        hasScanId = true;
    }

    public void setScanType(IAvEngine.ScanType scanType)
    {
        // Must be set before results arrive, because saveDetectionToDB encodes it into each
        // detection.
        this.scanType = scanType;
    }

    /**
     * Called when a scan has been finished by any reason (completed,canceled,) to store the scan results
     * and notify the UI
     *
     * @param scanStats scan stats obtained from the scan
     */
    @Override
    public void onScanCompleted(IScanStats scanStats, ScanStatus scanStatus) {

        Log.i(TAG, "onScanComplete");
        // Saving status to DB depending on the result
        saveScanStats(scanStats,scanStatus);
        // Completion is broadcast with the status name; delivery is limited to this app's package.
        broadcastScanFinished(scanStatus);

        // Request the names of the detections that were not resolved during the scan
        if (pendingMalwareIds.size() > 0) {
            // Names missing at detection time are fetched here asynchronously with the flag set to
            // true. The request is made only when at least one ID is pending, and nothing here
            // waits for the answer.
            EngineFactory.getMalwareInfo(App.getAppContext()).getMalwareInfoAsync(new ArrayList<>(pendingMalwareIds), true, null);
        }

        // send notification to wear
        WearHelper.getInstance().onScanEnd(scanStats,scanStatus);

        // Update notification
        finishProgressNotification(scanStats,scanStatus);

    }

    /**
     * Called when a result is generated. This method will save the detection to the events table and will fire the action
     * depending on it.
     *
     * @param result Class containing the seek stats
     */
    @Override
    public void onResult(IResult result) {

        Log.v(TAG, "onScanNotification callback received");

        // send progress
        WearHelper.getInstance().onScanProgress(result);

        // Only detections are stored and may be auto-removed; clean results still feed wear
        // progress and the notification below.
        if (result.getAnalysisResult().isDetection())
        {
            // Asks the wearable side to reload, since a new detection is about to be stored.
            WearHelper.getInstance().sendReloadRequest();
            // Stored first so the returned record carries the severity and threat name that the
            // removal choice below needs.
            ThreatEventInfo ide = saveDetectionToDB(result);

            if (settings.getConfigBoolean(PreferenceKeys.autoRemoveMalwareSdActive,false))
            {
                // Severity here is the sample kind set in saveDetectionToDB. 2 (storage file) is
                // deleted as a file, and 4 (content) is deleted through its URI, which the threat
                // name holds. Packages (severity 1) match neither branch and are not auto-removed.
                if ((ide.getSeverity() == 2 ) ||
                    (ide.getSeverity() == 3 ))
                {
                    boolean ret = ActionExecutor.deleteThreatFile(ide,App.getAppContext());
                    Log.d(TAG,"onScanNotification: AutoDelete SD Malware is active. The detection is a file so we remove without user intervention. Result: "+ret);
                }
                else if (ide.getSeverity() == 4 )
                {
                    // Content
                    boolean deleted = ContentUriUtils.deleteContent(Uri.parse(ide.getThreatName()));
                    Log.d(TAG,"onScanNotification: AutoDelete SD Malware is active. The detection is a file so we remove without user intervention. Result: "+deleted);
                }
            }

        }

        // Runs for every result, detection or not; updateProgressNotification filters out repeated
        // equal percentages.
        updateProgressNotification(result.getProgress());
    }

    /**
     * Called when the engine is sucessfully connected and ready to seek
     */
    @Override
    public void onProgress(String scanContext, int clientId) {
        Log.d(TAG, "onEngineReady callback received. ClientId " + clientId + " Scan ID: " + (scanContext == null?"null":scanContext));
        // Clears per-scan state before the new scan: the scan-ID flag and any name lookups still
        // pending from the previous scan.
        resetScanState();
        // A null context leaves hasScanId false, so the broadcasts omit the scan ID.
        if (scanContext != null) {
            try {
                setScanId(scanContext);
                Log.d(TAG,"onEngineReady: ScanId: "+scanContext);
            }catch (Exception e){
                Log.e(TAG, "onEngineReady: _clientContext is not null but not a scanId either!");
                Log.exception(e);
            }

        }
    }

    @Override
    public void onPathScanned(String pcPath){
        Log.i(TAG, "onEngineAttached");
    }

    public void onScanStart() {
        Log.d(TAG, "onScanStart. Scan ID: "+(hasScanId==false?"not set":scanId));

        // Save FirstScanStart to true on a scan start
        SettingsManager settings = new SettingsManager(App.getAppContext());
        // Records that a scan has started at least once; firstScanDone is set separately when a
        // scan finishes.
        settings.setConfigBool(PreferenceKeys.firstScanStart, true);
        broadcastScanStarted();
        // Started after the broadcast; the notification is not created when the white-mark flag is
        // off.
        startProgressNotification();
    }

    /**
     * Send an Intent to register the scan has been finished
     * Package should be sent to avoid unauthorized listeners to get info sent from this intent
     * @param scanResult ScanFinish result
     */
    private void broadcastScanFinished(ScanStatus scanResult)
    {
        Log.d(TAG, "onScanComplete callback received. Result: " + scanResult.toString());

        final Intent intent = new Intent();
        intent.setAction("com.syvetra.engine.EVENT_SCAN_FINISHED");
        intent.setPackage(App.getAppContext().getPackageName());
        // The status is sent as the enum's string form, so receivers compare names rather than
        // ordinals.
        intent.putExtra("com.syvetra.engine.EVENT_PARAM_SCAN_RESULT",scanResult.toString());
        if (hasScanId)
        {
            intent.putExtra("com.syvetra.engine.EVENT_PARAM_SCANID",scanId);
        }
        App.getAppContext().sendBroadcast(intent);
    }

    /**
     * Send an Intent to notify the scan has been started
     * Package should be set to avoid unauthorized listeners to get info sent from this intent
     */
    private void broadcastScanStarted()
    {
        final Intent intent = new Intent();
        intent.setAction("com.syvetra.engine.EVENT_SCAN_STARTED");
        intent.setPackage(App.getAppContext().getPackageName());
        if (hasScanId)
        {
            intent.putExtra("com.syvetra.engine.EVENT_PARAM_SCANID",scanId);
        }

        App.getAppContext().sendBroadcast(intent);
    }

    /**
     * Create a ScanRecord object and added to the ScanStore
     * @param scanStats scan stats to be stored
     * @param scanResult Boolean that indicates if the scan was completed or not
     */
    private void saveScanStats(IScanStats scanStats, ScanStatus scanResult)
    {
        // Result code stored in the record: 0 for completed or any other status, 1 for cancelled,
        // 2 for network error. Example: SCAN_CANCELLED gives 1.
        int scanType = 0;
        Boolean scanCancelled = (scanResult == ScanStatus.SCAN_CANCELLED);
        Boolean scanNetError = (scanResult == ScanStatus.SCAN_COMPLETED_ERR_NETWORK);
        String scanPkg = scanId;

        if (scanCancelled)
        {
            scanType = 1;
        }
        else if (scanNetError)
        {
            scanType = 2;
        }


        // Arguments land by position: scanId becomes the package name, 1 the error, files detected
        // the detection ID, the result code the threat status, and getBytesScanned minus
        // getEndTime the event ID.
        saveScanRecord(scanPkg,1,scanStats.getFilesDetected(),scanType,scanStats.getBytesScanned()-scanStats.getEndTime());

        // Signal in configuration that the first scan has been finished
        SettingsManager settings = new SettingsManager(App.getAppContext());
        // Set on every completion, cancels included, which ends the installer tracking in
        // saveDetectionToDB for all later scans.
        settings.setConfigBool(PreferenceKeys.firstScanDone, true);
        settings.setConfigLong(PreferenceKeys.firstScanDoneTime, System.currentTimeMillis());
    }

    private void resetScanState()
    {
        hasScanId = false;
        // Clearing here keeps a previous scan's unresolved IDs out of this scan's completion
        // lookup.
        pendingMalwareIds.clear();
    }


    /**
     * Builds one scan-summary event of type 1, stamped with the current time in seconds, and
     * inserts it into the event log. Each value goes into the setter it is passed to, whatever the
     * parameter name says.
     */
    private void saveScanRecord(String scanContext,int scanType,long durationMillis,int scanResult,long filesScanned){

        EventDao eventDao = EventLogProvider.getInstance(App.getAppContext());
        MalwareEventInfo mev = new MalwareEventRecord();
        mev.setPackageName(scanContext);
        mev.setType(1);
        mev.setTime(CommonUtils.getCurrentTimeSeconds());
        mev.setError(scanType);
        mev.setDetectionId(durationMillis);
        mev.setThreatStatus(scanResult);
        mev.setEventId(filesScanned);
        eventDao.insertEvent(mev);

    }

    /**
     * Builds and inserts one detection event of type 2 and returns it with its database ID set.
     * Severity encodes the sample kind: 1 package, 2 storage file, 4 content. The detection name
     * is resolved synchronously; if that fails, the ID waits in pendingMalwareIds.
     */
    private ThreatEventInfo saveDetectionToDB(IResult aResult){

        Log.d(TAG, "saveDetectionToDB. Saving detection to DB");
        String name = null;
        PackageManager pm = PackageUtils.getPackageManager();
        ThreatEventInfo ide = new ThreatEventRecord();
        // The scan ID goes into the hash field, linking the detection to its scan.
        ide.setHash(scanId);

        Log.i(TAG, "saveDetectionToDB: Threat detected: "+aResult.getName());

        if (aResult.getSampleType() == eSampleType.SAMPLE_TYPE_PACKAGE){
            ide.setSeverity(1);
            ide.setThreatName(aResult.getName());
            // For packages, the threat name is the package name, the path holds the app label, and
            // the description holds the APK source directory.
            name = PackageUtils.getAppLabel(pm, aResult.getName());
            ide.setPath(name);
            ide.setDescription(PackageUtils.getSourceDir(pm, aResult.getName()));

            // Until a first scan has finished, detected non-system apps are reported together with
            // their installer. Example: an empty label, a null installer and package
            // com.example.app send source "null" and "NoName_com.example.app".
            if (settings.getConfigBoolean(PreferenceKeys.firstScanDone, false) != true)
            {
                // First scan not done yet. Track where this package was installed from
                if (pm!=null)
                {
                    if (!PackageUtils.isSystemApp(pm, aResult.getName()))
                    {
                        String src = PackageUtils.getInstallerPackageName(pm, aResult.getName());
                        if (src == null)
                        {
                            src = "null";
                        }

                        if ((name == null) || (name.isEmpty()))
                        {
                            name = "NoName";
                        }
                        Analytics.sendTrackerEvent(Analytics.TrackerType.MARKET_DETECTED_TRACKER,
                                "Market_Detected",
                                src,
                                name+"_"+aResult.getName());
                    }
                }
            }

        }else if (aResult.getSampleType() == eSampleType.SAMPLE_TYPE_SDFILE){
            ide.setSeverity(2);
            name = aResult.getName();
            ide.setThreatName(name);
            String src = "null";
            // Reads the file as an APK archive; its package name, when present and non-empty,
            // becomes the reported source.
            PackageInfo pInfo = PackageUtils.getArchivePackageInfo(name,0);
            if ((pInfo != null) && (pInfo.packageName != null) && (pInfo.packageName.isEmpty() == false))
            {
                src = pInfo.packageName;
            }

            Analytics.sendTrackerEvent(Analytics.TrackerType.MARKET_DETECTED_TRACKER,
                    "Storage_Detected",
                    src,
                    name);
        }else if (aResult.getSampleType() == eSampleType.SAMPLE_TYPE_CONTENT) {
            // Content
            ide.setSeverity(4);
            ide.setThreatName(aResult.getName());
        }

        Analytics.sendEvent("Detection","Detected",aResult.getName()+" - ");

        ide.setType(2);
        ide.setTime(CommonUtils.getCurrentTimeSeconds());
        // Content detections start with status 5, all others with status 1.
        if (ide.getSeverity() != 4) {
            ide.setStatus(1);
        }else{
            ide.setStatus(5);
        }
        int detectionId = aResult.getAnalysisResult().getDetectionId();
        ide.setSource(detectionId);
        ide.setAction(aResult.getAnalysisResult().getDetectionCategory());
        ide.setFlags(aResult.getAnalysisResult().getDetectionType());
        // Scan type code goes into the count field: on-demand 2, scheduled 3, anything else 1.
        ide.setCount(scanTypeCode(scanType));


        // name is reused for the malware name, since the package label has already been stored.
        name = null;
        // Synchronous lookup of a single ID; it passes false, unlike the asynchronous call made at
        // completion.
        ArrayList<Bundle> res = EngineFactory.getMalwareInfo(App.getAppContext()).getMalwareInfo(new ArrayList<>(
                Arrays.asList(detectionId) ),false);

        if ((res != null) && (res.size() > 0))
        {
            Bundle data = res.get(0);
            int ret = data.getInt("result");

            // A result of 0 marks a successful lookup; any other value, an empty list or null
            // leaves the name unresolved.
            if (ret == 0)
            {
                name = data.getString("detectionName");
            }
        }

        if (name != null)
        {
            ide.setPackageName(name);
        }
        else
        {
            // Queued for the batch lookup in onScanCompleted; the event is stored now without a
            // name.
            pendingMalwareIds.add(detectionId);
        }

        // The insert's return value becomes the record ID, which the caller receives along with
        // the record.
        ide.setId(EventLogProvider.getInstance(App.getAppContext()).insertEvent(ide));

        return ide;
    }

    /**
     * Example: TYPE_SCHEDULED returns 3, and any type without a case keeps the default 1.
     */
    private int scanTypeCode(IAvEngine.ScanType type){
        int ret = 1;
        switch (type){
            case TYPE_ONDEMMAND:
                ret = 2;
                    break;
            case TYPE_SCHEDULED:
                ret = 3;
                    break;
        }
        return ret;
    }

    private void startProgressNotification()
    {
        try {
            WhiteMarkHelper.getInstance();
            // The notification exists only when the white-mark configuration enables it; otherwise
            // progressNotification stays null and later updates and the finish step do nothing.
            if (WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_SCAN_PROGRESS_NOTIFICATION)) {
                // Reset so that the first result's progress is sent unless it is 0.
                lastProgress = 0;
                NotificationBuilderHolder notification = new NotificationBuilderHolder();
                notification.isVisible = false;
                notification.flags = 0;
                notification.id = 100;

                NotificationContent content = new NotificationContent();
                // The priority field takes the numeric ID of the scan-progress notification entry.
                content.priority = PandaNotifications.NotificationId.scanProgressNotificationId.getId();
                notification.content = content;

                ContentConfig config = new ContentConfig();
                config.titleRes = R.string.scan_progress_notification_title;
                config.textRes = R.string.scan_progress_notification_text;
                config.largeIcon = R.drawable.notification_large;
                config.smallIcon = R.drawable.notification_small;
                config.autoCancel = false;
                config.showProgress = true;

                content.contentConfig = config;

                NotificationTarget target = new NotificationTarget();
                // Tapping opens MainActivity on its scan view.
                target.targetClass = MainActivity.class;
                target.showType = MainActivity.ShowType.SCAN;
                target.useTaskStack = false;

                content.target = target;

                // Keeps the returned holder, which later updates and the final stop act on.
                progressNotification = PandaNotifications.startProgressNotification(notification);
            }
        }
        catch(Exception e)
        {
            // Failures are only logged, so a notification problem does not interrupt the scan
            // callbacks.
            Log.exception(e);
        }
    }

    private void updateProgressNotification(int progress)
    {
        try {
            // Example: five results in a row at 40 trigger one update, and a change to 41 triggers
            // the next.
            if ((progressNotification != null) && (progress != lastProgress)) {
                PandaNotifications.updateProgressNotification(progressNotification, progress);
                lastProgress = progress;
            }
        }
        catch(Exception e)
        {
            Log.exception(e);
        }
    }


    private void finishProgressNotification(IScanStats stats,ScanStatus status)
    {
        try {
            if (progressNotification != null) {
                // Reuses the running notification's config, switching it to the completed texts
                // and letting a tap dismiss it.
                ContentConfig config = progressNotification.content.contentConfig;

                config.titleRes = R.string.scan_progress_notification_completed_title;
                config.textRes = R.string.scan_progress_notification_completed_text;
                config.autoCancel = true;
                config.subText = App.getAppContext().getString(R.string.scan_progress_notification_completed_title)+" "+
                                     App.getAppContext().getString(R.string.scan_progress_notification_completed_text);

                Bundle extras = new Bundle();
                // These extras make the target open ScanFragment in analysis-result mode, adding
                // the stats and the status ordinal when they are non-null.
                extras.putInt(ScanFragment.ARG_INIT_STATUS, ScanFragment.ScreenMode.ANALYSIS_RESULT.ordinal());

                if (stats != null){
                    extras.putParcelable(ScanFragment.ARG_SCAN_STATS, stats);
                }
                if (status != null) {
                    extras.putInt(ScanFragment.ARG_SCAN_RESULT, status.ordinal());
                }

                progressNotification.content.target.showTypeParams = extras;

                PandaNotifications.stopProgressNotification(progressNotification);

                lastProgress = 0;
                // Cleared so that progress updates arriving after completion are ignored and a new
                // scan starts its own notification.
                progressNotification = null;
            }
        }
        catch(Exception e)
        {
            Log.exception(e);
        }
    }
}
