/*
 * Holds an inbox-style title, summary and list of lines, each text as a resource id or a string.
 */
package com.syvetra.notifications;

import java.util.ArrayList;

public class NotificationDetails {

    public int titleRes = -1;
    public String title = null;
    public int summaryRes = -1;
    public String summary = null;
    public ArrayList<String> lines = null;
}
