package com.syvetra.notifications;

import android.widget.RemoteViews;

/**
 * Parts for one notification. Null fields and a priority of -1 mean that part was not supplied.
 */
public class NotificationContent {

	public ContentConfig header = null;
	public NotificationData data = null;
	public NotificationDetails details = null;
	public NotificationBackgroundConfig actions = null;
	public RemoteViews remoteViews = null;
	public NotificationTarget target = null;
	public int priority = -1;
	public String title = null;
}
