/*
 * Drives a threat-detection dialog for an installed app, a file or a folder. It fills a
 * ScanDialogState with button labels, icon and message, and turns lifecycle callbacks into
 * actions: onPause removes the threat, onResume adds an exclusion or cancels depending on
 * whitelistAllowed, and onDestroy cancels. Each path sets a result on the host activity and
 * finishes it: RESULT_FIRST_USER (1) when nothing was removed, RESULT_FIRST_USER+1 after a
 * removal, and RESULT_FIRST_USER+2 after an exclusion. The malware name is read from the engine
 * once synchronously and again asynchronously. App uninstalls complete in onActivityResult,
 * guarded by pendingDelete.
 */
package com.syvetra.antivirus.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.ActionExecutor;
import com.syvetra.pandaav.DrawableProvider;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.pandaavapi.engine.IMalwareInfo;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.engine.EngineFactory;
import com.syvetra.ui.base.BaseScreen;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.PackageUtils;
import com.syvetra.wear.WearHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dialog shown when a new possible threat is found.<br/>
 * The following types of possible threats are handled:
 * <ul>
 *  <li> Malware in packages
 *  <li> Malware in files
 *  <li> Malware in folders
 * </ul>
 */
public class DetectionDialogViewModel
        extends BaseScreen
        implements IMalwareInfo.IMalwareInfoListener
{
    private static final String TAG = "NewDetectionDialogViewModel";

    /**
     * Keys under which onCreate reads the detection from the restored state bundle; without a
     * bundle these fields keep their defaults.
     */
    public static final String EXTRA_APP_NAME = "APP_NAME";
    public static final String EXTRA_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String EXTRA_DETECTION_CODE = "DETECTION_CODE";
    public static final String EXTRA_THREAT_TYPE = "THREAT_TYPE";

    /**
     * Values of threatType; they choose the button label in populateView and the removal branch in
     * removeThreat.
     */
    public static final int THREAT_TYPE_APP = 1;
    public static final int THREAT_TYPE_FILE = 2;
    public static final int THREAT_TYPE_FOLDER = 3;

    /**
     * Request code for the system uninstall screen; onActivityResult ignores any other code.
     */
    private static final int REQUEST_CODE_DELETE_PACKAGE = 55;
    private Activity activity = null;
    private String appName;
    /**
     * For THREAT_TYPE_APP this is a package name; for file and folder threats it is used as the
     * filesystem path to delete, and in every case as the analytics label and the event threat
     * name.
     */
    private String packageName;
    /**
     * Shown until the engine returns a detection name for detectionCode.
     */
    private String malwareName = "Malware";
    private int detectionCode;
    private int threatType;
    private DialogFragment fragment = null;
    ScanDialogState bindings = null;

    /**
     * Whether the user may add the detection to the whitelist.
     */
    private boolean whitelistAllowed = true;
    /**
     * The software must know if the user has chosen to uninstall the detected threat<br/>
     * It will then start the uninstall activity and wait until completed
     */
    boolean pendingDelete = false;

    /**
     * Takes the activity from the fragment at construction, so the fragment must already be
     * attached, since getActivity returns null otherwise; every result and finish call goes
     * through this field.
     */
    public DetectionDialogViewModel(DialogFragment fragment) {
        activity = fragment.getActivity();
        this.fragment = fragment;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        Log.i(TAG, "Initialize() -> Enter");

        // get the view model
        bindings = new ScanDialogState();

        // Restored values must be in place before populateView, which reads threatType,
        // packageName, appName and detectionCode.
        if (savedInstanceState != null) {
            detectionCode = savedInstanceState.getInt(EXTRA_DETECTION_CODE);
            threatType = savedInstanceState.getInt(EXTRA_THREAT_TYPE);
            appName = savedInstanceState.getString(EXTRA_APP_NAME);
            packageName = savedInstanceState.getString(EXTRA_PACKAGE_NAME);
        }

        // Get safe exclusions setting, if its enabled the dialog will contain an additional btton
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
        // Read before populateView because it decides whether the secondary button whitelists or
        // cancels; it defaults to true when the setting is absent.
        whitelistAllowed = settingsManager.getConfigBoolean(PreferenceKeys.EXCLUSIONS_ENABLED, true);

        // link data, state and presentation layer
        bindings.onStart();
        resultData.set(bindings);
        // refresh the view
        populateView();

        Log.i(TAG,"Initialize() -> Exit");
    }

    @Override
    public void onStart() {
        Log.i(TAG,"Finalize() -> Enter");
        // bindings is only created in onCreate, so the null check covers onStart running before
        // it.
        if (bindings!=null) {
            bindings.onPause();
        }
        Log.i(TAG, "Finalize() -> Exit");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG,"onActivityResultCalled requestCode " + requestCode + " resultCode " + resultCode);
        boolean installed;

        // The uninstall screen's resultCode is not consulted; the outcome is decided by asking
        // whether the package is still installed.
        if (requestCode == REQUEST_CODE_DELETE_PACKAGE) {
            if (pendingDelete==true) {
                installed = PackageUtils.isPackageInstalled(packageName);

                Log.i(TAG,"Package is " +((installed == false) ? "not ":"") +"present on the device");
                if (installed == false){
                    // package removed
                    EventDao database = EventLogProvider.getInstance(activity);
                    // The record is built only to be passed to deleteEvent, with type 2, severity
                    // 1, status 2 and the package as threat name; file and folder removals use
                    // severities 2 and 3 with status 4.
                    ThreatEventRecord event = new ThreatEventRecord();
                    event.setType(2);
                    event.setSeverity(1);
                    event.setThreatName(packageName);
                    event.setStatus(2);
                    database.deleteEvent(event);

                    Log.i(TAG,packageName + "uninstalled");

                    // Analytics are sent only when the manager is enabled: the package name goes
                    // into the event bundle and the removal time, in seconds, is stored as a user
                    // property.
                    if (MarketingAnalyticsManager.getInstance().isEnabled()) {
                        Bundle bundle = new Bundle();
                        bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_PACKAGE_NAME.getLabel(), packageName);
                        MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_LAST_MALWARE_REMOVED_DATE, bundle);
                        // Store the date the latest malware removed date
                        MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_LAST_MALWARE_REMOVED_DATE.getLabel(),
                                CommonUtils.getCurrentTimeSeconds());
                    }

                    Intent i = new Intent();

                    activity.setResult(Activity.RESULT_FIRST_USER +1, i);
                    // Sends a reload request through WearHelper, as the file and folder removal
                    // paths also do after a successful delete.
                    WearHelper.getInstance().sendReloadRequest();
                } else {
                    Intent i = new Intent();
                    activity.setResult(Activity.RESULT_FIRST_USER, i);
                }
            } else {
                // Without pendingDelete no uninstall was started from this dialog, so the result
                // is the plain RESULT_FIRST_USER.
                Intent i = new Intent();
                activity.setResult(Activity.RESULT_FIRST_USER, i);
            }
            Log.i(TAG,"onActivityResult dismiss dialog");

            // Finishing happens whatever the outcome; pendingDelete is cleared afterwards, so a
            // later result for the same code is treated as not pending.
            activity.finish();

            pendingDelete = false;
        }
    }

    @Override
    public void onPause() {
        // Leaving the foreground is treated as the delete choice; removeThreat does the per-type
        // work.
        confirmDelete();
    }

    @Override
    public void onResume() {
        // Resuming finishes the dialog either way: with RESULT_FIRST_USER+2 after adding an
        // exclusion, or with RESULT_FIRST_USER after a cancel.
        if (whitelistAllowed) {
            whitelistPackage();
        } else {
            cancelDialog();
        }
    }

    @Override
    public void onDestroy() {
        // Destruction always reports a cancel, sending a Cancel analytics event and finishing the
        // activity.
        cancelDialog();

	}

    /**
     * Update the encapsulated data object
     */
    public void populateView() {

        // Stays empty when threatType matches no case, e.g. 0 after onCreate ran without a saved
        // bundle; the value 4 also gets the delete label.
        String positiveButtonText = "";
        // Update the changeable UI parameters
        switch (this.threatType) {
            case (THREAT_TYPE_APP):
                positiveButtonText = fragment.getString(R.string.uninstall_button);
                break;
            case (THREAT_TYPE_FILE):
            case (THREAT_TYPE_FOLDER):
            case 4:
                positiveButtonText = fragment.getString(R.string.delete_button);
                break;
        }

        bindings.progressVisible.set(false);
        bindings.primaryButtonVisible.set(true);
        bindings.primaryButtonText.set(positiveButtonText);
        // With exclusions allowed, the secondary button offers the whitelist and the cancel label
        // moves to extraText, shown through errorVisible; otherwise the secondary button is the
        // cancel button and that extra row is hidden.
        if (whitelistAllowed) {
            bindings.secondaryButtonVisible.set(true);
            bindings.secondaryButtonText.set(activity.getResources().getString(R.string.whitelist));
            bindings.errorVisible.set(true);
            bindings.extraText.set(activity.getResources().getString(R.string.cancel_button));
        }
        else {
            bindings.secondaryButtonVisible.set(true);
            bindings.secondaryButtonText.set(activity.getResources().getString(R.string.cancel_button));
            bindings.errorVisible.set(false);
        }
        // The icon is looked up by packageName, the same field that holds a path for file and
        // folder threats.
        bindings.appIcon.set(DrawableProvider.getPackageIcon(packageName, App.getAppContext()));

        // The message is set here with the current malwareName; the synchronous lookup below only
        // stores a name, and the text is rewritten when the asynchronous callback succeeds.
        updateMessage();

        queryMalwareName();
    }

    @Override
    public void onMalwareInfoRequestCompleted(
            int error,
            ArrayList<android.os.Bundle> results)
    {
        Log.i(TAG,"Malware info request completed");

        // Only a zero error and a non-null list are used, and only the first bundle is read,
        // matching the single code that was queried.
        if ((error == 0) &&
                (results != null)) {
            try {
                if (results.size() > 0) {
                    Bundle bundle = results.get(0);

                    // Bundle.getInt returns 0 when "result" is missing, so a bundle without that
                    // key counts as success here, unlike the synchronous path, which defaults to
                    // 1.
                    if (bundle.getInt("result") == 0) {
                        String localMalwareName = bundle.getString("detectionName");
                        if (localMalwareName != null) {
                            malwareName = localMalwareName;
                            updateMessage();
                        }
                    }
                }
            }
            catch(Exception e) {
                // Any exception while reading the bundle is logged, and the previous name and
                // message stay.
                Log.exception(e);
            }
        }
    }

    /**
     * The user has chosen not to delete
     * the malware detection. The dialog shall be finished.
     */
    private void cancelDialog() {

        Analytics.sendEvent(
                "Detection",
                "Cancel",
                packageName);

        // RESULT_FIRST_USER is also what onActivityResult reports when no package was removed.
        Intent i = new Intent();
        activity.setResult(Activity.RESULT_FIRST_USER, i);

        activity.finish();
    }

    /**
     * The user has decided to delete the detection.<br/>
     * For an app, Android will be called to start the uninstall process.<br/>
     * After the process has finished, the return value will be captured in
     * onActivityResult
     */
    private void confirmDelete()
    {

        Analytics.sendEvent(
                "Detection",
                "Delete",
                packageName);

        // The Delete event is recorded before removeThreat runs, so it is sent even when deletion
        // later fails.
        removeThreat();
    }

    /**
     * The user has decided to whitelist the detection.
     */
    private void whitelistPackage() {

        Analytics.sendEvent(
                "Detection",
                "Whitelist",
                packageName);

        // The exclusion is keyed by packageName and threatType, so a file or folder path is
        // excluded the same way as a package.
        ActionExecutor.addExclusion(
                packageName,
                threatType,
                App.getAppContext());

        Intent i = new Intent();
        activity.setResult(Activity.RESULT_FIRST_USER+2, i);

        activity.finish();
    }

    /**
     * Update the dialog message with the detected malware in this app.
     */
    private void updateMessage(){
        // The format string takes the malware name first and the app name second; appName is null
        // when no state was restored.
        String sMessage = String.format(
                activity.getResources().getString(R.string.malware_detected_dialog_text),
                malwareName,
                appName);

        bindings.messageText.set(sMessage);
    }

    /**
     * Query the engine for the malware name
     */
    private void queryMalwareName(){
        // first - synchronous call to query name
        IMalwareInfo malwareInfo = EngineFactory.getMalwareInfo(App.getAppContext());
        // A one-element list, e.g. [detectionCode]; both the synchronous and the asynchronous
        // requests use it, and only the first returned bundle is examined.
        ArrayList<Integer> queryList = new ArrayList<Integer>(
                Arrays.asList(Integer.valueOf(detectionCode)));
        ArrayList<Bundle> resultList = malwareInfo.getMalwareInfo(queryList, false);

        if ((resultList != null) &&
                (resultList.size() > 0)) {
            // extract result
            Bundle malwareInfoResult = resultList.get(0);
            // A missing "result" key defaults to 1 here, so only an explicit 0 accepts the name.
            if (malwareInfoResult.getInt("result", 1) == 0) {
                // get the malware info
                String localMalwareName = malwareInfoResult.getString("detectionName");
                if (localMalwareName != null) {
                    malwareName = localMalwareName;
                }
            }
        }

        // async call to overwrite possible malware info name changes
        Log.i(TAG, "Query malware name");
        // The listener is this object, so onMalwareInfoRequestCompleted receives the answer and
        // may replace malwareName.
        malwareInfo.getMalwareInfoAsync(
                queryList,
                true,
                this);
    }

    private void removeThreat() {
        Log.i(TAG, "neutral button onClick");
        // Set before branching so onActivityResult knows an uninstall was requested; the file and
        // folder paths finish here without waiting for a result.
        pendingDelete = true;

        if (this.threatType == THREAT_TYPE_APP) {
            // Uninstalling a package
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
            // Started from the fragment so the result comes back through onActivityResult with
            // REQUEST_CODE_DELETE_PACKAGE.
            fragment.startActivityForResult(intent, REQUEST_CODE_DELETE_PACKAGE);
        } else {
            // deleting a file or folder
            if (this.threatType == THREAT_TYPE_FILE) {
                File file=new File(packageName);

                // File.delete returns false rather than throwing when the path is missing or
                // cannot be removed, which leads to the toast.
                boolean deleted = file.delete();
                if (deleted == true) {
                    EventDao database = EventLogProvider.getInstance(activity);
                    ThreatEventRecord event = new ThreatEventRecord();
                    event.setType(2);
                    event.setSeverity(2);
                    event.setThreatName(packageName);
                    event.setStatus(4);
                    database.deleteEvent(event);
                    Log.i(TAG, packageName + "deleted");

                    Intent i = new Intent();
                    activity.setResult(Activity.RESULT_FIRST_USER +1, i);
                    WearHelper.getInstance().sendReloadRequest();
                } else {
                    String errorMessage =
                            String.format(fragment.getString(R.string.error_deleting_file),
                                    packageName);

                    // On failure no result is set here, so the activity finishes with whatever
                    // result was last set, RESULT_CANCELED if none.
                    Toast.makeText(activity, errorMessage,
                            Toast.LENGTH_SHORT).show();
                }
                Log.i(TAG,"setOnClickListener dismiss dialog");
                // The dialog closes whether or not the file was removed.
                activity.finish();
            } else if (this.threatType == THREAT_TYPE_FOLDER) {
                File folder=new File(packageName);

                // File.delete() removes only an empty directory, so the contents are removed first.
                // A folder that still has contents returns false and takes the error branch.
                boolean deleted = deleteRecursively(folder);
                if (deleted == true) {
                    EventDao database = EventLogProvider.getInstance(activity);
                    ThreatEventRecord event = new ThreatEventRecord();
                    event.setType(2);
                    // Same record as the file case except for severity 3.
                    event.setSeverity(3);
                    event.setThreatName(packageName);
                    event.setStatus(4);
                    database.deleteEvent(event);
                    Log.i(TAG, packageName + "deleted");

                    Intent i = new Intent();
                    activity.setResult(Activity.RESULT_FIRST_USER +1, i);
                    WearHelper.getInstance().sendReloadRequest();
                } else {
                    String errorMessage =
                            String.format(fragment.getString(R.string.error_deleting_file),
                                    packageName);

                    Toast.makeText(activity, errorMessage,
                            Toast.LENGTH_SHORT).show();
                }
                Log.i(TAG,"setOnClickListener dismiss dialog");
                activity.finish();
            }
        }
    }

    /**
     * Post-order walk: children are removed before their parent, and a child's failure is ignored;
     * only the result of deleting the given file is returned.
     */
    private static boolean deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable directory, so such input is
        // deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
