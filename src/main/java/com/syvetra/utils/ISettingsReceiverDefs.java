/*
 * Shared constants for settings messages: method names, field keys and request kinds, plus the
 * Gson-mapped SettingItem that carries one setting. As interface members, the strings are
 * implicitly public static final, and the nested enum and class are implicitly static.
 */
package com.syvetra.utils;

import com.google.gson.annotations.SerializedName;

public interface ISettingsReceiverDefs {
    
    /**
     * Tells how SettingItem.settingValue should be read; by default Gson maps an enum by its
     * constant name, so the JSON type must be a name such as "LONG".
     */
    public enum eItemType
    {
        STRING,
        INT,
        BOOLEAN,
        LONG
    }

    /**
     * One setting in JSON, with the keys "id", "type" and "value"; the value stays a string
     * whatever its type.
     */
    public class SettingItem
    {
        @SerializedName("id")
        public  String  settingId;

        @SerializedName("type")
        public eItemType settingType;

        @SerializedName("value")
        public  String  settingValue;
    }

	public static final String SETTINGS_MESSAGE_SUFFIX = ".SETTINGS_MESSAGE";

    
	/**
	 * Method and field values are full dotted strings, so senders and receivers must use these
	 * exact constants to match.
	 */
	public static final String METHOD_POST = "com.syvetra.pandaav.settings.method.POST";
	public static final String METHOD_GET = "com.syvetra.pandaav.settings.method.GET";
	public static final String METHOD_RESPONSE = "com.syvetra.pandaav.settings.method.RESPONSE";

	public static final String FIELD_REQUEST_WHAT = "com.syvetra.pandaav.settings.field.REQUEST_WHAT";
	public static final String FIELD_RESULT = "com.syvetra.pandaav.settings.field.RESULT";
	public static final String FIELD_EXTRA = "com.syvetra.pandaav.settings.field.EXTRA";

	public static final String FIELD_REQUEST_ALL_SETTINGS = "com.syvetra.pandaav.settings.field.REQUEST_ALL_SETTINGS";
	public static final String FIELD_REQUEST_DUMP = "com.syvetra.pandaav.settings.field.REQUEST_DUMP";
	public static final String FIELD_REQUEST_UPDATE = "com.syvetra.pandaav.settings.field.REQUEST_UPDATE";
	public static final String FIELD_REQUEST_EXPIRATION = "com.syvetra.pandaav.settings.field.REQUEST_EXPIRATION";
	public static final String FIELD_REQUEST_RECOVER = "com.syvetra.pandaav.settings.field.REQUEST_RECOVER";
	public static final String FIELD_REQUEST_SENDSTATUS = "com.syvetra.pandaav.settings.field.REQUEST_SENDSTATUS";
	public static final String FIELD_REQUEST_CHECKPOLICY = "com.syvetra.pandaav.settings.field.REQUEST_CHECKPOLICY";
	public static final String FIELD_REQUEST_SENDREPORT = "com.syvetra.pandaav.settings.field.REQUEST_SENDREPORT";
	public static final String FIELD_REQUEST_SENDVALIDATION = "com.syvetra.pandaav.settings.field.REQUEST_SENDVALIDATION";
	public static final String FIELD_REQUEST_DIAGNOSIS = "com.syvetra.pandaav.settings.field.REQUEST_DIAGNOSIS";
	public static final String FIELD_REQUEST_SENDPAPSDATA = "com.syvetra.pandaav.settings.field.REQUEST_SENDPAPSDATA";
	public static final String FIELD_REQUEST_PAPSAPPLIST = "com.syvetra.pandaav.settings.field.REQUEST_PAPSAPPLIST";
	public static final String FIELD_REQUEST_SOFTWARE_INVENTORY = "com.syvetra.pandaav.settings.field.REQUEST_SOFTWARE_INVENTORY";
	public static final String FIELD_REQUEST_HARDWARE_INVENTORY = "com.syvetra.pandaav.settings.field.REQUEST_HARDWARE_INVENTORY";
	public static final String FIELD_REQUEST_CHECK_TASKS = "com.syvetra.pandaav.settings.field.REQUEST_CHECK_TASKS";
	public static final String FIELD_REQUEST_INFO = "com.syvetra.pandaav.settings.field.REQUEST_INFO";
	/**
	 * Prefix of settings URIs, including the "://" separator.
	 */
	public static final String SETTINGS_URI_PREFIX = "panda_settings://";

}
