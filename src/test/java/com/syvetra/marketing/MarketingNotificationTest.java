package com.syvetra.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.syvetra.aether.AetherIntentService;
import com.syvetra.antitheft.AntitheftIntentService;
import com.syvetra.firebase.FireBaseNotificationsService;
import com.syvetra.notifications.PandaNotificationProcessService;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import standin.AntitheftDmpServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MarketingNotificationTest {

    private static final String SENDER = AntitheftDmpServer.SENDER_ID;

    private Context context;
    private SettingsManager settings;
    private ShadowNotificationManager notifications;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        settings = new SettingsManager(context);
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void push(String from) {
        push(from, "ShowScreen", "{\"Screen\":\"License\"}");
    }

    private void push(String from, String action, String params) {
        Bundle message = new Bundle();
        message.putString("from", from);
        message.putString("mp_message", "Renew your licence today");
        message.putString("mp_campaign_id", "campaign-7");
        message.putString("Target", "App");
        message.putString("Action", action);
        message.putString("Params", params);
        FireBaseNotificationsService service = Robolectric.buildService(FireBaseNotificationsService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap starts PandaNotificationProcessService, which tracks it under the notification's id and then starts the service the notification names (returned). */
    private static Intent tap(Notification notification) throws InterruptedException {
        Intent tracked = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PandaNotificationProcessService.class.getName(), tracked.getComponent().getClassName());
        assertNotNull(tracked.getStringExtra(PandaNotificationProcessService.EXTRA_NOTIFICATION_ID));
        Service service = Robolectric.buildService(PandaNotificationProcessService.class, tracked).create().startCommand(0, 1).get();
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        Intent started = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) started = next;
        return started;
    }

    @Test
    public void pushPostsANotificationWhoseTapOpensTheScreenItNames() throws Exception {
        push(SENDER);

        Notification notification = notifications.getNotification(
                PandaNotifications.NotificationId.appShowScreenNotificationID.getId());
        assertNotNull(notification);
        assertEquals("Renew your licence today",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap is tracked, then goes through MarketingNotificationService, which fires the screen's intent.
        Intent tap = tap(notification);
        assertEquals(MarketingNotificationService.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildService(MarketingNotificationService.class, tap).create().get().onHandleIntent(tap);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MainActivity.ShowType.LICENSE, started.getSerializableExtra("SHOW_TYPE_EXTRA"));
    }

    @Test
    public void pushIsDroppedFromAnUnknownSenderOrWithCommercialNotificationsOff() {
        push("999");
        assertTrue(notifications.getAllNotifications().isEmpty());

        settings.setConfigBool(PreferenceKeys.notificationsCommercialActive, false);
        push(SENDER);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void otherPushesFromTheManagementSenderStartTheirServices() {
        String aether = settings.getConfigString(PreferenceKeys.aetherGcmSenderId, null);
        FireBaseNotificationsService service = Robolectric.buildService(FireBaseNotificationsService.class).create().get();

        Bundle devices = new Bundle();
        devices.putString("from", aether);
        devices.putString("collapse_key", AntitheftDmpServer.COLLAPSE_KEY);
        service.onMessageReceived(new RemoteMessage(devices));
        Map<String, Intent> started = startedServices();
        assertTrue(started.containsKey(AntitheftIntentService.class.getName()));
        assertFalse(started.containsKey(AetherIntentService.class.getName()));

        Bundle task = new Bundle();
        task.putString("from", aether);
        task.putString("message", "{\"task\":1}");
        service.onMessageReceived(new RemoteMessage(task));
        started = startedServices();
        assertFalse(started.containsKey(AntitheftIntentService.class.getName()));
        assertEquals("{\"task\":1}", started.get(AetherIntentService.class.getName())
                .getStringExtra("com.syvetra.aether.actioncontent"));

        Bundle empty = new Bundle();
        empty.putString("from", aether);
        service.onMessageReceived(new RemoteMessage(empty));
        started = startedServices();
        assertFalse(started.containsKey(AetherIntentService.class.getName()));
        assertFalse(started.containsKey(AntitheftIntentService.class.getName()));
    }

    /** The services started since the previous call, by class (other parts of the app start services too). */
    private Map<String, Intent> startedServices() {
        Map<String, Intent> found = new HashMap<>();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            found.put(started.getComponent().getClassName(), started);
        }
        return found;
    }

    @Test
    public void upgradePushForThisAppStoresTheVersionAndItsTapOpensTheStore() throws Exception {
        push(SENDER, "Upgrade", "{\"Version\":95,\"Package\":\"com.other.app\"}");
        assertTrue(notifications.getAllNotifications().isEmpty());

        push(SENDER, "Upgrade", "{\"Version\":95,\"Package\":\"" + context.getPackageName() + "\"}");
        assertEquals(95, settings.getConfigLong(PreferenceKeys.lastAppVersionAvailable, 0));
        Notification notification = notifications.getNotification(
                PandaNotifications.NotificationId.appUpgradeNotificationID.getId());
        Intent tap = tap(notification);
        Robolectric.buildService(MarketingNotificationService.class, tap).create().get().onHandleIntent(tap);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=" + context.getPackageName(), started.getDataString());
    }
}
