package com.syvetra.utils;

import com.syvetra.pandaavapi.utils.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting with a given DateFormat, and ISO 8601 (UTC) dates as the servers write them.
 */
public class TimeUtils {

    private static final String TAG = "TimeUtils";

    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String ISO_FORMAT_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String ISO_FORMAT_OFFSET = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String ISO_FORMAT_MILLIS_OFFSET = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String ISO_FORMAT_DATE = "yyyy-MM-dd";

    // The time in milliseconds formatted with the given format
    public static String formatDate(DateFormat format, long millis) {
        return format.format(new Date(millis));
    }

    // ISO 8601 in UTC, such as 2017-05-31T10:20:30Z
    public static String formatIsoDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    // Parses ISO 8601 (Z or an offset, with or without milliseconds, or a bare date);
    // ParseException when the text is none of these (null text gives null)
    public static Date parseIsoDate(String text) throws ParseException {
        if (text == null) {
            return null;
        }
        String[] patterns = {ISO_FORMAT, ISO_FORMAT_MILLIS, ISO_FORMAT_OFFSET, ISO_FORMAT_MILLIS_OFFSET, ISO_FORMAT_DATE};
        for (String pattern : patterns) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdf.setLenient(false);
            try {
                return sdf.parse(text.trim());
            } catch (ParseException ex) {
                // try the next form
            }
        }
        throw new ParseException("parseIsoDate: cannot parse " + text, 0);
    }
}
