package com.syvetra.phonecallcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;

import com.syvetra.license.LicenseUtils;
import com.syvetra.phonecallcontrol.models.BlockedContactModel;
import com.syvetra.phonecallcontrol.models.CallBlockListItemModel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CallBlockingTest {

    private static final String BLOCKED = "+34600111222";

    private Application app;
    private CallBlockManager manager;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void arrange() {
        app = RuntimeEnvironment.getApplication();
        // The singletons outlive a test's Application: start them afresh on this one.
        ReflectionHelpers.setStaticField(CallBlockManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CallBlockManager.class, "listenerActive", false);
        ReflectionHelpers.setStaticField(PhoneCallStateListener.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(CallBlockManager.class, "phoneStateListener",
                PhoneCallStateListener.getInstance(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // A licensed device: valid licence and the module's licence slot on.
        LicenseUtils.getInstance().setActivationState(app, LicenseUtils.LicenseStatus.VALID);
        manager = CallBlockManager.cacheStates();
        manager.setVisible(true);
        manager.setEnabled(true);
    }

    private void ring(String number) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBlockedNumberIsHungUpAndLoggedAndTheScreenCountsIt() {
        CallBlockListItemModel block = new CallBlockListItemModel();
        block.number = BLOCKED;
        assertTrue(manager.addBlockedNumber(block));

        ring("600111222");
        ring("+34600999888");

        assertEquals(null, ShadowToast.getTextOfLatestToast());
        List<BlockedContactModel> log = manager.hasChangedCacheValues();
        assertEquals(1, log.size());
        assertEquals(BLOCKED, log.get(0).getNickname());
        assertEquals(1, log.get(0).getBlockDates().size());
        assertEquals(1, manager.getMaxBlocks());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PhoneCallFragment screen = new PhoneCallFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ViewDataBinding binding = DataBindingUtil.getBinding(screen.getView());
        binding.executePendingBindings();
        View detected = ReflectionHelpers.getField(binding, "frameGroupNine");
        TextView count = ReflectionHelpers.getField(binding, "textViewStatus");
        assertEquals(View.VISIBLE, detected.getVisibility());
        assertEquals("1", count.getText().toString());
    }
}
