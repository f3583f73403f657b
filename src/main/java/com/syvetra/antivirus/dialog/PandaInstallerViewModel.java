/*
 * Drives a dialog that scans an APK before it reaches the system package installer, then lets the
 * install continue, asks for confirmation, or deletes the file according to the verdict. The
 * current step lives in the observable status field as an enum ordinal, and doStep is the only
 * method that changes it. Each step fills the shared ScanDialogState with the icon, message and
 * button texts to show. Entering SCANNING creates the engine with this object as listener. The
 * engine then calls onProgress, which submits the scan, then onResult with the verdict, then
 * onScanCompleted. onPause and onResume carry out the action for whichever step is current.
 */
package com.syvetra.antivirus.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.databinding.ObservableInt;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.engine.EngineFactory;
import com.syvetra.engine.IAvEngine;
import com.syvetra.engine.ScanListener;
import com.syvetra.engine.datamodel.ILocator;
import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;
import com.syvetra.engine.datamodel.LocatorContent;
import com.syvetra.engine.datamodel.LocatorFile;
import com.syvetra.pandaav.ActionExecutor;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.pandaavapi.datamodel.IAnalysisResult;
import com.syvetra.pandaavapi.datamodel.eResultErrorCode;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.ui.base.BaseScreen;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.ContentUriUtils;
import com.syvetra.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle overrides double as user actions here: onPause and onResume branch on the current
 * step, while onCreate builds the dialog state and starts scanning.
 */
public class PandaInstallerViewModel extends BaseScreen implements ScanListener{

    /**
     * Bundle key for the string form of the APK uri, parsed with Uri.parse in onCreate.
     */
    public static final String URI_PATH_KEY= "URI_PATH";
    /**
     * Bundle key for the int flags that continueInstall later sets on the install intent,
     * replacing any flags it already had.
     */
    public static final String INTENT_FLAGS_KEY="INTENT_FLAGS";
    private static final String TAG = "PandaInstallerViewModel";

    /**
     * Steps are stored in status by ordinal and read back through values(), so the ordinals must
     * stay consistent wherever status is read.
     */
    public enum InstallerStep {
        SCANNING,
        ERROR_GENERIC,
        ERROR_CONNECTION,
        ERROR_DELETING,
        IS_MALWARE,
        MALWARE_NOT_MANAGED,
        IS_CLEAN,
        CONFIRMATION,
        DELETED,
        DELETED_AUTOMATICALLY
    }

    /**
     * Installer packages preferred by continueInstall, compared case-insensitively against the
     * package names of the activities that resolve the install intent.
     */
    private static final ArrayList<String> KNOWN_INSTALLERS =
        new ArrayList<String>() {
            {
                // Default android installer
                add("com.android.packageinstaller");
                // Google based installer
                add("com.google.android.packageinstaller");
            }
    };

    //Observable fields
    public ObservableInt status = new ObservableInt(InstallerStep.SCANNING.ordinal());

    // Private fields
    private Uri uri =null;
    /**
     * Zero when the args lack INTENT_FLAGS_KEY, because Bundle.getInt returns 0 for a missing key.
     */
    private int intentFlags = 0;
    /**
     * Set only when an analysis finishes with ERRORCODE_OK; deleteApk and the severity check in
     * onResume read it, so they rely on onResult having reached that branch.
     */
    private ThreatEventInfo scanResult = null;
    private Activity activity = null;
    /**
     * Created in onCreate; every doStep branch writes into it, so doStep must not run before
     * onCreate.
     */
    ScanDialogState dialogState = null;
    /**
     * Created on entering SCANNING; it stays null when there is no connection, which
     * onScanCompleted allows for.
     */
    private IAvEngine engine = null;
    /**
     * Handler bound to the looper of the thread that builds this object; it is used only to delay
     * the clean-result install.
     */
    final Handler handler = new Handler();


    /**
     * Keeps the activity, which supplies resources for the step texts, launches the installer and
     * is finished when the dialog closes.
     */
    public PandaInstallerViewModel(Activity activity){
        this.activity = activity;
    }
    //----------------------------------------------------------
    // Implementation of BaseScreen methods
    //----------------------------------------------------------
    /**
     * Set dialog initial values and run the current step.
     */
    @Override
    public void onCreate(Bundle args){

        // Without args or a uri the flow still starts the scan; onProgress then finds uri null and
        // moves to ERROR_GENERIC.
        Log.i(TAG, "Initialize() -> Enter");

            // Obtain extras with the uri to install
            dialogState = new ScanDialogState();
            // Only a missing URI_PATH_KEY is reported here; INTENT_FLAGS_KEY is read only when a
            // uri is present.
            if ((args == null) || (!args.containsKey(URI_PATH_KEY))) {
                Log.e(TAG, "Error: No input data");
            }
            else{
                uri = Uri.parse(args.getString(URI_PATH_KEY));
                intentFlags = args.getInt(INTENT_FLAGS_KEY);
                Log.d(TAG, "Input data. Uri: " + uri + " Flags: " + intentFlags);
            }
            // The state is published through resultData before the first step runs, so the first
            // doStep writes into the state already shared with the view.
            dialogState.onStart();
            resultData.set(dialogState);


            // Start scanning
            doStep(InstallerStep.values()[status.get()]);


        Log.i(TAG, "Initialize() -> Exit");
    }

    /**
     * Calls onPause on the dialog state, not on this class, so the lifecycle name and the state
     * action differ.
     */
    @Override
    public void onStart(){

        Log.i(TAG, "Finalize() -> Enter");

            if (dialogState != null) {
                dialogState.onPause();
            }

        Log.i(TAG, "Finalize() -> Exit");
    }

    /**
     * Acts on the current step: both error steps continue the install without a verdict,
     * IS_MALWARE deletes at once when auto remove is on or else moves to CONFIRMATION,
     * CONFIRMATION records exclusions and installs, and the deletion steps only close. IS_CLEAN
     * and SCANNING fall through every branch and do nothing.
     */
    @Override
    public void onPause(){

        Log.i(TAG, "onAction1 with status: "+InstallerStep.values()[status.get()]);

            // Each branch is tested against status read at this moment, so a doStep call inside a
            // branch cannot also trigger a later branch.
            if (status.get() == InstallerStep.ERROR_GENERIC.ordinal()){
                // Install app
                continueInstall();
                // Close activity
                activity.finish();
            }
            else if (status.get() == InstallerStep.ERROR_CONNECTION.ordinal()){
                // Install app
                continueInstall();
                // Close activity
                activity.finish();
            }
            else if (status.get() == InstallerStep.ERROR_DELETING.ordinal()){
                // Close activity
                activity.finish();
            }
            else if (status.get() == InstallerStep.IS_MALWARE.ordinal()){
                // Delete directly when auto remove is active, else ask for confirmation

                if(new SettingsManager(App.getAppContext()).getConfigBoolean(PreferenceKeys.autoRemoveMalwareSdActive,
                                               false) == true) {
                    // Deletion goes through the stored threat record, so this branch needs
                    // scanResult set by onResult.
                    if (deleteApk()) {
                        doStep(InstallerStep.DELETED);
                    }
                    else{
                        doStep(InstallerStep.ERROR_DELETING);
                    }
                } else {
                    // Jump to confirmation step
                    doStep(InstallerStep.CONFIRMATION);
                }
            }
            else if (status.get() == InstallerStep.CONFIRMATION.ordinal()){
                // Install app

                // In case of malware add exclusions
                addExclusion();
                // addExclusion runs first, so the file is recorded as excluded before the
                // installer is started with it.
                continueInstall();

                activity.finish();
            }
            else if (status.get() == InstallerStep.DELETED.ordinal()){
                // Close activity
                activity.finish();
            }
            else if (status.get() == InstallerStep.DELETED_AUTOMATICALLY.ordinal()){
                // Close activity
                activity.finish();
            }
            else if (status.get() == InstallerStep.MALWARE_NOT_MANAGED.ordinal()){
                // Close activity
                activity.finish();
            }
    }
    /**
     * The second action for the current step: error steps close, IS_MALWARE deletes the file, and
     * CONFIRMATION goes back to MALWARE_NOT_MANAGED for severity 4 or to IS_MALWARE for any other
     * severity; other steps do nothing.
     */
    @Override
    public void onResume(){
        Log.i(TAG, "onAction2 with status: "+InstallerStep.values()[status.get()]);
            // Unlike onPause, the error branches here close without calling continueInstall, so
            // the APK is not installed.
            if (status.get() == InstallerStep.ERROR_GENERIC.ordinal()){
                // Close activity
                activity.finish();
            }
            else if (status.get() == InstallerStep.ERROR_CONNECTION.ordinal()){
                // Close activity
                activity.finish();
            }
            else if (status.get() == InstallerStep.IS_MALWARE.ordinal()){
                // Remove apk
                if (deleteApk()){
                    // DELETED here versus DELETED_AUTOMATICALLY from onResult differs only in the
                    // icon and message shown.
                    doStep(InstallerStep.DELETED);
                }
                else{
                    doStep(InstallerStep.ERROR_DELETING);
                }
            }
            else if (status.get() == InstallerStep.CONFIRMATION.ordinal()){
                // Check threat level
                if(scanResult.getSeverity() == 4)
                    doStep(InstallerStep.MALWARE_NOT_MANAGED);
                else
                doStep(InstallerStep.IS_MALWARE);
            }
        }


    //----------------------------------------------------------
    // Private Methods
    //----------------------------------------------------------
    /**
     * Depending of the next step, paint the UI for this step.
     * @param nextStep step to show
     */
    private void doStep (InstallerStep nextStep){
        // Logs the step being left, which is still in status because it is overwritten on the next
        // line.
        Log.i(TAG, "doStep with nextStep: "+nextStep+" previousStep: "+InstallerStep.values()[status.get()]);

        // status is set before the switch, so a nested doStep call inside a case overwrites it and
        // the final step is the nested one.
        status.set(nextStep.ordinal());
        // Each case sets every field of the dialog state it relies on; fields a case leaves
        // untouched keep the values of the previous step.
        switch (nextStep) {
            case SCANNING:
                dialogState.progressVisible.set(true);
                dialogState.primaryButtonVisible.set(false);
                dialogState.secondaryButtonVisible.set(false);

                // Check connectivity status.
                // If not connected -> show connection error
                // else
                //      start the engine with this as listener
                if(checkConnectivityStatus() == true){
                    // Create engine
                    engine = EngineFactory.createEngine(App.getAppContext());
                    // initEngine receives this object as listener, so onProgress, onResult and
                    // onScanCompleted are all driven by this engine.
                    if(!engine.initEngine(this, null)){
                        // Error opening engine
                        doStep(InstallerStep.ERROR_GENERIC);
                    }

                }
                else{
                    // With no connection no engine is created and the scan never starts.
                    doStep(InstallerStep.ERROR_CONNECTION);
                }
                break;

            // Reached from a user-confirmed deletion; only a close button is shown.
            case DELETED:
                dialogState.progressVisible.set(false);
                dialogState.primaryButtonVisible.set(true);
                dialogState.primaryButtonText.set(
                    activity.getResources().getString(R.string.panda_installer_close));
                dialogState.secondaryButtonVisible.set(false);
                dialogState.iconRes.set(R.drawable.safe_transparent);
                dialogState.messageText.set(
                    activity.getResources().getString(R.string.panda_installer_is_deleted));
                break;

            // Reached from onResult when auto remove deleted the file without asking; the message
            // joins the malware and deleted texts with the platform line separator.
            case DELETED_AUTOMATICALLY:
                dialogState.progressVisible.set(false);
                dialogState.primaryButtonVisible.set(true);
                dialogState.primaryButtonText.set(
                        activity.getResources().getString(R.string.panda_installer_close));
                dialogState.secondaryButtonVisible.set(false);
                dialogState.iconRes.set(R.drawable.malware_transparent);
                dialogState.messageText.set(
                        activity.getResources().getString(R.string.panda_installer_is_malware)+
                                System.getProperty("line.separator")+
                                activity.getResources().getString(R.string.panda_installer_is_deleted));
                break;

            case ERROR_DELETING:
                dialogState.progressVisible.set(false);
                dialogState.primaryButtonVisible.set(true);
                dialogState.primaryButtonText.set(
                        activity.getResources().getString(R.string.panda_installer_close));
                dialogState.secondaryButtonVisible.set(false);
                dialogState.iconRes.set(R.drawable.issue_transparent);
                dialogState.messageText.set(
                        activity.getResources().getString(R.string.panda_installer_is_error_deleting));
                break;

            // Two buttons: onPause either deletes, when auto remove is on, or asks for
            // confirmation, and onResume deletes.
            case IS_MALWARE:
                dialogState.progressVisible.set(false);
                dialogState.primaryButtonVisible.set(true);
                dialogState.primaryButtonText.set(
                    activity.getResources().getString(R.string.panda_installer_continue_no_secure));
                dialogState.secondaryButtonVisible.set(true);
                dialogState.secondaryButtonText.set(
                        activity.getResources().getString(R.string.panda_installer_delete));
                dialogState.iconRes.set(R.drawable.malware_transparent);
                dialogState.messageText.set(
                        activity.getResources().getString(R.string.panda_installer_is_malware));
                break;

                // The secondary text is set although the button stays hidden; only the close
                // button is shown.
                case MALWARE_NOT_MANAGED:
                dialogState.progressVisible.set(false);
                dialogState.primaryButtonVisible.set(true);
                dialogState.primaryButtonText.set(
                        activity.getResources().getString(R.string.panda_installer_close));
                dialogState.secondaryButtonVisible.set(false);
                dialogState.secondaryButtonText.set(
                        activity.getResources().getString(R.string.panda_installer_delete));
                dialogState.iconRes.set(R.drawable.malware_transparent);
                dialogState.messageText.set(
                        activity.getResources().getString(R.string.panda_installer_malware_not_managed));
                break;

            // No buttons are shown, so the step ends only through the delayed runnable.
            case IS_CLEAN:
                dialogState.progressVisible.set(false);
                dialogState.primaryButtonVisible.set(false);
                dialogState.secondaryButtonVisible.set(false);
                dialogState.iconRes.set(R.drawable.safe_transparent);
                dialogState.messageText.set(
                    activity.getResources().getString(R.string.panda_installer_is_clean));
                
                // Launch delayed runnable to continue the install
                Runnable launchRunnable = new Runnable() {
                    // Runs on the handler's looper about one second after the step is shown, so
                    // the clean verdict stays on screen before the installer opens.
                    public void run() {
                        Log.i(TAG, "doStep with clean result. Launch system and close activity");

                        // Install app
                        continueInstall();

                        // Close activity
                        activity.finish();
                    }
                };
                // Delay in milliseconds.
                handler.postDelayed(launchRunnable, 1000);

                break;

            // Shown after the user chose to go on with a malware file; onPause installs with
            // exclusions and onResume returns to the malware view.
            case CONFIRMATION:
                dialogState.progressVisible.set(false);
                dialogState.primaryButtonVisible.set(true);
                dialogState.primaryButtonText.set(
                    activity.getResources().getString(R.string.panda_installer_install));
                dialogState.secondaryButtonVisible.set(true);
                dialogState.secondaryButtonText.set(
                    activity.getResources().getString(R.string.panda_installer_do_not_install));
                dialogState.iconRes.set(R.drawable.issue_transparent);
                dialogState.messageText.set(
                    activity.getResources().getString(R.string.panda_installer_is_confirmation_with_malware));
                break;


            // Both buttons let the user continue without a verdict, via onPause, or close, via
            // onResume.
            case ERROR_GENERIC:
                dialogState.progressVisible.set(false);
                dialogState.primaryButtonVisible.set(true);
                dialogState.primaryButtonText.set(
                    activity.getResources().getString(R.string.panda_installer_continue_no_secure));
                dialogState.secondaryButtonVisible.set(true);
                dialogState.secondaryButtonText.set(
                        activity.getResources().getString(R.string.panda_installer_close));
                dialogState.iconRes.set(R.drawable.issue_transparent);
                dialogState.messageText.set(
                    activity.getResources().getString(R.string.panda_installer_is_error_generic));
                break;


            // Same buttons as ERROR_GENERIC, with the connection message instead.
            case ERROR_CONNECTION:
                dialogState.progressVisible.set(false);
                dialogState.primaryButtonVisible.set(true);
                dialogState.primaryButtonText.set(
                    activity.getResources().getString(R.string.panda_installer_continue_no_secure));
                dialogState.secondaryButtonVisible.set(true);
                dialogState.secondaryButtonText.set(
                        activity.getResources().getString(R.string.panda_installer_close));
                dialogState.iconRes.set(R.drawable.issue_transparent);
                dialogState.messageText.set(
                    activity.getResources().getString(R.string.panda_installer_is_error_connection));
                break;

            // Every enum value has its own case, so this branch only runs if a new step is added
            // without one.
            default:
                // Error
                break;

        }
    }


    private void openDownloadsFolder() {
        try{
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS));
            intent.setDataAndType(uri, "folder/*");
            activity.startActivity(intent);
        }
        catch(Exception E){
            Log.exception(E);
        }
    }

    /**
     * Abstracted method to continue the install
     */
    private void continueInstall(){
        // Sends the APK to a chosen installer activity instead of letting the system pick one;
        // when no suitable installer is found nothing is launched and the activity is still
        // finished by the caller.
        Log.i(TAG, "continueInstall: Install apk");

        // Get the installer that should handle the APK install intent
        String installer= null;

        // ACTION_VIEW with the APK MIME type is the intent that installer activities resolve.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri,
                        "application/vnd.android.package-archive");

        // When the package manager is unavailable the method returns without launching anything.
        PackageManager pckManager = PackageUtils.getPackageManager();

        if (pckManager != null) {
            List<ResolveInfo> resolveInfos = pckManager.queryIntentActivities(intent,
                    PackageManager.GET_RESOLVED_FILTER);

            String otherInstaller = null;
            String component = null;

            // Try to find a known installer
            for (int i = 0 ; (i < resolveInfos.size()) && (installer == null) ; i++){
                // A known installer stops both loops. Example: for resolved packages
                // [com.vendor.packageinstaller, com.google.android.packageinstaller], the first
                // entry becomes the fallback, and the second matches KNOWN_INSTALLERS, so the
                // Google installer and its activity name are used.
                for (int j = 0; (j < KNOWN_INSTALLERS.size()) && (installer == null); j++ ){
                    if (resolveInfos.get(i).activityInfo.packageName.equalsIgnoreCase(KNOWN_INSTALLERS.get(j))) {
                        installer = KNOWN_INSTALLERS.get(j);
                        component = resolveInfos.get(i).activityInfo.name;
                    }
                }

                // Reserve a possible installer in case a know install is not found
                if ((otherInstaller == null) &&
                        (resolveInfos.get(i).activityInfo.packageName.contains(".packageinstaller"))) {
                    // Only the first package whose name contains ".packageinstaller" becomes the
                    // fallback, and its activity name is kept in component together with it.
                    otherInstaller = resolveInfos.get(i).activityInfo.packageName;
                    component = resolveInfos.get(i).activityInfo.name;
                }

            }
            // The fallback may itself be null, in which case the launch below is skipped.
            if (installer == null){
                Log.e(TAG, "Not found a know installer. User other: "+otherInstaller);
                installer = otherInstaller;
            }

            try {
                // Launch the install
                Log.e(TAG, "Launch install package: " + installer);
                if (installer != null) {
                    // Replaces the intent's flags with those passed in the args.
                    intent.setFlags(intentFlags);
                    ComponentName name = new ComponentName(installer, component);
                    intent.setComponent(name);
                    activity.startActivity(intent);
                }
            }
            catch(Exception exc){
                // Any failure to start the installer is logged and swallowed, so the caller still
                // finishes the activity.
                Log.e(TAG,"Error installing app.");
            }
        }

    }

    /**
     * Abstracted method to delete the Apk
     */
    private boolean deleteApk(){
        // Result is true when ActionExecutor reports the file deleted; callers pick DELETED,
        // DELETED_AUTOMATICALLY or ERROR_DELETING from it.
        Log.i(TAG, "deleteApk: Delete apk");
        return ActionExecutor.deleteThreatFile(scanResult, App.getAppContext());
    }

    //----------------------------------------------------------
    // Implementation of ScanListener methods
    //----------------------------------------------------------

    @Override
    public void onScanCompleted(IScanStats stats, ScanStatus status) {

            // The engine is null only if SCANNING found no connection.
            Log.i(TAG, "onScanComplete");

            // Release engine
            if (engine != null) {
                Log.i(TAG, "releasing engine");
                // Calls runPendingScans on the engine once the scan completes.
                engine.runPendingScans();
                Log.i(TAG, "engine released");
            }

            // If still not answer -> is clean
            if (this.status.get() == InstallerStep.SCANNING.ordinal()) {
                // Only when no result moved the step away from SCANNING, so a completed scan with
                // no result is treated as clean, and a verdict already given by onResult is kept.
                doStep(InstallerStep.IS_CLEAN);
            }
        }

    /**
     * Turns one scan result into the next step: a null or failed analysis gives ERROR_GENERIC, a
     * flagged result gives ERROR_CONNECTION, a clean analysis gives IS_CLEAN, and a detection
     * gives one of the malware steps.
     */
    @Override
    public void onResult(IResult result) {

            Log.i(TAG, "onScanNotification");

            // The local IAnalysisResult below is also named scanResult and shadows the field, so
            // the field is reached through this.scanResult.
            if (result != null) {

                // Check connection error flag
                if (result.isFlagged() == false) {
                    // Connected OK proceed with scanning
                    IAnalysisResult scanResult = result.getAnalysisResult();
                    // Only an OK analysis stores the threat record; every other path leaves the
                    // field as it was.
                    if (scanResult.getErrorCode() == eResultErrorCode.ERRORCODE_OK) {

                        // Keep the threat info for later actions
                        this.scanResult = ThreatEventRecord.fromScanResult(result);


                        if (scanResult.isDetection()) {

                            reportResult(true, uri.getPath());

                            // Severity 4 goes straight to MALWARE_NOT_MANAGED and no deletion is
                            // offered.
                            if (this.scanResult.getSeverity() == 4){
                                doStep(InstallerStep.MALWARE_NOT_MANAGED);
                            }
                            else {

                                // Check if auto remove is active
                                if (new SettingsManager(App.getAppContext()).getConfigBoolean(
                                        PreferenceKeys.autoRemoveMalwareSdActive,
                                        false) == true &&
                                        this.scanResult.getSeverity() == 2) {
                                    // In auto remove go directly to malware case
                                    if (deleteApk()) {
                                        // Auto removal applies only to severity 2; every other
                                        // severity except 4 goes to IS_MALWARE and waits for the
                                        // user.
                                        doStep(InstallerStep.DELETED_AUTOMATICALLY);
                                    }
                                    else{
                                        doStep(InstallerStep.ERROR_DELETING);
                                    }
                                } else {
                                    doStep(InstallerStep.IS_MALWARE);
                                }
                            }
                        } else {

                            reportResult(false, uri.getPath());

                            doStep(InstallerStep.IS_CLEAN);
                        }
                    } else {
                        // Error
                        Log.i(TAG, "Analysis error " + (scanResult.getErrorCode() != null ?
                                scanResult.getErrorCode().name() : "null"));
                        // The error code is logged by name, or as "null" when absent.
                        doStep(InstallerStep.ERROR_GENERIC);
                    }
                }
                else{
                    // Connection error
                    Log.i(TAG, "Connectivity error");
                    // A flagged result is treated as a connection failure and skips the analysis
                    // entirely.
                    doStep(InstallerStep.ERROR_CONNECTION);
                }
            }
            else {
                // No response
                Log.i(TAG, "Error null response");
                // A null result is handled like a failed analysis.
                doStep(InstallerStep.ERROR_GENERIC);
            }
        }

    // When the engine is ready start actual scanning
    @Override
    public void onProgress(String path, int progress) {

        // The progress value is only logged; any call here starts a scan of the current uri.
        Log.i(TAG, "onEngineReady _scannerId " + progress);
        // Guards both a missing uri and a uri without a scheme, since the scheme decides the
        // locator below.
        if ((uri == null) || (uri.getScheme() == null)) {
            Log.e(TAG, "Error: No valid uri to scan");
            doStep(InstallerStep.ERROR_GENERIC);
            return;
        }
        Log.i(TAG, "uri "+ uri+" scheme "+uri.getScheme());

        // Add a task to scan a file
        ILocator scanLocator;

        // Content uris are resolved to a file path when the setting allows it, which is the
        // default; file and other schemes are scanned by path.
        if(uri.getScheme().equals("content")) {
            // Try to know if this uri references a file name to report it as a URI, and therefore
            // file based scannings can be detected
            if (new SettingsManager(App.getAppContext()).getConfigBoolean(PreferenceKeys.pandaInstallerExtractFileFromContent, true)==true) {
                Log.i(TAG, "onEngineReady() -> Try get filename from content");
                String path2 = ContentUriUtils.resolveFilePath(uri);
                // A null or empty path falls back to scanning the content uri string.
                if ((path2 != null)&&(!path2.isEmpty())){
                    // It is based on a file system file, let's report it as a uri
                    uri = Uri.parse("file://"+path2);
                    // Built from the rewritten uri, so the locator holds the resolved path.
                    scanLocator= new LocatorFile(uri.getPath());
                }else{
                    // It could not determine a file path for this content, so scan it
                    // using the uri string
                    scanLocator= new LocatorContent(uri.toString());
                }
            }else{
                Log.i(TAG, "onEngineReady() -> NOT get filename from content");
                scanLocator= new LocatorContent(uri.toString());
            }
        }else{
            // It is a file based uri, just report it as file name
            Log.i(TAG, "path getPath "+ uri.getPath());
            // Any scheme other than content lands here, not only file.
            scanLocator= new LocatorFile(uri.getPath());
        }
        // Passed as the second argument of scanFile together with an on-demand scan type.
        String output = "0";
        // The outcome arrives asynchronously through onResult and onScanCompleted.
        engine.scanFile(scanLocator, output, IAvEngine.ScanType.TYPE_ONDEMMAND);
    }

    /**
     * Only logs; it does not change the step.
     */
    @Override
    public void onPathScanned(String path) {
        Log.i(TAG, "onEngineAttached");
    }

    /**
     * Return true is there is an available connection
     */
    private boolean checkConnectivityStatus(){
        // Stays false unless there is an active network.
        boolean bRet = false;
        ConnectivityManager cm =
                (ConnectivityManager)App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Connecting counts as connected, so a link still being set up lets the scan start.
        bRet = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        Log.i(TAG, "checkConnectivityStatus return with "+bRet);

        return bRet;
    }

    /**
     * Runs just before installing a file the user confirmed; content uris get no exclusions at
     * all, because their path is not a file.
     */
    private void addExclusion() {

        Log.i(TAG, "Add exclusion "+uri.getPath());

        if (!uri.getScheme().equals("content")) {

            // Add exclusion by package name
            PackageInfo packageInfo = PackageUtils.getArchivePackageInfo(uri.getPath(),0);
            String packageName = null;
            if (packageInfo != null) {
                packageName = packageInfo.packageName;
                if ((packageName != null) && (!packageName.isEmpty())) {
                    // The package exclusion is added only when the APK's package name can be read
                    // and is not empty; the file path exclusion below is added either way.
                    ActionExecutor.addExclusion(packageName, 1, App.getAppContext());
                }
            }

            // Add exclusion by filename
            ActionExecutor.addExclusion(uri.getPath(), 2, App.getAppContext());
        }
        else{
            Log.i(TAG, "No exclusions supported for content scheme");
        }
    }

    /**
     * Sends a detection or clean event for the scanned APK; any exception is logged and swallowed,
     * so reporting never stops the step change that follows it.
     */
    private void reportResult(boolean detection, String path){

        try {
            // Reads the package info from the APK file itself; no event is sent when this or the
            // package manager is null.
            PackageInfo packageInfo = PackageUtils.getArchivePackageInfo(path, 0);

            String packageName = null;
            String appName = null;
            PackageManager packageManager = PackageUtils.getPackageManager();

            // Example: with no label and package name p, the event name is "NoName_p".
            if ((packageInfo != null) && (packageManager != null)) {

                if (packageInfo != null) {
                    packageName = packageInfo.packageName;
                    // To get the package icons or name it is necessary to set the source dir and to assign
                    // it to both the application source dir and the public source dir
                    packageInfo.applicationInfo.sourceDir = path;
                    packageInfo.applicationInfo.publicSourceDir = path;
                    appName = (String) packageInfo.applicationInfo.loadLabel(packageManager);
                }

                // The action is "Detected" for a detection and "Analyzed clean" otherwise, and the
                // path is sent as the last field.
                Analytics.sendEvent(Analytics.TrackerType.UNKNOWN_SOURCES_INSTALLER_PROTECTION,
                        detection ? "Detected" : "Analyzed clean",
                        (appName == null || appName.isEmpty() ? "NoName":appName) + "_" + packageName,
                        path);
            }
        } catch (Exception exception) {
                Log.exception(exception);
            }
        }
}
