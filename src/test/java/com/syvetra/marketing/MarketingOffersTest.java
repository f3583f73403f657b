package com.syvetra.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.syvetra.firebase.FireBaseNotificationsService;
import com.syvetra.inappg.OfferManager;
import com.syvetra.inappg.SkuData;
import com.syvetra.inappg.SkuManager;
import com.syvetra.license.LicenseMainFragment;
import com.syvetra.license.PendingPromoManager;
import com.syvetra.notifications.PandaNotificationProcessService;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandIns;

/** Marketing pushes (Firebase messages with mp_message) that bring a shop offer or a licence promo. */
@RunWith(RobolectricTestRunner.class)
public class MarketingOffersTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private static String isoInDays(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(System.currentTimeMillis() + days * 86400000L);
    }

    /** A push from the sender the settings name, as Firebase hands it to the app's messaging service. */
    private static void push(String action, String message, JSONObject params) {
        Bundle data = new Bundle();
        data.putString("from", "180950000001");
        data.putString("Target", "App");
        data.putString("Action", action);
        data.putString("mp_message", message);
        data.putString("mp_campaign_id", "campaign-7");
        data.putString("Params", params.toString());
        Robolectric.buildService(FireBaseNotificationsService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification posted(String text) {
        NotificationManager manager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        return null;
    }

    @Test
    public void anOfferPushReplacesItsProductInTheCatalogue() throws Exception {
        OfferManager.getInstance().clearOffers();
        AtomicInteger changes = new AtomicInteger();
        LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                changes.incrementAndGet();
            }
        }, new IntentFilter(OfferManager.ACTION_OFFERS_CHANGED));

        push("InAppProduct", "One year at 30% off", new JSONObject().put("SkuID", "pro_1device_1year_offer")
                .put("ReplaceSkuID", "pro_1device_1year").put("Discount", 30).put("ExpirationDate", isoInDays(7))
                .put("Order", 1).put("ProductRef", "PRO-1D-12M-30").put("Months", 12).put("Devices", 1));
        assertNotNull(posted("One year at 30% off"));
        // An offer already expired is not kept
        push("InAppProduct", "Too late", new JSONObject().put("SkuID", "pro_3devices_1year_offer")
                .put("ReplaceSkuID", "pro_3devices_1year").put("Discount", 50).put("ExpirationDate", isoInDays(-1)));

        assertEquals(2, changes.get());
        List<String> skus = new ArrayList<>();
        for (SkuData sku : new SkuManager().getSkuOffers()) skus.add(sku.getInAppId());
        assertEquals(List.of("pro_1device_1year_offer", "pro_3devices_1year", "pro_1device_2years"), skus);
        assertEquals(30, new SkuManager().getSkuOffers().get(0).getDiscount());
    }

    @Test
    public void aPromoPushKeepsItsCodeAndItsNotificationOpensTheLicenceScreenWithIt() throws Exception {
        PendingPromoManager.getInstance().clearPromo();
        push("InAppPromo", "Too late", new JSONObject().put("Code", "PROMO-0000").put("ExpirationDate", isoInDays(-1)).put("Days", 30));
        assertFalse(PendingPromoManager.getInstance().hasPromo());

        push("InAppPromo", "A free month", new JSONObject().put("Code", "PROMO-7777").put("ExpirationDate", isoInDays(3)).put("Days", 30));
        assertTrue(PendingPromoManager.getInstance().hasPromo());
        assertEquals("PROMO-7777", PendingPromoManager.getInstance().getPromoCode());
        assertEquals(30, PendingPromoManager.getInstance().getPromoDays());

        // A tap starts the tracking service, which hands on to the marketing service, which opens the licence screen
        Intent tracked = shadowOf(posted("A free month").contentIntent).getSavedIntent();
        Intent tap = shadowOf((PendingIntent) tracked.getParcelableExtra(PandaNotificationProcessService.EXTRA_FINAL_PENDING_INTENT)).getSavedIntent();
        MarketingNotificationService service = Robolectric.buildService(MarketingNotificationService.class, tap).create().get();
        service.onHandleIntent(tap);
        Intent opened = shadowOf((android.app.Application) App.getAppContext()).getNextStartedActivity();
        assertEquals(MainActivity.ShowType.LICENSE, opened.getSerializableExtra(MainActivity.SHOW_TYPE_EXTRA_KEY));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getSupportFragmentManager().findFragmentByTag(LicenseMainFragment.class.getName()).getView();
        assertEquals("PROMO-7777", ((EditText) screen.findViewById(R.id.activation_code)).getText().toString());
        assertEquals(activity.getString(R.string.license_pending_promo_header_text),
                ((TextView) screen.findViewById(R.id.entercode_text_part)).getText().toString());
    }
}
