/*
 * Holds the string names of change notifications, one per area, such as white mark, modules, item
 * lists, inventories, phone calls and the FCM id.
 */
package com.syvetra.corporatecommons;

public class Messages {
    /**
     * These are compile-time constants, so code compiled against an old value keeps that value
     * until it is rebuilt.
     */
    public static final String WHITEMARK_CHANGED = "com.syvetra.license.MESSAGE_WHITEMARK_CHANGED";
    public static final String ANY_MODULE_CHANGED = "com.syvetra.generic.MESSAGE_ANY_MODULE_CHANGED";
    /**
     * The AV and applock values share the suffix MESSAGE_ITEMS_CHANGED and differ only in their
     * prefix, so matching must compare the whole string.
     */
    public static final String AV_ITEMS_CHANGED = "com.syvetra.av.MESSAGE_ITEMS_CHANGED";
    public static final String APPLOCK_ITEMS_CHANGED = "com.syvetra.applock.MESSAGE_ITEMS_CHANGED";
    public static final String RSS_ITEMS_CHANGED = "com.syvetra.rss.MESSAGE_RSS_ITEMS_CHANGED";
    public static final String MOTION_ALERT_ITEMS_CHANGED = "com.syvetra.motionalert.MESSAGE_MOTION_ALERT_ITEMS_CHANGED";
    public static final String PHOTO_ALERT_ITEMS_CHANGED = "com.syvetra.photoalert.MESSAGE_PHOTO_ALERT_ITEMS_CHANGED";
    public static final String SOFTWARE_INVENTORY_CHANGED = "com.syvetra.softwareinventory.MESSAGE_SOFTWARE_INVENTORY_CHANGED";
    public static final String HARDWARE_INVENTORY_CHANGED = "com.syvetra.hardwareinventory.MESSAGE_HARDWARE_INVENTORY_CHANGED";
    public static final String ANTITHEFT_INVENTORY_CHANGED = "com.syvetra.antitheft.MESSAGE_ANTITHEFT_INVENTORY_CHANGED";
    public static final String INSTALLER_PROTECTION_CHANGED = "com.syvetra.pandainstaller.MESSAGE_INSTALLER_PROTECTION_CHANGED";
    public static final String PHONE_CALL_CHANGED = "com.syvetra.phonecall.MESSAGE_PHONE_CALL_CHANGED";
    public static final String FCM_ID_CHANGED = "com.syvetra.fcm.MESSAGE_FCM_ID_CHANGED";
}
