/*
 * Chooses the PhoneCallControl implementation: the in-memory module when useSimulatedModule is
 * true, otherwise the CallBlockManager singleton. The flag starts as false.
 */
package com.syvetra.phonecallcontrol;

// returns the simulated module when useSimulatedModule is set
public class PhoneCallControlProvider {
    private static boolean useSimulatedModule = false;

    public static synchronized PhoneCallControl getPhoneCallControl() {
        PhoneCallControl phoneCallControl;
        if (useSimulatedModule) {
            phoneCallControl = PhoneCallControlModule.getInstance();
        }
        else {
            phoneCallControl = CallBlockManager.getInstance();
        }
        return phoneCallControl;
    }
}
