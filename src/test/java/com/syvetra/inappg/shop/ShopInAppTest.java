package com.syvetra.inappg.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.syvetra.inappg.PandaPurchaseManager;
import com.syvetra.inappg.RecoveryAlarmReceiver;
import com.syvetra.license.LicenseUtils;
import com.syvetra.notifications.PandaNotificationProcessService;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PurchaseServer;
import standin.StandIns;

/** The in-app shop opened as the app opens it (MainActivity, show type BUY), with Play billing answering. */
@RunWith(RobolectricTestRunner.class)
public class ShopInAppTest {

    private static final int REQUEST_CODE_PURCHASE = 21249;

    private Context context;

    /**
     * Play billing that took the payment, for these tests alone: the buy flow ends with the product bought, which
     * stays owned until consumed.
     */
    private static class PaidBilling extends IInAppBillingService.Stub {
        String payload;
        final List<String> consumedTokens = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            payload = developerPayload;
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(App.getAppContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumedTokens.add(purchaseToken);
            return 0;
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() {
        context = App.getAppContext();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c1e0a9b3d4c67");
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> openShop() {
        Intent intent = new Intent(App.getAppContext(), MainActivity.class)
                .putExtra(MainActivity.SHOW_TYPE_EXTRA_KEY, MainActivity.ShowType.BUY);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The product rows of the showcase, once the shop has listed them. */
    private static ViewGroup showcase(MainActivity activity) throws InterruptedException {
        View shop = activity.getSupportFragmentManager().findFragmentByTag(ShopInAppFragment.class.getName()).getView();
        idleUntil(() -> shop.findViewById(R.id.shop_showcase_items_layout) != null);
        return (ViewGroup) shop.findViewById(R.id.shop_showcase_items_layout);
    }

    private static List<String> productNames(ViewGroup items) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView name = (TextView) items.getChildAt(i).findViewById(R.id.shop_product_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void theShowcaseListsTheCatalogueAndAnUnpaidPurchaseActivatesNothing() throws Exception {
        MainActivity activity = openShop().get();
        ViewGroup items = showcase(activity);

        // assets/skusdata.json, product 4051, in their order
        assertEquals(3, productNames(items).size());
        assertTrue(productNames(items).get(0).startsWith(context.getResources().getQuantityString(R.plurals.shop_item_name_device, 1, 1)));
        assertTrue(productNames(items).get(1).startsWith(context.getResources().getQuantityString(R.plurals.shop_item_name_device, 3, 3)));

        int confirmations = PurchaseServer.INSTANCE.getRequests().size();
        items.getChildAt(0).findViewById(R.id.shop_product_purchase_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Billing refused the buy: back to the showcase, nothing sent for confirmation, nothing activated
        assertEquals(3, productNames(showcase(activity)).size());
        assertEquals(confirmations, PurchaseServer.INSTANCE.getRequests().size());
        assertNull(PandaPurchaseManager.getPurchaseInProgressSku());
        assertFalse(LicenseUtils.getInstance().isActivated(context));
    }

    /**
     * Buys the first product with billing that took the payment, and hands Play's answer back to the shop as the
     * activity does; waits until the shop shows the message it expects, and returns the shop's view.
     */
    private View buyPaid(PaidBilling billing, JSONObject purchase, int expectedMessage) throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf((android.app.Application) App.getAppContext()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        ActivityController<MainActivity> controller = openShop();
        MainActivity activity = controller.get();
        showcase(activity).getChildAt(0).findViewById(R.id.shop_product_purchase_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        purchase.put("developerPayload", billing.payload);
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "signature");
        activity.onActivityResult(REQUEST_CODE_PURCHASE, Activity.RESULT_OK, data);
        controller.pause().resume();
        View shop = activity.getSupportFragmentManager().findFragmentByTag(ShopInAppFragment.class.getName()).getView();
        String expected = context.getString(expectedMessage);
        idleUntil(() -> {
            TextView message = (TextView) shop.findViewById(R.id.shop_message_description);
            return message != null && expected.equals(message.getText().toString());
        });
        return shop;
    }

    private static ShadowAlarmManager.ScheduledAlarm recoveryAlarm(AlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null
                    && RecoveryAlarmReceiver.PURCHASE_RECOVERY_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private JSONObject purchase(String token) throws Exception {
        return new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
                .put("productId", "pro_1device_1year").put("purchaseToken", token);
    }

    @Test
    public void aPaidPurchaseIsSentForConfirmationAndTheRefusalLeavesTheLicenceUnactivated() throws Exception {
        PaidBilling billing = new PaidBilling();
        int confirmations = PurchaseServer.INSTANCE.getRequests().size();
        JSONObject purchase = purchase("token-1");
        View shop = buyPaid(billing, purchase, R.string.shop_message_error_activation_error);

        assertEquals(confirmations + 1, PurchaseServer.INSTANCE.getRequests().size());
        JSONObject sent = PurchaseServer.INSTANCE.getRequests().get(confirmations);
        assertEquals(purchase.toString(), sent.getString("PurchaseData"));
        assertEquals("signature", sent.getString("PurchaseSignature"));
        assertEquals("5f2c1e0a9b3d4c67", sent.getJSONObject("ActivationData").getString("MUID"));
        assertEquals(context.getString(R.string.shop_message_error_activation_error),
                ((TextView) shop.findViewById(R.id.shop_message_description)).getText().toString());
        // Not confirmed: given up (consumed, no recovery kept) and the licence stays unactivated
        assertEquals(List.of("token-1"), billing.consumedTokens);
        assertFalse(PandaPurchaseManager.hasPendingRecovery());
        assertFalse(LicenseUtils.getInstance().isActivated(context));
    }

    @Test
    public void withTheConfirmationServerOutOfReachThePurchaseIsKeptAndTheRecoveryAlarmSendsItAgain() throws Exception {
        SettingsManager settings = new SettingsManager(context);
        String serverUrl = settings.getConfigString(PreferenceKeys.inAppPandaServerUrl, "");
        settings.setConfigString(PreferenceKeys.inAppPandaServerUrl, "http://127.0.0.1:18099/inapp/confirm");
        PaidBilling billing = new PaidBilling();
        int confirmations = PurchaseServer.INSTANCE.getRequests().size();
        buyPaid(billing, purchase("token-2"), R.string.shop_message_error_server_error);

        assertTrue(PandaPurchaseManager.hasPendingRecovery());
        assertTrue(billing.consumedTokens.isEmpty());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm retry = recoveryAlarm(alarms);
        assertEquals(30 * 60 * 1000L, retry.getIntervalMs());

        // The server is back when the alarm goes off
        settings.setConfigString(PreferenceKeys.inAppPandaServerUrl, serverUrl);
        retry.operation.send();
        idleUntil(() -> !billing.consumedTokens.isEmpty());

        assertEquals(confirmations + 1, PurchaseServer.INSTANCE.getRequests().size());
        assertFalse(PandaPurchaseManager.hasPendingRecovery());
        assertEquals(List.of("token-2"), billing.consumedTokens);
        assertNull(recoveryAlarm(alarms));
        assertFalse(LicenseUtils.getInstance().isActivated(context));

        // The user is told, and the notification opens the shop with the outcome
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.notification_purchase_recovery_error_title);
        idleUntil(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        Notification told = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get();
        // The tap goes through the tracking service, which hands on to the shop
        Intent tracked = shadowOf(told.contentIntent).getSavedIntent();
        Intent opens = shadowOf((PendingIntent) tracked.getParcelableExtra(PandaNotificationProcessService.EXTRA_FINAL_PENDING_INTENT)).getSavedIntent();
        assertEquals(MainActivity.ShowType.BUY, opens.getSerializableExtra(MainActivity.SHOW_TYPE_EXTRA_KEY));
        assertEquals(ShopInAppFragment.NotificationResult.ERROR_NOT_RECOVERY.name(), opens.getBundleExtra(MainActivity.SHOW_TYPE_EXTRA_PARAMS_KEY)
                .getString("com.syvetra.pandaav.inapp.PARAM_NOTIFICATION_RESULT"));
    }
}
