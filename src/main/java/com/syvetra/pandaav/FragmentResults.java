/*
 * Holds shared string keys and an enum of result codes that fragments and activities exchange.
 * Each string constant is a distinct dotted key, and FragmentResult values can be passed as plain
 * ints through ordinal() and turned back with fromOrdinal.
 */
package com.syvetra.pandaav;

public class FragmentResults {

	public static String genericStringValue="fragments.results.genericstringvalue";
	public static String genericBooleanValue="fragments.results.genericbooleanvalue";
	public static String extendedErrorValue="fragments.results.extendederrorvalue";
	public static String fragmentToLaunchAfterwards= "fragments.results.fragmenttolaunchafterwards";
	public static String launchShop="fragments.results.launchshop";
	public static String launchShopReferral="fragments.results.launchshopreferral";
	public static String activateFunctionality="fragments.results.activatefunctionality";

	/**
	 * Constants are identified by position, so appending new ones at the end keeps existing
	 * numbers stable, while inserting or reordering shifts every later ordinal.
	 */
	public enum FragmentResult {
		HOME,
		ACTIVATION_FINISH,
		MY_ACCOUNT_FINISH,
		ACTION_CENTER_FINISH,
		ANTITHEFT_NO_ACCOUNT,
		ANTITHEFT_ACTIVE_OK,
		ANTITHEFT_CANCELLED,
		ANTITHEFT_THERE_ARE_ISSUES,
		ANTITHEFT_LAUNCH_WIZARD,
		ANTITHEFT_DEACTIVATED_OK,
		ANTITHEFT_DEACTIVATION_ERROR,
		ANTITHEFT_MOTION_ALERT_SHOW,
		ANTITHEFT_MOTION_ALERT_SETTINGS_SHOW,
		LAUNCH_ACTION_CENTER,
		LAUNCH_ACTIVATION,
		PCOP_WIZARD_STEP_ERROR,
		PCOP_WIZARD_NEXT_STEP,
		PCOP_DIALOG_PRIVACY_MODE_RESULT,
		SUPPORT_MODE_REPRODUCE,
		SUPPORT_MODE_FINISH,
		CONTACT_FINISH,
		CONTACT_LAUNCH_SUPPORT_MODE,
		MY_ACCOUNT_ERROR_SUPPORT,
		EULA_RESULT,
		INAPP_SHOP_RESULT,
		ANTITHEFT_FINISH,
		SETTINGS_FINISH,
		LAUNCH_SCAN_SCANNING,
		LAUNCH_SCAN,
		APP_TRACKING,
		PROCESS_LIST,
		EVENT_HISTORY,
		APP_ENTER_PIN_RESULT,
		LAUNCH_APP_LOCK,
		LAUNCH_VALIDATE_ACCOUNT,
		APP_LOCK_MAX_TRIES_RAISED,
		APP_LOCK_LAUNCH_MY_ACCOUNT,
		APP_LOCK_LAUNCH_ASK_PIN,
		APP_LOCK_LAUNCH_CHANGE_PIN,
		APP_LOCK_SET_NEW_PIN_RESULT,
		APP_LOCK_ACCOUNT_LOGIN_RESULT,
		APP_LOCK_FINISH,
		PHONE_CALL_CONTROL_FINISH,
		GENERIC_DIALOG_CLOSE;

		/**
		 * Cached once because values() builds a new array on each call; fromOrdinal indexes this
		 * copy.
		 */
		private static FragmentResult[] VALUES = FragmentResult.values();
		 /**
		  * Inverse of ordinal(): fromOrdinal(0) is HOME and fromOrdinal(1) is ACTIVATION_FINISH.
		  * With 44 constants, any n outside 0 to 43 throws ArrayIndexOutOfBoundsException.
		  */
		 public static FragmentResult fromOrdinal(int n) {return VALUES[n];}
	};
}
