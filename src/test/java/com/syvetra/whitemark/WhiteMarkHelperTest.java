package com.syvetra.whitemark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.license.LicenseUtils;
import com.syvetra.utils.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import standin.StandIns;

/** Feature flags read from assets/wldata.dat for the stored product and licence state. */
@RunWith(RobolectricTestRunner.class)
public class WhiteMarkHelperTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    /** Unlicensed states only: the device as installed (not activated) and the verdict of an expired licence. */
    @Test
    public void withoutALicenceTheFeaturesAreShownForSaleAndEachChangeIsAnnounced() {
        Context context = App.getAppContext();
        AtomicInteger announced = new AtomicInteger();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                announced.incrementAndGet();
            }
        }, new IntentFilter("com.syvetra.license.MESSAGE_WHITEMARK_CHANGED"));
        WhiteMarkHelper wm = WhiteMarkHelper.getInstance();
        assertFalse(LicenseUtils.getInstance().isActivated(context));
        assertFalse(wm.isAvailable(IdsWhiteMark.HAS_ANTITHEFT));

        LicenseUtils.getInstance().setActivationState(context, LicenseUtils.LicenseStatus.EXPIRED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, announced.get());
        assertTrue(wm.isVisible(IdsWhiteMark.HAS_ANTITHEFT));
        assertFalse(wm.isAvailable(IdsWhiteMark.HAS_ANTITHEFT));
        assertTrue(wm.isPurchasable(IdsWhiteMark.HAS_MOTION_ALERT));

        LicenseUtils.getInstance().setActivationState(context, LicenseUtils.LicenseStatus.NO_ACTIVATED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, announced.get());
        assertFalse(wm.isAvailable(IdsWhiteMark.HAS_ANTITHEFT));

        // Flags set for every licence state, and numbers read as numbers
        assertTrue(wm.getBooleanValue(IdsWhiteMark.HAS_EVENT_TRACK));
        assertEquals(WhiteMarkHelper.BUY_MODE_TYPE.GOOGLE_INAPP.ordinal(), wm.getIntValue(IdsWhiteMark.HAS_BUY_MODE_TYPE).intValue());
    }

    /** A feature this product's data has no entry for is neither shown, usable nor for sale. */
    @Test
    public void aFeatureWithoutAnEntryIsNotShownNorSold() {
        WhiteMarkHelper wm = WhiteMarkHelper.getInstance();
        assertFalse(wm.isVisible("HAS_FEATURE_OF_ANOTHER_PRODUCT"));
        assertFalse(wm.isAvailable("HAS_FEATURE_OF_ANOTHER_PRODUCT"));
        assertFalse(wm.isPurchasable("HAS_FEATURE_OF_ANOTHER_PRODUCT"));
    }
}
