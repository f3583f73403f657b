package com.syvetra.pandaav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.inappg.InAppProductInfo;
import com.syvetra.inappg.OfferManager;
import com.syvetra.pandaav.tiles.ShowcaseItem;
import com.syvetra.pandaav.tiles.ShowcaseItemOffer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PendingActionsReceiverTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @After
    public void noOffersLeft() {
        OfferManager.getInstance().clearOffers();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewOfferBecomesACardThatOpensTheShop() {
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger changes = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.incrementAndGet();
            }
        }, new IntentFilter(PendingActionsManager.ACTION_PENDING_ACTIONS_CHANGED));

        // The home screen's pending-actions tile has the manager running before any offer comes.
        assertTrue(PendingActionsManager.getInstance().getActions().stream().noneMatch(item -> item instanceof ShowcaseItemOffer));
        InAppProductInfo offer = new InAppProductInfo();
        offer.setSku("premium_offer");
        offer.setExpirationDate(new Date(System.currentTimeMillis() + 86_400_000L));
        OfferManager.getInstance().addOffer(offer);
        shadowOf(Looper.getMainLooper()).idle();

        ShowcaseItemOffer card = null;
        for (ShowcaseItem item : PendingActionsManager.getInstance().getActions()) {
            if (item instanceof ShowcaseItemOffer) {
                card = (ShowcaseItemOffer) item;
            }
        }
        assertNotNull(card);
        assertEquals(1, changes.get());

        card.onAction();
        Intent shop = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(MainActivity.ShowType.BUY, shop.getSerializableExtra(MainActivity.SHOW_TYPE_EXTRA_KEY));
        assertTrue((shop.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
