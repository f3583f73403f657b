package com.syvetra.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.LocalWearPeer;
import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;

/** The watch: a request from the paired watch reaches the app, and the app's answer reaches the watch. */
@RunWith(RobolectricTestRunner.class)
public class WearHelperTest {

    private static final String REQUEST_PATH = "/com.syvetra.wearUtils.toHandheld.requestMsg";

    /** What the watch received: {path, DataMap}. */
    private final List<Object[]> received = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() {
        LocalWearPeer.reset();
        LocalWearPeer.setPeer(new LocalWearPeer.Peer() {
            @Override
            public void onMessage(String nodeId, String path, byte[] data) {
                received.add(new Object[]{path, DataMap.fromByteArray(data)});
            }

            @Override
            public void onDataItem(DataItem item) {
            }
        });
        // The system runs the app's WearableListenerService, which hears the watch connect.
        Robolectric.buildService(PandaAVWearCommSrv.class).create();
        LocalWearPeer.connectNode(LocalWearPeer.newNode("watch-1", "Test Watch"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendFromWatch(String type, DataMap data) {
        DataMap message = new DataMap();
        message.putString("type", type);
        message.putDataMap("data", data);
        message.putLong("timestamp", System.currentTimeMillis());
        LocalWearPeer.sendMessageToApp("watch-1", REQUEST_PATH, message.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDiagnosisRequestFromTheWatchIsAnsweredWithThePhoneStatus() {
        AntitheftManager.setAnchorEnabled(true);
        received.clear();

        sendFromWatch("REQUEST_DIAGNOSIS", new DataMap());

        assertEquals(1, received.size());
        assertEquals("/com.syvetra.wearUtils.toWear.responseMsg", received.get(0)[0]);
        DataMap reply = (DataMap) received.get(0)[1];
        assertEquals("RESPONSE_DIAGNOSIS", reply.getString("type"));
        assertTrue(reply.getDataMap("data").getBoolean("anchor_state"));
        assertFalse(reply.getDataMap("data").getBoolean("antitheft_enabled"));
    }

    @Test
    public void requestsAreIgnoredWhenTheUserDisallowedWatchCommands() {
        new SettingsManager(RuntimeEnvironment.getApplication()).setConfigBool(PreferenceKeys.wearAtAllowCommands, false);

        sendFromWatch("REQUEST_DIAGNOSIS", new DataMap());

        assertTrue(received.isEmpty());
    }
}
