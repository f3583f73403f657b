/*
 * Gson-mapped app-lock settings: two package strings stored under EXCLUDED_PACKAGE and
 * EXCLUDED_UNLOCKED_PACKAGE, plus the list of per-package AppLockEntry records under DATA.
 */
package com.syvetra.applock;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLockSettings
{
    @SerializedName("EXCLUDED_PACKAGE")
    private String excludedPackage;

    @SerializedName("EXCLUDED_UNLOCKED_PACKAGE")
    private String excludedUnlockedPackage;

    @SerializedName("DATA")
    private List<AppLockEntry> data ;

    public AppLockSettings()
    {
        // The list is wrapped as synchronized when constructed. A list handed to setData is stored
        // as given, without wrapping.
        data = Collections.synchronizedList(new ArrayList<AppLockEntry>());
    }

    public String getExcludedPackage() {
        return excludedPackage;
    }

    public void setExcludedPackage(String excludedPackage) {
        this.excludedPackage = excludedPackage;
    }

    public List<AppLockEntry> getData() {
        return data;
    }

    public void setData(List<AppLockEntry> data) {
        this.data = data;
    }


    public String getExcludedUnlockedPackage() {
        return excludedUnlockedPackage;
    }

    public void setExcludedUnlockedPackage(String excludedUnlockedPackage) {
        this.excludedUnlockedPackage = excludedUnlockedPackage;
    }
}
