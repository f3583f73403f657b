package com.syvetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvetra.pandaavapi.utils.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DataUsageManagerTest {

    private Context context;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ShadowTrafficStats.restoreDefaults();
    }

    /** The counters since boot, as TrafficStats gives them: wifi is total minus mobile. */
    private static void traffic(int mobileRx, int mobileTx, int wifiRx, int wifiTx) {
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setTotalRxBytes(mobileRx + wifiRx);
        ShadowTrafficStats.setTotalTxBytes(mobileTx + wifiTx);
    }

    /**
     * Android makes a new receiver for each broadcast, and the receiver checks TrafficStats when made; Robolectric
     * made its manifest instance once, before a test could set the counters, so each broadcast goes to a new one.
     */
    private void deliver(Intent intent) {
        new DataUsageManager().onReceive(context, intent);
    }

    private void assertUsage(long mobileRx, long mobileTx, long wifiRx, long wifiTx) {
        DataUsageManager.UsageSample usage = new DataUsageManager().getUsageStats(context);
        assertEquals(mobileRx, usage.mobileReceived);
        assertEquals(mobileTx, usage.mobileSent);
        assertEquals(wifiRx, usage.wifiReceived);
        assertEquals(wifiTx, usage.wifiSent);
    }

    @Test
    public void countsTheDaysTrafficFromBootAndStartsAgainAtMidnight() throws Exception {
        traffic(1000, 100, 4000, 500);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Boot set the daily alarm for the next local midnight.
        ShadowAlarmManager.ScheduledAlarm dayAlarm = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (DataUsageManager.ACTION_DAY_CHANGED_INTENT.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                dayAlarm = alarm;
            }
        }
        assertNotNull(dayAlarm);
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(AlarmManager.RTC_WAKEUP, dayAlarm.type);
        assertEquals(midnight.getTimeInMillis(), dayAlarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, dayAlarm.getIntervalMs());

        traffic(1500, 160, 5500, 800);
        assertUsage(1500, 160, 5500, 800);

        deliver(shadowOf(dayAlarm.operation).getSavedIntent());
        traffic(1600, 170, 5800, 900);
        assertUsage(100, 10, 300, 100);
    }

    @Test
    public void keepsTheDaysCountsOverARebootButNotOverADayChange() {
        traffic(1000, 100, 4000, 500);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        traffic(1500, 160, 5500, 800);
        deliver(new Intent(Intent.ACTION_SHUTDOWN));

        // The counters start again from zero after the reboot.
        traffic(200, 20, 300, 40);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertUsage(1700, 180, 5800, 840);

        // A boot on a later day drops the earlier day's totals.
        new SettingsManager(context).setConfigLong("com.syvetra.utils.datausagelasttime",
                System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY);
        deliver(new Intent("android.intent.action.QUICKBOOT_POWEROFF"));
        traffic(50, 5, 60, 6);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertUsage(50, 5, 60, 6);
    }

    @Test
    public void aRebootWithoutAShutdownCountsTheNewCountersFromZero() {
        traffic(1000, 100, 4000, 500);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        traffic(1500, 160, 5500, 800);
        assertUsage(1500, 160, 5500, 800);

        // The phone restarts the same day with no shutdown broadcast: the counters start again from zero.
        traffic(200, 20, 300, 40);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertUsage(1700, 180, 5800, 840);
    }
}
