/*
 * Builds the settings screen as a ListView of rows whose presence and enabled state come from
 * feature flags and stored booleans, and applies each switch change. populateList assembles
 * ListItem rows into a SettingsListAdapter, and the adapter binds each row by its type. A click on
 * an active checkbox row records that row's holder and then calls onSettingToggled. Most toggles
 * are written at once through SettingsManager, but some open a dialog or activity whose outcome
 * later reaches onFragmentResult or onActivityResult and moves the switch of the recorded holder.
 * A receiver registered in onCreateView and removed in onDestroyView rebuilds the list when an
 * items-changed broadcast arrives.
 */
package com.syvetra.pandaav;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetra.antitheft.AntitheftActivationFragment;
import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.antitheft.DeviceAdminManager;
import com.syvetra.antitheft.DisableAntitheftDialog;
import com.syvetra.antitheft.MotionAlertModule;
import com.syvetra.antitheft.PhotoAlertManager;
import com.syvetra.antivirus.InstallerProtectionModule;
import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.ListItem.ItemType;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.support.SupportUtils;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;
import com.syvetra.wear.WearHelper;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen. It builds rows of switches from the feature flags and applies each change.
 * Navigation requests (antitheft wizard, shop, motion alert settings) go to the FragmentResultCallback
 * set through onItemSelected. The fragment is itself a FragmentResultCallback, so the antitheft disable
 * dialog can report back to it.
 */
public class FragmentSettings extends Fragment implements ItemCallback, FragmentResultCallback {

    private static final String TAG = "FragmentSettings";
    private View rootView = null;
    /**
     * Set to this in onCreateView and read by the motion alert row's click listener built in
     * populateList. It is null until the view is first created.
     */
    FragmentSettings settingsFragment;

    private Context appContext;
    private ListView listView = null;
    /**
     * Holder of the checkbox row clicked last, set by the row click listener before
     * onSettingToggled runs. It stays null until the first click, which is why the activity result
     * branches check it before touching the switch.
     */
    private SettingsListAdapter.CheckboxHolder holder = null;
    /**
     * Reads and writes the stored booleans behind the checkbox rows. It is created in onCreateView
     * before the adapter binds any row, because isItemEnabled and bindCheckboxView both read it.
     */
    private SettingsManager settingsManager;
    private GenericReceiver receiver;
    /**
     * Guards registerReceivers and unregisterReceivers, so the receiver is added once per view and
     * removed only if it was added.
     */
    private boolean receiversRegistered = false;
    /**
     * Parent callback that receives navigation results from notifyFinish. While it is null those
     * results are dropped.
     */
    private FragmentResultCallback listener = null;
    public static final String LICENSE_EXPIRED = "LICENSE_EXPIRED";

    /**
     * Request codes sent through the support library's startActivityForResult must fit in the low
     * 16 bits, so keep them below 65536. For example, 45996 fits and 70000 would throw.
     * ANTITHEFT_DISABLE_REQUEST_CODE is only the dialog's target request code, and that dialog
     * reports through onFragmentResult.
     */
    private static final int ANTITHEFT_DISABLE_REQUEST_CODE = 45093;
    /**
     * Used when uninstall protection is switched on. For this code onActivityResult only moves the
     * switch.
     */
    private static final int DEVICE_ADMIN_REQUEST_CODE = 45996;
    /**
     * Used for the uninstall protection deactivation activity. onActivityResult treats result code
     * 1001 as confirmation and any other code as a cancel.
     */
    private static final int UNINSTALL_PROTECTION_REQUEST_CODE = 45896;

    /**
     * Inflates the layout, builds the rows and registers the items-changed receiver. The receiver
     * is removed again in onDestroyView, so each new view of this fragment gets one registration,
     * and the flag in registerReceivers keeps a second call from adding it twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        settingsFragment = this;
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Taken from the activity, so getActivity must be non-null at this point, which holds
        // while the view is being created.
        appContext = getActivity().getApplicationContext();

        settingsManager = new SettingsManager(appContext);

        // populateList looks the list up in rootView, so inflation must come first. It returns
        // without building anything if the layout has no settings list.
        populateList();

        registerReceivers();

        // Send a view feature
        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            // The view event is sent only when marketing analytics reports itself enabled, and it
            // is tagged with the feature name Settings.
            Bundle params = new Bundle();
            params.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "Settings");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, params);
        }

        return rootView;
    }

    /**
     * Builds the row list from scratch and installs a new adapter, so a second call, as the
     * broadcast receiver makes, re-reads every visibility and availability flag. Rows come in
     * sections, each a CATEGORY row followed by its setting rows, and a section is skipped when
     * its feature is not visible. For example, with on-demand protection visible but permanent
     * protection not, the antivirus section holds its header, the PUA row, the preinstalled apps
     * row and, if the installer module is available, the installer row.
     */
    private void populateList()
    {
        ListItem item;
        listView = (ListView) rootView.findViewById(R.id.settings_listview);

        // A layout without the list view leaves the screen empty instead of failing later in
        // setAdapter.
        if (listView == null)
            return;

        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();

        // Computed once and reused for the permanent protection row here and the analysis
        // notifications row further down.
        boolean hasPermanentProtection = whiteMarkHelper.isVisible(IdsWhiteMark.HAS_AV_PERMANENT_PROTECTION);
        boolean isActivateVisible = ResidentMalwareProtectionManager.getInstance().isVisible();
        List<ListItem> settingsItems = new ArrayList<ListItem>();

        // Antivirus section is only visible if on demand or permanent protection is available
        if (isActivateVisible || whiteMarkHelper.isVisible(IdsWhiteMark.HAS_AV_PERMANENT_PROTECTION)) {
            // The section header appears when either kind of protection is visible, while the
            // permanent protection row below needs its own flag.
            item = new ListItem(null, ItemType.CATEGORY, R.string.settings_av_label, -1, -1, true,
                    false, null, null);
            settingsItems.add(item);

            if (hasPermanentProtection) {
                // Unlike most rows below, this one takes its last two flags from the white mark
                // availability and purchasable state rather than fixed true and false.
                item = new ListItem(PreferenceKeys.activatePermanent, ItemType.CHECKBOX, R.string.av_preferences_activate_resident,
                        R.string.settings_av_activate_permanent_summary, -1,
                        whiteMarkHelper.isAvailable(IdsWhiteMark.HAS_AV_PERMANENT_PROTECTION),
                        whiteMarkHelper.isPurchasable(IdsWhiteMark.HAS_AV_PERMANENT_PROTECTION),
                        null, null);
                settingsItems.add(item);
            } else {
                Log.d(TAG, "onCreateView: Permanent protection no available so don't include the " +
                        "option in settings fragment.");
            }

            item = new ListItem(PreferenceKeys.detectPua, ItemType.CHECKBOX, R.string.av_preferences_enable_pua,
                    R.string.settings_av_detect_pua_summary, -1, true, false, null, null);
            settingsItems.add(item);

            item = new ListItem(PreferenceKeys.doNotAnalyzeRom, ItemType.CHECKBOX, R.string.settings_av_trust_preinstalled_apps,
                    R.string.settings_av_trust_preinstalled_apps_summary, -1, true, false, null, null);
            settingsItems.add(item);

            // The installer row is added only when the installer protection module is available,
            // not merely visible.
            if (InstallerProtectionModule.getInstance().isAvailable()) {
                item = new ListItem(PreferenceKeys.pandaInstallerActive, ItemType.CHECKBOX, R.string.settings_panda_installer_title,
                        R.string.settings_panda_installer_summary, -1, true, false, null, null);
                settingsItems.add(item);
            }
        } else {
            Log.d(TAG, "onCreateView: Neither permanent protection nor on-demand available");
        }

        if (whiteMarkHelper.isVisible(IdsWhiteMark.HAS_AV_UPDATES)) {
            item = new ListItem(null, ItemType.CATEGORY, R.string.settings_update_label, -1, -1, true,
                    false, null, null);
            settingsItems.add(item);

            // Both update rows share the HAS_AV_UPDATES availability and purchasable flags, so
            // they become active or inactive together.
            item = new ListItem(PreferenceKeys.automaticUpdates, ItemType.CHECKBOX, R.string.settings_updates_enable_automatic_label,
                    R.string.settings_updates_enable_automatic_summary, -1,
                    whiteMarkHelper.isAvailable(IdsWhiteMark.HAS_AV_UPDATES),
                    whiteMarkHelper.isPurchasable(IdsWhiteMark.HAS_AV_UPDATES),
                    null, null);
            settingsItems.add(item);

            item = new ListItem(PreferenceKeys.updateOnlyWifi, ItemType.CHECKBOX, R.string.settings_updates_only_wifi_label,
                    R.string.settings_updates_only_wifi_summary, -1,
                    whiteMarkHelper.isAvailable(IdsWhiteMark.HAS_AV_UPDATES),
                    whiteMarkHelper.isPurchasable(IdsWhiteMark.HAS_AV_UPDATES),
                    null, null);
            settingsItems.add(item);
        } else {
            Log.d(TAG, "onCreateView: Updates not available so don't include the option in " +
                    "settings fragment.");
        }

        // The antitheft section follows its manager's visibility. The activation row takes
        // availability from AntitheftManager but the purchasable flag from the white mark.
        if (AntitheftManager.getInstance().isVisible()) {
            item = new ListItem(null, ItemType.CATEGORY, R.string.settings_antitheft_label, -1, -1, true,
                    false, null, null);
            settingsItems.add(item);

            item = new ListItem(PreferenceKeys.antiTheftActive, ItemType.CHECKBOX, R.string.settings_antitheft_activate_label,
                    R.string.settings_antitheft_activate_summary, -1,
                    AntitheftManager.getInstance().isAvailable(),
                    whiteMarkHelper.isPurchasable(IdsWhiteMark.HAS_ANTITHEFT),
                    null, null);
            settingsItems.add(item);

            if(PhotoAlertManager.getInstance().isVisible()) {
                // Carries the PRO label drawable where other rows pass -1, and passes the
                // antitheft activation key as an extra argument, linking this row to the antitheft
                // switch.
                item = new ListItem(PreferenceKeys.antiTheftPhotoActive, ItemType.CHECKBOX, R.string.settings_antitheft_activate_photo_label,
                        R.string.settings_antitheft_activate_photo_summary, R.drawable.label_pro,
                        PhotoAlertManager.getInstance().isAvailable(),
                        PhotoAlertManager.getInstance().isPurchasable(), PreferenceKeys.antiTheftActive, null);
                settingsItems.add(item);
            }

            if(MotionAlertModule.getInstance().isVisible()) {
                // A LAUNCHER row rather than a switch: when it is active, a click runs the
                // listener passed as the last argument.
                item = new ListItem(PreferenceKeys.antiTheftActivityMotionAlertActive, ItemType.LAUNCHER,
                        R.string.settings_antitheft_motion_alert,
                        R.string.settings_antitheft_motion_alert_summary,
                        R.drawable.label_pro,
                        MotionAlertModule.getInstance().isAvailable(),
                        MotionAlertModule.getInstance().isPurchasable(),
                        PreferenceKeys.antiTheftActive,
                        new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Hands navigation to the parent listener, and nothing is
                                    // stored here.
                                    settingsFragment.notifyFinish(FragmentResults.FragmentResult.ANTITHEFT_MOTION_ALERT_SETTINGS_SHOW, false, null);
                                }
                        }
                );

                settingsItems.add(item);
            }

            // Uninstall protection is offered whenever the antitheft section is, with fixed flags
            // and no availability or purchase check.
            item = new ListItem(PreferenceKeys.antiTheftUninstallProtectionActive, ItemType.CHECKBOX, R.string.settings_uninstall_protection_label,
                    R.string.settings_uninstall_protection_summary, -1,
                    true,
                    false,
                    null, null);
            settingsItems.add(item);

        }
        // Needs both the wear flag and an installed wear app, and either one missing drops the
        // whole section.
        if (whiteMarkHelper.isVisible(IdsWhiteMark.HAS_WEAR) && WearHelper.getInstance().isWearAppInstalled()) {
            item = new ListItem(null, ItemType.CATEGORY, R.string.settings_wearables_label, -1, -1, true,
                    false, null, null);
            settingsItems.add(item);

            item = new ListItem(PreferenceKeys.wearAtAllowCommands, ItemType.CHECKBOX, R.string.wearables_allow_commands,
                    R.string.wearables_allow_commands_description, -1,
                    true,
                    false,
                    null, null);
            settingsItems.add(item);
        }

        // The notifications header is added unconditionally, while each row under it depends on
        // its own flag.
        item = new ListItem(null, ItemType.CATEGORY, R.string.settings_notifications_label, -1, -1, true,
                false, null, null);
        settingsItems.add(item);

        if (whiteMarkHelper.isAvailable(IdsWhiteMark.HAS_MARKETING_DATA_ENGINE)) {
            item = new ListItem(PreferenceKeys.notificationsCommercialActive, ItemType.CHECKBOX, R.string.settings_notifications_commercial_label,
                    R.string.settings_notifications_commercial_summary, -1,
                    true,
                    false,
                    null, null);
            settingsItems.add(item);
        }

        // The RSS flag adds two rows, urgent and non-urgent, and only the non-urgent one has its
        // own branch in onSettingToggled.
        if (whiteMarkHelper.isAvailable(IdsWhiteMark.HAS_NEWS_RSS)) {
            item = new ListItem(PreferenceKeys.notificationsRssActive, ItemType.CHECKBOX, R.string.settings_notifications_rss_urgent_label,
                    R.string.settings_notifications_rss_urgent_summary, -1,
                    true,
                    false,
                    null, null);
            settingsItems.add(item);

            item = new ListItem(PreferenceKeys.notificationsRssNonUrgentActive, ItemType.CHECKBOX, R.string.settings_notifications_rss_label,
                    R.string.settings_notifications_rss_summary, -1,
                    true,
                    false,
                    null, null);
            settingsItems.add(item);
        }

        // Analysis notifications reuse the permanent protection visibility computed at the top.
        if (hasPermanentProtection) {
            item = new ListItem(PreferenceKeys.notificationsAnalysisActive, ItemType.CHECKBOX, R.string.settings_notifications_analysis_label,
                    R.string.settings_notifications_analysis_summary, -1,
                    true,
                    false,
                    null, null);
            settingsItems.add(item);
        }

        item = new ListItem(null, ItemType.CATEGORY, R.string.settings_info_collection_label, -1, -1, true,
                false, null, null);
        settingsItems.add(item);

        // This row's key is a literal string rather than a PreferenceKeys constant, and
        // onSettingToggled matches the same literal, so both must change together.
        item = new ListItem("com.syvetra.pandaav.logtofileenabled", ItemType.CHECKBOX, R.string.settings_info_collection_enable_log_label,
                R.string.settings_info_collection_enable_log_summary, -1, true, false, null, null);
        settingsItems.add(item);

        // The layout id passed here is only the ArrayAdapter's default resource. The adapter
        // overrides getView and inflates its own row layouts.
        SettingsListAdapter adapter = new SettingsListAdapter(
                getActivity(), R.layout.fragment_settings, settingsItems);
        listView.setAdapter(adapter);
    }

    /**
     * Applies one switch change. getTitle holds the preference key, not display text. Most keys
     * are stored through SettingsManager. Some go to a feature's cache state instead. A few
     * (antitheft off, photo alert with a permission request, uninstall protection) only start a
     * dialog or an activity and finish in onFragmentResult or onActivityResult.
     */
    private boolean onSettingToggled(final ListItem item, boolean newstate)
    {
        boolean state;

        // Keys are compared with equals against the constants, so an unmatched key falls to the
        // final branch and is stored as a plain boolean.
        String key = item.getTitle();

        // Resident protection is switched through its manager, and nothing is written to
        // SettingsManager in this branch.
        if (key.equals(PreferenceKeys.activatePermanent)) {
            ResidentMalwareProtectionManager.getInstance().setEnabled(newstate);

            if (newstate) {
                Log.i(TAG, "Enable resident");
                ResidentMalwareProtectionManager.getInstance().setEnabled(true);
            } else {
                Log.i(TAG, "Disable resident");
                ResidentMalwareProtectionManager.getInstance().setEnabled(false);
            }
        } else if (key.equals(PreferenceKeys.pandaInstallerActive)) {
            // Installer protection likewise keeps its state in its own module.
            InstallerProtectionModule.getInstance().setEnabled(newstate);
        } else if (key.equals(PreferenceKeys.detectPua)) {
            // The PUA flag is stored directly under its own key.
            settingsManager.setConfigBool(key, newstate);
            state = newstate;

            if (state) {
                Log.i(TAG, "detect pua enable");
            } else {
                Log.i(TAG, "detect pua disable");
            }
        } else if (key.equals(PreferenceKeys.automaticUpdates)) {
            WhiteMarkHelper helper = WhiteMarkHelper.getInstance();
            // When the update feature is not available nothing is stored, but the method still
            // returns true.
            boolean disable = !helper.isAvailable(IdsWhiteMark.HAS_AV_UPDATES);
            Log.i(TAG, "Update feature available? " + !disable);
            if (!disable)
                settingsManager.setConfigBool(key, newstate);

        } else if (key.equals(PreferenceKeys.updateOnlyWifi)) {
            state = newstate;
            settingsManager.setConfigBool(key, newstate);
            if (state) {
                Log.i(TAG, "updates only wifi enable");
            } else {
                Log.i(TAG, "updates only wifi disable");
            }
        } else if (key.equals("com.syvetra.pandaav.logtofileenabled")) {
            // The log setting goes to SupportUtils, not to SettingsManager.
            state = newstate;

            if (state) {
                SupportUtils.setPersistentLog(true);
                Log.i(TAG, "persistent log enable");
            } else {
                Log.i(TAG, "persistent log disable");
                SupportUtils.setPersistentLog(false);
            }
        } else if (key.equals(PreferenceKeys.antiTheftActive)) {
            // Turning antitheft on takes one of two paths. When
            // AntitheftActivationFragment.isPhotoAlertEnabled returns true, antitheft is enabled
            // here and the list is rebound. Otherwise the parent is asked to launch the activation
            // wizard.
            if (newstate) {
                Log.i(TAG, "antitheft enable");
                if (AntitheftActivationFragment.isPhotoAlertEnabled()) {
                    Analytics.sendEvent("AntiTheft", "Activate", "");
                    AntitheftManager.getInstance().setEnabled(true);
                    // The switch might have changed so, we have to refresh the list
                    SettingsListAdapter adapter = (SettingsListAdapter) listView.getAdapter();
                    // Rebinding makes every row run isItemEnabled again and re-read its switch
                    // state.
                    adapter.refresh(getActivity());
                } else
                    notifyFinish(FragmentResults.FragmentResult.ANTITHEFT_LAUNCH_WIZARD, false, null);

            } else {
                Log.i(TAG, "antitheft disable");

                // to disable AT
                DisableAntitheftDialog fragmentDialog = new DisableAntitheftDialog();
                // The target request code is recorded, but the outcome comes back through
                // onFragmentResult, not onActivityResult.
                fragmentDialog.setTargetFragment(this, ANTITHEFT_DISABLE_REQUEST_CODE);
                // By calling this method we will be able to receive callbacks in onFragmentResult callback
                fragmentDialog.onItemSelected(this);
                // With cancel off, the back key and taps outside do not dismiss the dialog.
                fragmentDialog.setCancelable(false);
                fragmentDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                fragmentDialog.show(getActivity().getSupportFragmentManager(), "disable antitheft");
                // in OnResult if it is OK --> set switch to off and disable AT

            }
        } else if (key.equals(PreferenceKeys.antiTheftPhotoActive)) {
            if (newstate) {
                Log.i(TAG, "antitheft photo enable");
                // A fresh SettingsManager on the app context reads the permission flag with a
                // default of false, so with no stored value the photo key is written directly in
                // the else branch.
                SettingsManager manager = new SettingsManager(App.getAppContext());
                boolean requestPermission = manager.getConfigBoolean(PreferenceKeys.antiTheftPhotoAlertRequestPerm, false);

                if (requestPermission) {
                    ComponentName deviceAdmin = new ComponentName(App.getAppContext(), DeviceAdminManager.class);
                    // On API level 10 and below, an already active device admin is removed before
                    // the add request is sent.
                    if (Build.VERSION.SDK_INT <= 10) {
                        DevicePolicyManager dpm = (DevicePolicyManager) App.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (dpm != null) {
                            if (dpm.isAdminActive(deviceAdmin)) {
                                Log.i(TAG, "Removing current admin permissions");
                                dpm.removeActiveAdmin(deviceAdmin);
                            }
                        }
                    }

                    Log.d(TAG, "Launch dev Admin settings");
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                    String explanationMessage = ProductStrings.getInstance().getString(R.string.device_admin_explanation);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanationMessage);
                    // 1031 is matched literally in onActivityResult, which enables photo alert on
                    // RESULT_OK and unchecks the switch otherwise.
                    startActivityForResult(intent, 1031);
                } else {
                    // No permission request is needed, so the new state is stored at once.
                    settingsManager.setConfigBool(key, newstate);
                }
            } else {
                Log.i(TAG, "antitheft photo disable");
                // Switching photo alert off never involves the device admin screen.
                settingsManager.setConfigBool(key, newstate);
            }
        } else if (key.equals(PreferenceKeys.antiTheftUninstallProtectionActive)) {
            if (newstate) {
                // The device admin screen decides the outcome, and onActivityResult handles it
                // under DEVICE_ADMIN_REQUEST_CODE.
                launchDeviceAdminSettings();
            } else {
                // With antitheft activated, turning uninstall protection off first goes through a
                // confirmation activity. Without it, the admin is removed and false is stored at
                // once.
                if (AntitheftManager.getInstance().isActivated()) {
                    Intent intent = new Intent(App.getAppContext(), DialogFragmentActivity.class);
                    intent.putExtra("dialogType", "UninstallProtectionDeactivationDialog");

                    // The answer returns under UNINSTALL_PROTECTION_REQUEST_CODE.
                    startActivityForResult(intent, UNINSTALL_PROTECTION_REQUEST_CODE);
                } else {
                    Log.i(TAG, "No AT activated. Deactivation of uninstall protection");
                    DeviceAdminManager.removeAdmin();
                    settingsManager.setConfigBool(key, newstate);
                }
            }
        } else if (key.equals(PreferenceKeys.wearAtAnchoredToWearable)) {
            state = newstate;
            // The anchor flag goes to AntitheftManager, and the analytics label is ON or OFF to
            // match it.
            AntitheftManager.setAnchorEnabled(newstate);
            String value = "OFF";
            if (state) {
                value = "ON";
            }
            Log.i(TAG, "anchor to wearable " + newstate);
            Analytics.sendEvent("Wear", "Anchor_from_handheld", value);
        } else if (key.equals(PreferenceKeys.notificationsCommercialActive)) {
            Log.i(TAG, "Set commercial notifications active " + newstate);
            // Stored first, then mirrored into the marketing user property so both hold the same
            // value.
            settingsManager.setConfigBool(PreferenceKeys.notificationsCommercialActive, newstate);

            // Update marketing property for commercial notifications
            MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_COMMERCIAL_NOTIFICATIONS_ACTIVE.getLabel() , newstate);
        } else if (key.equals(PreferenceKeys.notificationsRssNonUrgentActive)) {
            Log.i(TAG, "set rss non urgent notifications active " + newstate);
            // Stored, then mirrored into its marketing user property.
            settingsManager.setConfigBool(key, newstate);
            // Update marketing property for non urgent RSS notifications
            MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_SHOW_ALL_RSS_NOTIFICATIONS.getLabel(), newstate);

            // Set to true whether the switch goes on or off, once the user has touched it.
            settingsManager.setConfigBool(PreferenceKeys.rssShowDialogToSetAllNotifications , true);
        }
        else {
            Log.i(TAG, "key " + key + " enabled " + newstate);
            // Fallback for keys without special handling, such as doNotAnalyzeRom,
            // notificationsRssActive, notificationsAnalysisActive and wearAtAllowCommands. The key
            // is written as is.
            settingsManager.setConfigBool(key, newstate);
        }

        // Every branch reaches this line, so the click handler always flips the switch right away.
        // Branches that wait on a dialog or activity rely on their result handler to set it back.
        return true;
    }

    @Override
    public void onItemSelected(FragmentResultCallback receiver) {
        // Only one receiver is kept, and a later call replaces the earlier one.
        listener = receiver;
    }


    /**
     * Packs a result for the parent listener. For example, the photo alert row in its shop-link
     * state sends SETTINGS_FINISH with the shop flag and the referral Settings Theft Alert.
     */
    private void notifyFinish(FragmentResults.FragmentResult result, boolean launchShop, String referral)
    {
        if (listener != null) {
            Bundle bundle = new Bundle();
            // genericBooleanValue is set to true on every call. The shop entries are added only
            // when launchShop is true.
            bundle.putBoolean(FragmentResults.genericBooleanValue, true);

            if (launchShop) {
                Log.d(TAG, "onFinish: Shop has to be launched. Referral: " + referral);
                bundle.putBoolean(FragmentResults.launchShop, true);
                bundle.putString(FragmentResults.launchShopReferral, referral);
            }

            // Results travel as the enum ordinal, so reordering FragmentResult changes the numbers
            // the parent receives. onFragmentResult compares ordinals the same way.
            listener.onFragmentResult(result.ordinal(), bundle);
        }
    }

    @Override
    public void onFragmentResult(int result, Bundle bundle) {
        Log.i(TAG, "onFragmentResult");

        // The antitheft disable dialog reports here through the registration made in
        // onSettingToggled.
        if (result == FragmentResults.FragmentResult.ANTITHEFT_DEACTIVATED_OK.ordinal()) {

            if (holder != null) {
                Log.i(TAG, "Set unchecked");
                // Confirmed deactivation: the switch of the row clicked last goes off and the list
                // is rebound.
                holder.switchCompat.setChecked(false);

                // The switch might have changed so, we have to refresh the list
                SettingsListAdapter adapter = (SettingsListAdapter) listView.getAdapter();
                if (adapter != null)
                    adapter.refresh(getActivity());


                Log.i(TAG, "state " + holder.switchCompat.isChecked());
            } else
                Log.i(TAG, "Error no holder");
        } else if (result == FragmentResults.FragmentResult.ANTITHEFT_DEACTIVATION_ERROR.ordinal()) {
            Log.i(TAG, "Set checked"); // Cancel or error
            // A cancel or an error puts the switch back on, undoing the flip made by the click
            // handler.
            holder.switchCompat.setChecked(true);
            // The switch might have changed so, we have to refresh the list
            SettingsListAdapter adapter = (SettingsListAdapter) listView.getAdapter();
            if (adapter != null)
                adapter.refresh(getActivity());

        } else {
            Log.i(TAG, "Unknown result " + result);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, so returning to this fragment counts as a new screen view.
        Analytics.sendScreenView("Settings");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the receivers together with the view matches their registration in
        // onCreateView, so broadcasts no longer trigger populateList after this.
        unregisterReceivers();
    }

    /**
     * A row's subtitle, when present, names a stored flag the row depends on. With no subtitle the
     * row counts as enabled. Otherwise it is enabled only while that flag is true, and an unset
     * flag reads as false.
     */
    private boolean isItemEnabled(ListItem item)
    {
        String key = item.getSubtitle();
        boolean state = true;

        if (key != null) {
            state = settingsManager.getConfigBoolean(key, false);
        }

        return state;
    }


    /**
     * Keeps its own reference to the item list and serves one of four row layouts by ItemType. As
     * an inner class it can call isItemEnabled, onSettingToggled and notifyFinish on the fragment.
     */
    public class SettingsListAdapter extends ArrayAdapter {

        private List<ListItem> items;
        private Context context;
        private static final String TAG = "SettingsListAdapter";

        /**
         * Returns the ListItem at the position, the same as getItemAt.
         */
        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public SettingsListAdapter(Context context, int textViewResourceId, List<ListItem> items) {
            super(context, textViewResourceId, items);

            this.items = items;
            this.context = context;
        }

        /**
         * Fonts are applied only when a row view is inflated, and recycled views keep them.
         */
        private void styleView(Context context, View view)
        {
            FontManager.applyFonts(context, view);
        }

        /**
         * The ItemType ordinal is the view type, so ListView hands a recycled view only to a row
         * of the same type. That is what lets each bind method cast the view's tag to its own
         * holder class.
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType().ordinal();
        }

        /**
         * Must cover every ItemType ordinal, or getItemViewType would return values out of range.
         */
        @Override
        public int getViewTypeCount() {
            return ItemType.values().length;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        public ListItem getItemAt(int index) {
            return this.items.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * HEADER and CATEGORY rows cannot be selected or clicked as list items; every other type
         * can.
         */
        @Override
        public boolean isEnabled(int position) {
            ItemType type = items.get(position).getType();
            if(type == ItemType.HEADER || type == ItemType.CATEGORY) {
                return false;
            }

            return true;
        }

        /**
         * Dispatches on the row type, then sets the whole row view enabled or disabled from
         * isItemEnabled. The bind methods set click listeners and switch state again on each call,
         * because a recycled view still carries those from the row it showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View v = convertView;
            // Converts the ordinal back into the enum for the switch below.
            ItemType itemType = ItemType.values()[type];
            ListItem item = items.get(position);

            Log.i(TAG, "getView " + position + " " + convertView + " type = " + type);

            switch (itemType) {
                case HEADER:
                    v = bindHeaderView(v, item);
                    break;
                case CATEGORY:
                    v = bindCategoryView(v, item);
                    break;
                case CHECKBOX:
                    v = bindCheckboxView(v, item);
                    break;
                case LAUNCHER:
                    v = bindLauncherView(v, item);
                    break;
            }

            // Add special handling for disabled items
            if (v != null && !isItemEnabled(item)) {
                // The whole row view is greyed out when its dependency flag is off, on top of
                // whatever the bind method set on the child views.
                v.setEnabled(false);
            } else {
                v.setEnabled(true);
            }

            return v;
        }

        /**
         * Header rows show a title and summary from the row's resource ids. The icon view is
         * looked up but not set in this method.
         */
        private View bindHeaderView(View convertView, ListItem item) {
            View v = convertView;
            HeaderHolder headerHolder;

            // A null convertView means a fresh inflation, with a new holder stored as the view's
            // tag. Otherwise the holder is taken back from the tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.fragment_settings_header_item, null);

                headerHolder = new HeaderHolder();

                headerHolder.icon = (ImageView) v.findViewById(R.id.icon);
                headerHolder.title = (TextView) v.findViewById(R.id.title);
                headerHolder.summary = (TextView) v.findViewById(R.id.summary);

                v.setTag(headerHolder);

                styleView(context, v);
            }
            else {
                headerHolder = (HeaderHolder) v.getTag();
                if (headerHolder == null)
                    Log.i(TAG, "Holder NULL");
            }

            if ((v != null) && (headerHolder != null)) {
                // Set title content
                ProductStrings productStrings = ProductStrings.getInstance();
                // Strings are loaded by resource id and passed through
                // ProductStrings.replacePlaceholders before display.
                headerHolder.title.setText(productStrings.replacePlaceholders(getResources().getString(item.getPrimaryResId())));
                headerHolder.summary.setText(productStrings.replacePlaceholders(getResources().getString(item.getSecondaryResId())));
            }
            return v;
        }

        /**
         * Category rows carry only a title.
         */
        private View bindCategoryView(View convertView, ListItem item) {
            View v = convertView;
            CategoryHolder categoryHolder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.fragment_settings_category_item, null);

                categoryHolder = new CategoryHolder();

                categoryHolder.title = (TextView) v.findViewById(R.id.title);

                v.setTag(categoryHolder);

                styleView(context, v);
            }
            else {
                categoryHolder = (CategoryHolder) v.getTag();
                if (categoryHolder == null)
                    Log.i(TAG, "Holder NULL");
            }

            if ((v != null) && (categoryHolder != null)) {
                // Set title content
                ProductStrings productStrings = ProductStrings.getInstance();
                categoryHolder.title.setText(productStrings.replacePlaceholders(getResources().getString(item.getPrimaryResId())));
            }
            return v;
        }

        /**
         * Binds a switch row. The row is interactive only when isChecked is false, isVisible is
         * true and isItemEnabled passes. Otherwise isChecked chooses between a shop link that
         * shows the icon frame and a plain disabled row. The switch position is then read from the
         * stored key.
         */
        private View bindCheckboxView(View convertView, ListItem item) {
            View v = convertView;
            CheckboxHolder checkboxHolder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.fragment_settings_checkbox_item, null);

                checkboxHolder = new CheckboxHolder();

                checkboxHolder.iconFrame = v.findViewById(R.id.icon_frame);
                checkboxHolder.icon = (ImageView) v.findViewById(R.id.icon);
                checkboxHolder.title = (TextView) v.findViewById(R.id.title);
                checkboxHolder.summary = (TextView) v.findViewById(R.id.summary);
                checkboxHolder.switchCompat = (SwitchCompat) v.findViewById(R.id.checkbox);
                checkboxHolder.widgetFrame = (LinearLayout) v.findViewById(R.id.widget_frame);

                v.setTag(checkboxHolder);
                // The selector background is set only on inflation, and recycled rows keep it.
                v.setBackgroundResource(R.drawable.settings_list_selector);

                styleView(context, v);
            }
            else {
                checkboxHolder = (CheckboxHolder) v.getTag();
                if (checkboxHolder == null)
                    Log.i(TAG, "Holder NULL");
            }

            if ((v != null) && (checkboxHolder != null)) {
                // Set title content
                ProductStrings productStrings = ProductStrings.getInstance();
                checkboxHolder.title.setText(productStrings.replacePlaceholders(getResources().getString(item.getPrimaryResId())));
                checkboxHolder.summary.setText(productStrings.replacePlaceholders(getResources().getString(item.getSecondaryResId())));
                // A value of -1 means no icon, and setting 0 clears any image left on a recycled
                // view.
                if (item.getTertiaryResId() != -1) {
                    checkboxHolder.icon.setImageResource(item.getTertiaryResId());
                } else {
                    checkboxHolder.icon.setImageResource(0);
                }

                // Add the listener to the switch
                if (!item.isChecked() && item.isVisible() && isItemEnabled(item)) {
                    // Active branch: the texts and switch are enabled, and the click listener goes
                    // on the row view.
                    Log.i(TAG, "Enable switchCompat " + item.title);

                    setCheckboxEnabled(checkboxHolder, true);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i(TAG, "onClick");
                            // The holder is read from the clicked view's tag, so it matches the
                            // view as it is bound at click time.
                            CheckboxHolder holder = (CheckboxHolder) view.getTag();

                            // Stores the clicked row's holder before the toggle runs. Results from
                            // dialogs and activities arrive later, in onFragmentResult and
                            // onActivityResult, and they move this holder's switch. So they always
                            // act on the row clicked last.
                            FragmentSettings.this.holder = holder;

                            // The switch has not moved yet, so the requested state is the opposite
                            // of checked. For example, a row showing on sends false to
                            // onSettingToggled.
                            boolean checked = holder.switchCompat.isChecked();
                            Log.i(TAG,"switchCompat item:" + item.getTitle() + " checked " + checked);

                            // If the change was not allowed we have to set the checkbox to the
                            // previous state
                            if (onSettingToggled(item, !checked)) {
                                // This flip is what the asynchronous branches later undo through
                                // the stored holder when their dialog or activity is cancelled.
                                holder.switchCompat.setChecked(!checked);


                                Log.i(TAG,"Item "+ item.getTitle()  + " set checked to " + !checked);
                            }
                        }
                    });
                    // Active rows hide the icon frame and show the switch frame.
                    checkboxHolder.iconFrame.setVisibility(View.GONE);
                    checkboxHolder.widgetFrame.setVisibility(View.VISIBLE);
                }
                else {
                    Log.i(TAG, "Disable switchCompat " + item.title);
                    // Disabling the child views does not remove the row's click listener; the
                    // branches below replace it or clear it.
                    setCheckboxEnabled(checkboxHolder, false);

                    // A checked but inactive row becomes a link to the shop instead of a switch.
                    if (item.isChecked()) {
                        checkboxHolder.iconFrame.setVisibility(View.VISIBLE);
                        checkboxHolder.widgetFrame.setVisibility(View.GONE);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i(TAG, "onClick");

                                // The referral names the row that sent the user to the shop, and
                                // other rows send null.
                                String referral = null;
                                if (item.getTitle().equals(PreferenceKeys.antiTheftPhotoActive)) {
                                    referral = "Settings Theft Alert";
                                } else if (item.getTitle().equals(PreferenceKeys.antiTheftActivityMotionAlertActive)) {
                                    referral = "Settings Motion Alert";
                                }
                                notifyFinish(FragmentResults.FragmentResult.SETTINGS_FINISH, true, referral);
                            }
                        });
                    }
                    else {
                        // Clearing the listener keeps a recycled view from firing the handler of
                        // the row it showed before.
                        v.setOnClickListener(null);
                        checkboxHolder.iconFrame.setVisibility(View.GONE);
                        checkboxHolder.widgetFrame.setVisibility(View.VISIBLE);
                    }
                }

                // Set the switch position
                String key = item.getTitle();

                // An unset key reads as true, so a setting with no stored value shows as on.
                boolean state = settingsManager.getConfigBoolean(key, true);
                Log.i(TAG, "display switchCompat set switchCompat to " + state);
                checkboxHolder.switchCompat.setChecked(state);
            }
            return v;
        }


        /**
         * Binds a launcher row with the same active, shop-link and disabled split as checkbox
         * rows. An active click runs the ListItem's own click listener instead of
         * onSettingToggled, and no switch state is read.
         */
        private View bindLauncherView(View convertView, ListItem item) {
            View v = convertView;
            LauncherHolder launcherHolder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.fragment_settings_launcher_item, null);

                launcherHolder = new LauncherHolder();

                launcherHolder.icon = (ImageView) v.findViewById(R.id.icon);
                launcherHolder.title = (TextView) v.findViewById(R.id.title);
                launcherHolder.summary = (TextView) v.findViewById(R.id.summary);
                // The ListItem is stored in the holder when the view is inflated, and the click
                // handler reads it from there.
                launcherHolder.item = item;
                launcherHolder.iconFrame = v.findViewById(R.id.icon_frame);

                v.setTag(launcherHolder);
                v.setBackgroundResource(R.drawable.settings_list_selector);

                styleView(context, v);
            }
            else {
                launcherHolder = (LauncherHolder) v.getTag();
                if (launcherHolder == null)
                    Log.i(TAG, "Holder NULL");
            }

            if ((v != null) && (launcherHolder != null)) {
                // Set title content
                ProductStrings productStrings = ProductStrings.getInstance();
                launcherHolder.title.setText(productStrings.replacePlaceholders(getResources().getString(item.getPrimaryResId())));
                launcherHolder.summary.setText(productStrings.replacePlaceholders(getResources().getString(item.getSecondaryResId())));
                if (item.getTertiaryResId() != -1) {
                    launcherHolder.icon.setImageResource(item.getTertiaryResId());
                } else {
                    launcherHolder.icon.setImageResource(0);
                }

                // Add the listener to the view
                if (!item.isChecked() && item.isVisible() && isItemEnabled(item)) {
                    Log.i(TAG, "Enable view " + item.title);

                    setLauncherEnabled(launcherHolder, true);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i(TAG, "onClick");
                            LauncherHolder holder = (LauncherHolder) view.getTag();

                            // A launcher row with no listener only logs.
                            if (holder.item.getClickListener() != null) {
                                holder.item.getClickListener().onClick(view);
                                Log.i(TAG, "After call to listener");
                            } else {
                                Log.i(TAG, "No listener set");
                            }
                        }
                    });
                    // Active launcher rows hide both the icon and its frame.
                    launcherHolder.icon.setVisibility(View.GONE);
                    launcherHolder.iconFrame.setVisibility(View.GONE);
                } else {
                    Log.i(TAG, "Disable view " + item.title);
                    setLauncherEnabled(launcherHolder, false);

                    // As with checkbox rows, a checked inactive launcher row opens the shop with a
                    // referral matching its key.
                    if (item.isChecked()) {
                        launcherHolder.icon.setVisibility(View.VISIBLE);
                        launcherHolder.iconFrame.setVisibility(View.VISIBLE);

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i(TAG, "onClick");
                                String referral = null;
                                if (item.getTitle().equals(PreferenceKeys.antiTheftPhotoActive)) {
                                    referral = "Settings Theft Alert";
                                } else if (item.getTitle().equals(PreferenceKeys.antiTheftActivityMotionAlertActive)) {
                                    referral = "Settings Motion Alert";
                                }
                                notifyFinish(FragmentResults.FragmentResult.SETTINGS_FINISH, true, referral);
                            }
                        });
                    } else {
                        v.setOnClickListener(null);
                        launcherHolder.icon.setVisibility(View.GONE);
                        launcherHolder.iconFrame.setVisibility(View.GONE);
                    }
                }
            }
            return v;
        }

        /**
         * Each child view is null-checked because findViewById returns null when the layout lacks
         * that id.
         */
        private void setCheckboxEnabled(CheckboxHolder holder, boolean state)
        {
            if (holder.title != null)
                holder.title.setEnabled(state);

            if (holder.icon != null)
                holder.icon.setEnabled(state);

            if (holder.summary != null)
                holder.summary.setEnabled(state);

            if (holder.switchCompat != null)
                holder.switchCompat.setEnabled(state);
        }

        /**
         * Works like setCheckboxEnabled, but with extraView in place of the switch.
         */
        private void setLauncherEnabled(LauncherHolder holder, boolean state)
        {
            if (holder.title != null)
                holder.title.setEnabled(state);

            if (holder.icon != null)
                holder.icon.setEnabled(state);

            if (holder.summary != null)
                holder.summary.setEnabled(state);

            if (holder.extraView != null)
                holder.extraView.setEnabled(state);
        }

        /**
         * View holders cache a row's child views so recycled rows skip findViewById. Each holder
         * is stored as its row view's tag.
         */
        class HeaderHolder
        {
            ImageView icon;
            TextView title;
            TextView summary;

        }

        class CategoryHolder
        {
            TextView title;

        }

        /**
         * iconFrame and widgetFrame are toggled so that either the shop icon or the switch shows,
         * not both.
         */
        class CheckboxHolder
        {
            View iconFrame;
            LinearLayout widgetFrame;
            ImageView icon;
            TextView title;
            TextView summary;
            SwitchCompat switchCompat;
        }

        class LauncherHolder
        {
            ImageView icon;
            TextView title;
            TextView summary;
            CheckBox checkBox;
            View extraView;
            ListItem item;
            View iconFrame;
        }

        /**
         * Posts notifyDataSetChanged to the UI thread, so callers off that thread can use it. With
         * a null activity, as after the fragment is detached, nothing happens.
         */
        public void refresh(Activity activity) {
            Log.i(TAG, "Refresh list");
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }


    // Called when returning from a launched activity
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {

        // Handles the three request codes this fragment starts and leaves the others to the
        // superclass. Each branch moves the switch of the last clicked row, because the click
        // handler already flipped it.
        Log.i(TAG, "onActivityResultCalled requestCode " + requestCode +
                " resultCode " + resultCode);

        // Returning from device admin request
        if (requestCode == 1031) {
            // 1031 is the photo alert device admin request. On RESULT_OK photo alert is enabled
            // and the switch turned on. Any other result shows the antitheft configuration
            // notification and turns it off.
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "Device Admin Activated");
                PhotoAlertManager.getInstance().setEnabled(true);
                if (holder != null && holder.switchCompat != null) {
                    Log.i(TAG, "Set checked");
                    holder.switchCompat.setChecked(true);
                    SettingsListAdapter adapter = (SettingsListAdapter) listView.getAdapter();
                    if (adapter != null)
                        adapter.refresh(getActivity());
                    Log.i(TAG, "state " + ((holder.switchCompat != null) ? holder.switchCompat.isChecked(): "switchCompat null"));
                }

            } else {
                PandaNotifications.showAntitheftConfigNotification(App.getAppContext(),
                        PandaNotifications.NotificationId.antitheftConfigNotification_DevAdminID.getId());

                Log.i(TAG, "Device Admin NOT Activated");
                if (holder != null && holder.switchCompat != null) {
                    Log.i(TAG, "Set unchecked");
                    holder.switchCompat.setChecked(false);
                    SettingsListAdapter adapter = (SettingsListAdapter) listView.getAdapter();
                    if (adapter != null)
                        adapter.refresh(getActivity());
                    Log.i(TAG, "state " + ((holder.switchCompat != null) ? holder.switchCompat.isChecked(): "switchCompat null"));

                }
            }

        } else if(requestCode == DEVICE_ADMIN_REQUEST_CODE) {

            // For uninstall protection activation only the switch moves, and no key is written in
            // this branch.
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "Device Admin Activated");
                if (holder != null && holder.switchCompat != null) {
                    holder.switchCompat.setChecked(true);
                }

            } else {

                Log.i(TAG, "Device Admin NOT Activated");
                if (holder != null && holder.switchCompat != null) {
                    holder.switchCompat.setChecked(false);
                }
            }
        } else if(requestCode == UNINSTALL_PROTECTION_REQUEST_CODE) {

            // Only 1001 confirms deactivation, after which the admin is removed. Any other code
            // puts the switch back on.
            if (resultCode == 1001) {
                Log.i(TAG, "Deactivation of uninstall protection confirmed");
                DeviceAdminManager.removeAdmin();
                if (holder != null && holder.switchCompat != null) {
                    holder.switchCompat.setChecked(false);
                }

            } else {

                if (holder != null && holder.switchCompat != null) {
                    holder.switchCompat.setChecked(true);
                }
            }
        } else {
            // Codes not started by this fragment get the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the system screen that asks the user to make DeviceAdminManager a device admin, with
     * the product's explanation text. The answer arrives in onActivityResult.
     */
    private void launchDeviceAdminSettings() {
        Log.d(TAG, "Launch dev Admin settings");

        // Launch the activity to have the user enable our admin.
        ComponentName deviceAdmin = new ComponentName(App.getAppContext(), DeviceAdminManager.class);
        // ACTION_ADD_DEVICE_ADMIN requires the admin component in EXTRA_DEVICE_ADMIN.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        String explanationMessage = ProductStrings.getInstance().getString(R.string.device_admin_explanation);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanationMessage);
        startActivityForResult(intent, DEVICE_ADMIN_REQUEST_CODE);
    }


    /**
     * Registers the same receiver for the items-changed action twice, with LocalBroadcastManager
     * and on the app context, so both in-process local broadcasts and regular broadcasts of that
     * action rebuild the list.
     */
    private void registerReceivers()
    {
        if(!receiversRegistered) {

            Log.i(TAG, "Register to notifications");


            IntentFilter iFilter = new IntentFilter();

            // This is the only action in the filter, and GenericReceiver acts on no other.
            iFilter.addAction("com.syvetra.av.MESSAGE_ITEMS_CHANGED");

            receiver = new GenericReceiver();


            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver, iFilter);

            App.getAppContext().registerReceiver(receiver, iFilter); // Registra el Receiver
            receiversRegistered = true;
        }
    }

    private void unregisterReceivers() {
        if(receiversRegistered) {

            Log.i(TAG, "Unregister to notifications");
            // Desenregistra el Receiver de las notificaciones de la apliacion
            App.getAppContext().unregisterReceiver(receiver);

            // Both registrations are removed together, matching registerReceivers.
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver);

            // Clearing the reference and the flag lets the next onCreateView register a fresh
            // receiver.
            receiver = null;
            receiversRegistered = false;
        }
    }

    /**
     * An inner class, so onReceive can call populateList on this fragment.
     */
    public class GenericReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "GenericReceiver onReceive");

            String action = intent.getAction();
            Log.i(TAG, "GenericReceiver action: " + action);

            // compareTo returns 0 only when the action equals the string exactly. Any other action
            // is only logged.
            if (action.compareTo("com.syvetra.av.MESSAGE_ITEMS_CHANGED") == 0) {
                // An important setting has changed, we need to populate
                populateList();
            } else {
                Log.i(TAG, "unknown intent " + action);
            }
        }
    }
}
