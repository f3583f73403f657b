/*
 * Singleton module that ties the installer-protection state kept by ModulesBase to whether
 * PandaInstallerActivity can be launched. After the base class initializes or regroups,
 * hasChangedCacheValues enables the activity component when isActive() is true and disables it
 * otherwise. This keeps the component in step with the module state.
 */
package com.syvetra.antivirus;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.syvetra.corporatecommons.ModulesBase;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.PackageUtils;
import com.syvetra.whitemark.IdsWhiteMark;

public class InstallerProtectionModule extends ModulesBase {

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Singleton
    ////////////////////////////////////////////////////////////////////////////////////////////

    private static InstallerProtectionModule instance = null;

    private static final String LOG_TAG = "PandaInstallerManager";

    private InstallerProtectionModule() {
        super(IdsWhiteMark.HAS_INSTALLER_PROTECTION,
            PreferenceKeys.pandaInstallerActive,
            PreferenceKeys.licenseModulesAv,
            "com.syvetra.pandainstaller.MESSAGE_INSTALLER_PROTECTION_CHANGED");
    }

    public static synchronized InstallerProtectionModule getInstance() {

        // Creation and initialize() both run under the class lock, so concurrent first calls share
        // one instance that is already initialized.
        if(instance==null) {
            instance = new InstallerProtectionModule();
            instance.initialize();
        }


        return instance;

    }

    @Override
    public void initialize() {
        // super.initialize() runs first so that isActive() in hasChangedCacheValues reads the
        // state the base class has just set up.
        super.initialize();
        hasChangedCacheValues();
    }

    @Override
    public void onChangeGrouping() {
        super.onChangeGrouping();
        // Re-syncs the component on each grouping change, after the base class has handled it.
        hasChangedCacheValues();
    }

    /**
     * The policy's "unknown sources" switch: scanning apps installed from outside the store is
     * what installer protection does, so it is the module's own setting.
     */
    public void setUnknownSourcesEnabled(boolean enabled) {
        setConfiguration(enabled);
    }

    // Enables or disables the installer activity according to the module state
    private synchronized void hasChangedCacheValues() {

        Log.w(LOG_TAG, "updateModule() -> ENTER");
        PackageManager pm = PackageUtils.getPackageManager();

        if(pm!=null) {
            ComponentName componentName = new ComponentName(App.getAppContext().getPackageName(), PandaInstallerActivity.class.getName());
            // A component state set this way persists across app restarts, and DONT_KILL_APP keeps
            // the running process alive while it changes. A null PackageManager skips the update
            // and leaves the previous setting in place.
            pm.setComponentEnabledSetting(componentName,isActive()?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        }

    }
}
