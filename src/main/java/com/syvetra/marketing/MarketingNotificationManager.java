/*
 * Turns an incoming push-message key/value map into a marketing notification and, when one is
 * handled, reports a received event to analytics. handleMessage builds a Notification through
 * MarketingActionFactory and dispatches on its target. Browser and market targets get a VIEW
 * intent for the notification's URL. App targets branch again on the action: they open a
 * MainActivity screen, open the store page for an upgrade, or open the buy or license screen after
 * registering an offer or a pending promo. Each branch builds a PendingIntent and hands it to
 * showNotification, which checks the commercial-notification preference and posts a notification
 * whose tap goes to MarketingNotificationService. Every path catches its own exceptions and passes
 * success back to handleMessage as a boolean.
 */
package com.syvetra.marketing;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.syvetra.inappg.InAppProductInfo;
import com.syvetra.inappg.OfferManager;
import com.syvetra.license.PendingPromoManager;
import com.syvetra.marketing.notification.BrowserNotification;
import com.syvetra.marketing.notification.InAppProductNotification;
import com.syvetra.marketing.notification.InAppPromoNotification;
import com.syvetra.marketing.notification.MarketNotification;
import com.syvetra.marketing.notification.Notification;
import com.syvetra.marketing.notification.ShowScreenNotification;
import com.syvetra.marketing.notification.UpgradeNotification;
import com.syvetra.notifications.ContentConfig;
import com.syvetra.notifications.NotificationBackgroundConfig;
import com.syvetra.notifications.NotificationContent;
import com.syvetra.notifications.NotificationData;
import com.syvetra.notifications.NotificationTarget;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.utils.TimeUtils;

import java.util.Date;
import java.util.Map;

/**
 * Every member is static and nothing here holds mutable state, so the only shared state is what
 * the called managers and preferences keep.
 */
public class MarketingNotificationManager {

    /**
     * Icon type keys compared with equals by getNotificationIcon, so matching is case-sensitive.
     */
    private static final String TYPE_WELCOME = "welcome";
    private static final String TYPE_SCAN = "scan";
    private static final String TYPE_MOTION = "motion";
    private static final String TYPE_LOCATE = "locate";
    private static final String TYPE_SNAP = "snap";
    private static final String TYPE_SUPPORT = "support";
    private static final String TYPE_GIFT = "gift";

    private static final String TAG = "MarketingNotificationManager";

    /**
     * Entry point for one push payload; a null map, a null Notification from the factory or an
     * unknown target all end silently with no analytics event.
     */
    public static void handleMessage(Map<String, String> data){
        try {
            boolean notificationReceived = false;
            if (data != null) {
                Notification notif = MarketingActionFactory.createAction(data);
                if (notif != null) {
                    // Only App, Market and Browser are routed; any other target leaves
                    // notificationReceived false.
                    switch (notif.getTarget()) {
                        case App:
                            notificationReceived = processAppNotification(notif);
                            break;
                        case Market:
                            notificationReceived = processMarketNotification(notif);
                            break;
                        case Browser:
                            notificationReceived = processBrowserNotification(notif);
                            break;
                        default:
                            break;
                    }


                    // True also when showNotification skipped posting because the user preference
                    // or the payload disabled display, since that method reports true unless it
                    // throws.
                    if(notificationReceived) {
                        // Create mix panel bundle with campaing id
                        Bundle mixPanelBundle = null;
                        // "mp_campaign_id" is read straight from the raw payload, not from the
                        // parsed Notification.
                        String campaignId = data.get("mp_campaign_id");
                        // A missing or empty campaign id leaves the bundle null, so the event is
                        // still tracked, just without properties.
                        if (campaignId != null && !campaignId.isEmpty()) {
                            mixPanelBundle = new Bundle();
                            mixPanelBundle.putString(AnalyticsTracker.UserProperty.PROPERTY_CAMPAIGN_ID.getLabel(), campaignId);
                        }

                        Log.i(TAG, "Launch mixpanel received event");
                        MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_NOTIFICATION_RECEIVED, mixPanelBundle);
                    }
                }
            }
        }
        catch (Exception ex){
            Log.exception(ex);
        }
    }


    /**
     * Maps the payload's icon key to a large-icon drawable, falling back to notification_large;
     * for example "gift" gives notification_gift, while "Gift", null or "promo" give the fallback.
     */
    private static int getNotificationIcon(String type){
        int id = R.drawable.notification_large;
        if(type != null) {
            if (type.equals(TYPE_WELCOME)) {
                id = R.drawable.notification_welcome;
            } else if (type.equals(TYPE_LOCATE)) {
                id = R.drawable.notification_localized;
            } else if (type.equals(TYPE_SCAN)) {
                id = R.drawable.notification_protected_and_scan;
            } else if (type.equals(TYPE_MOTION)) {
                id = R.drawable.notification_motion_alert;
            } else if (type.equals(TYPE_SNAP)) {
                id = R.drawable.notification_snap;
            } else if (type.equals(TYPE_SUPPORT)) {
                id = R.drawable.notification_support;
            } else if (type.equals(TYPE_GIFT)) {
                id = R.drawable.notification_gift;
            }
        }
        return id;
    }

    /**
     * Returns true unless building or posting throws, so a notification suppressed by the
     * preference or by isShowNotification still counts as success.
     */
    private static boolean showNotification(Notification notifContent, int notificationID, PendingIntent intent){
        boolean res = true;

        try {
            SettingsManager appPrefs = new SettingsManager(App.getAppContext());
            // Defaults to true, so commercial notifications show until the user turns the
            // preference off.
            boolean isNotificationenabled = appPrefs.getConfigBoolean(PreferenceKeys.notificationsCommercialActive, true);

            if (isNotificationenabled && notifContent.isShowNotification()) {
                NotificationContent notif = new NotificationContent();
                // The notification id passed in is stored as the content's priority, which is how
                // each kind of marketing notification is told apart.
                notif.priority = notificationID;

                ContentConfig header = new ContentConfig();
                header.smallIcon = R.drawable.notification_small;
                header.largeIcon = getNotificationIcon(notifContent.getIcon());
                header.titleRes = R.string.app_product_long_name;
                header.text = notifContent.getMessage();
                // Text and subText both carry the same message.
                header.subText = notifContent.getMessage();
                header.autoCancel = true;
                header.ongoing = false;
                notif.contentConfig = header;

                NotificationBackgroundConfig notifBg = new NotificationBackgroundConfig();
                notifBg.hideIcon = false;
                notifBg.background = R.drawable.notification_bamboo_background;
                notif.backgroundConfig = notifBg;

                NotificationData data = new NotificationData();
                data.titleRes = R.string.app_product_long_name;
                data.text = notifContent.getMessage();
                notif.bigTextData = data;

                // The tap target is the marketing service rather than the final activity; the real
                // destination travels inside the extras as the PendingIntent, together with the
                // campaign id.
                NotificationTarget target = new NotificationTarget();
                target.targetClass = MarketingNotificationService.class;
                Bundle extras = new Bundle();
                extras.putParcelable("MARKETING_EXTRA_INTENT", intent);
                extras.putString("PARAM_EXTRA_CAMPAIGN_ID", notifContent.getCampaignId());
                target.extras = extras;
                target.isService = true;

                notif.target = target;

                PandaNotifications.postNotification(notif);
            }
        }
        catch (Exception ex){
            res = false;
            Log.exception(ex);
        }

        return res;
    }

    /**
     * Casts to BrowserNotification, so a mismatched notification type throws ClassCastException,
     * which is caught and reported as false.
     */
    private static boolean processBrowserNotification(Notification notifContent){
        boolean res = true;

        Log.i(TAG, "processBrowserNotification");

        try {
            BrowserNotification notif = (BrowserNotification) notifContent;
            Uri uri = Uri.parse(notif.getUrl());
            Log.i(TAG, "Uri " + uri);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, outside any existing task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with no flags: Android matches PendingIntents by intent identity,
            // including the data URI but not extras, so a different URL yields a separate
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(App.getAppContext(), 0, intent, 0);
            res = showNotification(notif, PandaNotifications.NotificationId.browserNotificationID.getId(),pendingIntent);
        }
        catch (Exception ex){
            res = false;
            Log.exception(ex);
        }

        return res;

    }

    /**
     * Same flow as the browser case, but with the market notification id so it is posted under its
     * own id.
     */
    private static boolean processMarketNotification(Notification notifContent){
        boolean res = true;

        Log.i(TAG, "processMarketNotification");

        try {
            MarketNotification notif = (MarketNotification) notifContent;
            Uri uri = Uri.parse(notif.getUrl());
            Log.i(TAG, "Uri " + uri);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(App.getAppContext(), 0, intent, 0);
            res = showNotification(notif, PandaNotifications.NotificationId.marketNotificationID.getId(), pendingIntent);
        }
        catch (Exception ex){
            res = false;
            Log.exception(ex);
        }

        return res;

    }


    /**
     * Starts with res false, so an unknown action, an unknown screen, a package mismatch, an
     * expired promo or any exception all report not received.
     */
    private static boolean processAppNotification(Notification notifContent){
        boolean res = false;

        Log.i(TAG, "processAppNotification");


        try {
            boolean callShowNotification = true;
            PendingIntent pendingIntent = null;

            switch(notifContent.getAction()){
                case ShowScreen:
                    ShowScreenNotification notif = (ShowScreenNotification)notifContent;
                    // Intent for the main screen; the ShowType extra added below selects which
                    // part of it opens.
                    Intent intent = new Intent(App.getAppContext(), MainActivity.class);

                    MainActivity.ShowType type = null;
                    switch (notif.getScreen()){
                        // Scan leaves type null, so no SHOW_TYPE_EXTRA is added and MainActivity
                        // opens as usual.
                        case Scan:
                            // For Scan we use default behavior
                            type = null;
                            break;
                        case TaskKiller:
                            type = MainActivity.ShowType.TASK_KILLER;
                            break;
                        case Buy:
                            type = MainActivity.ShowType.BUY;
                            break;
                        case License:
                            type = MainActivity.ShowType.LICENSE;
                            break;
                        case Antitheft:
                            type = MainActivity.ShowType.ANTITHEFT;
                            break;
                        case PrivacyAuditor:
                            type = MainActivity.ShowType.PRIVACY_AUDITOR;
                            break;
                        case AppLock:
                            type = MainActivity.ShowType.APPLOCK;
                            break;
                        default:
                            // Unsupported screens are logged and no notification is posted.
                            Log.i(TAG, "invalid screen to show " + notif.getScreen().name());
                            callShowNotification = false;
                            break;
                    }

                    if(callShowNotification){
                        if(type != null) {
                            intent.putExtra("SHOW_TYPE_EXTRA", type);
                        }
                        // The TaskStackBuilder adds MainActivity's declared parent stack, so Back
                        // from the opened screen follows the app's hierarchy instead of leaving
                        // the app.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.getAppContext());
                        stackBuilder.addParentStack(MainActivity.class);
                        stackBuilder.addNextIntent(intent);
                        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this
                        // intent's extras, so the ShowType just chosen is the one delivered.
                        pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                        res = showNotification(notif, PandaNotifications.NotificationId.appShowScreenNotificationID.getId(), pendingIntent);
                    }

                    break;

                case Upgrade:
                    UpgradeNotification upgradeNotif = (UpgradeNotification)notifContent;
                    // Only acts when the upgrade names this app's own package; for any other
                    // package res stays false.
                    if(upgradeNotif.getPackageName().equals(App.getAppContext().getPackageName())) {
                        // Update version
                        SettingsManager appPrefs = new SettingsManager(App.getAppContext());
                        // The advertised version is stored before the notification is shown, so it
                        // is recorded even if the notification is suppressed.
                        appPrefs.setConfigLong(PreferenceKeys.lastAppVersionAvailable, upgradeNotif.getVersion());

                        Uri uri = Uri.parse("market://details?id=" + upgradeNotif.getPackageName());
                        Log.i(TAG, "Uri " + uri);

                        Intent storeintent = new Intent(Intent.ACTION_VIEW, uri);
                        storeintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        pendingIntent = PendingIntent.getActivity(App.getAppContext(), 0, storeintent, 0);
                        res = showNotification(upgradeNotif, PandaNotifications.NotificationId.appUpgradeNotificationID.getId(), pendingIntent);
                    }
                    break;

                case InAppProduct:

                    // In-app offers are only handled in IN_APP buy mode; other modes log and
                    // report false without registering anything.
                    if (ProductInfoUtils.getBuyMode(App.getAppContext()) == ProductInfoUtils.BuyMode.IN_APP) {
                        InAppProductNotification productNotif = (InAppProductNotification) notifContent;

                        // Copies every offer field from the payload into an InAppProductInfo for
                        // OfferManager.
                        InAppProductInfo info = new InAppProductInfo();
                        info.setSku(productNotif.getSku());
                        info.setReplaceSku(productNotif.getReplaceSku());
                        info.setDiscount(productNotif.getDiscount());
                        info.setExpirationDate(productNotif.getExpirationDate());
                        info.setOrder(productNotif.getOrder());
                        info.setProductRef(productNotif.getProductRef());
                        info.setMonths(productNotif.getMonths());
                        info.setDevices(productNotif.getDevices());

                        // The offer is registered before the notification is posted, so the buy
                        // screen can show it even if display is suppressed.
                        OfferManager.getInstance().addOffer(info);

                        Intent buyIntent = new Intent(App.getAppContext(), MainActivity.class);
                        // Opens MainActivity directly on the BUY screen.
                        buyIntent.putExtra("SHOW_TYPE_EXTRA", MainActivity.ShowType.BUY);
                        TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(App.getAppContext());
                        stackBuilder2.addParentStack(MainActivity.class);
                        stackBuilder2.addNextIntent(buyIntent);
                        PendingIntent pendingIntent2 = stackBuilder2.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                        res = showNotification(productNotif, PandaNotifications.NotificationId.appInAppProductNotificationID.getId(), pendingIntent2);
                    }
                    else{
                        Log.i(TAG, "inApp shop not available");
                        res = false;
                    }
                    break;

                case InAppPromo:
                    // Promo codes are only registered while their ISO expiration date is still
                    // ahead of the current time.
                    InAppPromoNotification promoNotification = (InAppPromoNotification) notifContent;

                    Date actualDate = new Date(System.currentTimeMillis());

                    Date expirationData = null;

                    expirationData = TimeUtils.parseIsoDate(promoNotification.getExpirationDate());

                    // Strictly greater: a promo whose expiration equals the current millisecond is
                    // treated as expired and reports false.
                    if(expirationData.getTime()>actualDate.getTime() ) {

                        // Stores the code, expiration and day count with PendingPromoManager
                        // before posting, so the pending promo exists even if the notification is
                        // never shown or tapped.
                        PendingPromoManager.getInstance().addPromo(promoNotification.getCode(),
                                promoNotification.getExpirationDate(), promoNotification.getDays());

                        Intent licenseIntent = new Intent(App.getAppContext(), MainActivity.class);

                        licenseIntent.putExtra("SHOW_TYPE_EXTRA", MainActivity.ShowType.LICENSE);
                        // SINGLE_TOP reuses a MainActivity already at the top of the task instead
                        // of stacking another one.
                        licenseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);



                        // These extras customise the license screen: a gift header icon and text,
                        // a description with the promo's day count, hidden help and buy buttons
                        // and the activation code pre-filled.
                        Bundle extras = new Bundle();
                        extras.putInt("FragmentLicenseMain.PARAM_ALTERNATE_HEADER_ICON",
                                R.drawable.pending_promo_gift);
                        extras.putString("FragmentLicenseMain.PARAM_ALTERNATE_HEADER_TEXT",
                                App.getAppContext().getString(R.string.license_pending_promo_header_text));
                        // The description resource is a format string; the day count is passed as
                        // a String, for example 30 becomes "30".
                        extras.putString("FragmentLicenseMain.PARAM_ALTERNATE_DESCRIPTION_TEXT",
                                String.format(App.getAppContext().
                                                getString(R.string.license_pending_promo_description_text),
                                        String.valueOf(promoNotification.getDays())));
                        extras.putBoolean("FragmentLicenseMain.PARAM_HIDE_HELP_BUTTON",
                                true);
                        extras.putBoolean("FragmentLicenseMain.PARAM_HIDE_BUY_BUTTON",
                                true);
                        extras.putString("FragmentLicenseMain.PARAM_AUTOFILL_ACTIVATION_CODE", promoNotification.getCode());
                        // The customisation bundle is nested under its own key, separate from
                        // SHOW_TYPE_EXTRA.
                        licenseIntent.putExtra("SHOW_TYPE_EXTRA_PARAMS", extras);

                        TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(App.getAppContext());
                        stackBuilder2.addParentStack(MainActivity.class);
                        stackBuilder2.addNextIntent(licenseIntent);
                        PendingIntent pendingIntent2 = stackBuilder2.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


                        res = showNotification(promoNotification, PandaNotifications.NotificationId.appInAppPromoNotificationID.getId(), pendingIntent2);
                    }
                    else{
                        res = false;
                    }
                    break;
                default:
                    break;
            }

        }
        catch (Exception ex){
            Log.exception(ex);
        }
        return res;
    }



}
