package com.syvetra.notifications;

/**
 * The collapsed part of a notification: icons, title, text, info and ticker. Resource fields are -1
 * and strings null when unset; a set resource wins over the matching string.
 */
public class ContentConfig {

	public int smallIcon = -1;
	public int largeIcon = -1;
	public int titleRes = -1;
	public String title = null;
	public int textRes = -1;
	public String text = null;
	public int infoRes = -1;
	public String info = null;
	public int tickerRes = -1;
	public String ticker = null;
	public String subText = null;
	public boolean autoCancel = false;
	public boolean ongoing = false;
	public boolean showProgress = false;
	public boolean trackEvents = true;
}
