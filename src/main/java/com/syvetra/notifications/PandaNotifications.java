/*
 * Builds and posts the app's system notifications from plain configuration objects. Each show
 * method checks the analysis-notification setting where it has one, then fills a
 * NotificationContent with a ContentConfig, an optional wearable background, one expanded style
 * and a launch target. It hands that content to postNotification, which turns the pieces into a
 * NotificationCompat builder and posts it under the content's priority value; that value doubles
 * as the system notification id. Progress notifications keep their builder and manager in a
 * NotificationBuilderHolder across start, update and stop calls. Dynamic ids come from a shared
 * RequestCodeGenerator that is created lazily and guarded by the class lock.
 */
package com.syvetra.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

import com.syvetra.firebase.FirebaseCrashReporter;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.MainActivity.ShowType;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.ProductStrings;
import com.syvetra.utils.RequestCodeGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every method is static; an instance only holds the Context passed to its constructor.
 */
public class PandaNotifications {

	/**
	 * Log tag used by the tracking message and the dynamic-id debug message.
	 */
	private static final String	TAG							= "PandaNotificationManager";
	/**
	 * Key under which createTargetPendingIntent stores a target's extras bundle in the launch
	 * intent, so the receiving component must read them back with this same key.
	 */
	public static final String EXTRA_BUNDLE_KEY = "panda_notification_extras_bundle";

	/**
	 * Shared registry of dynamic ids. getDynamicNotificationId or releaseDynamicNotificationId
	 * creates it on first use and sets it back to null when its initialization fails, so the next
	 * call tries again. It is only touched inside those two synchronized methods.
	 */
	private static RequestCodeGenerator idRegistry = null;
	Context context = null;

	/**
	 * Fixed notification ids. The number is passed to NotificationManager.notify and cancel and is
	 * also set as the type of launch and service intents. The label names the notification in
	 * analytics when no explicit label is given.
	 */
	public enum NotificationId {

		analysisNotificationID(5394074, "analysis"), 
		licenseExpirationNotificationID(5394075, "licenseExpired"), 

		antitheftConfigNotification_DevAdminID(5394076, "antitheftConfigDevAdmin"), 
		antitheftConfigNotification_LocationID(5394077, "antitheftConfigLocation"),
		antitheftConfigNotification_PrivateModeID(5394078, "antitheftConfigPrivate"), 

		supportNotification_enabledID(5394079, "supportEnabled"), 
		supportNotification_disabledID(5394080, "supportDisabled"), 
		supportNotification_retailID(5394081, "supportRetail"), 
		anchorNotificationID(5394082, "anchor"), 
		applockPermissionNotificationID(5394083, "applockPermission"), 
		scanProgressNotificationId(5394084, "scanProgress"),
		phoneCallControlPermissionNotificationID(5394085, "phonecallPermission"),
		phoneCallControlUpgradeNotificationID(5394086, "phonecallUpgrade"),

		rssNewsNotificationID(5394087, "rssNews"),
		purchaseRecoveryNotificationID(5394088, "purchaseRecovery"),
		browserNotificationID(5394089, "browser"),
		marketNotificationID(5394090, "market"),
		appShowScreenNotificationID(5394091, "appShowScreenID"),
		appUpgradeNotificationID(5394092, "appUpgrade"),
		appInAppProductNotificationID(5394093, "appInAppProduct"),
		appInAppPromoNotificationID(5394094, "appInAppPromo"),
		detectionNotificationID(5394095, "detection"),
		analysisErrorNotificationID(5394096, "analysisError"),
		;

		private int numericId = 0;
		private String label = "";

		NotificationId(int numericId, String label) {
			this.numericId = numericId;
			this.label = label;
		}

		public int getId() {
			return numericId;
		}

		public String getLabel() {
			return label;
		}
		
		// Returns the last value with the given numeric id, or null
		public static NotificationId findById(int id) {
			NotificationId result = null;
			NotificationId[] values = NotificationId.values();
			// Scans every value without stopping at the first match. The 23 numbers from 5394074
			// to 5394096 are all distinct, so at most one matches, and an unknown id such as 42
			// leaves the result null.
			for(NotificationId val:values) {
				if (val.getId() == id) {
					result = val;
				}
			}
			return result;
		}

	};

	public PandaNotifications(Context c) {
		context = c;
	}

	/**
	 * Asks the event log for events of type 2 and keeps only those with type 2 and status 1,
	 * formatting each with the malware text resource. The contains check drops duplicates, so two
	 * events that produce the same text add one line. The returned list is created here and is
	 * never null, only empty when nothing matches.
	 */
	private static ArrayList<String> getMalwareMessages(Context context) {
		ArrayList<String> messages = new ArrayList<String>();
		Set<Integer> types = new HashSet<Integer>();
		types.add(2);
		List<EventItem> events = EventLogProvider.getInstance(context).getEventsSimple(
				0, 5, types, true);

		if (events.isEmpty() != true) {

			for (EventItem event : events) {
				// The type is rechecked before each cast to ThreatEventInfo, so only type 2 events
				// are ever cast.
				if (event.getType() == 2) {

					switch (((ThreatEventInfo) event).getStatus()) {
					case 1:											
						String threatFullPath = ((ThreatEventInfo)event).getThreatName();
						String threatName = ((ThreatEventInfo) event).getPackageName();
						// A null value falls back to the literal Malware so the format call still
						// has an argument.
						if (threatName == null) {
							threatName = "Malware";
						}
						String threatMessage = String.format(context.getResources().getString(R.string.malware_detected_notification_text), threatName,threatFullPath);
						if (!messages.contains(threatMessage)) {
							messages.add(threatMessage);
						}
						break;
					default:
						break;
					}
				}

			}
		}
		return messages;
	}
	
	/**
	 * Posts one inbox-style notification under detectionNotificationID, listing the messages from
	 * getMalwareMessages. It posts only when the analysis-notifications setting (default true) is
	 * on and at least one message exists. packageName and threatName only feed the collapsed text,
	 * ticker and summary; the expanded lines come from the event log.
	 */
	public static void showMalwareNotification(Context context, String packageName, String threatName) {
		
		// The setting is read through the application context; the context argument is used for
		// string resources and the event log.
		SettingsManager settingsManager = new SettingsManager(App.getContext());
		boolean enabled = settingsManager.getConfigBoolean(PreferenceKeys.notificationsAnalysisActive, true);
		if (enabled) {
			
			ArrayList<String> messages = getMalwareMessages(context);
			int addedItems = messages.size();
			
			// With no qualifying events nothing is posted, even when the caller passed a package
			// and threat name.
			if (addedItems > 0) {
				NotificationContent notification = new NotificationContent();
	
				ContentConfig contentConf = new ContentConfig();
				contentConf.smallIcon = R.drawable.notification_detection_small;
				contentConf.largeIcon = R.drawable.notification_detection_large;
				contentConf.titleRes = R.string.malware_detected_notification_title;
				contentConf.text = String.format(context.getResources().getString(R.string.malware_detected_notification_text),
						(threatName != null) ? threatName : "Malware", packageName);
				// The info slot shows the count of distinct messages; for example, three matching
				// events that yield two distinct texts show 2.
				contentConf.info = Integer.toString(addedItems);
				contentConf.ticker = String.format(context.getResources().getString(R.string.malware_detected_notification_text),
						(threatName != null) ? threatName : "Malware", packageName);
				contentConf.autoCancel = true;
				notification.contentConfig = contentConf;
	
				NotificationBackgroundConfig backgroundConf = new NotificationBackgroundConfig();
				backgroundConf.hideIcon = false;
				backgroundConf.background = R.drawable.notification_detection_background;
				notification.backgroundConfig = backgroundConf;
	
				NotificationDetails details = new NotificationDetails();
				details.titleRes = R.string.malware_detected_notification_title;
				details.summary =
						String.format(context.getResources().getString(
								R.string.malware_detected_notification_text), 
								 (threatName == null) ? "Malware" : threatName,packageName);
				// Copies the messages into a fresh list for the inbox details; each message
				// becomes one inbox row.
				ArrayList<String> finalMessages = new ArrayList<String>();
				for(String msg : messages) {
					finalMessages.add(msg);
				}
				details.lines = finalMessages;
				// Only the inbox style is set here and bigTextData stays unset, because
				// postNotification refuses content that carries both.
				notification.inboxDetails = details;
	
				NotificationTarget target = new NotificationTarget();
				target.targetClass = MainActivity.class;
				notification.target = target;
				// The priority field is the system notification id, so a new detection replaces
				// the detection notification already shown instead of adding a second one.
				notification.priority = NotificationId.detectionNotificationID.getId();
				postNotification(notification);
			}
		}
	}

	/**
	 * Posts a big-text notification naming the scanned app under analysisNotificationID, gated by
	 * the same analysis setting. One formatted string serves as the collapsed text, the ticker and
	 * the expanded text.
	 */
	public static void showPackageScannedNotification(Context context, String appName) {
		
		SettingsManager settingsManager = new SettingsManager(App.getContext());
		boolean enabled = settingsManager.getConfigBoolean(PreferenceKeys.notificationsAnalysisActive, true);
		
		if (enabled) {
			NotificationContent notification = new NotificationContent();
	
			ContentConfig contentConf = new ContentConfig();
			contentConf.smallIcon = R.drawable.notification_small;
			contentConf.largeIcon = R.drawable.notification_large;
			contentConf.titleRes = R.string.package_scanned_notification_title;
			contentConf.text = String.format(context.getResources().getString(R.string.event_package_scanned_result), appName);
			contentConf.ticker = String.format(context.getResources().getString(R.string.event_package_scanned_result), appName);
			contentConf.autoCancel = true;
			notification.contentConfig = contentConf;
	
			NotificationBackgroundConfig backgroundConf = new NotificationBackgroundConfig();
			backgroundConf.hideIcon = false;
			backgroundConf.background = R.drawable.notification_bamboo_background;
			notification.backgroundConfig = backgroundConf;
	
			NotificationData data = new NotificationData();
			data.titleRes = R.string.package_scanned_notification_title;
			data.text =
					String.format(context.getResources().getString(R.string.event_package_scanned_result), appName);
	
			notification.bigTextData = data;
			NotificationTarget target = new NotificationTarget();
			target.targetClass = MainActivity.class;
			notification.target = target;
			notification.priority = NotificationId.analysisNotificationID.getId();
	
			postNotification(notification);
		}
	}

	/**
	 * Uses the same gate and layout as the scanned notification but with fixed resource strings
	 * and its own id, analysisErrorNotificationID. An error and a scan result therefore occupy
	 * separate notification slots.
	 */
	public static void showPackageScanErrorNotification(Context context, String appName) {
		
		SettingsManager settingsManager = new SettingsManager(App.getContext());
		boolean enabled = settingsManager.getConfigBoolean(PreferenceKeys.notificationsAnalysisActive, true);
		if (enabled) {
			NotificationContent notification = new NotificationContent();
	
			ContentConfig contentConf = new ContentConfig();
			contentConf.smallIcon = R.drawable.notification_small;
			contentConf.largeIcon = R.drawable.notification_large;
			contentConf.titleRes = R.string.package_scanned_notification_title;
			contentConf.textRes = R.string.package_scanning_network_error_notification_title;
			contentConf.tickerRes = R.string.package_scanning_network_error_notification_title;
			contentConf.autoCancel = true;
			notification.contentConfig = contentConf;
	
			NotificationBackgroundConfig backgroundConf = new NotificationBackgroundConfig();
			backgroundConf.hideIcon = false;
			backgroundConf.background = R.drawable.notification_bamboo_background;
			notification.backgroundConfig = backgroundConf;
	
			NotificationData data = new NotificationData();
			data.titleRes = R.string.package_scanned_notification_title;
			data.textRes = R.string.package_scanning_network_error_notification_title;
	
			notification.bigTextData = data;
			NotificationTarget target = new NotificationTarget();
			target.targetClass = MainActivity.class;
			notification.target = target;
			notification.priority = NotificationId.analysisErrorNotificationID.getId();
	
			postNotification(notification);
		}
	}

	/**
	 * Picks the title, short and long strings by comparing notificationId with the three antitheft
	 * ids, and posts under notificationId itself. Each antitheft problem therefore has its own
	 * notification, which cancelNotification removes with the same id. No setting gates this
	 * notification.
	 */
	public static void showAntitheftConfigNotification(Context context, int notificationId) {

		
		
		// These defaults apply to any id that matches none of the three branches below.
		int titleForEnabled=R.string.antitheft_config_problem_notification_title, 
				tickerForEnabled=R.string.notification_location_disabled_text_short, 
				textForEnabled=R.string.antitheft_config_problem_notification_bigtext;

		if (notificationId == NotificationId.antitheftConfigNotification_DevAdminID.getId()) {
			titleForEnabled = R.string.notification_devadmin_disabled_title;
			tickerForEnabled = R.string.notification_devadmin_disabled_text_short;
			textForEnabled = R.string.notification_devadmin_disabled_text_big;
		}
		else if (notificationId == NotificationId.antitheftConfigNotification_LocationID.getId()) {
			titleForEnabled = R.string.notification_location_disabled_title;			
			textForEnabled = R.string.notification_location_disabled_text_big;
		}
		else if (notificationId == NotificationId.antitheftConfigNotification_PrivateModeID.getId()) {
			titleForEnabled = R.string.notification_private_mode_disabled_title;			
			tickerForEnabled = R.string.notification_private_mode_disabled_text_short;
			textForEnabled = R.string.notification_private_mode_disabled_text_big;
		}
		
		NotificationContent notification = new NotificationContent();

			ContentConfig contentConf = new ContentConfig();
			contentConf.smallIcon = R.drawable.notification_small;
			contentConf.largeIcon = R.drawable.notification_large;
			contentConf.titleRes = titleForEnabled;
			// The short string becomes the collapsed text, while the long one goes to the big-text
			// style.
			contentConf.textRes = tickerForEnabled;
			contentConf.autoCancel = true;
			notification.contentConfig = contentConf;

			NotificationBackgroundConfig backgroundConf = new NotificationBackgroundConfig();
			backgroundConf.hideIcon = false;
			backgroundConf.background = R.drawable.notification_bamboo_background;
			notification.backgroundConfig = backgroundConf;

			NotificationData data = new NotificationData();		
			data.titleRes = titleForEnabled;
			data.textRes = textForEnabled;
			notification.bigTextData = data;

			NotificationTarget target = new NotificationTarget();
			target.targetClass = MainActivity.class;
			// ShowType.ANTITHEFT travels as the SHOW_TYPE_EXTRA extra of the launch intent built
			// in createTargetPendingIntent.
			target.showType = ShowType.ANTITHEFT;
			notification.target = target;
			notification.priority = notificationId;

			postNotification(notification);

	}

	/**
	 * Posts an ungated big-text notification under applockPermissionNotificationID; a tap launches
	 * MainActivity with ShowType.APPLOCK.
	 */
	public static void showAppLockPermissionNotification(Context context) {
		NotificationContent notification = new NotificationContent();

		ContentConfig contentConf = new ContentConfig();
		contentConf.smallIcon = R.drawable.notification_small;
		contentConf.largeIcon = R.drawable.notification_large;
		contentConf.titleRes = R.string.applock_permission_notification_title;
		contentConf.textRes = R.string.applock_permission_notification_description_short;
		contentConf.autoCancel = true;
		notification.contentConfig = contentConf;

		NotificationBackgroundConfig backgroundConf = new NotificationBackgroundConfig();
		backgroundConf.hideIcon = false;
		backgroundConf.background = R.drawable.notification_bamboo_background;
		notification.backgroundConfig = backgroundConf;

		NotificationData data = new NotificationData();
		data.titleRes = R.string.applock_permission_notification_title;
		data.textRes = R.string.applock_permission_notification_description_big;

		notification.bigTextData = data;
		NotificationTarget target = new NotificationTarget();
		target.targetClass = MainActivity.class;
		target.showType = ShowType.APPLOCK;
		notification.target = target;
		notification.priority = NotificationId.applockPermissionNotificationID.getId();

		postNotification(notification);
	}

	/**
	 * Needs no context because every string is a resource id, resolved later with the application
	 * context inside postNotification.
	 */
	public static void showPhoneCallControlPermissionNotification() {

		NotificationContent notification = new NotificationContent();

		ContentConfig contentConf = new ContentConfig();
		contentConf.smallIcon = R.drawable.notification_small;
		contentConf.largeIcon = R.drawable.notification_large;
		contentConf.titleRes = R.string.phone_call_control_permission_notification_title;
		contentConf.textRes = R.string.phone_call_control_permission_notification_description_short;
		contentConf.autoCancel = true;
		notification.contentConfig = contentConf;

		NotificationBackgroundConfig backgroundConf = new NotificationBackgroundConfig();
		backgroundConf.hideIcon = false;
		backgroundConf.background = R.drawable.notification_bamboo_background;
		notification.backgroundConfig = backgroundConf;

		NotificationData data = new NotificationData();
		data.titleRes = R.string.phone_call_control_permission_notification_title;
		data.textRes = R.string.phone_call_control_permission_notification_description_big;

		notification.bigTextData = data;
		NotificationTarget target = new NotificationTarget();
		target.targetClass = MainActivity.class;
		target.showType = ShowType.PHONECALLCONTROL;
		notification.target = target;
		notification.priority = NotificationId.phoneCallControlPermissionNotificationID.getId();

		postNotification(notification);

	}

	/**
	 * Chooses strings by matching notificationId against the three support ids; the enabled id and
	 * any unknown value keep the enabled defaults. The expanded text is resolved through
	 * ProductStrings rather than the application resources. The launch target gets SUPPORT_MANAGED
	 * for the enabled id, SUPPORT for the retail id, and no show type otherwise, for example for
	 * the disabled id.
	 */
	public static void showSupportModeNotification(Context context, int notificationId) {

		int titleForEnabled = R.string.notification_support_mode_enabled_title, 
				tickerForEnabled = R.string.notification_support_mode_enabled_text_short, 
				textForEnabled = R.string.notification_support_mode_enabled_text_big;

		if (notificationId == NotificationId.supportNotification_enabledID.getId()) {
			// Do nothing, default values enabled
		} else if (notificationId == NotificationId.supportNotification_disabledID.getId()) {
			titleForEnabled = R.string.notification_support_mode_disabled_title;
			tickerForEnabled = R.string.notification_support_mode_disabled_text_short;
			textForEnabled = R.string.notification_support_mode_disabled_text_big;
		} else if (notificationId == NotificationId.supportNotification_retailID.getId()) {
			titleForEnabled = R.string.retail_notification_support_mode_enabled_title;
			tickerForEnabled = R.string.retail_notification_support_mode_enabled_text_short;
			textForEnabled = R.string.retail_notification_support_mode_enabled_text_big;
		}
		
		NotificationContent notification = new NotificationContent();

		ContentConfig contentConf = new ContentConfig();
		contentConf.smallIcon = R.drawable.notification_small;
		contentConf.largeIcon = R.drawable.notification_large;
		contentConf.titleRes = titleForEnabled;
		contentConf.textRes = tickerForEnabled;
		contentConf.autoCancel = true;
		notification.contentConfig = contentConf;

		NotificationBackgroundConfig backgroundConf = new NotificationBackgroundConfig();
		backgroundConf.hideIcon = false;
		backgroundConf.background = R.drawable.notification_bamboo_background;
		notification.backgroundConfig = backgroundConf;

		NotificationData data = new NotificationData();
		data.titleRes = titleForEnabled;
		data.text = ProductStrings.getInstance().getString(textForEnabled);

		notification.bigTextData = data;
		NotificationTarget target = new NotificationTarget();
		target.targetClass = MainActivity.class;
		if(notificationId == NotificationId.supportNotification_enabledID.getId())
			target.showType = ShowType.SUPPORT_MANAGED;
		else if(notificationId == NotificationId.supportNotification_retailID.getId())
			target.showType = ShowType.SUPPORT;
		notification.target = target;
		notification.priority = notificationId;

		postNotification(notification);
	}

	/**
	 * Posts under licenseExpirationNotificationID. A tap launches MainActivity with ShowType.BUY
	 * plus a params bundle holding page 1, which createTargetPendingIntent attaches as
	 * SHOW_TYPE_EXTRA_PARAMS.
	 */
	public static void showLicenseExpirationNotification(Context context) {
		NotificationContent notification = new NotificationContent();

		ContentConfig contentConf = new ContentConfig();
		contentConf.smallIcon = R.drawable.notification_small;
		contentConf.largeIcon = R.drawable.notification_large;
		contentConf.titleRes = R.string.license_expiration_notification_title;
		contentConf.textRes = R.string.license_expiration_notification_text;
		contentConf.autoCancel = true;
		notification.contentConfig = contentConf;

		NotificationBackgroundConfig backgroundConf = new NotificationBackgroundConfig();
		backgroundConf.hideIcon = false;
		backgroundConf.background = R.drawable.notification_bamboo_background;
		notification.backgroundConfig = backgroundConf;

		NotificationData data = new NotificationData();
		data.titleRes = R.string.license_expiration_notification_title;
		data.textRes = R.string.license_expiration_notification_bigtext;

		notification.bigTextData = data;
		NotificationTarget target = new NotificationTarget();
		target.targetClass = MainActivity.class;
		target.showType = ShowType.BUY;
		Bundle extras = new Bundle();
		extras.putInt("page", 1);
		target.showTypeParams = extras;
		notification.target = target;
		notification.priority = NotificationId.licenseExpirationNotificationID.getId();

		postNotification(notification);
	}

	/**
	 * Sets no title; the anchored string serves as the collapsed text, the ticker and the expanded
	 * text.
	 */
	public static void showAnchorNotification(Context context) {

		NotificationContent notification = new NotificationContent();

		ContentConfig contentConf = new ContentConfig();
		contentConf.smallIcon =  R.drawable.notification_small;
		contentConf.largeIcon = R.drawable.notification_large;
		contentConf.textRes = R.string.anchor_notification_anchored;
		contentConf.tickerRes = R.string.anchor_notification_anchored;
		contentConf.autoCancel = true;
		notification.contentConfig = contentConf;

		NotificationBackgroundConfig backgroundConf = new NotificationBackgroundConfig();
		backgroundConf.hideIcon = false;
		backgroundConf.background = R.drawable.notification_bamboo_background;
		notification.backgroundConfig = backgroundConf;

		NotificationData data = new NotificationData();
		data.textRes = R.string.anchor_notification_anchored;

		notification.bigTextData = data;
		NotificationTarget target = new NotificationTarget();
		target.targetClass = MainActivity.class;
		notification.target = target;
		notification.priority = NotificationId.anchorNotificationID.getId();

		postNotification(notification);
	}

	/**
	 * Shares ShowType.PHONECALLCONTROL with the permission notification but uses its own id, so
	 * both can be shown at once and cancelled separately.
	 */
	public static void showPhoneCallControlUpgradeNotification() {

		NotificationContent notification = new NotificationContent();

		ContentConfig contentConf = new ContentConfig();
		contentConf.smallIcon = R.drawable.notification_small;
		contentConf.largeIcon = R.drawable.notification_large;
		contentConf.titleRes = R.string.phone_call_control_upgrade_notification_title;
		contentConf.textRes = R.string.phone_call_control_upgrade_notification_description_short;
		contentConf.autoCancel = true;
		notification.contentConfig = contentConf;

		NotificationBackgroundConfig backgroundConf = new NotificationBackgroundConfig();
		backgroundConf.hideIcon = false;
		backgroundConf.background = R.drawable.notification_bamboo_background;
		notification.backgroundConfig = backgroundConf;

		NotificationData data = new NotificationData();
		data.titleRes = R.string.phone_call_control_upgrade_notification_title;
		data.textRes = R.string.phone_call_control_upgrade_notification_description_big;

		notification.bigTextData = data;
		NotificationTarget target = new NotificationTarget();
		target.targetClass = MainActivity.class;
		target.showType = ShowType.PHONECALLCONTROL;
		notification.target = target;
		notification.priority = NotificationId.phoneCallControlUpgradeNotificationID.getId();

		postNotification(notification);

	}

	/**
	 * Forwards unchanged to cancelNotification.
	 */
	public static void dismissNotification(Context context, int notificationId)
	{
		cancelNotification(context, notificationId);
	}

	/**
	 * Removes the notification posted under notificationId: for fixed notifications that is
	 * NotificationId.getId(), for others the priority they were posted with.
	 */
	public static void cancelNotification(Context context, int notificationId)
	{
		NotificationManager mNotifyMgr =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification
		mNotifyMgr.cancel(notificationId);
	}

	/**
	 * Builds and posts a notification from its parts and returns true only when notify finishes
	 * without an exception. It returns false without posting when the content or its contentConfig
	 * is null, or when bigTextData and inboxDetails are both set. Posting again with the same
	 * priority replaces the notification already shown under that id.
	 */
	public static boolean postNotification(NotificationContent notificationContent) {
		boolean result = false;
		Context context = App.getContext();

		if (notificationContent != null &&
				(notificationContent.bigTextData == null || notificationContent.inboxDetails == null) &&
				notificationContent.contentConfig != null) {

			try {

				NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext());
				android.support.v4.app.NotificationCompat.WearableExtender wearableExtender = null;

				if (notificationContent.backgroundConfig != null) {
					// The background config only affects the wearable extension, which
					// applyContentConfig attaches.
					wearableExtender = createWearableExtender(notificationContent.backgroundConfig);
				}

				applyContentConfig(builder, notificationContent.contentConfig, wearableExtender);

				if (notificationContent.inboxDetails != null) {
					applyInboxStyle(builder, notificationContent.inboxDetails);
				}

				if (notificationContent.bigTextData != null) {
					applyBigTextStyle(builder, notificationContent.bigTextData);
				}

				if (notificationContent.customViews != null) {
					applyCustomViews(builder, notificationContent.customViews);
				}

				PendingIntent appPendingIntent = null;

				if (notificationContent.target != null) {
					// The priority also becomes the intent type, which keeps the pending intents
					// of different notifications apart even though all use request code 0.
					appPendingIntent = createTargetPendingIntent(notificationContent.target, notificationContent.priority);
				}

				// With tracking on, the shown event is logged now and a tap is routed through
				// PandaNotificationProcessService, which receives the target intent as an extra.
				// The wrapper replaces appPendingIntent even when no target was set.
				if (notificationContent.contentConfig.trackEvents) {
					appPendingIntent = createTrackedPendingIntent(appPendingIntent, notificationContent.priority, notificationContent.label, true);
				}

				if (appPendingIntent != null) {
					builder.setContentIntent(appPendingIntent);
				}

				// Get an instance of the NotificationManager service
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

				// Build the notification and issues it with notification manager.
				notificationManager.notify(notificationContent.priority, builder.build());
				result = true;

			} catch (Exception ex) {
				// Any exception from building or posting is logged and reported with the
				// notification id, and the method returns false instead of throwing.
				Log.exception(ex);
				String message = "PandaNotificationManager Crashing showing notification: " + ex;
				FirebaseCrashReporter.logMessage(message);
				message = "PandaNotificationManager notification type: " + notificationContent.priority;
				FirebaseCrashReporter.logMessage(message);
				FirebaseCrashReporter.logProductException("Error showing notification");
			}
		}

		return result;
	}

	/**
	 * Wraps the final pending intent and the label in an explicit intent for
	 * PandaNotificationProcessService. The type is set to the notification number because the
	 * request code is always 0. Intents that differ only in extras match each other, so with
	 * FLAG_UPDATE_CURRENT a second one would overwrite the first one's extras. A distinct type,
	 * such as 5394095 versus 5394074, gives each notification its own pending intent.
	 */
	private static PendingIntent createServicePendingIntent(PendingIntent finalPendingIntent,
															String labeldId,
															int notificationType) {
		PendingIntent notificationPendingIntent = null;
		Context context = App.getContext();

		Intent pandaServiceIntent = new Intent(context, PandaNotificationProcessService.class);
		pandaServiceIntent.setPackage(context.getPackageName());

		pandaServiceIntent.setType(String.valueOf(notificationType));

		if (finalPendingIntent != null) {
			pandaServiceIntent.putExtra("panda_final_pendingintent",
					finalPendingIntent);
		}

		// A null or empty label adds no label extra.
		if (labeldId != null && labeldId.isEmpty() == false) {
			pandaServiceIntent.putExtra("panda_notification_id", labeldId);
		}

		notificationPendingIntent = PendingIntent.getService(
				context ,
				0,
				pandaServiceIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		return notificationPendingIntent;
	}

	/**
	 * Requires the holder, its content and its contentConfig to be non-null; otherwise the holder
	 * is returned untouched with no builder. When they are present, it stores a new builder and
	 * the notification manager in the holder and posts the first ongoing state.
	 */
	public static NotificationBuilderHolder startProgressNotification(NotificationBuilderHolder notificationBuilderHolder) {

		if (notificationBuilderHolder != null &&
				notificationBuilderHolder.content != null &&
				notificationBuilderHolder.content.contentConfig != null) {
			notificationBuilderHolder.builder = new NotificationCompat.Builder(App.getContext());

			// Get an instance of the NotificationManager service
			notificationBuilderHolder.notificationManager =
					(NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

			applyProgressNotification(notificationBuilderHolder.builder, notificationBuilderHolder, true);
		}

		return notificationBuilderHolder;
	}

	/**
	 * Reuses the builder kept in the holder, changes only the progress values and reposts under
	 * the content's priority, so the existing notification updates in place. Nothing happens until
	 * startProgressNotification has set a builder, and exceptions are only logged.
	 */
	public static void updateProgressNotification(NotificationBuilderHolder notificationBuilderHolder,
												  int progress) {
		try {

			if (notificationBuilderHolder != null &&
					notificationBuilderHolder.builder != null) {
				notificationBuilderHolder.builder.setProgress(
						notificationBuilderHolder.id,
						progress,
						notificationBuilderHolder.isVisible);

				notificationBuilderHolder.notificationManager.notify(
						notificationBuilderHolder.content.priority,
						notificationBuilderHolder.builder.build());
			}

		} catch (Exception ex) {
			Log.exception(ex);
		}
	}

	/**
	 * Reposts the notification as not ongoing with its progress bar cleared, then drops the
	 * manager reference. The holder therefore needs startProgressNotification again before it can
	 * post anything.
	 */
	public static void stopProgressNotification(NotificationBuilderHolder notificationBuilderHolder) {
		if (notificationBuilderHolder != null) {
			applyProgressNotification(notificationBuilderHolder.builder, notificationBuilderHolder, false);
			notificationBuilderHolder.notificationManager =  null;
		}
	}

	/**
	 * Shared by start and stop. With progress true the notification becomes ongoing and its bar is
	 * set from the holder; with false it becomes dismissible and the bar is cleared. No wearable
	 * background is attached, and setLocalOnly keeps the notification off bridged devices. The
	 * same flag decides whether the tracked wrapper logs a shown event, so stopping does not count
	 * as a new show.
	 */
	private static void applyProgressNotification(NotificationCompat.Builder builder,
												  NotificationBuilderHolder notificationBuilderHolder,
												  boolean progress) {

		NotificationContent notificationContent = null;
		PendingIntent appPendingIntent = null;

		if (notificationBuilderHolder != null &&
				notificationBuilderHolder.content != null &&
				notificationBuilderHolder.content.contentConfig != null) {

			notificationContent = notificationBuilderHolder.content;

			applyContentConfig(builder, notificationContent.contentConfig, null);

			builder.setOngoing(progress);
			builder.setLocalOnly(true);

			if (notificationContent.target != null) {
				appPendingIntent = createTargetPendingIntent(notificationContent.target, notificationContent.priority);
			}

			if (notificationContent.contentConfig.trackEvents) {
				appPendingIntent = createTrackedPendingIntent(appPendingIntent, notificationContent.priority, notificationContent.label, progress);
			}

			if (appPendingIntent != null) {
				builder.setContentIntent(appPendingIntent);
			}

			if (progress) {
				builder.setProgress(
						notificationBuilderHolder.id,
						notificationBuilderHolder.flags,
						notificationBuilderHolder.isVisible);
			} else {
				builder.setProgress(0, 0, false);
			}

			// Posts under the content's priority, so start, updates and stop all change one
			// notification.
			notificationBuilderHolder.notificationManager.notify(
					notificationBuilderHolder.content.priority, notificationBuilderHolder.builder.build());
		}
	}

	/**
	 * Returns null for a null config. A background of -1 means no image; any other value is
	 * decoded from resources into the wearable background bitmap.
	 */
	private static android.support.v4.app.NotificationCompat.WearableExtender createWearableExtender(
			NotificationBackgroundConfig backgroundConf) {
		android.support.v4.app.NotificationCompat.WearableExtender result = null;

		Context context = App.getContext();

		if (backgroundConf != null) {
			result = new android.support.v4.app.NotificationCompat.WearableExtender().setHintHideIcon(
					backgroundConf.hideIcon);

			if (backgroundConf.background != -1) {
				result.setBackground(BitmapFactory.decodeResource(context.getResources(),
						backgroundConf.background));
			}
		}

		return result;
	}

	/**
	 * Uses -1 to mark an unset resource id. For title, text, info and ticker, a resource id other
	 * than -1 wins; the literal string is used only when the id is -1 and the string is non-null.
	 * Auto-cancel is always applied, and the wearable extender is attached last when one is given.
	 */
	private static void applyContentConfig(NotificationCompat.Builder builder,
										   ContentConfig contentConf,
										   android.support.v4.app.NotificationCompat.WearableExtender wearableExtender) {
		Context context = App.getContext();

		if (builder != null && contentConf != null) {
			if (contentConf.smallIcon != -1) {
				builder.setSmallIcon(contentConf.smallIcon);
			}

			if (contentConf.largeIcon != -1) {
				builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
						contentConf.largeIcon));
			}

			if (contentConf.titleRes != -1) {
				builder.setContentTitle(context.getString(contentConf.titleRes));
			} else if (contentConf.title != null) {
				builder.setContentTitle(contentConf.title);
			}

			if (contentConf.textRes != -1) {
				builder.setContentText(context.getResources().getString(contentConf.textRes));
			} else if (contentConf.text != null) {
				builder.setContentText(contentConf.text);
			}

			if (contentConf.infoRes != -1) {
				builder.setContentInfo(context.getResources().getString(contentConf.infoRes));
			} else if (contentConf.info != null) {
				builder.setContentInfo(contentConf.info);
			}

			if (contentConf.tickerRes != -1) {
				builder.setTicker(context.getResources().getString(contentConf.tickerRes));
			} else if (contentConf.ticker != null) {
				builder.setTicker(contentConf.ticker);
			}

			builder.setAutoCancel(contentConf.autoCancel);

			if (wearableExtender != null) {
				builder.extend(wearableExtender);
			}
		}
	}

	/**
	 * The big title and summary follow the same resource-first rule. Each entry of lines becomes
	 * one row in list order, and a null or empty list still sets the style, with no rows.
	 */
	private static void applyInboxStyle(NotificationCompat.Builder builder,
										NotificationDetails notificationDetails) {
		android.support.v4.app.NotificationCompat.InboxStyle inboxStyle = new android.support.v4.app.NotificationCompat.InboxStyle();

		Context context = App.getContext();

		if (builder != null && notificationDetails != null) {
			if (notificationDetails.titleRes != -1) {
				inboxStyle.setBigContentTitle(context.getString(notificationDetails.titleRes));
			} else if (notificationDetails.title != null) {
				inboxStyle.setBigContentTitle(notificationDetails.title);
			}

			if (notificationDetails.summaryRes != -1) {
				inboxStyle.setSummaryText(context.getString(notificationDetails.summaryRes));
			} else if (notificationDetails.summary != null) {
				inboxStyle.setSummaryText(notificationDetails.summary);
			}

			if (notificationDetails.lines != null && notificationDetails.lines.isEmpty() == false) {

				for (String line : notificationDetails.lines) {
					inboxStyle.addLine(line);
				}

			}

			builder.setStyle(inboxStyle);
		}
	}

	/**
	 * Title and text follow the resource-first rule, with -1 meaning unset; the style is set even
	 * when neither title nor text is present.
	 */
	private static void applyBigTextStyle(NotificationCompat.Builder builder,
										  NotificationData notificationData) {
		android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();

		Context context = App.getContext();

		if (builder != null && notificationData != null) {
			if (notificationData.titleRes != -1) {
				bigTextStyle.setBigContentTitle(context.getString(notificationData.titleRes));
			} else if (notificationData.title != null) {
				bigTextStyle.setBigContentTitle(notificationData.title);
			}

			if (notificationData.textRes != -1) {
				bigTextStyle.bigText(context.getString(notificationData.textRes));
			} else if (notificationData.text != null) {
				bigTextStyle.bigText(notificationData.text);
			}

			builder.setStyle(bigTextStyle);
		}
	}

	/**
	 * Builds the launch intent for the target class with the priority as its type. Activities get
	 * NEW_TASK and CLEAR_TOP. Services are wrapped with getService. Activities go either through a
	 * TaskStackBuilder that adds the parent stack declared for the class, or directly with
	 * FLAG_CANCEL_CURRENT, which cancels an earlier matching pending intent instead of updating
	 * its extras.
	 */
	private static PendingIntent createTargetPendingIntent(NotificationTarget target, int originatorRequestId) {

		PendingIntent result = null;
		Context context = App.getContext();

		Intent targetIntent = new Intent(context, target.targetClass);

		targetIntent.setType(String.valueOf(originatorRequestId));

		if (target.isService == false) {
			targetIntent
					.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		if (target.showType != null) {

			targetIntent.putExtra("SHOW_TYPE_EXTRA", target.showType);

			// The params bundle is attached only together with a show type; without one it is
			// dropped.
			if (target.showTypeParams != null) {
				targetIntent.putExtra("SHOW_TYPE_EXTRA_PARAMS", target.showTypeParams);
			}
		}

		if (target.extras != null) {
			targetIntent.putExtra(PandaNotifications.EXTRA_BUNDLE_KEY, target.extras);
		}

		if (target.isService == false) {

			if (target.useTaskStack) {
				TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
				taskStackBuilder.addParentStack(target.targetClass);
				taskStackBuilder.addNextIntent(targetIntent);

				result = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				result = PendingIntent.getActivity(App.getContext(), 0, targetIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}

		} else {
			result = PendingIntent.getService(App.getContext(), 0, targetIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return result;
	}

	/**
	 * Resolves the analytics label as the explicit label, else the enum label for the id, else the
	 * id as text. For example, 5394095 with no label gives detection, and an unknown 42 gives 42.
	 * When tracker is true the shown event is logged right away with that label. In every case the
	 * result is the service wrapper carrying the label and the original intent.
	 */
	private static PendingIntent createTrackedPendingIntent(PendingIntent intent,
															int notificationId,
															String notificationLabel, boolean tracker) {
		Bundle params;
		String labelName = null;
		PendingIntent result;

		NotificationId notIdEnum = NotificationId.findById(notificationId);

		if (notificationLabel == null || notificationLabel.isEmpty()) {

			if (notIdEnum != null) {
				labelName = notIdEnum.getLabel();
			} else {
				labelName = String.valueOf(notificationId);
			}
		} else {
			labelName = notificationLabel;
		}

		// Notification analytics parameters
		params = new Bundle();

		params.putString(
				AnalyticsTracker.UserProperty.PROPERTY_NOTIFICATION_ID.getLabel(),
				labelName);

		// postNotification always passes true here, while progress notifications pass their
		// progress flag.
		if (tracker == true) {
			Log.i(TAG,
					"Launch notification shown event with notification id: " + labelName);

			MarketingAnalyticsManager.getInstance().trackEvent(
					AnalyticsTracker.AnalyticsEvent.EVENT_PRODUCT_NOTIFICATION_SHOWN, params);
		}

		result = createServicePendingIntent(intent, labelName, notificationId);

		return result;
	}

	private static void applyCustomViews(NotificationCompat.Builder builder, RemoteViews views) {

		if (builder != null && views !=null) {
			builder.setCustomContentView(views);
			builder.setCustomBigContentView(views);
		}
	}

	/**
	 * Returns a code from the shared registry for the descriptor, or -1 when the registry cannot
	 * be initialized from the notificationsDynamicIdsList preference. A failed initialization
	 * leaves the registry null, so each later call retries it. Synchronization with
	 * releaseDynamicNotificationId makes both methods see one registry.
	 */
	public static synchronized short getDynamicNotificationId(String notificationDescriptor) {

		short result = -1;

		// Lazy initialization
		if (idRegistry == null) {
			idRegistry = new RequestCodeGenerator();

			// A false return discards the new registry, so getRequestCode is only called on a
			// registry whose initialization succeeded.
			if (!idRegistry.initialize(PreferenceKeys.notificationsDynamicIdsList) ) {
				idRegistry = null;
			}
		}

		if (idRegistry != null) {
			result = idRegistry.getRequestCode(notificationDescriptor);
		}

		Log.d(TAG, "getDynamicNotificationId " + result + " for identifier " + notificationDescriptor);

		return result;
	}

	/**
	 * Frees the descriptor's code in the shared registry, creating the registry in the same lazy
	 * way; if initialization fails, nothing is released.
	 */
	public static synchronized void releaseDynamicNotificationId(String notificationDescriptor) {

		// Lazy initialization
		if (idRegistry == null) {
			idRegistry = new RequestCodeGenerator();

			if (!idRegistry.initialize(PreferenceKeys.notificationsDynamicIdsList)) {
				idRegistry = null;
			}
		}

		if (idRegistry != null) {
			idRegistry.removeRequestCode(notificationDescriptor);
		}

	}
}
