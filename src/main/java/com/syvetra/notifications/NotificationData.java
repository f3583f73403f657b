package com.syvetra.notifications;

/**
 * Plain holder. -1 and null mark fields that were never set.
 */
public class NotificationData {

    public int category = -1;
    public String message = null;
    public int level = -1;
    public String tag = null;

}
