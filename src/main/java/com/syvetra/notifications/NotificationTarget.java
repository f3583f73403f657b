package com.syvetra.notifications;

import android.os.Bundle;

import com.syvetra.pandaav.MainActivity;

/**
 * Where a tap leads. It starts enabled, with no class, type, extras or options set.
 */
public class NotificationTarget {

	public Class<?> targetClass = null;
	public MainActivity.ShowType activityType = null;
	public Bundle extras = null;
	public Bundle options = null;
	public boolean isFinishing = false;
	public boolean isEnabled = true;

}
