/*
 * Action names and extra keys shared by the wear service that sends broadcasts and the receiver
 * that decodes them.
 */
package com.syvetra.wear;

public class WearIntents {
    public static String ACTION_CONNECTIVITY_CHANGED = "com.syvetra.wear.INTENT_WEAR_CONNECTIVITY_CHANGED";
    /**
     * Boolean extra carried by connectivity-change broadcasts.
     */
    public static String EXTRA_CONNECTED = "com.syvetra.wear.ACTION_WIDGET_RECEIVER.PARAM.CONNECTED";

    public static String ACTION_MESSAGE_RECEIVED = "com.syvetra.wear.INTENT_WEAR_MESSAGE_RECEIVED";
    public static String EXTRA_MESSAGE_TYPE = "com.syvetra.wear.INTENT_WEAR_MESSAGE_TYPE_KEY";
    public static String EXTRA_MESSAGE_OBJECT = "com.syvetra.wear.INTENT_WEAR_MESSAGE_OBJECT_KEY";
}
