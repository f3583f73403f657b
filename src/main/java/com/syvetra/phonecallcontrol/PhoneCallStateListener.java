/*
 * Listens for call state changes and ends ringing calls whose number CallBlockManager says to
 * block. While the phone rings, it mutes the ring stream, turns an empty or missing number into
 * PRIVATE_NUMBER_KEY and asks shouldBlock. A blocked call is ended through TelecomManager on
 * Android P and later, or before that through the telephony interface obtained by reflection; the
 * number is then recorded with setFilter and an analytics event is sent. Other states are only
 * logged. One instance, holding the context from the first getInstance call, is shared.
 */
package com.syvetra.phonecallcontrol;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaavapi.utils.Log;

import java.lang.reflect.Method;

public class PhoneCallStateListener extends PhoneStateListener {

    private static final String TAG = "PhoneCallStateListener";

    private static PhoneCallStateListener INSTANCE = null;
    private Context context;


    private PhoneCallStateListener(Context context)
    {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and return the instance built with the first one.
     */
    public static synchronized PhoneCallStateListener getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PhoneCallStateListener(context);
        }
        return INSTANCE;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.i(TAG, "onCallStateChanged state " + state + " number " + incomingNumber);

        switch (state){
            case TelephonyManager.CALL_STATE_IDLE:
                Log.i(TAG, "CALL_STATE_IDLE " + incomingNumber);
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.i(TAG, "CALL_STATE_OFFHOOK " + incomingNumber);
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                Log.i(TAG, "CALL_STATE_RINGING");

                AudioManager audio;
                audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // Muting before the lookup keeps the ringtone silent while the block decision is
                // made. The stream is unmuted after the try block whether blocking succeeded, was
                // skipped or threw.
                audio.setStreamMute(AudioManager.STREAM_RING, true);

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                String callingNumber = incomingNumber;
                try {
                    if(callingNumber == null || callingNumber.isEmpty()) {
                        callingNumber = PhoneCallControl.PRIVATE_NUMBER_KEY;
                    }

                    if(CallBlockManager.getInstance().shouldBlock(callingNumber)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // The system's ITelephony has no endCall here: invoking it throws NoSuchMethodError
                            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
                        } else {
                            // getITelephony is not public on the TelephonyManager class, so it is
                            // looked up by name and made accessible before being invoked.
                            Method method = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
                            method.setAccessible(true);

                            ITelephony telephonyService = (ITelephony) method.invoke(telephonyManager);
                            telephonyService.endCall();
                        }
                        // setFilter receives the resolved number, so a call without a number is
                        // recorded as PRIVATE_NUMBER_KEY.
                        CallBlockManager.getInstance().setFilter(callingNumber);

                        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
                            Bundle properties = new Bundle();
                            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_PHONE_CONTROL_CALL_BLOCKED, properties);
                        }
                    }
                    else {
                        Log.i(TAG, "no need to block number " + callingNumber);
                    }
                }
                catch (Exception e){
                    // Any failure, including a missing reflective method or a denied end-call, is
                    // logged and shown as a long toast instead of propagating.
                    Log.e(TAG, e.toString());
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();

                }
                audio.setStreamMute(AudioManager.STREAM_RING, false);

                // the resolved number is passed on to the base listener
                incomingNumber = callingNumber;
                break;

            case PhoneStateListener.LISTEN_CALL_STATE:
                Log.i(TAG, "LISTEN_CALL_STATE");
                break;


        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
