package com.syvetra.marketing.notification;

public interface ScreenInfo {
	
	/**
	 * Constant names must match the payload's Screen value exactly, because it is looked up with
	 * valueOf.
	 */
	public enum Screen {
		Unknown,
		Antitheft,
		Scan,
		Buy,
		License,
		PrivacyAuditor,
		TaskKiller,
		AppLock
	}

	/**
	 * Sets the screen to be shown when accessing the notification
	 *
	 * @param screen Screen to be shown
	 */
	public void setScreen(Screen screen);

	/**
	 * Gets the screen to be shown when accessing the notification
	 *
	 * @return Screen to be shown
	 */
	public Screen getScreen();
}
