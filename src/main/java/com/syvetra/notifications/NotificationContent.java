/*
 * Mutable set of everything one notification may show: main content, big-text and inbox data,
 * background, custom views, tap target, priority and label.
 */
package com.syvetra.notifications;

import android.widget.RemoteViews;

public class NotificationContent {

	public ContentConfig contentConfig = null;
	public NotificationData bigTextData = null;
	public NotificationDetails inboxDetails = null;
	public NotificationBackgroundConfig backgroundConfig = null;
	public RemoteViews customViews = null;
	public NotificationTarget target = null;
	public int priority = -1;
	public String label = null;
}
