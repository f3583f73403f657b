package com.syvetra.notifications;

import android.os.Bundle;

import com.syvetra.pandaav.MainActivity;

/**
 * Where a tap leads. It starts with a task stack, with no class, show type, params or extras set.
 */
public class NotificationTarget {

	public Class<?> targetClass = null;
	public MainActivity.ShowType showType = null;
	public Bundle showTypeParams = null;
	public Bundle extras = null;
	public boolean isService = false;
	public boolean useTaskStack = true;

}
