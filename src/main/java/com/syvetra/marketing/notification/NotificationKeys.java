/*
 * Collects the string keys that the parse methods look up, both in the incoming flat map and
 * inside the JSON text stored under Params.
 */
package com.syvetra.marketing.notification;

public class NotificationKeys {

	public static final String TARGET_KEY			= "Target";
	public static final String ACTION_KEY			= "Action";
	/**
	 * Its value is JSON text, and the parameter keys below are read from that object, not from the
	 * map.
	 */
	public static final String PARAMS_KEY			= "Params";
	public static final String URL_KEY				= "Url";
	public static final String SCREEN_KEY			= "Screen";
	public static final String PACKAGE_KEY			= "Package";
	public static final String VERSION_KEY			= "Version";
	public static final String MESSAGE_KEY			= "mp_message";
	public static final String ICON_KEY				= "Icon";
	public static final String CAMPAIGN_ID_KEY      = "mp_campaign_id";
	/**
	 * Read only when present, so leaving it out keeps the default of showing the notification.
	 */
	public static final String SHOW_NOTIFICATION_KEY = "ShowNotification";
	public static final String SKU_ID_KEY			= "SkuID";
	public static final String REPLACE_SKU_ID_KEY	= "ReplaceSkuID";
	public static final String DISCOUNT_KEY			= "Discount";
	public static final String EXPIRATION_DATE_KEY	= "ExpirationDate";
	public static final String ORDER_KEY			= "Order";
	public static final String PRODUCT_REF_KEY		= "ProductRef";
	public static final String MONTHS_KEY			= "Months";
	public static final String DEVICES_KEY			= "Devices";
	public static final String CODE_KEY				= "Code";
	public static final String DAYS_KEY				= "Days";
}
