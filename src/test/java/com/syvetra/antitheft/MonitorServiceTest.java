package com.syvetra.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.StandIns;

/** Motion alert: armed by the screen's "start", a shake rings the alarm and shows the alarm screen; "stop_alarm" silences it. */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private static Intent command(Application app, String action) {
        return new Intent(app, MonitorService.class).putExtra("action", action);
    }

    @Test
    public void aShakeWhileArmedRingsTheAlarmUntilItIsSilenced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsManager settings = new SettingsManager(app);
        settings.setConfigInt(PreferenceKeys.antiTheftActivityMotionAlertDelay, 0);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class, command(app, "start")).create().startCommand(0, 1);
        assertEquals(1, shadowSensors.getListeners().size());

        // The phone is moved for longer than the shake window: the listener asks the service to ring.
        shadowOf(app).clearStartedServices();
        Intent ring = null;
        float x = 0;
        for (long end = System.currentTimeMillis() + 5000; ring == null && System.currentTimeMillis() < end; x = 5 - x) {
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, 0, 9.8f}).build());
            ring = shadowOf(app).getNextStartedService();
            Thread.sleep(50);
        }
        assertNotNull(ring);
        assertEquals("start_alarm", ring.getStringExtra("action"));

        monitor.withIntent(ring).startCommand(0, 2);
        Intent alarmScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMotionAlertAlarm.class.getName(), alarmScreen.getComponent().getClassName());
        for (long end = System.currentTimeMillis() + 5000;
             !settings.getConfigBoolean(PreferenceKeys.antiTheftActivityMotionAlertRinging, false) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(settings.getConfigBoolean(PreferenceKeys.antiTheftActivityMotionAlertRinging, false));

        // The alarm screen offers to silence it, which asks the service to stop the alarm only.
        ActivityMotionAlertAlarm screen = Robolectric.buildActivity(ActivityMotionAlertAlarm.class, alarmScreen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View stop = screen.findViewById(R.id.motion_alert_stop_alarm_button);
        assertNotNull(stop);
        assertTrue(stop.isShown());
        shadowOf(app).clearStartedServices();
        stop.performClick();
        Intent silence = shadowOf(app).getNextStartedService();
        assertEquals("stop_alarm", silence.getStringExtra("action"));

        monitor.withIntent(silence).startCommand(0, 3);
        assertFalse(settings.getConfigBoolean(PreferenceKeys.antiTheftActivityMotionAlertRinging, true));
        assertEquals(1, shadowSensors.getListeners().size());
    }

    @Test
    public void unlockingASecuredPhoneStopsTheMonitoringAndClosesTheAlarmScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        ActivityMotionAlertAlarm screen = Robolectric.buildActivity(ActivityMotionAlertAlarm.class,
                new Intent(app, ActivityMotionAlertAlarm.class)).setup().get();
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
        assertTrue(screen.isFinishing());
    }
}
