package com.syvetra.pandaav;

/**
 * This file contains the custom permissions defined for this app.
 */
public final class AppPermissions {

	/**
	 * These names must match the permissions declared for the app, or checks against them will not
	 * match.
	 */
	public final static class PermissionStrings {
		public static final String c2dMessagePermission = "com.syvetra.pcop.permission.C2D_MESSAGE";
		public static final String settingsMessage      = "com.syvetra.pcop.SETTINGS_MESSAGE";
	}

}
