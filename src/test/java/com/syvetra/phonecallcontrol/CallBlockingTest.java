package com.syvetra.phonecallcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvetra.corporatecommons.ModulesBase;
import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.phonecallcontrol.models.BlockedContactModel;
import com.syvetra.phonecallcontrol.models.CallBlockListItemModel;
import com.syvetra.phonecallcontrol.models.PhoneCallFragmentModel;
import com.syvetra.phonecallcontrol.viewmodels.FragmentPhoneCallViewModel;
import com.syvetra.utils.CommonUtils;
import com.syvetra.whitemark.WhiteMarkHelper;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import host.ShadowCallEndingTelecomManager;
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
        // The singleton outlives a test's Application: point it at this one and reload its files.
        // A change broadcast an earlier Application left pending never completes, and while it
        // looks pending the module sends none (and so never (un)registers its phone listener).
        manager = CallBlockManager.getInstance();
        ReflectionHelpers.setField(manager, "notificationTask", null);
        ReflectionHelpers.setStaticField(CallBlockManager.class, "listenerActive", false);
        ReflectionHelpers.setStaticField(PhoneCallStateListener.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(CallBlockManager.class, "phoneStateListener",
                PhoneCallStateListener.getInstance(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // The white mark caches its answers for the activation state it last read (an earlier test's).
        WhiteMarkHelper.getInstance().onItemChangeCallback(PreferenceKeys.licenseStatus, null, null);
        // An unlicensed device to begin with: the module's licence slot stays off; blocking switched on.
        manager.initialize();
        manager.setEnabled(true);
    }

    /** Waits for the module's change broadcast, after which it (un)registers its phone listener. */
    private void settle() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(manager, "notificationTask");
            if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void ring(String number) {
        settle();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutALicenceABlockedNumberRingsThroughAndNothingIsLogged() {
        CallBlockListItemModel block = new CallBlockListItemModel();
        block.number = BLOCKED;
        assertTrue(manager.addBlockedNumber(block));

        ring("600111222");

        assertFalse(manager.isActive());
        assertFalse(manager.shouldBlock(BLOCKED));
        assertEquals(0, manager.getMaxBlocks());
        assertTrue(manager.hasChangedCacheValues().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, PhoneCallReceiver.class)));
    }

    /** The state a granted licence leaves: the activation valid and the module's licence slot on. */
    private void licensed() {
        LicenseUtils.getInstance().setActivationState(app, LicenseUtils.LicenseStatus.VALID);
        manager.setEnabledByLicense(true);
    }

    @Test
    public void licensedABlockedNumberIsHungUpAndLoggedWhileAnotherRingsThrough() {
        block(PhoneCallControl.NumberKind.NUMBER.ordinal(), BLOCKED);
        licensed();

        ShadowCallEndingTelecomManager telecom = Shadow.extract(app.getSystemService(Context.TELECOM_SERVICE));
        ring("600111222");
        assertEquals(1, telecom.getCallsEnded());
        ring("+34600999888");
        assertEquals(1, telecom.getCallsEnded());

        // A failed hang-up shows its exception in a toast and logs nothing.
        assertNull(ShadowToast.getTextOfLatestToast());
        List<BlockedContactModel> log = manager.hasChangedCacheValues();
        assertEquals(1, log.size());
        assertEquals(BLOCKED, log.get(0).getNickname());
        assertEquals(1, log.get(0).getBlockDates().size());
        assertEquals(1, manager.getMaxBlocks());
    }

    private void block(int kind, String number) {
        assertTrue(manager.addBlockedNumber(new CallBlockListItemModel(kind, number, "")));
    }

    @Test
    public void licensedEmergencyCallsRingThroughAndHiddenCallersOnlyOnceTheyAreBlocked() {
        block(PhoneCallControl.NumberKind.NUMBER.ordinal(), "112");
        block(PhoneCallControl.NumberKind.NUMBER.ordinal(), BLOCKED);
        licensed();

        ring("112");
        ring("");
        assertEquals(0, manager.getMaxBlocks());

        block(PhoneCallControl.NumberKind.HIDE.ordinal(), PhoneCallControl.PRIVATE_NUMBER_KEY);
        ring("");
        List<BlockedContactModel> log = manager.hasChangedCacheValues();
        assertEquals(1, log.size());
        assertEquals(PhoneCallControl.PRIVATE_NUMBER_KEY, log.get(0).getNickname());
        assertEquals(PhoneCallControl.NumberKind.HIDE.ordinal(), log.get(0).getType());
    }

    @Test
    public void theHistoryKeepsTheLatestHundredCallsOfANumberAndTheScreenCountsThemAll() {
        block(PhoneCallControl.NumberKind.NUMBER.ordinal(), BLOCKED);
        for (int i = 0; i < 101; i++) {
            manager.setFilter(BLOCKED);
        }
        assertEquals(100, manager.hasChangedCacheValues().get(0).getBlockDates().size());
        assertEquals(101, manager.getMaxBlocks());
        assertEquals(101, manager.getTypeCount());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PhoneCallFragment screen = new PhoneCallFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ViewDataBinding binding = DataBindingUtil.getBinding(screen.getView());
        binding.executePendingBindings();
        View detected = ReflectionHelpers.getField(binding, "frameGroupNine");
        TextView count = ReflectionHelpers.getField(binding, "textViewStatus");
        assertEquals(View.VISIBLE, detected.getVisibility());
        assertEquals("101", count.getText().toString());
    }

    @Test
    public void afterARestartTheBootReceiverReloadsTheBlocksButWithoutALicenceBlocksNothing() {
        block(PhoneCallControl.NumberKind.NUMBER.ordinal(), BLOCKED);
        manager.setFilter(BLOCKED);

        // A new process, the phone idle: the phone listener and the manager are gone, the files stay.
        settle();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        telephony.listen(PhoneCallStateListener.getInstance(app), PhoneStateListener.LISTEN_NONE);
        ReflectionHelpers.callInstanceMethod(ModulesBase.class, manager, "unregisterReceiver");
        ReflectionHelpers.setStaticField(CallBlockManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CallBlockManager.class, "listenerActive", false);
        new PhoneCallReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        manager = CallBlockManager.getInstance();

        ring(BLOCKED);
        assertEquals(1, manager.getUserBlockCount());
        assertEquals(1, manager.getMaxBlocks());
        assertEquals(1, manager.hasChangedCacheValues().get(0).getBlockDates().size());
    }

    @Test
    public void aBlockListFileLeftHalfWrittenIsRecoveredFromItsBackup() throws Exception {
        block(PhoneCallControl.NumberKind.NUMBER.ordinal(), BLOCKED);
        // A reload refreshes the backup; then the main file is cut short.
        manager.initialize();
        FileUtils.writeStringToFile(new File(CommonUtils.getPhoneCallControlFilePath("phoneCallControlData.json")),
                "{\"userBlockList\":[", "UTF-8");

        manager.initialize();

        List<CallBlockListItemModel> blocks = manager.getUserBlockList();
        assertEquals(1, blocks.size());
        assertEquals(BLOCKED, blocks.get(0).getNickname());
    }

    @Test
    public void removingBothSelectedBlocksLeavesTheEmptyListForTheNoBlocksScreen() {
        block(PhoneCallControl.NumberKind.NUMBER.ordinal(), BLOCKED);
        block(PhoneCallControl.NumberKind.NUMBER.ordinal(), "+34600999888");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PhoneCallFragment screen = new PhoneCallFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        FragmentPhoneCallViewModel model = ReflectionHelpers.getField(screen, "viewModel");
        model.manageBlock();
        for (CallBlockListItemModel item : model.viewState.get().blockListEvents) {
            item.setSelected(true);
        }

        model.removeSelectedUserBlocks();

        assertEquals(0, manager.getUserBlockCount());
        assertEquals(PhoneCallFragmentModel.ViewState.NO_BLOCKS.ordinal(), model.viewState.get().mainState.get());
    }

    @Test
    public void theAddNumberDialogTakesOnlyAPhoneNumberAndTheFirstOneSwitchesBlockingOn() {
        manager.setEnabled(false);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PhoneCallFragment screen = new PhoneCallFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        FragmentPhoneCallViewModel model = ReflectionHelpers.getField(screen, "viewModel");
        model.addBlock();
        model.addNewNumber();
        shadowOf(Looper.getMainLooper()).idle();

        NewNumberDialogFragment dialog = (NewNumberDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("add new number");
        ViewDataBinding form = DataBindingUtil.getBinding(dialog.getView());
        EditText number = ReflectionHelpers.getField(form, "primaryInput");
        Button accept = ReflectionHelpers.getField(form, "positiveButton");
        number.setText("call me");
        form.executePendingBindings();
        assertFalse(accept.isEnabled());
        number.setText("600 111 222");
        form.executePendingBindings();
        assertTrue(accept.isEnabled());
        accept.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<CallBlockListItemModel> blocks = manager.getUserBlockList();
        assertEquals(1, blocks.size());
        assertEquals("600 111 222", blocks.get(0).getNickname());
        assertTrue(manager.isEnabled());
    }
}
