// Host side (Robolectric, standing in for the phone): Robolectric's TelecomManager answers endCall with false and
// records nothing. This shadow keeps Robolectric's TelecomManager shadow and counts the calls ended, as a phone ends
// the ringing one. Registered for every run in robolectric.properties.
package host;

import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(TelecomManager.class)
public class ShadowCallEndingTelecomManager extends ShadowTelecomManager {

    private int callsEnded;

    @Implementation
    @Override
    public boolean endCall() {
        callsEnded++;
        return true;
    }

    public int getCallsEnded() {
        return callsEnded;
    }
}
