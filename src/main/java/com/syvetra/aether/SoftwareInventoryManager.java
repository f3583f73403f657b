/*
 * Reports the device's installed packages and skips the upload when nothing has changed.
 * sendSoftwareInventory builds the list with collectInstalledApps, serializes it with Gson, takes
 * an MD5 of that JSON and compares it with the hash kept in settings. Only a differing hash
 * triggers a SoftwareInventoryReport through ServiceBroker, and only a 200 reply stores the new
 * hash. Sorting by package name keeps the JSON, and so the hash, independent of the order in which
 * PackageManager lists packages. A single lazily created instance is shared through getInstance.
 */
package com.syvetra.aether;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.syvetra.corporatecommons.ModulesBase;
import com.syvetra.corporatecommons.StatusProvider;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.PackageUtils;
import com.syvetra.utils.TimeUtils;
import com.syvetra.whitemark.IdsWhiteMark;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class SoftwareInventoryManager extends ModulesBase implements StatusProvider {

    private static SoftwareInventoryManager instance=null;

    private final static String TAG = "AetherSoftwareInventoryManager";

    /**
     * Passes ModulesBase the license feature id, the two preference keys and the change-message
     * action for this module.
     */
    private SoftwareInventoryManager() {
        super(   IdsWhiteMark.HAS_SOFTWARE_INVENTORY,  // feature license
        PreferenceKeys.softwareInventoryActive,
        PreferenceKeys.licenseModulesInventorySoftware,
        "com.syvetra.softwareinventory.MESSAGE_SOFTWARE_INVENTORY_CHANGED");

    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public synchronized static SoftwareInventoryManager getInstance() {
        if(instance == null) {
            instance = new SoftwareInventoryManager();
        }
        return instance;
    }

    /**
     * Returns OK after a changed inventory is sent and acknowledged, and UPTODATE when the hash
     * matches the stored one. It returns ERROR when the reply is not 200; the stored hash is then
     * left alone, so the next call sends again.
     */
    @Override
    public synchronized Status sendSoftwareInventory() {

        Status result = Status.ERROR;
        Log.i(TAG,"sendSoftwareInventory");

        SettingsManager sm = new SettingsManager(App.getAppContext());

        // Get the list of packages
        List<InstalledProduct> inventory = collectInstalledApps();

        // Convert the inventory to JSON
        Gson gson = new Gson();
        // When no packages could be read, the list is null and Gson writes "null", which is hashed
        // and compared like any other inventory.
        String strInventory = gson.toJson(inventory);
        Log.i(TAG, strInventory);

        String inventoryHash = Crypto.CreateMD5String(strInventory);

        Log.i(TAG, "inventoryHash "+ inventoryHash);

        // Get previous inventory hash and compare

        String lastHash = sm.getConfigString(PreferenceKeys.aetherSoftwareInventoryLastHash, "");
        Log.i(TAG, "lastHash "+ lastHash);

        if (!inventoryHash.equals(lastHash)) {

            // There are differences so first of all, send it

            SoftwareInventoryReport report = new SoftwareInventoryReport();
            report.setSoftwareInventory(inventory);
            int response = ServiceBroker.getInstance(App.getAppContext()).send(report);

            if (response == 200) {
                Log.i(TAG, "inventory sent OK");

                sm.setConfigString(PreferenceKeys.aetherSoftwareInventoryLastHash, inventoryHash);
                Log.i(TAG, "saved inventory hash "+ inventoryHash);

                // Yes all data was sent to the cloud
                result = Status.OK;
            } else {
                Log.i(TAG, "Error sending report");
            }
        }
        else {
            Log.i(TAG, "Software inventory has not changed");
            result = Status.UPTODATE;
        }

        return result;
    }
    /**
     * Returns one InstalledProduct per package, sorted by package name. It returns null when the
     * package query throws or comes back empty.
     */
    List<InstalledProduct> collectInstalledApps() {

        PackageManager pm = PackageUtils.getPackageManager();

        ArrayList<InstalledProduct> packages = null;
        List<PackageInfo> appsInfo = null;

        try {
            // Flag 0 asks only for basic PackageInfo; a failure here is logged and treated as
            // having no packages.
            appsInfo = pm.getInstalledPackages(0);
        }
        catch (Exception ex) {
            Log.exception(ex);
        }

        if ((appsInfo != null) && (!appsInfo.isEmpty()) ) {
            packages = new ArrayList<>();

            for (PackageInfo packageInfo: appsInfo) {

                InstalledProduct product = new InstalledProduct();

                product.packageName = packageInfo.packageName;
                product.name = PackageUtils.getAppLabel(pm, packageInfo.packageName);
                product.publisher = displayName(packageInfo.packageName);
                // installationDate comes from lastUpdateTime, the time of the latest install or
                // update rather than the first install.
                product.installationDate = TimeUtils.formatIsoDate(new Date(packageInfo.lastUpdateTime));
                product.version = packageInfo.versionName;
                ApplicationInfo ai = packageInfo.applicationInfo;
                // size is the length of the file at sourceDir; File.length() returns 0 when that
                // file cannot be read.
                File f = new File(ai.sourceDir);
                product.size = f.length();
                // Every entry goes out with the ordinal of New, so reordering InventoryStatus
                // changes the number that is sent.
                product.status = InventoryStatus.InventoryStatus_New.ordinal();

                packages.add(product);
            }
            // Sorting keeps the serialized JSON stable between runs, so the hash changes only when
            // the packages themselves change.
            Collections.sort(packages,new SoftwareInventoryManager.InventoryComparator());

        }

        return packages;
    }

    /**
     * Builds the value stored as publisher from the package name. A single token is capitalized
     * ("app" gives "App"); otherwise the second token is ("a.bcd.e" gives "Bcd"). An empty name
     * has no tokens and returns null, and any exception is logged and also gives null.
     */
    private String displayName(String packageName){
        String name = null;

        try {
            StringTokenizer st = new StringTokenizer(packageName, ".");
            int count = st.countTokens();

            if (count == 1) {
                name = st.nextToken();
                name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            } else if (count > 1) {
                st.nextToken();
                name = st.nextToken();
                if (name != null) {
                    if (name.length() == 1) {
                        name = Character.toString(Character.toUpperCase(name.charAt(0)));
                    } else {
                        name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.exception(e);
        }
        return name;
    }

    /**
     * Orders InstalledProduct entries by packageName with String.compareTo, which is
     * case-sensitive and sorts uppercase letters before lowercase.
     */
    public class InventoryComparator implements Comparator
    {

        @Override
        public int compare(Object appinfo1, Object appinfo2) {
            // sort entries by asc
            return compareByPackageName((InstalledProduct)appinfo1, (InstalledProduct)appinfo2) ;
        }

        public int compareByPackageName(InstalledProduct appinfo1, InstalledProduct appinfo2) {
            return appinfo1.packageName.compareTo(appinfo2.packageName);
        }
    }

    /**
     * Only ordinals are sent, so the order of these constants fixes their values: New 0, Updated
     * 1, Deleted 2.
     */
    enum InventoryStatus {
        InventoryStatus_New,
        InventoryStatus_Updated,
        InventoryStatus_Deleted
    }
}
