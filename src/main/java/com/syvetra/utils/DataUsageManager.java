/*
 * Tracks per-day mobile and Wi-Fi byte totals by sampling the device-wide TrafficStats counters,
 * which count from boot, and adding the growth since the previous sample into stored daily totals.
 * The state (daily totals, the raw counter values at the last sample, and that sample's time)
 * lives in SettingsManager under the KEY_ constants and is loaded, changed and saved again on each
 * event. onReceive drives it: boot schedules a repeating midnight alarm and then starts a fresh
 * day or continues the stored one, shutdown adds the last delta and zeroes the counter baseline,
 * and the midnight alarm zeroes the daily totals. getUsageStats adds the latest delta and returns
 * the totals, and refreshUsage starts the totals over from the current moment. When TrafficStats
 * is unsupported, each public method does nothing or returns zeros.
 */
package com.syvetra.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;

import java.util.Calendar;

public class DataUsageManager extends BroadcastReceiver {

	private static final String TAG="DataUsageManager";

    /**
     * Action of the broadcast that the daily alarm sends to this receiver; onReceive treats it as
     * the start of a new day.
     */
    public static final String ACTION_DAY_CHANGED_INTENT="com.syvetra.utils.DAY_CHANGED_INTENT";

	/**
	 * Preference key for lastCheckTime, also read on its own by loadLastTime to decide at boot
	 * whether the stored totals belong to today.
	 */
	private static final String KEY_LAST_TIME = "com.syvetra.utils.datausagelasttime";

    /**
     * Keys for the four base values, which loadUsageState reads and saveUsageState writes back.
     */
    private static final String KEY_WIFI_RECEIVED_BASE = "com.syvetra.utils.datausagewifireceivedbase";
    private static final String KEY_WIFI_SENT_BASE = "com.syvetra.utils.datausagewifisentbase";
    private static final String KEY_MOBILE_RECEIVED_BASE = "com.syvetra.utils.datausagemobilereceivedbase";
    private static final String KEY_MOBILE_SENT_BASE = "com.syvetra.utils.datausagemobilesentbase";

    /**
     * Keys for the per-day byte totals that getUsageStats reports.
     */
    private static final String KEY_WIFI_RECEIVED_CURRENT = "com.syvetra.utils.datausagewifireceivedcurrent";
    private static final String KEY_WIFI_SENT_CURRENT = "com.syvetra.utils.datausagewifisentcurrent";
	private static final String KEY_MOBILE_RECEIVED_CURRENT = "com.syvetra.utils.datausagemobilereceivedcurrent";
	private static final String KEY_MOBILE_SENT_CURRENT = "com.syvetra.utils.datausagemobilesentcurrent";

	/**
	 * Keys for the raw counter values at the last sample; despite the LAST_TIME suffix they hold
	 * byte counts, not times.
	 */
	private static final String KEY_WIFI_RECEIVED_LAST_TIME = "com.syvetra.utils.datausagewifireceivedlasttime";
    private static final String KEY_WIFI_SENT_LAST_TIME = "com.syvetra.utils.datausagewifisentlasttime";
	private static final String KEY_MOBILE_RECEIVED_LAST_TIME = "com.syvetra.utils.datausagemobilereceivedlasttime";
	private static final String KEY_MOBILE_SENT_LAST_TIME = "com.syvetra.utils.datausagemobilesentlasttime";

	/**
	 * Request code of the alarm PendingIntent; with FLAG_CANCEL_CURRENT, a matching PendingIntent
	 * made by an earlier call is cancelled before the new one is created.
	 */
	public static int PENDING_INTENT_REQUEST_CODE=3984341;


	/**
	 * Set only in the constructor; when false, every public method skips TrafficStats and the
	 * stored state.
	 */
	private boolean trafficStatsSupported=true;

	/**
	 * One reading: raw since-boot counters from captureCurrentUsage, or per-day totals when
	 * returned by getUsageStats.
	 */
	public class UsageSample {
		public long timeMillis;

		public long wifiReceived;
		public long wifiSent;

		public long mobileReceived;
		public long mobileSent;
	}

	/**
	 * In-memory copy of the stored state: current* are today's accumulated bytes, and last* are
	 * the raw counter values at lastCheckTime, which the next sample is subtracted from.
	 */
	public class UsageState {

		public long currentWifiReceived=0;
		public long currentWifiSent=0;

		public long currentMobileReceived=0;
		public long currentMobileSent=0;

		public long baseWifiReceived=0;
		public long baseWifiSent=0;

		public long baseMobileReceived=0;
		public long baseMobileSent=0;

		public long lastCheckTime=0;

		public long lastWifiReceived;
		public long lastWifiSent = 0;

		public long lastMobileReceived = 0;
		public long lastMobileSent = 0;

	}

	/**
	 * Checks the total and mobile receive counters; if either is UNSUPPORTED, the instance stays
	 * inactive for its lifetime because nothing sets the flag back.
	 */
	public DataUsageManager ()
	{
		if ((TrafficStats.getTotalRxBytes()==TrafficStats.UNSUPPORTED) ||
				(TrafficStats.getMobileRxBytes()==TrafficStats.UNSUPPORTED))
		{
			trafficStatsSupported=false;
            Log.i(TAG, "Traffic stats not supported");
		}
	}

	public UsageSample getUsageStats (Context context)
	{
	    Log.i(TAG,"getDataUsageStats");

		UsageSample result = new UsageSample();
		
		
		if (trafficStatsSupported==true)
		{
			// Order matters: accumulateUsage needs the old last* values, so updateLastUsage must
			// follow it, and saving after both stops the next call from counting the same bytes
			// twice.
			UsageState usageState = loadUsageState(context);
	
			UsageSample current = captureCurrentUsage();
	
			accumulateUsage(usageState, current);
	
			updateLastUsage(usageState, current);
	
			// Example: a stored mobile rx total of 2000, a stored last value of 1000 and a sample
			// of 1500 give a reported mobile rx of 2500.
			result.timeMillis = usageState.lastCheckTime;
			result.mobileReceived = usageState.currentMobileReceived;
			result.mobileSent = usageState.currentMobileSent;
			result.wifiReceived = usageState.currentWifiReceived;
			result.wifiSent = usageState.currentWifiSent;
	
			saveUsageState(context, usageState);
	
			logUsageState(usageState);
		}
		else
		{
			result.timeMillis = 0;
			result.mobileReceived = 0;
			result.mobileSent = 0;
			result.wifiReceived = 0;
			result.wifiSent = 0;
		}

		return result;
	}

	/**
	 * Compares year, month and day of month in the default time zone; a stored time of 0 (nothing
	 * saved yet) is a 1970 date, so it does not match today.
	 */
	private boolean isSameDay ( long timeInMillis1, long timeInMillis2)
	{
        boolean result=true;

        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        c1.setTimeInMillis(timeInMillis1);
        c2.setTimeInMillis(timeInMillis2);

        if ((c1.get(Calendar.YEAR)==c2.get(Calendar.YEAR)) &&
                (c1.get(Calendar.MONTH)==c2.get(Calendar.MONTH)) &&
                (c1.get(Calendar.DATE)==c2.get(Calendar.DATE)))
        {
            Log.i(TAG,"Same day");
        }
        else
        {
            Log.i(TAG,"Different day");
            result = false;
        }
        return result;
    }

	@Override
	public void onReceive(Context context, Intent intent)
	{
	    Log.i(TAG,"DataUsageManager OnReceive");

        if (trafficStatsSupported==true)
		{
			// TrafficStats counters restart from zero at boot, which is why the baseline is zeroed
			// or a fresh state is used before accumulating below.
			if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			{
			    UsageState usageState;

                Log.i(TAG, "boot complete intent, set alarm");

				scheduleDailyAlarm(context);

                Log.i(TAG, "Alarm set on boot");

                // lastCheckTime is the time of the last sample taken before shutdown, because the
                // shutdown branch does not update it; if that sample was today, the stored totals
                // are continued.
                if (isSameDay(Calendar.getInstance().getTimeInMillis(), loadLastTime(context))==true)
                {
                    usageState = loadUsageState(context);

                    // A baseline of 0 makes the delta equal to the whole since-boot counter; for
                    // example, 300 bytes received since boot adds 300 to today's total.
                    resetLastUsage(usageState);

                    UsageSample current = captureCurrentUsage();

                    accumulateUsage(usageState, current);

                    updateLastUsage(usageState, current);

                    saveUsageState(context, usageState);

                    logUsageState(usageState);
                }
                else
                {
                    // New day: a zeroed state, so today's totals start at the since-boot counters,
                    // and the saved values overwrite the previous day's.
                    usageState = new UsageState();

                    UsageSample current = captureCurrentUsage();

                    accumulateUsage(usageState, current);

                    updateLastUsage(usageState, current);

                    saveUsageState(context, usageState);

                    logUsageState(usageState);
                }
			}
			else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction()) ||
					"android.intent.action.QUICKBOOT_POWEROFF".equals(intent.getAction()))
			{
			    UsageState usageState;

                Log.i(TAG, "Device Shutdown");

				// Adds the final delta before power-off, then zeroes the baseline because the
				// counters restart at the next boot; lastCheckTime keeps the previous sample's
				// time.
				usageState = loadUsageState(context);

				UsageSample current = captureCurrentUsage();

				accumulateUsage(usageState, current);

				resetLastUsage(usageState);

				saveUsageState(context, usageState);

				logUsageState(usageState);

			}
            else if (intent.getAction().equals(ACTION_DAY_CHANGED_INTENT))
			{
				// Midnight alarm: today's totals go to 0 and the baseline moves to the current
				// counters, so the next delta counts only traffic after this moment.
				Log.i(TAG,"Day changed intent");
				UsageState usageState = loadUsageState(context);

				UsageSample current = captureCurrentUsage();

				resetCurrentUsage(usageState);

				updateLastUsage(usageState, current);

				saveUsageState(context, usageState);

				logUsageState(usageState);

			}
			else
			{
				Log.i(TAG, "DataUsageManager OnReceive unsupported intent");
			}
		}
	}

	/**
	 * Builds a UsageState from the thirteen stored values, each defaulting to 0 when absent, so a
	 * first run yields an all-zero state.
	 */
	private UsageState loadUsageState(Context context) {
		UsageState result = new UsageState();

		SettingsManager sManager = new SettingsManager(context);

		result.baseMobileReceived = sManager.getConfigLong(KEY_MOBILE_RECEIVED_BASE,0);
		result.baseMobileSent = sManager.getConfigLong(KEY_MOBILE_SENT_BASE,0);

		result.baseWifiReceived = sManager.getConfigLong(KEY_WIFI_RECEIVED_BASE,0);
        result.baseWifiSent = sManager.getConfigLong(KEY_WIFI_SENT_BASE,0);

		result.currentMobileReceived = sManager.getConfigLong(KEY_MOBILE_RECEIVED_CURRENT,0);
		result.currentMobileSent = sManager.getConfigLong(KEY_MOBILE_SENT_CURRENT,0);

		result.currentWifiReceived = sManager.getConfigLong(KEY_WIFI_RECEIVED_CURRENT,0);
		result.currentWifiSent = sManager.getConfigLong(KEY_WIFI_SENT_CURRENT,0);

		result.lastCheckTime = sManager.getConfigLong(KEY_LAST_TIME,0);

		result.lastMobileReceived = sManager.getConfigLong(KEY_MOBILE_RECEIVED_LAST_TIME,0);
		result.lastMobileSent = sManager.getConfigLong(KEY_MOBILE_SENT_LAST_TIME,0);

		result.lastWifiReceived = sManager.getConfigLong(KEY_WIFI_RECEIVED_LAST_TIME,0);
		result.lastWifiSent = sManager.getConfigLong(KEY_WIFI_SENT_LAST_TIME,0);

		return result;
	}

	/**
	 * Writes back each field that loadUsageState reads, under the same keys, so a load after a
	 * save returns the same state.
	 */
	private void saveUsageState(Context context, UsageState usageState) {
		SettingsManager sManager = new SettingsManager(context);

		sManager.setConfigLong(KEY_LAST_TIME,usageState.lastCheckTime);

		sManager.setConfigLong(KEY_WIFI_RECEIVED_BASE,usageState.baseWifiReceived);
		sManager.setConfigLong(KEY_WIFI_SENT_BASE,usageState.baseWifiSent);
		
		sManager.setConfigLong(KEY_MOBILE_RECEIVED_BASE,usageState.baseMobileReceived);
		sManager.setConfigLong(KEY_MOBILE_SENT_BASE,usageState.baseMobileSent);


        sManager.setConfigLong(KEY_WIFI_RECEIVED_CURRENT,usageState.currentWifiReceived);
        sManager.setConfigLong(KEY_WIFI_SENT_CURRENT,usageState.currentWifiSent);

		sManager.setConfigLong(KEY_MOBILE_RECEIVED_CURRENT,usageState.currentMobileReceived);
		sManager.setConfigLong(KEY_MOBILE_SENT_CURRENT,usageState.currentMobileSent);

		sManager.setConfigLong(KEY_WIFI_RECEIVED_LAST_TIME,usageState.lastWifiReceived);
        sManager.setConfigLong(KEY_WIFI_SENT_LAST_TIME,usageState.lastWifiSent);
		
		sManager.setConfigLong(KEY_MOBILE_RECEIVED_LAST_TIME,usageState.lastMobileReceived);
		sManager.setConfigLong(KEY_MOBILE_SENT_LAST_TIME,usageState.lastMobileSent);
	}

	private long loadLastTime(Context context) {
		SettingsManager sManager = new SettingsManager(context);
		return sManager.getConfigLong(KEY_LAST_TIME,0);
	}

	/**
	 * Reads the raw since-boot counters together with the current wall-clock time.
	 */
	private UsageSample captureCurrentUsage() {

        UsageSample result = new UsageSample();

        result.timeMillis = Calendar.getInstance().getTimeInMillis();
		result.mobileReceived = TrafficStats.getMobileRxBytes();
		result.mobileSent = TrafficStats.getMobileTxBytes();
		// Wi-Fi is derived as total minus mobile, so any non-mobile interface counts as Wi-Fi; for
		// example, total rx 10000 and mobile rx 4000 give Wi-Fi rx 6000.
		result.wifiReceived = (TrafficStats.getTotalRxBytes() - result.mobileReceived);
		result.wifiSent = (TrafficStats.getTotalTxBytes() - result.mobileSent);

		Log.i(TAG,"********* CURRENT VALUES ***********");
		
		Log.i(TAG,"Total rx " + TrafficStats.getTotalRxBytes() );
		Log.i(TAG,"Total tx " + TrafficStats.getTotalTxBytes() );
		
		
        Log.i(TAG,"mobile rx " + result.mobileReceived);
        Log.i(TAG,"mobile tx " + result.mobileSent);

        Log.i(TAG,"wifi rx " + result.wifiReceived);
        Log.i(TAG,"wifi tx " + result.wifiSent);

        Log.i(TAG,"***********************************");
        
        return result;
	}

	/**
	 * Adds each counter's growth since the last sample to today's totals; it reads the old last*
	 * values, so it must run before updateLastUsage.
	 */
	private void accumulateUsage(UsageState usageState, UsageSample current) {

		usageState.currentMobileReceived += (current.mobileReceived-usageState.lastMobileReceived);
		usageState.currentMobileSent += (current.mobileSent-usageState.lastMobileSent);

		usageState.currentWifiReceived += (current.wifiReceived-usageState.lastWifiReceived);
		usageState.currentWifiSent += (current.wifiSent-usageState.lastWifiSent);

	}

	/**
	 * Zeroes only today's totals and leaves the baseline as it is.
	 */
	private void resetCurrentUsage(UsageState usageState) {
		usageState.currentMobileReceived = 0;
		usageState.currentMobileSent = 0;

		usageState.currentWifiReceived = 0;
		usageState.currentWifiSent = 0;
	}
	
	/**
	 * Used at shutdown and at boot, so the next sample after boot is measured from 0.
	 */
	private void resetLastUsage(UsageState usageState)
	{
	    usageState.lastMobileReceived = 0;
        usageState.lastMobileSent = 0;

        usageState.lastWifiReceived = 0;
        usageState.lastWifiSent = 0;
	}

	/**
	 * Makes this sample the new baseline and records its time as lastCheckTime.
	 */
	private void updateLastUsage(UsageState usageState, UsageSample current) {

	    usageState.lastCheckTime = current.timeMillis;
		usageState.lastMobileReceived = current.mobileReceived;
		usageState.lastMobileSent = current.mobileSent;

		usageState.lastWifiReceived = current.wifiReceived;
		usageState.lastWifiSent = current.wifiSent;
	}

	private void logUsageState(UsageState usageState) {
	    Calendar c = Calendar.getInstance();
	    
	    c.setTimeInMillis(usageState.lastCheckTime);
	    
	    // Calendar.MONTH is zero-based and HOUR is the 12-hour field, so 14:05 on 3 March is
	    // logged as month 2 and hour 2.
	    Log.i(TAG,"lastTimeChecked " + String.format("%1$d-%2$d-%3$d %4$d:%5$d:%6$d.%7$d",
                c.get(Calendar.YEAR), 
                c.get(Calendar.MONTH),
                c.get(Calendar.DATE),
                c.get(Calendar.HOUR),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND)));
        Log.i(TAG,"last wifi rx " + usageState.lastWifiReceived);
        Log.i(TAG,"last wifi tx " + usageState.lastWifiSent);

        Log.i(TAG,"last mobile rx " + usageState.lastMobileReceived);
        Log.i(TAG,"last mobile tx " + usageState.lastMobileSent);

        Log.i(TAG,"current wifi rx " + usageState.currentWifiReceived);
        Log.i(TAG,"current wifi tx " + usageState.currentWifiSent);
        
        Log.i(TAG,"current mobile rx " + usageState.currentMobileReceived);
        Log.i(TAG,"current mobile tx " + usageState.currentMobileSent);
    }

	public void scheduleDailyAlarm(Context context) {

		if (trafficStatsSupported==true)
		{ 
			AlarmManager scheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
			// Explicit intent to this class, so the alarm broadcast reaches onReceive with
			// ACTION_DAY_CHANGED_INTENT.
			Intent pendingIntent = new Intent(context, DataUsageManager.class);

			pendingIntent.setAction(ACTION_DAY_CHANGED_INTENT);
	
			PendingIntent scheduledIntent=PendingIntent.getBroadcast(context, PENDING_INTENT_REQUEST_CODE, pendingIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			
			// Next local midnight: if called at 15:30 on the 10th, the first alarm fires at 00:00
			// on the 11th and then every INTERVAL_DAY after that.
			Calendar cal=Calendar.getInstance();
		    cal.add(Calendar.DATE, 1);					// Add one day for current date
	        cal.set(Calendar.HOUR_OF_DAY,0);     		// Hour to 0
	        cal.set(Calendar.MINUTE, 0);        		// Minutes to 0
	        cal.set(Calendar.SECOND, 0);        		// Seconds to 0
	        cal.set(Calendar.MILLISECOND, 0);   		// Millisecond to 0


			scheduler.setRepeating(  AlarmManager.RTC_WAKEUP,                                        // Wakeup system if it  is in sleep
									 cal.getTimeInMillis(),                                          // Trigger alarm at  given time
									 AlarmManager.INTERVAL_DAY  ,                              // Repeat every day
									 scheduledIntent);

			Log.i(TAG, "Alarm set");
		}
	}

	/**
	 * Starts the daily totals over from now, as the midnight alarm does, without scheduling
	 * anything.
	 */
	public void refreshUsage (Context context)
	{
		if (trafficStatsSupported==true) {
            UsageState usageState = loadUsageState(context);

            UsageSample current = captureCurrentUsage();

            resetCurrentUsage(usageState);

            updateLastUsage(usageState, current);

            saveUsageState(context, usageState);

            logUsageState(usageState);
        }
	}

}
