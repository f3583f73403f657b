package com.syvetra.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.TimeConstants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.EventTrackingServer;
import standin.StandIns;

/** Install and active events sent to the event-tracking server. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackingHelperTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    /** The events of one type this installation has sent, waiting up to 15 s for at least `atLeast` of them. */
    private static List<EventTrackingServer.Event> eventsOf(String installId, String type, int atLeast) throws InterruptedException {
        List<EventTrackingServer.Event> found = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            found.clear();
            for (EventTrackingServer.Event event : EventTrackingServer.INSTANCE.getEvents()) {
                if (event.installId.equals(installId) && event.type.equals(type)) found.add(event);
            }
            if (found.size() >= atLeast) break;
            Thread.sleep(50);
        }
        return found;
    }

    @Test
    public void theFirstStartSendsTheInstallEventAndADayLaterAnActiveOne() throws Exception {
        Context context = App.getAppContext();
        SettingsManager settings = new SettingsManager(context);
        String installId = CommonUtils.getInstallationUuid(context);

        // App's first start sent the install event
        List<EventTrackingServer.Event> installs = eventsOf(installId, "install", 1);
        assertEquals(1, installs.size());
        assertEquals("/events/install", installs.get(0).path);
        assertEquals("4051", installs.get(0).agent.get("spid"));
        assertEquals(CommonUtils.getAppVersionName(context), installs.get(0).agent.get("V"));
        for (int i = 0; i < 100 && !settings.getConfigBoolean(PreferenceKeys.eventTrackInstallEventSent, false); i++) {
            Thread.sleep(50);
        }
        assertTrue(settings.getConfigBoolean(PreferenceKeys.eventTrackInstallEventSent, false));

        int before = eventsOf(installId, "active", 0).size();
        long dayAndMore = CommonUtils.getCurrentTimeSeconds() - TimeConstants.ONE_DAY_SECONDS - 60;
        settings.setConfigLong(PreferenceKeys.eventTrackActiveLastSent, dayAndMore);
        EventTrackingHelper.sendActiveEvent();
        List<EventTrackingServer.Event> actives = eventsOf(installId, "active", before + 1);
        assertEquals(before + 1, actives.size());
        assertEquals("/events/active", actives.get(before).path);
        for (int i = 0; i < 100 && settings.getConfigLong(PreferenceKeys.eventTrackActiveLastSent, 0) == dayAndMore; i++) {
            Thread.sleep(50);
        }
        assertTrue(settings.getConfigLong(PreferenceKeys.eventTrackActiveLastSent, 0) > dayAndMore);
    }

    @Test
    public void anInstallEventMoreThanADayLateIsNeverSent() throws Exception {
        Context context = App.getAppContext();
        SettingsManager settings = new SettingsManager(context);
        // The first start's event has gone (its thread would mark it sent too)
        eventsOf(CommonUtils.getInstallationUuid(context), "install", 1);
        for (int i = 0; i < 100 && !settings.getConfigBoolean(PreferenceKeys.eventTrackInstallEventSent, false); i++) {
            Thread.sleep(50);
        }
        settings.setConfigBool(PreferenceKeys.eventTrackInstallEventSent, false);
        settings.setConfigLong(PreferenceKeys.appInstallDate, CommonUtils.getCurrentTimeSeconds() - 2 * TimeConstants.ONE_DAY_SECONDS);

        EventTrackingHelper.sendInstallEvent();

        // Marked as done at once, without a request (a request marks it only once answered)
        assertTrue(settings.getConfigBoolean(PreferenceKeys.eventTrackInstallEventSent, false));
    }
}
