/*
 * Plain holder grouping a notification builder, its manager, ids, flags, visibility and content;
 * it has no methods, so callers set and read the fields directly.
 */
package com.syvetra.notifications;

import android.app.NotificationManager;
import android.support.v7.app.NotificationCompat;

public class NotificationBuilderHolder {

	protected NotificationCompat.Builder builder = null;
	public int id;
	public int flags;
	protected NotificationManager notificationManager = null;
	protected int notificationId = 0;
	public boolean isVisible = false;
	public NotificationContent content = null;
}
