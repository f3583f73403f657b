/*
 * Holds a title and a text, each as a resource id or a string.
 */
package com.syvetra.notifications;

public class NotificationData {

    public int titleRes = -1;
    public String title = null;
    public int textRes = -1;
    public String text = null;

}
