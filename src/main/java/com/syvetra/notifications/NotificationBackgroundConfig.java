package com.syvetra.notifications;

/**
 * Wearable look of a notification: whether the icon is hidden and the background drawable (-1 for
 * none).
 */
public class NotificationBackgroundConfig {

	public boolean hideIcon = false;
	public int background = -1;
}
