/*
 * Detects a sustained shake from accelerometer events and asks MonitorService to start the alarm.
 * Each X-axis reading is compared with the one before it. A change larger than a threshold derived
 * from the configured sensitivity marks the time of the first move. Once more than one second plus
 * the configured delay has passed since that move, the next event sends "start_alarm", and no
 * further alarm is sent until resetTriggered clears the state.
 */
package com.syvetra.antitheft;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

public class ShakeListener implements SensorEventListener {

    private static final String LOG_TAG = "ShakeListener";
    private static float forceThreshold = 2.0f;
    /**
     * A base window that is added to the configured delay. A sustained move must last longer than
     * this total before the alarm is sent.
     */
    private static float SHAKE_WINDOW_MS = 1000.0f;
    private SensorManager sensorManager;
    private float lastValue;
    private boolean initialized = false;
    /**
     * Zero means no move is being tracked. Any other value is the wall-clock time in milliseconds
     * of the first large change.
     */
    private long firstMoveTime = 0;
    private Context context;
    private int sensitivity = 0;
    double threshold = 0;
    /**
     * Set once the alarm has been sent, so later events cannot send it again until resetTriggered
     * is called.
     */
    boolean alarmTriggered = false;
    private int delayMs = 0;
    private SettingsManager settings = null;

    public ShakeListener(Context context) {
        setForceThreshold(PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("forceThreshold", 200));
        this.context = context;
        settings = new SettingsManager(App.getAppContext());
        // Sensitivity is a percentage with a default of 60. The delay setting is in seconds
        // (default 10) and is stored here in milliseconds, so the default gives 10000.
        sensitivity = settings.getConfigInt(
                PreferenceKeys.antiTheftActivityMotionAlertSensitivity, 60);
        delayMs = settings.getConfigInt(
                PreferenceKeys.antiTheftActivityMotionAlertDelay, 10) * 1000;

        // Higher sensitivity gives a lower threshold (0..2)
        double maxMax = 2;
        // With sensitivity 60 this gives 2 - 1.2 = 0.8, with 100 it gives 0, and with 0 it gives
        // 2.
        threshold = maxMax - (sensitivity * maxMax) / 100;
        Log.i(LOG_TAG, "Threshold " + threshold + " delay " + delayMs);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (!initialized) {
                Log.i(LOG_TAG, "Last valid value initialized.");
                initialized = true;
                // The first reading only seeds lastValue, because there is nothing to compare it
                // with yet.
                lastValue = event.values[0];
            } else {
                // Only the X axis, values[0], is compared; the other axes are ignored.
                float diffA = lastValue - event.values[0];
                lastValue = event.values[0];

                // The acceleration changed by more than the threshold since
                // the last reading, or a move is already being tracked

                if ((Math.abs(diffA) > (0.1 + threshold))
                        || firstMoveTime != 0) {
                    if (firstMoveTime == 0) {
                        Log.i(LOG_TAG, "Detect first move");
                        firstMoveTime = System.currentTimeMillis();
                    } else {
                        long timeDif = System.currentTimeMillis()
                                - firstMoveTime;
                        // With the default delay the limit is 1000 + 10000 = 11000 ms. Events
                        // inside that window do nothing, and the first event after it sends the
                        // alarm.
                        if (timeDif <= (SHAKE_WINDOW_MS + delayMs)) {
                            
                        	//Nothing to do
                        } else {
                        	if(!alarmTriggered) {
                        		// A long shake -> SHAKE!
                            	Log.i(LOG_TAG, "SHAKE!!!!!");
                        		sendServiceAction("start_alarm");
                        		alarmTriggered = true;
                        	} 
                        }
                    }
                }
            }
        }
    }

    /**
     * The value is in hundredths, so the constructor's default of 200 becomes 2.0. The field is
     * static, so every instance shares it.
     */
    public void setForceThreshold(int threshold) {
        this.forceThreshold = ((float) threshold) / 100;
    }

    private int getPrefInt(String prefName, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .getInt(prefName, defaultValue);
    }
    
    /**
     * Clears both the flag and the move time, so another large change is needed before a new alarm
     * can be timed.
     */
    public void resetTriggered() {
    	alarmTriggered = false;
    	firstMoveTime = 0;
    }
    
    /**
     * Send action to MonitorService
     * 
     */
    private boolean sendServiceAction(String action) {
        // Starts MonitorService with the action as the "action" extra. Returns true when
        // startService returns a component name, and false when it returns null.
        boolean bResult = false;
        Intent intentService = new Intent(App.getAppContext(), MonitorService.class);
        intentService.putExtra("action", action);
        ComponentName resultServiceAction = App.getAppContext().startService(
                intentService);

        Log.i(LOG_TAG, action + " service " + resultServiceAction);

        if (resultServiceAction != null) {
            bResult = true;
        }
        return bResult;
    }
}
