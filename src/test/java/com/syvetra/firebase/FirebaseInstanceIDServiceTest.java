package com.syvetra.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class FirebaseInstanceIDServiceTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Test
    public void tokenRefreshInvalidatesEveryStoredTokenAndTellsTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsManager settings = new SettingsManager(context);
        String sender = settings.getConfigString(PreferenceKeys.aetherGcmSenderId, null);
        String token = FirebaseInstanceIDService.getRegistrationIdForId(sender);
        assertFalse(token.isEmpty());
        assertFalse(FirebaseInstanceIDService.getRegistrationId().isEmpty());
        assertTrue(settings.getConfigBoolean(PreferenceKeys.gcmRegIdValid + "_" + sender, false));

        final List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("com.syvetra.fcm.MESSAGE_FCM_ID_CHANGED"));

        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onTokenRefresh();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, heard.size());
        assertFalse(settings.getConfigBoolean(PreferenceKeys.gcmRegIdValid + "_" + sender, true));
        // The next ask fetches a token again.
        assertEquals(token, FirebaseInstanceIDService.getRegistrationIdForId(sender));
        assertTrue(settings.getConfigBoolean(PreferenceKeys.gcmRegIdValid + "_" + sender, false));
    }
}
