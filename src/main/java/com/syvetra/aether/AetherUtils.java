/*
 * Static helpers that keep identifiers, the last configuration and two URLs in app settings, build
 * paths under an "aether" folder in the app's files directory, and convert calendars to and from a
 * fixed timestamp text. Each settings accessor creates a new SettingsManager on the application
 * context. Values therefore always go through the settings store and are not cached in this class.
 */
package com.syvetra.aether;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AetherUtils {
    private static String TAG = "AetherUtils";
    /**
     * Folder name that getBaseDir and getDirPath append to the app's files directory.
     */
    private static String DIR_NAME = "aether";

    public static String getServerId() {
        // Read from aetherDeviceId; returns null when nothing has been stored.
        return (new SettingsManager(App.getAppContext())).getConfigString(PreferenceKeys.aetherDeviceId,null);
    }

    public static void setServerId(String id) {
         (new SettingsManager(App.getAppContext())).setConfigString(PreferenceKeys.aetherDeviceId, id);
    }

    public static String getAuthKey() {
        // Read from aetherSiteId. When unset it returns an empty string rather than null, and
        // getLastConfig behaves the same way.
        return (new SettingsManager(App.getAppContext())).getConfigString(PreferenceKeys.aetherSiteId,"");
    }

    public static void setAuthKey(String authkey) {
        (new SettingsManager(App.getAppContext())).setConfigString(PreferenceKeys.aetherSiteId,authkey);
    }

    public static String getLastConfig() {
        return (new SettingsManager(App.getAppContext())).getConfigString(PreferenceKeys.aetherJwtData,"");
    }

    public static void setLastConfig(String authkey) {
        (new SettingsManager(App.getAppContext())).setConfigString(PreferenceKeys.aetherJwtData,authkey);
    }

    public static String getBaseDir() {
        return App.getAppContext().getFilesDir().getAbsolutePath() + "/" + DIR_NAME;
    }

    public static String getDirPath(String dir) {
        // Joins the parts with "/" and nothing else, so a dir of "logs" gives <files
        // dir>/aether/logs.
        return App.getAppContext().getFilesDir().getAbsolutePath() + "/" + DIR_NAME + "/" + dir;
    }

    /**
     * The trailing Z is literal text, and the formatter uses the calendar's own zone, so the
     * output is UTC only when the calendar is. Any exception, such as one from a null calendar, is
     * logged and the empty string is returned.
     */
    public static String formatDate(Calendar calendar) {
        String result = "";

        try {
            SimpleDateFormat  simpleDate =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

            // Set date to the formatter
            simpleDate.setTimeZone(calendar.getTimeZone());

            // Obtain the String which will be sent
            result =  simpleDate.format(calendar.getTime());

        } catch (Exception E) {
            Log.exception(E);
        }
        return result;
    }

    public static Calendar parseDate(String date, boolean islocal) {

        Calendar result = null;
        try {

                SimpleDateFormat  simpleDate1 =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

                // With islocal false, the text is read as UTC. With islocal true, both the
                // calendar and the formatter use the device's default zone, and the literal Z
                // carries no zone meaning.
                if (islocal == false) {
                    result = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
                    simpleDate1.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else {
                    result = Calendar.getInstance();
                }
                result.setTime(simpleDate1.parse(date));
        } catch(Exception E) {
             result = null;
        }
        // The first pattern has no fraction. If it fails, the text is retried with a
        // fractional-second pattern after its fraction is normalized. Null is returned when both
        // attempts fail, including for a null date.
        if (result == null) {
            try {
                SimpleDateFormat simpleDate1 =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);

                if (islocal == false) {
                    result = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
                    simpleDate1.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else {
                    result = Calendar.getInstance();
                }

                result.setTime(simpleDate1.parse(toMillisFraction(date)));

            } catch (Exception e) {
                result = null;
            }
        }

        Log.i(TAG,"getCalendarFromDate date " + date + " islocal " + islocal + " result " + (result!=null?result.toString():"null"));
        return result;
    }

    /**
     * SimpleDateFormat reads "S" as a count of milliseconds, so ".5Z" would mean 5 ms. Padding or
     * cutting the digits to three fixes this: ".5Z" becomes ".500Z", and ".1234567Z" becomes
     * ".123Z" (truncated, not rounded).
     */
    private static String toMillisFraction(String date) {
        int dot = date.lastIndexOf('.');
        int end = date.lastIndexOf('Z');
        // If there is no dot, no Z after the dot, or no digits between them, the text is returned
        // unchanged and left for the pattern to accept or reject.
        if (dot < 0 || end <= dot + 1) {
            return date;
        }
        String frac = (date.substring(dot + 1, end) + "000").substring(0, 3);
        return date.substring(0, dot + 1) + frac + date.substring(end);
    }

    public static String getStatusUrl() {
        // Both URLs default to null when unset. The status URL comes from
        // aetherIntegrationFileProcessData and the event URL from aetherIntegrationFileInit.
        return (new SettingsManager(App.getAppContext())).getConfigString(PreferenceKeys.aetherIntegrationFileProcessData,null);
    }

    public static String getEventUrl() {
        return (new SettingsManager(App.getAppContext())).getConfigString(PreferenceKeys.aetherIntegrationFileInit,null);
    }

}
