/*
 * Holds fixed string labels that name the screen, alert or feature an action started from; the
 * class has no methods or state. APPLOCK is "Applock" while AnalyticsTracker.APP_LOCK is
 * "AppLock", so a case-sensitive equals between the two is false.
 */
package com.syvetra.marketing;

public class AnalyticsSource
{
    public static final String UNKNOWN = "Unknown";
    public static final String RECOVERY = "Recovery";
    public static final String RECOVERY_FROM_APP = "RecoveryFromApp";
    public static final String WELCOME = "Welcome";
    public static final String MENU = "Menu";
    public static final String ANTITHEFT_MOTION_ALERT = "Antitheft Motion Alert";
    public static final String ANTITHEFT_THEFT_ALERT = "Antitheft Theft Alert";
    public static final String ANTITHEFT_ANCHOR = "Antitheft Anchor";
    public static final String SETTINGS_MOTION_ALERT = "Settings Motion Alert";
    public static final String SETTINGS_THEFT_ALERT = "Settings Theft Alert";
    public static final String LICENSE = "License";
    public static final String NOTIFICATION = "Notification";
    public static final String HOME_REMINDER = "Home Reminder";
    public static final String APPLOCK = "Applock";
    /**
     * Same text as AnalyticsTracker.PHONE_CALL_CONTROL, so the two constants compare equal as
     * strings.
     */
    public static final String PHONE_CALL_CONTROL = "Phone Call Control";
}
