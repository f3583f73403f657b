package com.syvetra.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.MainActivity;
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

/** Motion alert, licensed: armed on its screen, a shake rings the alarm and opens the alarm screen, whose stop silences it. */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    /** The next command started for the monitor service, or null. */
    private static Intent monitorCommand(Application app) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (MonitorService.class.getName().equals(started.getComponent().getClassName())) return started;
        }
        return null;
    }

    @Test
    public void armedMotionAlertRingsOnAShakeUntilTheAlarmScreenStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // What a granted licence leaves: activation state VALID (the white mark reads it) and the motion alert
        // module's licence slot. The user switched the motion alert on, with no delay before the alarm.
        LicenseUtils.getInstance().setActivationState(app, LicenseUtils.LicenseStatus.VALID);
        MotionAlertModule.getInstance().setEnabledByLicense(true);
        MotionAlertModule.getInstance().setEnabled(true);
        SettingsManager settings = new SettingsManager(app);
        settings.setConfigInt(PreferenceKeys.antiTheftActivityMotionAlertDelay, 0);
        // The phone has an accelerometer.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // The anti-theft screen's motion alert entry opens its screen, whose start arms the monitoring.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onFragmentResult(FragmentResults.FragmentResult.ANTITHEFT_MOTION_ALERT_SHOW.ordinal(), null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        View start = activity.findViewById(R.id.motion_alert_start_button);
        assertTrue(start.isEnabled());
        start.performClick();
        ServiceController<MonitorService> monitor =
                Robolectric.buildService(MonitorService.class, monitorCommand(app)).create().startCommand(0, 1);
        assertEquals(1, shadowSensors.getListeners().size());

        // The phone is shaken for longer than the shake window: the listener asks the service to ring.
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Intent ring = null;
        float x = 0;
        for (long end = System.currentTimeMillis() + 5000; ring == null && System.currentTimeMillis() < end; x = 5 - x) {
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, 0, 9.8f}).build());
            ring = monitorCommand(app);
            Thread.sleep(50);
        }
        assertNotNull(ring);
        shadowOf(app).clearNextStartedActivities();
        monitor.withIntent(ring).startCommand(0, 2);
        Intent alarmScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMotionAlertAlarm.class.getName(), alarmScreen.getComponent().getClassName());
        for (long end = System.currentTimeMillis() + 5000;
             !settings.getConfigBoolean(PreferenceKeys.antiTheftActivityMotionAlertRinging, false) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(settings.getConfigBoolean(PreferenceKeys.antiTheftActivityMotionAlertRinging, false));

        // The alarm screen's stop silences it; the monitoring goes on.
        ActivityMotionAlertAlarm screen = Robolectric.buildActivity(ActivityMotionAlertAlarm.class, alarmScreen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.motion_alert_stop_alarm_button).performClick();
        monitor.withIntent(monitorCommand(app)).startCommand(0, 3);
        assertFalse(settings.getConfigBoolean(PreferenceKeys.antiTheftActivityMotionAlertRinging, true));
        assertEquals(1, shadowSensors.getListeners().size());

        // The phone then lies still: the next reading, unchanged, rings nothing.
        shadowOf(app).clearStartedServices();
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{5 - x, 0, 9.8f}).build());
        assertNull(monitorCommand(app));
    }

    /** The monitor service's start, licensed, on a phone whose accelerometer is given or not. */
    private static ServiceController<MonitorService> startMonitoring(Application app, boolean accelerometer) {
        shadowOf(Looper.getMainLooper()).idle();
        LicenseUtils.getInstance().setActivationState(app, LicenseUtils.LicenseStatus.VALID);
        MotionAlertModule.getInstance().setEnabledByLicense(true);
        MotionAlertModule.getInstance().setEnabled(true);
        ShadowSensorManager shadowSensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Without an accelerometer the sensor service takes no listener for it.
        shadowSensors.setForceListenersToFail(!accelerometer);
        if (accelerometer) shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return Robolectric.buildService(MonitorService.class, command(app, "start")).create().startCommand(0, 1);
    }

    private static Intent command(Application app, String action) {
        return new Intent(app, MonitorService.class).putExtra("action", action);
    }

    @Test
    public void aStartWithoutAnAccelerometerLeavesTheServiceUpAndUnarmed() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MonitorService> monitor = startMonitoring(app, false);
        ShadowSensorManager shadowSensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        assertTrue(shadowSensors.getListeners().isEmpty());

        // Once the sensor takes listeners, the next start arms the monitoring.
        shadowSensors.setForceListenersToFail(false);
        monitor.withIntent(command(app, "start")).startCommand(0, 2);
        assertEquals(1, shadowSensors.getListeners().size());
    }

    @Test
    public void aStopRightAfterTheScreenGoesOffLeavesNoSensorListener() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MonitorService> monitor = startMonitoring(app, true);
        ShadowSensorManager shadowSensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        assertEquals(1, shadowSensors.getListeners().size());

        // The screen goes off (the sensors are restored 2 s later) and the user stops the monitoring at once.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        monitor.withIntent(command(app, "stop")).startCommand(0, 2);
        monitor.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowSensors.getListeners().isEmpty());
    }
}
