package com.syvetra.pandaav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvetra.pandaavapi.utils.SettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.EventTrackingServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PeriodicCheckManagerTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private static ShadowAlarmManager.ScheduledAlarm periodicAlarm(Application app) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (PeriodicCheckManager.PERIODIC_CHECK_ACTION.equals(fired.getAction())) {
                found = alarm;
            }
        }
        return found;
    }

    @Test
    public void afterABootTheCheckIsScheduledWithTheStoredPeriod() {
        Application app = RuntimeEnvironment.getApplication();
        new SettingsManager(app).setConfigLong(PreferenceKeys.periodicCheckInterval, 7200L);
        // A reboot clears the alarm App set when it started.
        ShadowAlarmManager.ScheduledAlarm before = periodicAlarm(app);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(before.operation);
        before.operation.cancel();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = periodicAlarm(app);
        assertNotNull(alarm);
        assertEquals(7200L * 1000, alarm.getIntervalMs());
        assertEquals(PeriodicCheckManager.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theAlarmSendsTheActiveUserEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = periodicAlarm(app);
        assertNotNull("App schedules the periodic check", alarm);
        long start = System.currentTimeMillis();

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        EventTrackingServer.Event active = null;
        for (int i = 0; i < 500 && active == null; i++) {
            for (EventTrackingServer.Event event : EventTrackingServer.INSTANCE.getEvents()) {
                if ("active".equals(event.type) && event.receivedMillis >= start) {
                    active = event;
                }
            }
            Thread.sleep(10);
        }
        assertNotNull("the event tracking server got the active-user event", active);
    }
}
