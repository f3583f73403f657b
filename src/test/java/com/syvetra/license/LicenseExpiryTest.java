package com.syvetra.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.TimeConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;

/**
 * The periodic licence check (App registers LicenseStatusManager with DiagnosisManager): the expiration control
 * goes to the licence server, which refuses, and the stored expiry decides the status.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseExpiryTest {

    private Context context;
    private SettingsManager settings;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    /**
     * The state a past activation left: code, client id, server credentials, expiry date and status VALID, as
     * DiagnosisManager last saw it.
     */
    @Before
    public void setUp() throws Exception {
        context = App.getAppContext();
        // DiagnosisManager is a process-wide singleton that keeps the first Application it was given; Robolectric
        // makes a new Application for every test in the same process, so it is pointed at this one
        java.lang.reflect.Field kept = DiagnosisManager.class.getDeclaredField("context");
        kept.setAccessible(true);
        kept.set(DiagnosisManager.getInstance(context), context);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c1e0a9b3d4c67");
        settings = new SettingsManager(context);
        settings.setConfigString(PreferenceKeys.licenseActivationCode, "ABCD-1234-EFGH");
        settings.setConfigString(PreferenceKeys.licenseClientId, "12345");
        settings.setConfigString(PreferenceKeys.licenseUser, "user12345");
        settings.setConfigString(PreferenceKeys.licensePass, "secret");
        LicenseUtils.getInstance().setActivationState(context, LicenseUtils.LicenseStatus.VALID);
        settings.setConfigString(PreferenceKeys.licenseCurrentStatus, LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_VALID.name());
    }

    /** The white mark is a process-wide singleton: it is left with the flags of an unactivated licence. */
    @After
    public void tearDown() {
        LicenseUtils.getInstance().setActivationState(context, LicenseUtils.LicenseStatus.NO_ACTIVATED);
    }

    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean toldExpired() {
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Your license has expired".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        }
        return false;
    }

    /**
     * The app's own background checks (the diagnosis it runs on settings changes) may overlap one made here, which
     * then returns VALUE_OK at once: repeats the call until it returns something else.
     */
    private LicenseUtils.ExpirationResult expirationControl(boolean force) throws InterruptedException {
        AtomicReference<LicenseUtils.ExpirationResult> result = new AtomicReference<>();
        idleUntil(() -> {
            result.set(LicenseUtils.getInstance().doExpirationControl(context, force));
            return result.get() != LicenseUtils.ExpirationResult.VALUE_OK;
        });
        return result.get();
    }

    @Test
    public void aPassedExpiryMovesTheLicenceToExpiredAndTellsTheUser() throws Exception {
        settings.setConfigLong(PreferenceKeys.licenseFinalDate, CommonUtils.getCurrentTimeSeconds() - 2 * TimeConstants.ONE_DAY_SECONDS);

        DiagnosisManager.getInstance(context).checkLicenseAsync(null, null, true);
        idleUntil(this::toldExpired);

        assertTrue(toldExpired());
        assertEquals(LicenseUtils.LicenseStatus.EXPIRED, LicenseUtils.getInstance().getActivationState(context));
        assertEquals(LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_EXPIRED.name(),
                settings.getConfigString(PreferenceKeys.licenseCurrentStatus, ""));
    }

    @Test
    public void aRefusalBeforeTheExpiryKeepsTheLicenceAndTheCheckWaitsADay() throws Exception {
        long expiry = CommonUtils.getCurrentTimeSeconds() + 20 * TimeConstants.ONE_DAY_SECONDS - 3600;
        settings.setConfigLong(PreferenceKeys.licenseFinalDate, expiry);
        settings.setConfigLong(PreferenceKeys.licenseLastCheckDate, 0);

        assertEquals(LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_VALID,
                LicenseStatusManager.getInstance().getLicenseStatus(context, false));
        assertEquals(LicenseUtils.LicenseStatus.VALID, LicenseUtils.getInstance().getActivationState(context));
        assertEquals(expiry, LicenseUtils.getInstance().getExpirationDate(context));
        assertEquals(20, LicenseUtils.getInstance().getRemainDays(context));

        // Checked a moment ago: not again before a day has passed, unless forced
        assertEquals(LicenseUtils.ExpirationResult.VALUE_NOT_DONE, expirationControl(false));
        assertEquals(LicenseUtils.ExpirationResult.ERROR_GENERIC, expirationControl(true));
        assertEquals(LicenseUtils.LicenseStatus.VALID, LicenseUtils.getInstance().getActivationState(context));
    }
}
