/*
 * Lists request codes used when starting activities and fragments for a result, grouped by the
 * prefix of the screen that uses them, such as MainActivity, PhoneCall and IntegrationWizard.
 */
package com.syvetra.pandaav;

public class RequestCodes {
	/**
	 * Each constant has a distinct ordinal, e.g. MainActivity_CancelScanRequestCode is 0 and
	 * IntegrationWizard_AskCameraPermissionForQR is 18; inserting a constant shifts every later
	 * ordinal.
	 */
	public enum RequestCode { /*REQUEST CODES FOR Fragments and Activities*/
		MainActivity_CancelScanRequestCode,
		MainActivity_ConnectivityErrorRequestCode,
		MainActivity_DuplicateScanErrorRequestCode,
		MainActivity_EulaDisplayCode,
		MainActivity_WelcomeActivity,
		MainActivity_InAppPurchase,
		MainActivity_IntegrationWizardActivityRequestCode,
		MainActivity_MotionAlarmActivity,
		MainActivity_SystemAlertRequestCode,
		MainActivity_SystemPermissionsRequestCode,
		PhoneCall_NewContactCode,
		PhoneCall_AskPermissionToBlockUnknownNumbersCode,
		PhoneCall_AskPermissionToBlockHideNumbersCode,
		PhoneCall_AskPermissionToSelectContactCode,
		PhoneCall_AskPermissionToSelectContactFromLogRegistryCode,
		PhoneCall_AskNeedPermission,
		PhoneCall_AskNeedPermissionToActivate,
		PhoneCall_AskPermissionToAddNewNumber,
		IntegrationWizard_AskCameraPermissionForQR,

	}

}
