/*
 * Runs the signature-file update cycle through a single shared instance. startUpdate,
 * onConnectivityChanged and startUpdateCheck decide whether to check, based on settings, network
 * state and the time since the last check, then run performUpdate on a new thread while a wake
 * lock is held. performUpdate asks the CatalogProvider given to setCatalog for a catalog and
 * handles each known entry whose local copy is missing or dated differently: it downloads the
 * file, verifies its MD5 and sub-signatures, then hands it to the tech engine or to the in-app
 * purchase manager. The static updateInProgress flag stops checks from overlapping, and the static
 * lock object serialises whole runs. Progress goes out as local broadcasts before and after each
 * run and as a package-scoped broadcast on success, while per-file errors go to analytics.
 */
package com.syvetra.updater;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.engine.EngineFactory;
import com.syvetra.engine.EventManager;
import com.syvetra.engine.IAvEngine;
import com.syvetra.engine.TechEngineLoader;
import com.syvetra.http.HttpClientImpl;
import com.syvetra.inappg.PandaPurchaseBroker;
import com.syvetra.inappg.PandaPurchaseManager;
import com.syvetra.pandaav.PeriodicCheckManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.EventRecord;
import com.syvetra.pandaavapi.engine.IEventInterface;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.InternetUtils;
import com.syvetra.utils.SignatureFile;
import com.syvetra.utils.WakeLockManager;
import com.syvetra.utils.ZipUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/*
* Class that manages updates
*/
public class UpdateManager {
    /**
     * UPDATENOW_START and UPDATENOW_DONE are sent through LocalBroadcastManager, so only receivers
     * registered with it in this process see them; UPDATE_OK is sent with Context.sendBroadcast
     * limited to this app's package.
     */
    public static final String ACTION_UPDATENOW_START= "com.syvetra.updater.updatemanager.UPDATENOW_START";
    public static final String ACTION_UPDATENOW_DONE= "com.syvetra.updater.updatemanager.UPDATENOW_DONE";
    public static final String ACTION_UPDATE_OK= "com.syvetra.updater.updatemanager.UPDATE_OK";
    public static final String DIR_ENGINE="engine";
    public static final String DIR_UPDATES ="updates";
    public static final String DIR_TEMP ="temp";
    public static final String DIR_INAPP ="inApp";
    public static final String DIR_RSS="rss";
    public static final String DIR_APPLOCK ="appLock";
    public static final String DIR_CONFIG="config";
    public static final String DIR_PHONE_CALL_CONTROL="phoneCallControl";
    private static final String LOG_TAG = "UpdateManager";
    /**
     * Static and shared by all threads: startUpdateCheck sets it under the instance monitor before
     * the worker starts, and the worker clears it in a finally block, so a run that throws does
     * not leave later checks blocked.
     */
    private static boolean updateInProgress = false;
    public static int defaultIntervalMs=3600000;
    /**
     * Monitor held for the whole of performUpdate, so two runs never download or install signature
     * files at the same moment, even if updateInProgress is cleared through setUpdateInProgress
     * while a run is active.
     */
    private static Object lock = new Object();
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static UpdateManager instance=null;
    /**
     * Signature files this manager can install; hasSigfile matches catalog entries against it by
     * fileId and subtype. initSigfiles fills it once, at construction.
     */
    private ArrayList<Sigfile> sigfiles=null;
    private CatalogParser updateListener=null;
    private CatalogProvider catalog=null;

    /**
     * Per-file outcome inside performUpdate; each error value selects the analytics action sent
     * after the loop, and the OK values send nothing.
     */
    private enum UpdateResult {
        UPDATE_OK_FULL,
        UPDATE_OK_PATCH,
        UPDATE_ERR,
        UPDATE_ERR_NETWORK,
        UPDATE_ERR_BAD_SIGFILE
    };

    /**
     * Outcome record for one attempted catalog entry, with fileName holding the entry's internal
     * id; one is appended for every entry that needed an update, whatever its result.
     */
    private class PendingUpdate{
        public UpdateResult result;
        public String fileName;
    };

    /**
     * Known signature file kinds, each pairing a numeric type id with the same literal written as
     * a hex string; performUpdate compares a catalog entry's internalId against getHexId to choose
     * which installer to use.
     */
    public enum SigfileType {
        eAvTechSigfile(0x10000099,"0x10000099"),
        eAvTechJarSubsig(0x1D000100,"0x1D000100"),
        eInAppSigfile(0x10000097,"0x10000097"),
        eInAppSkuInfoSubsig(0x10000098,"0x10000098"),
        ;

        private int m_SigfileType;
        private String m_SigfileHexId;

        private SigfileType(int type, String hexId){
            m_SigfileType=type;
            m_SigfileHexId=hexId;
        }
        public int getTypeId() {
            return m_SigfileType;
        }
        public String getHexId() {
            return m_SigfileHexId;
        }
    };


    /**
     * Construction only builds the known sigfile list; the context is not stored.
     */
    private UpdateManager(Context context) {
        initSigfiles();
    }

    /**
     * Synchronized on the class, so concurrent first calls create exactly one instance; on later
     * calls the context argument has no effect.
     */
    public static synchronized UpdateManager getInstance(Context context)
    {
        if (instance==null)
        {
            instance=new UpdateManager(context);
        }
        return instance;
    }

    /**
     * Registers two installable files whose internal ids equal the hex ids of eAvTechSigfile and
     * eInAppSigfile, which are the two cases performUpdate knows how to install.
     */
    private void initSigfiles()
    {
        sigfiles=new ArrayList<Sigfile>();
        sigfiles.add(new Sigfile(0x20000, 0, "0x10000099"));
        sigfiles.add(new Sigfile(0x20000, 1, "0x10000097"));
    }

    /**
     * Linear search of the known list; a catalog entry counts only when both fields match. For
     * example, fileId 0x20000 with subtype 1 matches the second entry, while fileId 0x20000 with
     * subtype 2 matches none, so that entry is logged as up to date and skipped.
     */
    private boolean hasSigfile(int fileId, int subtype)
    {
        boolean ret=false;

        for (Sigfile sigfile:sigfiles)
        {
            if (sigfile.fileId==fileId && sigfile.subtype==subtype)
            {
                ret=true;
                break;
            }
        }

        return ret;
    }

    public void setUpdateListener(CatalogParser listener) {
        updateListener = listener;
    }

    public void setCatalog(CatalogProvider catalog)
    {
        this.catalog=catalog;
    }

    /*
    * Starts an update asynchronously. The update process publishes the broadcast intents
    * ACTION_UPDATENOW_START and ACTION_UPDATENOW_DONE, plus ACTION_UPDATE_OK on success
    * */
    public void startUpdate(){
        // Runs only when the white-mark configuration offers AV updates and automatic updates are
        // enabled. The worker thread releases the wake lock when its run ends; if startUpdateCheck
        // starts no thread, nothing else would release it, so it is released right here.
        if (canUpdate()) {
            WakeLockManager wakeLockMgr = WakeLockManager.getInstance(App.getAppContext());
            if (wakeLockMgr != null) {
                wakeLockMgr.acquireWakeLock();
                Log.i(LOG_TAG, "Wakelock acquired");
                if (!startUpdateCheck(App.getAppContext())) {
                    wakeLockMgr.releaseWakeLock();
                    Log.i(LOG_TAG, " Error calling updateSigfilesIntent. Wakelock released");
                }
            }
        }
    }

    public void onConnectivityChanged(Context context)
    {
        // isUpdateDisabledByConfig returns true once firstUpdateDone is set, so a connectivity
        // change triggers a check only before the first successful update, and only while no run
        // is active.
        boolean needUpdate=!isUpdateDisabledByConfig() && !updateInProgress;

        if (needUpdate) {
            boolean connected = InternetUtils.isNetworkConnected(App.getAppContext());
            ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network; that case is only
            // logged.
            if (networkInfo != null) {
                if (connected) {
                    // Only mobile and Wi-Fi connections start a check; other connected network
                    // types do nothing.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                        networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        Log.i(LOG_TAG, "Connection activated");
                        // Same wake lock handoff as in startUpdate: the worker releases the lock
                        // when it finishes, so it is released here only when no worker was
                        // started.
                        WakeLockManager wakeLockMgr = WakeLockManager.getInstance(context);
                        if (wakeLockMgr != null) {
                            wakeLockMgr.acquireWakeLock();
                            Log.i(LOG_TAG, "Wakelock acquired");
                            if (!startUpdateCheck(context)) {
                                Log.i(LOG_TAG, "Error launching update. Release wakelock");
                                wakeLockMgr.releaseWakeLock();
                            }
                        }

                    }
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                        networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    Log.i(LOG_TAG, "Connection deactivated");
                }
            } else {
                Log.i(LOG_TAG, "No network info");
            }
        }
        else
        {
            Log.i(LOG_TAG,"No need to launch update");
        }
    }

    /*
    * Launches an update check process on its own thread. Returns immediately
    * */
    public synchronized boolean startUpdateCheck(final Context context)
    {
        // The result is true only when a worker thread was started; false means a run is already
        // active or the check interval has not elapsed, and the caller must then release its own
        // wake lock.
        boolean ok=true;

        // The method is synchronized on the instance, so this test and the set below cannot
        // interleave between two callers of the singleton.
        if (!updateInProgress) {
            // Continues only when PeriodicCheckManager reports that getCheckInterval has passed
            // since the stored updateLastCheckDate.
            if (PeriodicCheckManager.isIntervalElapsed(PreferenceKeys.updateLastCheckDate, getCheckInterval(), 30L)) {
                updateInProgress = true;

                // The check time is stored before the run starts, so a run that fails or is not
                // allowed still counts as a check, and the next attempt waits a full interval.
                setLastCheckTimeNow(App.getAppContext());
                new Thread(new Runnable() {
                    public void run() {
                        boolean result;

                        // Sends the Definitions_Updated hit only when the
                        // updateCompleteAnalyticsPendingHit flag is set; it is sent before this
                        // run's START broadcast.
                        sendUpdateVersionHit();

                        Intent intent = new Intent();
                        intent.setAction(UpdateManager.ACTION_UPDATENOW_START);
                        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
                        Log.i(LOG_TAG,"Update_Start sent broadcast intent");


                        // The finally block clears updateInProgress and releases the caller's wake
                        // lock even if performUpdate throws; in that case the exception ends the
                        // thread, and neither DONE nor UPDATE_OK is sent.
                        try {
                            result = performUpdate(App.getAppContext());
                        } finally {
                            updateInProgress = false;
                            WakeLockManager wakeLockMgr = WakeLockManager.getInstance(App.getAppContext());
                            if (wakeLockMgr != null) {
                                wakeLockMgr.releaseWakeLock();
                            }
                        }

                        intent = new Intent();
                        intent.setAction(UpdateManager.ACTION_UPDATENOW_DONE);
                        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
                        Log.i(LOG_TAG, "Update_Done sent broadcast intent");

                        // Queues the one-day event through EventManager after every run that
                        // returns, whether it succeeded or not.
                        EventManager.startEventService(EventManager.createEventIntent(IEventInterface.eEventIdentifiers.OneDayEvent, null));

                        // UPDATE_OK is a normal broadcast restricted by setPackage, so it reaches
                        // ordinary receivers of this package, including manifest-declared ones,
                        // which the two local broadcasts do not reach.
                        if (result) {
                            intent = new Intent();
                            intent.setAction(UpdateManager.ACTION_UPDATE_OK);
                            intent.setPackage(App.getAppContext().getPackageName());
                            App.getAppContext().sendBroadcast(intent);
                            Log.i(LOG_TAG, "Update_Ok sent broadcast intent");
                        }

                    }
                }).start();
            }
            else
            {
                Log.i(LOG_TAG,"No need to perform update check");
                ok=false;
            }
        }
        else
        {
            Log.i(LOG_TAG,"No need to perform update check");
            ok=false;
        }

        return ok;
    }

    /**
     * A connection is always required. Before the first successful update any network is accepted;
     * after it, Wi-Fi is required unless updateOnlyWifi, which defaults to true, is turned off.
     * For example, with firstUpdateDone true and updateOnlyWifi true, a mobile-data connection
     * gives false.
     */
    private boolean isUpdateAllowed()
    {
        SettingsManager smgr = new SettingsManager(App.getAppContext());

        boolean firstUpdateDone= smgr.getConfigBoolean(PreferenceKeys.firstUpdateDone, false);

        boolean updateOnlyWifi = smgr.getConfigBoolean(PreferenceKeys.updateOnlyWifi, true);

        boolean allowUpdate = (CommonUtils.isNetworkConnected()
                &&
                (

                        !firstUpdateDone
                                ||
                                (!updateOnlyWifi)
                                ||
                                (
                                        (updateOnlyWifi) && (CommonUtils.isWifiConnected())
                                )
                )
        );

        return allowUpdate;
    }

    /**
     * Returns true when every entry was already up to date or at least one file was installed. It
     * returns false when updates are not allowed, when the catalog check fails, or when every
     * attempted file failed. For example, if the tech file installs but the in-app file fails to
     * download, the result is true and one Update_Communication_Error event is sent.
     */
    private boolean performUpdate(Context ctx)
    {
        boolean ret = false;
        // Holding the static lock serialises whole runs across threads, including their settings,
        // event-log and analytics writes.
        synchronized (lock) {
            //Get the catalog
            CatalogProvider.UpdateCheckResult updateStatus;
            ArrayList<PendingUpdate> pendingUpdate = new ArrayList<PendingUpdate>();

            Log.i(LOG_TAG,"doUpdate");

            // When updates are not allowed, nothing is recorded or reported and the result stays
            // false.
            if (isUpdateAllowed()) {
                // Blocking call to the provider given to setCatalog, which must be set before any
                // run. A non-OK status or a null catalog skips both the install loop and the
                // success bookkeeping.
                updateStatus = catalog.checkForUpdate();
                if (updateStatus.status == CatalogProvider.UpdateStatus.OK && updateStatus.catalog != null) {
                    // Parse the catalog and determine which signature files need to be updated
                    boolean needsUpdate = false;
                    // true once any signature file has been installed successfully
                    boolean anyUpdated = false;

                    for (Sigfile sigfile : updateStatus.catalog.sigfiles) {
                        // The local flag needsUpdate hides the method of the same name, which is
                        // the one called here; the flag records that at least one entry needed
                        // work.
                        if (hasSigfile(sigfile.fileId,sigfile.subtype) && needsUpdate(sigfile)) {
                            needsUpdate = true;

                            PendingUpdate pending = new PendingUpdate();
                            pending.fileName = sigfile.internalId;
                            // Starts as a general error, so any path that never sets a result,
                            // such as startUsingTech returning false or updateSigfile failing, is
                            // reported as Update_General_Error.
                            pending.result = UpdateResult.UPDATE_ERR;

                            // download the signature file
                            String localPath = CommonUtils.getUpdateFilePath(sigfile.internalId);
                            // On success, the downloaded file has passed the MD5 check and
                            // replaced the copy at localPath that needsUpdate just compared
                            // against.
                            if (downloadSigfile(sigfile, localPath)) {
                                Log.i(LOG_TAG,"sigfile downloaded ok to "+localPath);
                                //check the downloaded file integrity
                                if (isSigfileValid(localPath)) {
                                    if (sigfile.internalId.equals(SigfileType.eAvTechSigfile.getHexId())) {
                                        // Whenever startUsingTech returns true, stopUsingTech runs
                                        // in the finally block, even if getInstance or update
                                        // throws.
                                        if (TechEngineLoader.startUsingTech(true)) {
                                            try {
                                                TechEngineLoader techEngine = TechEngineLoader.getInstance(App.getAppContext());
                                                if (techEngine != null) {
                                                    if (techEngine.update(localPath)) {
                                                        pending.result = UpdateResult.UPDATE_OK_FULL;
                                                        anyUpdated = true;
                                                    } else {
                                                        Log.i(LOG_TAG,"Error updating sigfile");
                                                        pending.result = UpdateResult.UPDATE_ERR;
                                                    }
                                                } else {
                                                    Log.i(LOG_TAG,"Error getting technology instance");
                                                    pending.result = UpdateResult.UPDATE_ERR;
                                                }
                                            } finally {
                                                TechEngineLoader.stopUsingTech(true);
                                            }
                                        }
                                    } else if (sigfile.internalId.equals(SigfileType.eInAppSigfile.getHexId())) {
                                        // A temporary purchase manager is built only to install
                                        // the in-app sigfile and is disposed right after.
                                        PandaPurchaseManager inAppManager = new PandaPurchaseManager(null, new PandaPurchaseBroker(), "Unknown");
                                        if (inAppManager.updateSigfile(localPath)) {
                                            pending.result = UpdateResult.UPDATE_OK_FULL;
                                            anyUpdated = true;
                                        }
                                        inAppManager.dispose();
                                    }
                                } else {
                                    Log.i(LOG_TAG,"Sigfile integrity check failed");
                                    pending.result = UpdateResult.UPDATE_ERR_BAD_SIGFILE;
                                }
                            } else {
                                Log.i(LOG_TAG,"Error downloading file " + sigfile.internalId);
                                pending.result = UpdateResult.UPDATE_ERR_NETWORK;
                            }
                            // Every attempted entry is queued, including successes, so the
                            // analytics loop sees every outcome.
                            pendingUpdate.add(pending);

                        } else {
                            Log.i(LOG_TAG,"file " + sigfile.internalId + " up to date");
                        }
                    }
                    if (needsUpdate == false) {
                        // All files up to date
                        ret = true;
                    } else {
                        // With mixed results, the run still counts as successful if anything was
                        // installed.
                        ret = anyUpdated;
                    }
                } else {
                    Log.i(LOG_TAG,"New catalog not available");
                    ret = false;
                }

                // A successful run, including one where nothing needed updating, stores
                // lastUpdateTime in milliseconds, sets firstUpdateDone and inserts an event record
                // stamped in seconds. firstUpdateDone then changes the decisions made by
                // isUpdateAllowed and isUpdateDisabledByConfig.
                if (ret == true) {
                    SettingsManager mgr = new SettingsManager(App.getAppContext());
                    if (mgr != null) {
                        // Update last update date
                        mgr.setConfigLong(PreferenceKeys.lastUpdateTime, System.currentTimeMillis());
                        Log.i(LOG_TAG, "Last Update Time set to " + System.currentTimeMillis());

                        if (!mgr.getConfigBoolean(PreferenceKeys.firstUpdateDone, false)) {
                            // Set the first update done flag
                            mgr.setConfigBool(PreferenceKeys.firstUpdateDone, true);
                        }
                    }
                    //Insert update event
                    EventDao event = EventLogProvider.getInstance(App.getAppContext());
                    EventRecord record = new EventRecord();
                    record.setType(3);
                    record.setTime(CommonUtils.getCurrentTimeSeconds());
                    event.insertEvent(record);
                }

                // Report update errors to analytics
                for (PendingUpdate pending:pendingUpdate) {
                    String gaAction = "";
                    String gaLabel = "";
                    switch (pending.result) {
                        case UPDATE_ERR:
                            gaAction = "Update_General_Error";
                            gaLabel = pending.fileName;
                            break;
                        case UPDATE_ERR_NETWORK:
                            gaAction = "Update_Communication_Error";
                            gaLabel = pending.fileName;
                            break;
                        case UPDATE_ERR_BAD_SIGFILE:
                            gaAction = "Update_Bad_Sigfile_Error";
                            gaLabel = pending.fileName;
                            break;
                        case UPDATE_OK_PATCH:
                        case UPDATE_OK_FULL:
                        default:
                            gaAction="";
                            gaLabel="";
                            break;
                    }
                    if (gaAction.length() > 0) {
                        Analytics.sendEvent("Updates", gaAction, gaLabel);
                    }


                }
            }//isAllowed
        }
        return ret;
    }

    /*
    * returns true if an update is in progress
    * */
    public boolean isUpdateInProgress()
    {
        Log.i(LOG_TAG,"isUpdateInProgress "+updateInProgress);
        return updateInProgress;
    }

    /**
     * Returns true exactly when firstUpdateDone is set, which performUpdate does after its first
     * successful run; no other setting is read.
     */
    private boolean isUpdateDisabledByConfig()
    {
        boolean ret=false;

        SettingsManager smgr = new SettingsManager(App.getAppContext());
        boolean firstUpdateDone= smgr.getConfigBoolean(PreferenceKeys.firstUpdateDone,false);
        if (firstUpdateDone)
        {
            ret=true;
        }
        return ret;
    }

    /**
     * Synchronized on the same monitor as startUpdateCheck, so it cannot change the flag between
     * that method's test and its set.
     */
    public synchronized void setUpdateInProgress(boolean enabled)
    {
        updateInProgress=enabled;
    }

    /**
     * Compares the date inside the local copy at the update path with the catalog entry. A missing
     * or unloadable local file means an update is needed; a local file with no date, or with a
     * matching date, means no update. A local file dated differently from the entry gives true.
     */
    private boolean needsUpdate(Sigfile sigfile) {
        // Obtain the date of the signature file
        String downloadedSigfilePath = CommonUtils.getUpdateFilePath(sigfile.internalId);
        SignatureFile sigFile = new SignatureFile();
        boolean ret = true;

        if (sigFile.load(downloadedSigfilePath)) {
            Date d = sigFile.getSignatureDate();
            if (d == null || sigfile.isDateMatch(d)) {
                // No date or same date, no need to update
                ret = false;
            }
        }
        return ret;
    }

    private String rewriteHostToLocal(String url)
    {
        String newURL=url.replace("downloads.example","192.168.1.59");
        return newURL;
    }

    /**
     * Downloads to the temp path "downloaded", adding a .zip or .rar suffix for archives, and
     * checks the MD5 against the catalog. On success it moves the file at the unsuffixed temp path
     * to localUpdFilePath. It returns false on a null response, a non-200 status, a null content
     * path, a failed extraction, a hash mismatch, or a RAR archive.
     */
    private boolean downloadSigfile(Sigfile sigfile, String localUpdFilePath) {
        boolean ret = false;
        HTTPRequestIn httpRequestIn=new HTTPRequestIn();
        HTTPRequestOut httpRequestOut =null;
        HttpClientImpl client = new HttpClientImpl();

        httpRequestIn.command = HTTPRequestIn.RequestCommand.GET;
        httpRequestIn.resultContentType= HTTPRequestIn.ContentType.FILE;

        //Prepare Http Request
        httpRequestIn.URL = sigfile.getFullPath();
        httpRequestIn.resultDestinationPath = CommonUtils.getTempFilePath("downloaded");
        // With a suffix, the downloaded archive and its extracted file get different paths; with
        // NONE, the download is requested directly at the path the move step reads.
        switch (sigfile.getArchiveType()){
            case ZIP:
                httpRequestIn.resultDestinationPath += ".zip";
                break;
            case RAR:
                httpRequestIn.resultDestinationPath += ".rar";
                break;
            case NONE:
            default:
                break;
        }



        // Perform download
        httpRequestOut=client.makeRequestSync(httpRequestIn);
        // A null result is treated as a connectivity failure and leaves ret false.
        if (httpRequestOut==null)
        {
            Log.i(LOG_TAG,"Connectivity error");
        }
        else {
            if (httpRequestOut.HTTPresponse == HttpURLConnection.HTTP_OK) {
                if (httpRequestOut.contentFilePath != null) {
                    //Get the file checksum
                    if (sigfile.getArchiveType() == Sigfile.ArchiveType.NONE) {
                        if (checkIntegrity(sigfile, httpRequestOut.contentFilePath)) {
                            ret = true;
                        } else {
                            //Delete the downloaded file
                            File file = new File(httpRequestOut.contentFilePath);
                            if (file.delete()) {
                                Log.i(LOG_TAG, "corrupt file delete Ok");
                            } else {
                                Log.i(LOG_TAG, "failed to delete corrupt file");
                            }
                            ret = false;
                        }
                    } else if (sigfile.getArchiveType() == Sigfile.ArchiveType.ZIP) {
                        // Extracts to the unsuffixed temp path and hashes the extracted file, so
                        // for ZIP entries the catalog MD5 is compared against the content rather
                        // than the archive.
                        String extractPath = CommonUtils.getTempFilePath("downloaded");
                        String zipPath = ZipUtils.extractFile(httpRequestOut.contentFilePath, extractPath);
                        if (zipPath != null) {
                            if (checkIntegrity(sigfile, zipPath)) {
                                ret = true;
                            } else {
                                //Delete the downloaded file
                                File file = new File(zipPath);
                                if (file.delete()) {
                                    ret = false;
                                    Log.i(LOG_TAG, "corrupt file delete Ok " + zipPath);
                                } else {
                                    ret = false;
                                    Log.i(LOG_TAG, "failed to delete corrupt file " + zipPath);
                                }
                            }

                            // The archive is deleted whether or not the extracted file passed the
                            // check.
                            File file = new File(httpRequestOut.contentFilePath);
                            if (file.delete()) {
                                Log.i(LOG_TAG, "temporary file delete Ok " + httpRequestOut.contentFilePath);
                            } else {
                                Log.i(LOG_TAG, "failed to delete temporary file " + httpRequestOut.contentFilePath);
                            }

                        }
                    } else {
                        // RAR archives reach this branch as well, so a RAR download always leaves
                        // ret false.
                        Log.i(LOG_TAG, "Compression type not supported");
                    }
                }
            }
        }

        //Now we move the downloaded file to it's new destination. If there is something previous there, delete it
        if (ret)
        {
            // The source is always the unsuffixed temp path. Any existing file at the destination
            // is deleted first, because FileUtils.moveFile throws when the destination already
            // exists.
            File src=new File(CommonUtils.getTempFilePath("downloaded"));
            File dest=new File(localUpdFilePath);
            if (src!=null && dest!=null) {
                try {
                    boolean move=true;
                    if (dest.exists()) {
                        move=dest.delete();
                        if (move)
                        {
                            Log.i(LOG_TAG,"Current file deleted");
                        }
                    }
                    if (move)
                    {
                        FileUtils.moveFile(src, dest);
                    }
                    else
                    {
                        Log.i(LOG_TAG,"Error deleting current file");
                        // If the old copy cannot be deleted, the new download is discarded, the
                        // old file stays in place and the method returns false.
                        src.delete();//Delete the downloaded file
                        ret=false;
                    }
                } catch (IOException e) {
                    Log.exception(e);
                    ret=false;
                }
            }

        }
        return ret;
    }

    /**
     * Returns the result of verifySubSignatures; a file that fails to load counts as invalid.
     */
    private boolean isSigfileValid(String sigfilePath)
    {
        boolean ret=false;
        SignatureFile sigfile= new SignatureFile();

        if (sigfile.load(sigfilePath)) {
            ret = sigfile.verifySubSignatures();
        }
        return ret;
    }

    /**
     * Hashes the whole file with MD5 and compares the hex form with the catalog md5, ignoring
     * case, so uppercase and lowercase hex both match. A missing file gives false, and the stream
     * is closed in finally on every path.
     */
    private boolean checkIntegrity(Sigfile sigfile, String filePath)
    {
        FileInputStream fstream = null;
        try {
            fstream = new FileInputStream(filePath);
            byte[] hash = Crypto.CalcSign(fstream, "MD5");
            String integrity= CommonUtils.bytesToHex(hash);

            if (!integrity.equalsIgnoreCase(sigfile.md5))
            {
                Log.i(LOG_TAG,"Download integrity check failed");
                return false;
            } else {
                Log.i(LOG_TAG, "Download integrity check passed");
                return true;
            }
        }catch(FileNotFoundException e){
            Log.exception(e);
            return false;
        } finally {
            CommonUtils.closeQuietly(fstream);
        }
    }

    /**
     * Empties the updates directory without removing it; any exception, including one for a
     * missing directory, is only logged.
     */
    public static void clearDownloadDir()
    {
        try {
            FileUtils.cleanDirectory(new File(CommonUtils.getUpdatesDirPath()));
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Delegates to the catalog provider, so setCatalog must have been called first.
     */
    public String getCatalogVersion()
    {
        return catalog.getCatalogVersion();
    }

    public Date getCatalogDate()
    {
        return catalog.getCatalogDate();

    }

    /**
     * Reads the date stored in the installed tech sigfile; the result is null when the file cannot
     * be loaded or carries no date.
     */
    public Date getTechSigfileDate()
    {
        String sigfilePath= CommonUtils.getUpdateFilePath(SigfileType.eAvTechSigfile.getHexId());
        SignatureFile sigFile = new SignatureFile();
        Date sigfileDate=null;

        if (sigFile.load(sigfilePath)) {
            sigfileDate = sigFile.getSignatureDate();
        }

        return sigfileDate;
    }

    /**
     * Consumes the updateCompleteAnalyticsPendingHit flag by clearing it before the engine is
     * queried, so an exception below drops the hit instead of leaving it for the next run. It also
     * runs the engine's pending scans, and returns whether the flag was set.
     */
    private boolean sendUpdateVersionHit()
    {
        boolean hitSent = false;

        // Send update version hit
        SettingsManager settingsMgr = new SettingsManager( App.getAppContext());
        if (settingsMgr.getConfigBoolean( PreferenceKeys.updateCompleteAnalyticsPendingHit, false)) {
            hitSent = true;
            settingsMgr.setConfigBool( PreferenceKeys.updateCompleteAnalyticsPendingHit,false);
            Log.i(LOG_TAG, "Sending update version hit to analytics");
            try {
                IAvEngine engObject= EngineFactory.createEngine(App.getAppContext());
                // Fallback labels used when getEngineInfo returns null.
                String engVersion="unknown";
                String defsVersion="unknown";

                IAvEngine.ScanInfo info=engObject.getEngineInfo();
                if (info!=null)
                {
                    engVersion=info.engineVersion;
                    defsVersion=info.definitionsVersion;
                }

                engObject.runPendingScans();

                Log.i(LOG_TAG,"Sending analytics defs_updated hit with info: "+engVersion+"  "+defsVersion);

                Analytics.sendEvent("Updates", "Definitions_Updated", "Defs:" + defsVersion + " Eng:" + engVersion);
            } catch (Exception e) {
                Log.exception(e);
            }

        }

        return hitSent;
    }

    /**
     * Stores the value under updatePeriodicity; the next startUpdateCheck reads it through
     * getCheckInterval.
     */
    public void setCheckInterval(long intervalSeconds) {
        SettingsManager mgr = new SettingsManager(App.getAppContext());

        mgr.setConfigLong(PreferenceKeys.updatePeriodicity,intervalSeconds);
    }

    /**
     * Falls back to 3600 when no interval has been stored; PeriodicCheckManager compares it with
     * the last check time, which setLastCheckTimeNow stores in seconds.
     */
    public static long getCheckInterval() {
        long interval;
        // Read interval for periodic update check from settings, otherwise use default
        SettingsManager mgr = new SettingsManager(App.getAppContext());

        interval = mgr.getConfigLong( PreferenceKeys.updatePeriodicity,
                    3600L);

        return interval;
    }

    /**
     * Stores seconds, unlike lastUpdateTime, which performUpdate stores in milliseconds.
     */
    private void setLastCheckTimeNow(Context context) {
        // Get current time
        long currTimeSeconds = CommonUtils.getCurrentTimeSeconds();

        SettingsManager mgr = new SettingsManager(context);
        // Store current time as last check time.
        mgr.setConfigLong(PreferenceKeys.updateLastCheckDate, currTimeSeconds);
    }

    public static void setAutoUpdateEnabled(boolean state)
    {
        SettingsManager mgr = new SettingsManager( App.getAppContext());
        mgr.setConfigBool( PreferenceKeys.automaticUpdates, state);
    }

    /**
     * Defaults to true, so automatic updates stay on until setAutoUpdateEnabled(false) is called.
     */
    public static boolean isAutoUpdateEnabled()
    {
        SettingsManager mgr = new SettingsManager( App.getAppContext());
        return mgr.getConfigBoolean( PreferenceKeys.automaticUpdates, true);
    }

    /**
     * Both the white-mark HAS_AV_UPDATES capability and the auto-update setting must allow
     * updates. Of the entry points shown, only startUpdate checks this; onConnectivityChanged does
     * not.
     */
    public static boolean canUpdate()
    {

        return (WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_AV_UPDATES) &&
                UpdateManager.isAutoUpdateEnabled());
    }
}
