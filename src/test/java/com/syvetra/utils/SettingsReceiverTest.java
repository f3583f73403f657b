package com.syvetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.SettingsManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SettingsReceiverTest {

    private static final String POST = "com.syvetra.pandaav.settings.method.POST";
    private static final String GET = "com.syvetra.pandaav.settings.method.GET";
    private static final String RESPONSE = "com.syvetra.pandaav.settings.method.RESPONSE";
    private static final String EXTRA = "com.syvetra.pandaav.settings.field.EXTRA";
    private static final String WHAT = "com.syvetra.pandaav.settings.field.REQUEST_WHAT";

    private Context context;
    private SettingsManager settings;
    private String key;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        settings = new SettingsManager(context);
        // The message key comes from the factory settings; the sender knows it and the device's ANDROID_ID.
        key = Crypto.CreateMD5String(settings.getConfigString(PreferenceKeys.settingsReceiverMessageKey, null)
                + CommonUtils.getAndroidId(context));
    }

    private void post(String plainJson, String withKey) {
        context.sendBroadcast(new Intent(POST).putExtra(EXTRA, Crypto.encryptAES(plainJson, withKey)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent awaitResponse(String what) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (RESPONSE.equals(sent.getAction()) && what.equals(sent.getStringExtra(WHAT))) return sent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void settingChangedRemotelyIsStoredAndReportedBack() throws Exception {
        settings.setConfigLong(PreferenceKeys.periodicCheckInterval, 3600);
        post("[{\"id\":\"" + PreferenceKeys.periodicCheckInterval + "\",\"type\":\"LONG\",\"value\":\"7200\"},"
                + "{\"id\":\"" + PreferenceKeys.notificationsCommercialActive + "\",\"type\":\"BOOLEAN\",\"value\":\"false\"}]", key);
        assertEquals(7200, settings.getConfigLong(PreferenceKeys.periodicCheckInterval, 0));
        assertEquals(false, settings.getConfigBoolean(PreferenceKeys.notificationsCommercialActive, true));

        String all = "com.syvetra.pandaav.settings.field.REQUEST_ALL_SETTINGS";
        context.sendBroadcast(new Intent(GET).putExtra(WHAT, all));
        Intent reply = awaitResponse(all);
        assertNotNull(reply);
        assertTrue(reply.getBooleanExtra("com.syvetra.pandaav.settings.field.RESULT", false));
        JSONArray items = new JSONArray(Crypto.decryptAES(reply.getStringExtra(EXTRA), key));
        String reported = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("id").equals(PreferenceKeys.periodicCheckInterval)) reported = item.getString("value");
        }
        assertEquals("7200", reported);
    }

    @Test
    public void messageUnderAnotherKeyChangesNothing() {
        settings.setConfigLong(PreferenceKeys.periodicCheckInterval, 3600);
        post("[{\"id\":\"" + PreferenceKeys.periodicCheckInterval + "\",\"type\":\"LONG\",\"value\":\"60\"}]",
                Crypto.CreateMD5String("another-key" + CommonUtils.getAndroidId(context)));
        assertEquals(3600, settings.getConfigLong(PreferenceKeys.periodicCheckInterval, 0));
    }

    @Test
    public void updateCommandStartsAnUpdateCheckAndRepliesSuccess() throws Exception {
        settings.setConfigLong(PreferenceKeys.updateLastCheckDate, 0);
        long start = CommonUtils.getCurrentTimeSeconds();
        String update = "com.syvetra.pandaav.settings.field.REQUEST_UPDATE";
        context.sendBroadcast(new Intent(GET).putExtra(WHAT, update));

        Intent reply = awaitResponse(update);
        assertNotNull(reply);
        assertTrue(reply.getBooleanExtra("com.syvetra.pandaav.settings.field.RESULT", false));
        assertTrue(settings.getConfigLong(PreferenceKeys.updateLastCheckDate, 0) >= start);
    }

    @Test
    public void dumpCopiesTheAppDataIntoTheAppsOwnExternalFolder() throws Exception {
        settings.setConfigLong(PreferenceKeys.periodicCheckInterval, 3600);
        String dump = "com.syvetra.pandaav.settings.field.REQUEST_DUMP";
        context.sendBroadcast(new Intent(GET).putExtra(WHAT, dump));

        Intent reply = awaitResponse(dump);
        assertNotNull(reply);
        File copy = new File(Crypto.decryptAES(reply.getStringExtra(EXTRA), key));
        // Other apps can't read it there, unlike the shared storage's root.
        assertTrue(copy.getPath().startsWith(context.getExternalFilesDir(null).getPath()));
        assertTrue(new File(copy, "shared_prefs").isDirectory());
    }
}
