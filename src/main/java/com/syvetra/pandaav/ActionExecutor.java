/*
 * Carries out the user's response to a detected threat, where a ThreatEventInfo gives the target
 * in getThreatName and its kind in getSeverity: 1 is an installed package, 2 or 3 a file path, 4 a
 * content URI. Packages go to the system uninstaller, while files and content are deleted
 * directly. Exclusions are added to or removed from the engine's exclusions manager. After a file
 * deletion or an exclusion change, a ThreatEventRecord for the event is passed to the event
 * store's deleteEvent, and the wear helper is asked to reload so a paired watch shows the new
 * state.
 */
package com.syvetra.pandaav;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.engine.EngineFactory;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.pandaavapi.commons.IExclusionsManager;
import com.syvetra.pandaavapi.commons.IExclusionsManagerEx;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ContentUriUtils;
import com.syvetra.wear.WearHelper;

import java.io.File;

public class ActionExecutor {
    private static final String TAG = "ActionExecutor";
    public static final int ACTION_UNINSTALL = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_EXCLUDE = 3;

    /**
     * Excludes the threat rather than removing it, using the severity kind code as the exclusion
     * type, so a content URI (4) returns false and changes nothing.
     */
    public static boolean executeAction(ThreatEventInfo etInfo, Context context) {
        return addExclusion(etInfo.getThreatName(), etInfo.getSeverity(), context);
    }

    /**
     * A file that no longer exists counts as deleted, so its event is still cleared and true is
     * returned. Only a failed File.delete shows an error toast and returns false, leaving the
     * event in place.
     */
    public static boolean deleteThreatFile(ThreatEventInfo etInfo, Context context) {

        boolean bResult = false;
        boolean bError = false;

        String path = etInfo.getThreatName();

        File threat = new File(path);

        if (threat.exists()) {
            // Try to delete the file
            if (!threat.delete()) {
                bError = true;
            }
        }

        if (bError != true) {
            // Update event's state on database
            EventDao mgr = EventLogProvider.getInstance(context);
            ThreatEventRecord threatEventRecord = new ThreatEventRecord();
            // Type 2 and status 4 describe this event to deleteEvent; addExclusion uses status 3
            // and removeExclusion status 1.
            threatEventRecord.setType(2);
            threatEventRecord.setSeverity(etInfo.getSeverity());
            threatEventRecord.setThreatName(path);
            threatEventRecord.setStatus(4);

            mgr.deleteEvent(threatEventRecord);

            Log.i(TAG, path+" deleted");

            if (MarketingAnalyticsManager.getInstance().isEnabled()) {
                MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_LAST_MALWARE_REMOVED_DATE, null);
                MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_LAST_MALWARE_REMOVED_DATE.getLabel(), Long.valueOf(CommonUtils.getCurrentTimeSeconds()));
            }

            bResult = true;

        } else {
            // The line separator puts the failing path on its own line under the localized error
            // message.
            Toast.makeText(context, context.getString(R.string.panda_installer_is_error_deleting) +
                    System.getProperty("line.separator") +
                    path, Toast.LENGTH_LONG).show();

        }
        // executeActionForResult and executeThreatAction send their own reload request on success
        // as well, so one successful file deletion through them sends two.
        if (bResult) {
            // Notify wear API to refresh status if required
            WearHelper.getInstance().sendReloadRequest();
        }
        return bResult;
    }

    /**
     * For a package, this only launches the system uninstall screen from the fragment and returns
     * false at once; the outcome arrives later in that fragment's onActivityResult with
     * requestCode. File and content-URI removals finish here and return whether they succeeded,
     * and any other kind code does nothing and returns false.
     */
    public static boolean executeActionForResult(ThreatEventInfo etInfo, Context context, Fragment fragment, int requestCode) {
        boolean bResult = false;
        String path = etInfo.getThreatName();
        int packageOrFile = etInfo.getSeverity();

        if (packageOrFile == 1) {
            // It is a package
            Intent intent = null;
            Uri packageUri = Uri.fromParts("package", path, null);
            intent = new Intent(Intent.ACTION_DELETE, packageUri);
            fragment.startActivityForResult(intent, requestCode);
        } else if ((packageOrFile == 2) || (packageOrFile == 3)) {
            bResult = deleteThreatFile(etInfo, context);
        } else if (packageOrFile == 4) {
            Uri uri = Uri.parse(etInfo.getThreatName());
            bResult = ContentUriUtils.deleteContent(uri);
        }
        if (bResult) {
            // Notify wear API to refresh status if required
            WearHelper.getInstance().sendReloadRequest();
        }
        return bResult;
    }

    /**
     * Works like executeActionForResult, but no caller waits for the uninstall outcome. The
     * uninstall screen is started from the application context, and a null threat is logged and
     * returns false.
     */
    public static boolean executeThreatAction(ThreatEventInfo etInfo, Context context) {

        boolean bResult = false;

        if(etInfo == null) {
            Log.i(TAG, "ERROR: The threat in null");
            return bResult;
        }

        String path = etInfo.getThreatName();
        int action = etInfo.getSeverity();

        if(action == 1) {
            // It is a package
            Intent intent = null;
            Uri packageUri = Uri.fromParts("package", path, null);
            intent = new Intent(Intent.ACTION_DELETE, packageUri);
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            App.getAppContext().startActivity(intent);
        } else if((action == 2) || (action == 3)) {
            bResult = deleteThreatFile(etInfo, context);
        } else if(action == 4) {
                Uri uri = Uri.parse(etInfo.getThreatName());
                bResult = ContentUriUtils.deleteContent(uri);
        }

        if (bResult) {
            // Notify wear API to refresh status if required
            WearHelper.getInstance().sendReloadRequest();
        }

        return bResult;
    }

    /**
     * Clears the matching event with status 1. Package exclusions map to severity 1 and file
     * exclusions to 2, and any other type leaves severity unset on the record. Returns true
     * without checking either step.
     */
    public static boolean removeExclusion(String uid, IExclusionsManager.eExclusionTypes type, Context context) {
        IExclusionsManagerEx exm = EngineFactory.getExclusionsManager(context);
        exm.removeExclusion(type, uid);
        EventDao mgr = EventLogProvider.getInstance(context);
        ThreatEventRecord threatEventRecord = new ThreatEventRecord();
        threatEventRecord.setType(2);
        if (type == IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE) {
            threatEventRecord.setSeverity(1);
        } else if (type == IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_FILE) {
            threatEventRecord.setSeverity(2);
        }
        threatEventRecord.setThreatName(uid);
        threatEventRecord.setStatus(1);
        mgr.deleteEvent(threatEventRecord);

        // Notify wear API to refresh status if required
        WearHelper.getInstance().sendReloadRequest();
        return true;
    }

    /**
     * Generate the exclusions related data both in the engine and in the table used to keep track of the status of bad events
     *
     * @param title
     * @param exclusionType
     * @param context
     */
    public static boolean addExclusion(String title, int exclusionType, Context context) {
        boolean bResult = true;

        // Content URIs (kind 4) cannot be excluded, so the method returns false without touching
        // the engine or the event store.
        if (exclusionType == 4) {
            bResult = false;
        } else {
            IExclusionsManagerEx exclusionManager = EngineFactory.getExclusionsManager(context);

            // Only kind 1 becomes a package exclusion; every other value, including 2 and 3, is
            // stored as a file exclusion keyed by title.
            if (exclusionType == 1) {
                exclusionManager.addExclusion(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE,
                        title);
            } else {
                exclusionManager.addExclusion(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_FILE,
                        title);
            }

            // Update event's state on database
            EventDao mgr = EventLogProvider.getInstance(context);
            ThreatEventRecord threatEventRecord = new ThreatEventRecord();
            threatEventRecord.setType(2);
            threatEventRecord.setSeverity(exclusionType);
            threatEventRecord.setThreatName(title);
            threatEventRecord.setStatus(3);

            mgr.deleteEvent(threatEventRecord);
            // Notify wear API to refresh status if required
            WearHelper.getInstance().sendReloadRequest();

        }
        return bResult;
    }

    public static void launchUpgradeMarket() {
        Log.i(TAG, "launchUpgradeMarket");
        Uri uri = Uri.parse("market://details?id=" + App.getAppContext().getPackageName());
        Log.i(TAG, "Uri " + uri);
        Intent upgradeIntent = new Intent(Intent.ACTION_VIEW, uri);
        upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity throws ActivityNotFoundException when nothing handles the intent, so the
        // handler is checked first and a missing store is only logged.
        boolean canLaunch = CommonUtils.hasActivityForIntent(App.getAppContext(), upgradeIntent);

        if (canLaunch == true) {
            App.getAppContext().startActivity(upgradeIntent);
        } else {
            Log.e(TAG, "launchUpgradeMarket: No handler for the intent!");
        }
    }

    /**
     * Shows a one-button error dialog whose only button reads cancel. The fragment must be
     * attached to an activity, because that activity's support fragment manager hosts the dialog.
     */
    public static void showDeleteErrorDialog(Fragment fragment) {
        ScanDialogState state = new ScanDialogState();

        state.primaryButtonVisible.set(true);
        state.secondaryButtonVisible.set(false);
        state.iconRes.set(R.drawable.issue_transparent);

        state.primaryButtonText.set(App.getInstance().getResources().getString(R.string.cancel_button));
        state.messageText.set(App.getInstance().getResources().getString(R.string.panda_installer_is_error_deleting));

        GenericDialogFragment2 alertDialog = new GenericDialogFragment2();
        alertDialog.configure(state, null);
        alertDialog.show(fragment.getActivity().getSupportFragmentManager(), "error deleting threat");
    }
}
