/*
 * Runs a license status check off the main thread and hands the outcome to a callback. The
 * constructor acquires a wake lock, and execute must then be called with a LicenseCallback as its
 * first argument. checkLicense keeps that callback and queries the checker, and onPostExecute
 * passes the status to notifyListener, which calls the callback and releases the lock. Two private
 * helpers track analytics day counters and timestamps in SettingsManager.
 */
package com.syvetra.license;

import android.content.Context;
import android.os.AsyncTask;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.PackageUtils;
import com.syvetra.utils.TimeConstants;
import com.syvetra.utils.WakeLockManager;

import java.util.Arrays;

public class LicenseCheckTask extends AsyncTask {

  private static final String TAG = "AsyncLicenseCheckTask";

  private LicenseCallback        listener = null;
  private Object                 result = null;
  /**
   * Used by the checker and to reach the WakeLockManager that releases the lock. It is nulled in
   * notifyListener's finally block.
   */
  private Context                context = null;
  private LicenseStatusProvider licenseChecker = null;
  private boolean forceCheck = false;

  //region AsyncTask
  @Override
  protected Object doInBackground(Object[] args) {
    // A plain varargs call builds an Object[], so its items are copied into a LicenseCallback[].
    return checkLicense(Arrays.copyOf(args, args.length, LicenseCallback[].class));
  }

  @Override
  protected void onPostExecute(Object result)
  {
    notifyListener((LicenseStatusProvider.LicenseStatus)result);
  }
  //endregion
  public LicenseCheckTask(Context context, LicenseStatusProvider checker, Object result,
                          boolean forceCheck) {
    // This lock is released only in notifyListener, which runs from onPostExecute, so each
    // constructed task must be executed and allowed to finish to balance the acquire.
    WakeLockManager wakelockmgr = WakeLockManager.getInstance(context);

    wakelockmgr.acquireWakeLock();

    this.result = result;
    this.context = context;
    this.licenseChecker = checker;
    this.forceCheck = forceCheck;
  }
  //region Events
  @Override
  protected void onPreExecute() {
  }

  protected void notifyListener(LicenseStatusProvider.LicenseStatus status) {
    try {
      // If checkLicense failed before storing a callback, for example because execute got no
      // arguments, only an error is logged, and the lock is still released below.
      if (listener != null) {
        Log.d(TAG, "onPostExecute: License checked. Notifying status.");
        listener.onLicenseResult(status, this.result);
        listener = null;
        this.result = null;
      } else {
        Log.e(TAG, "onPostExecute: Reference to listener is null!!");
      }
    } catch (Exception ex) {
      Log.e(TAG, "onPostExecute: Exception raised!!");
      Log.exception(ex);
    } finally {
      // In finally, so the constructor's lock is released whether the callback ran, was missing or
      // threw.
      WakeLockManager wakelockmgr = WakeLockManager.getInstance(this.context);
      wakelockmgr.releaseWakeLock();
      this.context = null;
    }


  }

  protected void onProgressText(String... values) {
  }

  //endregion
  //region Connection methods
  protected LicenseStatusProvider.LicenseStatus checkLicense(LicenseCallback... listener) {
    // The starting value is returned unchanged if reading the callback or calling the checker
    // throws, because the catch only logs.
    LicenseStatusProvider.LicenseStatus result = LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_VALID;

    try {
      Log.d(TAG, "doInBackground: Async task to check license status");
      // Only the first callback is used. With no arguments this throws
      // ArrayIndexOutOfBoundsException, which the catch below handles.
      this.listener = listener[0];
      result = this.licenseChecker.getLicenseStatus(this.context, this.forceCheck);

    } catch (Exception ex) {
      Log.e(TAG, "doInBackground: Exception raised!!");
      Log.exception(ex);
    }

    return result;
  }

  //endregion
  //region Analytics management

  /***********************************************************************************************
   * sendAnalyticsInstallationControl
   **********************************************************************************************/
  private synchronized void sendInstallationControl() {
    // Sends at most one Installations_Control event per day number, for up to maxDays days counted
    // from the first report. Each of the three settings below uses -1 as a missing marker and ends
    // the method with an error log.
    SettingsManager settingsManager = new SettingsManager(App.getAppContext());

    if (settingsManager == null) {
      Log.e(TAG, "sendAnalyticsInstallationControl: Can't get an instance of settings manager!!");
    } else {
      int maxDays = settingsManager.getConfigInt(PreferenceKeys.analyticsReportMaxDays, -1);
      if (maxDays == -1) {
        Log.e(TAG, "sendAnalyticsInstallationControl: Can't get the max number of days!!");
      } else {
        int currentDay = settingsManager.getConfigInt(PreferenceKeys.analyticsReportCurrentDay, -1);
        if (currentDay == -1) {
          Log.e(TAG, "sendAnalyticsInstallationControl: Can't get the current day!!");
        } else if ((currentDay + 1) <= maxDays) {
          // Reached only while the stored day + 1 <= maxDays. With maxDays 5, a stored day of 5
          // stops all further reports.
          long lastTimeReport = settingsManager.getConfigLong(PreferenceKeys.analyticsLastReportEpochTime, -1L);
          if (lastTimeReport == -1L) {
            Log.e(TAG, "sendAnalyticsInstallationControl: Can't get the last time report!!");
          } else {
            final long secondsOnADay = TimeConstants.ONE_DAY_SECONDS;
            long currentTime = CommonUtils.getCurrentTimeSeconds();

            // Check if not reported previously.
            if (lastTimeReport + secondsOnADay <= currentTime) {
              // Zero only when no report time is stored yet, which is the only case that yields
              // Day_1.
              int daySinceLastReport = 0;

              // The timestamp is written only when it was 0, so it keeps the first report's time
              // and every later day count is measured from it.
              if (lastTimeReport != 0) {
                // With d = ONE_DAY_SECONDS and now = last + 3d + 500, the difference (2d + 500)/d
                // truncates to 2, giving 3.
                daySinceLastReport = (int) ((float) (currentTime - (lastTimeReport + secondsOnADay)) / secondsOnADay) + 1;
              }

              // Is the current day right?
              if ((daySinceLastReport >= currentDay) && (daySinceLastReport <= maxDays)) {
                String label = "";
                String installer = "";

                // The stored day becomes the computed day + 1. After storing 4 at last + 3d, a
                // call at last + 3d + 100 computes 3 and fails the >= test, so each day is
                // reported at most once.
                currentDay = daySinceLastReport + 1;
                label = "Day_" + Integer.toString(currentDay);

                if (label.compareTo("Day_1") == 0) {
                  // We need to get the installer package in this case.
                  installer = PackageUtils.getInstallerPackageName(PackageUtils.getPackageManager(), App.getAppContext().getPackageName());
                  Log.i(TAG, "installer " + installer);
                }

                // A null installer name is sent as the text null, and days after the first send an
                // empty value.
                Analytics.sendEvent("Installations_Control", label, installer == null ? "null" : installer);

                settingsManager.setConfigInt(PreferenceKeys.analyticsReportCurrentDay, currentDay);

                // Store the time of the first report.
                if (lastTimeReport == 0) {
                  settingsManager.setConfigLong(PreferenceKeys.analyticsLastReportEpochTime, currentTime);
                }
              } else {
                Log.d(TAG, "sendAnalyticsInstallationControl: " + daySinceLastReport + " days since first reporting. No need to report now because either is already reported or is greater than the max days to report!!");
              }
            }
          }
        }
      }
    }
  }

  private synchronized void sendKeepAlive () {
    // Sends a Keep_alive event once at least frequencyDays days have passed since the stored hit
    // time, then stores the current time. A stored time of 0 sends on the first call. With
    // frequency 7 and a hit at T, the next send is at the first call at or after T + 7 days. A
    // frequency of 0 sends on every call.
    SettingsManager settingsManager = new SettingsManager(App.getAppContext());

    if (settingsManager == null) {
      Log.e (TAG, "sendAnalyticsKeepAlive: Can't get an instance of settings manager!!");
    } else {
      int frequencyDays = settingsManager.getConfigInt (PreferenceKeys.analyticsKeepAliveFrequencyDays, -1);
      if (frequencyDays == -1) {
        Log.e (TAG, "sendAnalyticsKeepAlive: Can't get the keep alive frequency!!");
      } else {
        long lastHitTime = settingsManager.getConfigLong (PreferenceKeys.analyticsKeepAliveLastHitEpochTime, -1L);
        if (lastHitTime == -1L) {
          Log.e (TAG, "sendAnalyticsKeepAlive: Can't get the last time we send a keep alive!!");
        } else {
          final long secondsOnADay = TimeConstants.ONE_DAY_SECONDS;
          // secondsOnADay is a long, so the product is computed as a long and cannot overflow int.
          long intervalSeconds = frequencyDays * secondsOnADay;
          long currentTime = CommonUtils.getCurrentTimeSeconds();

          if (lastHitTime + intervalSeconds <= currentTime) {
            Log.d (TAG, "sendAnalyticsKeepAlive: " + frequencyDays + " days since the last keep alive hit. Sending hit now.");
            Analytics.sendEvent ("Installations_Control", "Keep_alive", "");

            settingsManager.setConfigLong(PreferenceKeys.analyticsKeepAliveLastHitEpochTime, currentTime);

          }
        }
      }
    }
  }
}
