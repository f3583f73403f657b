/*
 * Keeps one process-wide set of pending action items (ShowcaseItem) for threats, license problems,
 * upgrades, offers, disabled resident protection and pending promos. Each category has its own
 * list, rebuilt by a private update method that clears it, re-adds items when its condition holds
 * and reports whether the list size changed. Public entry points (reloadActions, refreshOffers,
 * refreshPromo, the diagnosis callback onProgress and the settings callback) call these updaters,
 * set actionsChanged on a change, and broadcastChanges then sends one local broadcast and clears
 * the flag. getActions merges all lists in a fixed order for display.
 */
package com.syvetra.pandaav;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.diagnosis.DiagnosisListener;
import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.inappg.OfferManager;
import com.syvetra.license.LicenseUtils;
import com.syvetra.license.PendingPromoManager;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaav.tiles.ShowcaseItem;
import com.syvetra.pandaav.tiles.ShowcaseItemLicense;
import com.syvetra.pandaav.tiles.ShowcaseItemLicenseAdministrated;
import com.syvetra.pandaav.tiles.ShowcaseItemNewVersion;
import com.syvetra.pandaav.tiles.ShowcaseItemOffer;
import com.syvetra.pandaav.tiles.ShowcaseItemPromo;
import com.syvetra.pandaav.tiles.ShowcaseItemResidentDisabled;
import com.syvetra.pandaav.tiles.ShowcaseItemResidentDisabledAdministrated;
import com.syvetra.pandaav.tiles.ShowcaseItemThreat;
import com.syvetra.pandaav.tiles.ShowcaseItemThreatLoading;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.ArrayList;
import java.util.List;

public class PendingActionsManager implements DiagnosisListener,SettingsManager.OnItemChange{
    public static final String TAG = "PendingActionsMng";

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static PendingActionsManager instance = null;
    private boolean loaded = false;
    /**
     * Local broadcast action sent by broadcastChanges; the intent carries no extras, so receivers
     * must call getActions to read the new items.
     */
    public static final String ACTION_PENDING_ACTIONS_CHANGED ="com.syvetra.pendingactions.PENDING_ACTIONS_CHANGED";
    /**
     * One list per category; each is cleared and refilled by its update method, and the lists are
     * only touched inside synchronized methods of this instance.
     */
    List<ShowcaseItem> threatActions = new ArrayList<>();
    List<ShowcaseItem> licenseActions = new ArrayList<>();
    List<ShowcaseItem> offerActions = new ArrayList<>();
    List<ShowcaseItem> upgradeActions= new ArrayList<>();
    List<ShowcaseItem> residentActions= new ArrayList<>();
    List<ShowcaseItem> promoActions= new ArrayList<>();

    /**
     * Set by the public entry points and cleared only by broadcastChanges, so a change flagged
     * without an immediate broadcast (as in reloadActions when threat details are requested) is
     * carried into the next broadcastChanges call.
     */
    private boolean actionsChanged = false;


    /**
     * Construction runs initData, so the first getInstance call also reads the current diagnosis
     * result and registers the settings listener.
     */
    private PendingActionsManager(){
        initData();
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public synchronized static PendingActionsManager getInstance() {
        if(instance == null){
            instance = new PendingActionsManager();
        }
        return instance;
    }

    /**
     * Builds a new list on each call, so callers can't alter the category lists. Order is threats,
     * license, upgrades, offers, resident, promo; for example two threats and one offer give
     * [threat, threat, offer]. When all lists are empty the result is an empty list, not null.
     */
    public synchronized List<ShowcaseItem> getActions() {
        Log.i(TAG, "getActions");
        List<ShowcaseItem> items = new ArrayList<>();
        if(threatActions.size() > 0
                || licenseActions.size() > 0
                || upgradeActions.size() >0
                || offerActions.size() >0
                || residentActions.size() >0
                || promoActions.size() >0){
            items.addAll(threatActions);
            items.addAll(licenseActions);
            items.addAll(upgradeActions);
            items.addAll(offerActions);
            items.addAll(residentActions);
            items.addAll(promoActions);
        }
        Log.i(TAG, "getActions return size " + items.size());
        return items;
    }


    /**
     * Without a diagnosis result nothing is filled here and all lists stay empty until a later
     * reload or refresh; the settings listener is registered in both cases. No broadcast is sent
     * and actionsChanged is left false.
     */
    private void initData()
    {
        Log.i(TAG, "initData");
        DiagnosisManager diagnosisManager = DiagnosisManager.getInstance(App.getAppContext());
        // If a diagnosis result is already available, use it; pending threats are queried for their details
        DiagnosisManager.DiagnosisResult results = diagnosisManager.getDiagnosisResult();
        if (results != null) {
            updateLicenseInfo(results.licenseIssue);
            // Threat items are not built here; their details are requested and arrive through
            // onProgress, which fills threatActions and broadcasts.
            if (results.threatIssues != null && results.threatIssues.threatCount > 0) {
                Log.i(TAG, "Asking for a complete diagnosis");
                DiagnosisManager.getInstance(App.getAppContext()).queryPendingThreats(this, null);
            }
            updateUpgradesInfo();
            updateOffersInfo();
            updateResidentInfo();
            updatePendingPromoInfo();
        }

        // Watches the activatePermanent preference; onItemChangeCallback rebuilds the resident
        // item when it changes.
        new SettingsManager(App.getAppContext()).addListener(PreferenceKeys.activatePermanent,this);

    }
    /**
     * Adds one promo item when PendingPromoManager reports a promo; the promo day count is turned
     * into a string and substituted into the description resource with String.format.
     */
    private synchronized boolean updatePendingPromoInfo(){
        Log.i(TAG, "updatePendingPromoInfo");

        int oldSize =promoActions.size();
        promoActions.clear();
        if(PendingPromoManager.getInstance().hasPromo()){
            promoActions.add(new ShowcaseItemPromo(App.getAppContext().getString(R.string.showcase_notification_pending_promo_title),
                    String.format(App.getAppContext().getString(R.string.showcase_notification_pending_promo_description),String.valueOf(PendingPromoManager.getInstance().getPromoDays())),
                    R.drawable.pending_promo_gift,
                    R.string.showcase_notification_pending_promo_first_button,
                    R.string.showcase_notification_pending_promo_second_button));
        }

        // Change is judged by size only: this list holds at most one item, so going from 0 to 1 or
        // 1 to 0 counts, while a rebuild from 1 to 1 with new text returns false.
        return (oldSize != promoActions.size() ?  true : false );
    }
    /**
     * Adds one offer item when OfferManager has offers; same size-based change rule as the promo
     * list.
     */
    private synchronized boolean updateOffersInfo(){
        Log.i(TAG, "updateOffersInfo");

        int oldSize =offerActions.size();
        offerActions.clear();
        OfferManager oManager = OfferManager.getInstance();
        if(oManager.hasOffers()){
            offerActions.add(new ShowcaseItemOffer(App.getAppContext().getString(R.string.showcase_notification_offer_title),
                    App.getAppContext().getString(R.string.showcase_notification_offer_description),
                    R.drawable.action_offer,
                    R.string.showcase_notification_offer_button));
        }

        return (oldSize != offerActions.size() ?  true : false );
    }
    /**
     * Adds one upgrade item when App reports a pending upgrade; same size-based change rule.
     */
    private synchronized boolean updateUpgradesInfo(){
        Log.i(TAG, "updateUpgradesInfo");

        int oldSize =upgradeActions.size();
        upgradeActions.clear();
        if(App.isUpgradePending()){
            upgradeActions.add(new ShowcaseItemNewVersion(App.getAppContext().getString(R.string.showcase_notification_upgrade_title),
                    App.getAppContext().getString(R.string.showcase_notification_upgrade_description),
                    R.drawable.action_upgrade,
                    R.string.showcase_notification_upgrade_button));
        }

        return (oldSize != upgradeActions.size() ?  true : false );
    }
    /**
     * With hasDetails false, adds one loading placeholder per counted threat so the count shows
     * before details arrive; with true, builds one item per entry of threats.threats. Example:
     * threatCount 3 without details gives three placeholders, and a later call with details for
     * the same 3 threats returns false because the size stays 3, even though the placeholders were
     * replaced.
     */
    private synchronized boolean updateThreatInfo(DiagnosisManager.ThreatIssues threats, boolean hasDetails) {
        Log.i(TAG, "updateThreatInfo");

        int oldSize =threatActions.size();
        threatActions.clear();

        if (threats != null && threats.threatCount > 0) {
            for (int i = 0; i < threats.threatCount; i++) {
                if(hasDetails){
                    // Reads the first threatCount entries of threats.threats, so that list must
                    // hold at least that many; null entries are skipped, leaving fewer items than
                    // threatCount.
                    ThreatEventInfo threat = threats.threats.get(i);
                    if (threat != null) {
                        String description = (threat.getThreatName() != null ? threat.getThreatName() : "") + " " + App.getAppContext().getString(R.string.eventlist_header_trailer_threat);
                        // The exclude button appears only when the build allows exclusions and
                        // severity is not 4; severity 1 gets the uninstall label and any other
                        // severity the delete label.
                        if (WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_EXCLUSIONS) && threat.getSeverity() != 4) {
                            threatActions.add(new ShowcaseItemThreat(App.getAppContext().getString(R.string.event_threat_detected_name),
                                    description,
                                    threat,
                                    (threat.getSeverity() == 1 ? R.string.uninstall_button : R.string.delete_button ),
                                    R.string.action_exclude));
                        } else {
                            threatActions.add(new ShowcaseItemThreat(App.getAppContext().getString(R.string.event_threat_detected_name),
                                    description,
                                    threat,
                                    (threat.getSeverity() == 1 ? R.string.uninstall_button : R.string.delete_button) ));
                        }
                    }
                }else{
                    // we set these values as temporal while we wait for the actual values
                    threatActions.add(new ShowcaseItemThreatLoading(App.getAppContext().getString(R.string.event_threat_detected_name),
                            "Loading data ...",
                            R.drawable.default_app_icon));
                }
            }
        }

        return (oldSize != threatActions.size() ?  true : false );

    }


    /**
     * Adds an item only when the diagnosis reports an issue carrying a license. The white-mark
     * setting, compared against LICENSE_CHECKING_MECHANISMS ordinals, picks the kind: the normal
     * checker gives an item with a button whose texts depend on whether the license is
     * promotional, the administrate checker an item without a button id, and any other value
     * leaves the list empty.
     */
    private synchronized boolean updateLicenseInfo(DiagnosisManager.LicenseIssue licenseIssue)
    {
        Log.i(TAG, "updateLicenseInfo");
        int oldSize =licenseActions.size();
        licenseActions.clear();
        if(licenseIssue != null && licenseIssue.license != null){
            int wmChecker = WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.LICENSE_CHECKING_MECHANISM);
            if (wmChecker == WhiteMarkHelper.LICENSE_CHECKING_MECHANISMS.NORMAL_CHECKER.ordinal()) {
                if(LicenseUtils.getInstance().getLicenseVersion(App.getAppContext()) == LicenseUtils.LicenseVersion.VERSION_PROMOTIONAL){
                    licenseActions.add(new ShowcaseItemLicense(App.getAppContext().getString(R.string.showcase_notification_promo_expired_title),
                            App.getAppContext().getString(R.string.showcase_notification_promo_expired_description),
                            R.drawable.action_license_expired,
                            R.string.showcase_notification_promo_expired_button));
                }else{
                    licenseActions.add(new ShowcaseItemLicense(App.getAppContext().getString(R.string.showcase_notification_license_title),
                            App.getAppContext().getString(R.string.showcase_notification_license_description),
                            R.drawable.action_license_expired,
                            R.string.showcase_notification_license_button));
                }
            }else if(wmChecker == WhiteMarkHelper.LICENSE_CHECKING_MECHANISMS.ADMINISTRATE_CHECKER.ordinal()){
                licenseActions.add(new ShowcaseItemLicenseAdministrated(App.getAppContext().getString(R.string.showcase_notification_license_title),
                        App.getAppContext().getString(R.string.showcase_notification_license_description),
                        R.drawable.action_license_expired));
            }else {
                Log.e(TAG, "setLicenseDependencies: Unknown license checker mechanism. Do nothing.");
            }
        }


        return (oldSize != licenseActions.size() ?  true : false );
    }

    /**
     * Adds an item only when resident protection is off; with external policies enabled the
     * administrated variant, which takes no button id, is used instead.
     */
    private synchronized boolean updateResidentInfo(){
        Log.i(TAG, "updateResidentInfo");

        int oldSize =residentActions.size();
        residentActions.clear();
        if(!ResidentMalwareProtectionManager.getInstance().isProtectionEnabled()){
            if(WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.USE_EXTERNAL_POLICIES)){
                residentActions.add(new ShowcaseItemResidentDisabledAdministrated(App.getAppContext().getString(R.string.showcase_notification_resident_title),
                        App.getAppContext().getString(R.string.showcase_notification_resident_description),
                        R.drawable.license_expired_icon));
            }else{
                residentActions.add(new ShowcaseItemResidentDisabled(App.getAppContext().getString(R.string.showcase_notification_resident_title),
                        App.getAppContext().getString(R.string.showcase_notification_resident_description),
                        R.drawable.license_expired_icon,
                        R.string.showcase_notification_resident_button));
            }

        }

        return (oldSize != residentActions.size() ?  true : false );
    }

    // From diagnosisManager in case of a general diagnosis this is the result
    @Override
    public void onResult(DiagnosisManager.DiagnosisResult results) {
        // Full diagnosis results are only logged; the lists are refreshed through reloadActions
        // and onProgress.
        Log.i(TAG, "onDiagnosisCompleted");
    }

    // Receives the details of the pending threats
    @Override
    public void onProgress(DiagnosisManager.ThreatIssues threat, Object arg1) {
        // Replaces any placeholders with detailed items and then calls broadcastChanges, which
        // also flushes a change flagged earlier by reloadActions.
        Log.i(TAG, "onCheckThreatsPendingCompleted");
        if (updateThreatInfo(threat,true)) {
            actionsChanged = true;
        }
        broadcastChanges();
    }

    /**
     * License state changes are ignored here; license items change only through updateLicenseInfo,
     * called from initData and reloadActions.
     */
    @Override
    public void onStateChanged(DiagnosisManager.LicenseIssue state, Object arg1) {

    }

    /**
     * Refreshes only the license and threat lists; upgrades, offers, resident and promo are left
     * as they are. Threat items get details only if results.hasIssues. When threats are counted,
     * the broadcast waits for onProgress after details arrive; otherwise it is sent right away if
     * anything changed. Nothing happens when no diagnosis result exists.
     */
    public void reloadActions(){
        DiagnosisManager diagnosisManager = DiagnosisManager.getInstance(App.getAppContext());
        DiagnosisManager.DiagnosisResult results = diagnosisManager.getDiagnosisResult();
        if(results != null){
            if(updateLicenseInfo(results.licenseIssue)){
                actionsChanged = true;
            }
            if(updateThreatInfo(results.threatIssues,results.hasIssues)){
                actionsChanged = true;
            }
            if(results.threatIssues != null && results.threatIssues.threatCount > 0)
                diagnosisManager.queryPendingThreats(this, null);
            else
                broadcastChanges();
        }
    }

    /**
     * Broadcasts only when the offer item appeared or disappeared.
     */
    public void refreshOffers(){
        if(updateOffersInfo()){
            actionsChanged = true;
            broadcastChanges();
        }
    }

    public void refreshPromo(){
        if(updatePendingPromoInfo()){
            actionsChanged = true;
            broadcastChanges();
        }
    }

    /**
     * Sends at most one broadcast per flagged change and then resets the flag, so repeated calls
     * with no new change send nothing.
     */
    private void broadcastChanges(){
        if(actionsChanged){
            Intent intent = new Intent();
            intent.setAction(ACTION_PENDING_ACTIONS_CHANGED);
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
            actionsChanged = false;
            Log.i(TAG, "pending actions changed broadcast sent");
        }



    }

    @Override
    public void onItemChangeCallback(String key, Object arg1, Object arg2) {
        Log.i(TAG,"onItemChangeCallback item " + key);
        // Only the activatePermanent key triggers work; key is dereferenced, so the callback needs
        // a non-null key.
        if(key.equals(PreferenceKeys.activatePermanent)){
            if(updateResidentInfo()){
                actionsChanged = true;
                broadcastChanges();
            }
        }

    }

}
