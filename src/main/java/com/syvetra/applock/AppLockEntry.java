/*
 * Holds the persisted record for one package, mapped to Gson keys PACKAGE_NAME, LAST_CHANGE_TIME
 * and LAST_LOGIN_TIME, with plain getters and setters for each value.
 */
package com.syvetra.applock;

import com.google.gson.annotations.SerializedName;

public class AppLockEntry
{
    @SerializedName("PACKAGE_NAME")
    private String packageName;

    @SerializedName("LAST_CHANGE_TIME")
    private long lastChangeTime;

    @SerializedName("LAST_LOGIN_TIME")
    private long lastLoginTime;

    /**
     * A new entry starts with an empty package name and both times at zero, so no field is null
     * before the setters run.
     */
    public AppLockEntry()
    {
        packageName = "";
        lastChangeTime = 0;
        lastLoginTime = 0;
    }

    public long getLastChangeTime()
    {
        return lastChangeTime;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setLastChangeTime(long lastChangeTime) {
        this.lastChangeTime = lastChangeTime;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

}
