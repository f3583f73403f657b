/*
 * Public static long counts and time spans in seconds and milliseconds, mostly derived from
 * earlier fields. The fields are not final, so they are computed once in declaration order at
 * class initialization. Reassigning one later does not recompute the fields derived from it.
 */
package com.syvetra.utils;

/**
 * Time units
 */
public class TimeConstants {
    public static long SECONDS_PER_MINUTE = 60;

    /**
     * Each derived field reads only fields declared above it. If a field read one declared below
     * it, it would see that field's default 0.
     */
    public static long ONE = 1;
    public static long TWO = ONE + ONE;
    public static long THREE = ONE + TWO;
    public static long FOUR = ONE + THREE;
    public static long FIVE = ONE + FOUR;
    public static long TEN = FIVE + FIVE;


    public static long HALF_SECOND_MS = 500;
    /**
     * 500 + 500 = 1000 ms, the base for every later millisecond value.
     */
    public static long ONE_SECOND_MS = HALF_SECOND_MS + HALF_SECOND_MS;
    public static long TWO_SECONDS_MS = ONE_SECOND_MS + ONE_SECOND_MS;
    public static long THREE_SECONDS_MS = TWO_SECONDS_MS + ONE_SECOND_MS;
    public static long FOUR_SECONDS_MS = THREE_SECONDS_MS + ONE_SECOND_MS;
    public static long FIVE_SECONDS_MS = FOUR_SECONDS_MS + ONE_SECOND_MS;
    public static long TEN_SECONDS_MS = FIVE_SECONDS_MS + FIVE_SECONDS_MS;
    public static long TWENTY_SECONDS_MS = TEN_SECONDS_MS + TEN_SECONDS_MS;
    public static long FORTY_SECONDS_MS = TWENTY_SECONDS_MS + TWENTY_SECONDS_MS;

    public static long HALF_MINUTE_SECONDS = 30;
    public static long ONE_MINUTE_SECONDS = 60;
    /**
     * 60 * 1000 = 60,000 ms.
     */
    public static long ONE_MINUTE_MS = SECONDS_PER_MINUTE * ONE_SECOND_MS;
    public static long TWO_MINUTES_MS = ONE_MINUTE_MS + ONE_MINUTE_MS;
    public static long FIVE_MINUTES_MS = 5 * ONE_MINUTE_MS;
    public static long TEN_MINUTES_MS = FIVE_MINUTES_MS + FIVE_MINUTES_MS;
    public static long FIFTEEN_MINUTES_MS = TEN_MINUTES_MS + FIVE_MINUTES_MS;
    public static long THIRTY_MINUTES_MS = FIFTEEN_MINUTES_MS + FIFTEEN_MINUTES_MS;
    /**
     * Uses 30 as a count of minutes: 30 * 60 = 1,800 seconds.
     */
    public static long THIRTY_MINUTES_SECONDS = HALF_MINUTE_SECONDS * SECONDS_PER_MINUTE;

    /**
     * 60 * 60 = 3,600 seconds.
     */
    public static long ONE_HOUR_SECONDS = ONE_MINUTE_SECONDS * SECONDS_PER_MINUTE;
    public static long ONE_HOUR_MS = ONE_HOUR_SECONDS * ONE_SECOND_MS;

    public static long HOURS_PER_DAY = 24;
    public static long ONE_DAY_SECONDS = HOURS_PER_DAY * ONE_HOUR_SECONDS;
    /**
     * 86,400 seconds * 1,000 = 86,400,000 ms.
     */
    public static long ONE_DAY_MS = ONE_DAY_SECONDS * ONE_SECOND_MS;

    public static long TWO_DAYS_SECONDS = ONE_DAY_SECONDS + ONE_DAY_SECONDS;
}
