/*
 * Holds one scheduled scan as a Gson-serialized record and decides whether its start time has
 * passed beyond the allowed execution window from its custom parameters.
 */
package com.syvetra.engine;

import com.google.gson.annotations.SerializedName;
import com.syvetra.pandaavapi.utils.Log;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduledScan {

    private static final transient String TAG = "ScheduledScan";

    @SerializedName("id")
    public String id;

    @SerializedName("when")
    public long when;

    @SerializedName("timezone")
    public String timezone;

    @SerializedName("periodicity")
    public IAvEngine.eScanPeriodicity periodicity;

    @SerializedName("alarmId")
    public int alarmId;

    @SerializedName("pending")
    public boolean pending;

    @SerializedName("numErrors")
    public short numErrors;

    @SerializedName("customParams")
    public ScanTimingConfig customParams;

    @SerializedName("currentIterationDate")
    public String currentIterationDate;



    public ScheduledScan(String id,long when,String timezone,IAvEngine.eScanPeriodicity periodicity,ScanTimingConfig customParams)
    {
        this.id = id;
        this.when = when;
        this.timezone = timezone;
        this.periodicity = periodicity;
        this.alarmId = -1;
        this.pending = false;
        this.numErrors = 0;

        this.customParams = customParams;
        if (this.customParams != null)
        {
            // The current iteration starts at the config's original start time; without custom
            // params it stays null.
            this.currentIterationDate = customParams.originalStartTime;
        }
    }

    /**
     * Times out only when custom params exist and their window, in seconds, is positive, and the
     * current epoch time exceeds when plus window times 1000. Example: when 1,000,000 ms and
     * window 60 give a deadline of 1,060,000 ms.
     */
    public boolean hasTimedOut()
    {
        boolean retVal = false;

        do
        {
            if (customParams == null)
            {
                break;
            }

            if (customParams.executionWindowExpiration <= 0)
            {
                break;
            }

            // The time zone does not change getTimeInMillis, which is epoch milliseconds; it only
            // shapes the calendar fields.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone),Locale.US);

            // Determine hour when the schedule has timed out (was supposed to start but couldn't started for some reason)
            if (cal.getTimeInMillis() > when + customParams.executionWindowExpiration*1000L)
            {
                retVal = true;
            }
            Log.i(TAG,"hasTimedOut "+ retVal + " now " + cal.getTimeInMillis()+ " when " + when +" expWindow "+customParams.executionWindowExpiration);
        }
        while (false);

        return retVal;
    }
}
