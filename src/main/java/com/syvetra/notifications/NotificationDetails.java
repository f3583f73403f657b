package com.syvetra.notifications;

import java.util.ArrayList;

/**
 * Same fields as NotificationData plus a list of items. -1 and null mean unset.
 */
public class NotificationDetails {

    public int category = -1;
    public String message = null;
    public int level = -1;
    public String tag = null;
    public ArrayList<String> items = null;
}
