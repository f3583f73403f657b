package com.syvetra.inappg.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.MainActivity;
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
        final List<String> consumedTokens = new ArrayList<>();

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

    @Test
    public void aPaidPurchaseIsSentForConfirmationAndTheRefusalLeavesTheLicenceUnactivated() throws Exception {
        PaidBilling billing = new PaidBilling();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf((android.app.Application) App.getAppContext()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        ActivityController<MainActivity> controller = openShop();
        MainActivity activity = controller.get();
        showcase(activity).getChildAt(0).findViewById(R.id.shop_product_purchase_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int confirmations = PurchaseServer.INSTANCE.getRequests().size();

        // Play hands the purchase back to the activity, which passes it to the shop
        JSONObject purchase = new JSONObject().put("orderId", "GPA.1234-5678").put("packageName", context.getPackageName())
                .put("productId", "pro_1device_1year").put("purchaseToken", "token-1").put("developerPayload", billing.payload);
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "signature");
        activity.onActivityResult(REQUEST_CODE_PURCHASE, Activity.RESULT_OK, data);
        controller.pause().resume();
        View shop = activity.getSupportFragmentManager().findFragmentByTag(ShopInAppFragment.class.getName()).getView();
        String refused = context.getString(R.string.shop_message_error_activation_error);
        idleUntil(() -> {
            TextView message = (TextView) shop.findViewById(R.id.shop_message_description);
            return message != null && refused.equals(message.getText().toString());
        });

        assertEquals(confirmations + 1, PurchaseServer.INSTANCE.getRequests().size());
        JSONObject sent = PurchaseServer.INSTANCE.getRequests().get(confirmations);
        assertEquals(purchase.toString(), sent.getString("PurchaseData"));
        assertEquals("signature", sent.getString("PurchaseSignature"));
        assertEquals("5f2c1e0a9b3d4c67", sent.getJSONObject("ActivationData").getString("MUID"));
        assertEquals(refused, ((TextView) shop.findViewById(R.id.shop_message_description)).getText().toString());
        // Not confirmed: given up (consumed, no recovery kept) and the licence stays unactivated
        assertEquals("token-1", billing.consumedTokens.get(0));
        assertFalse(PandaPurchaseManager.hasPendingRecovery());
        assertFalse(LicenseUtils.getInstance().isActivated(context));
    }
}
