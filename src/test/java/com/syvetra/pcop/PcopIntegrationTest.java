package com.syvetra.pcop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.syvetra.antitheft.DeviceAdminManager;
import com.syvetra.corporatecommons.IntegrationManagerFactory;
import com.syvetra.corporatecommons.IntegrationStatus;
import com.syvetra.corporatecommons.ServiceFactory;
import com.syvetra.corporatecommons.UpdateHandler;
import com.syvetra.firebase.FireBaseNotificationsService;
import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.support.SupportManager;
import com.syvetra.updater.CatalogProvider.UpdateStatus;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Base64;
import java.util.concurrent.Callable;

import standin.AntitheftDmpServer;
import standin.CatalogServer;
import standin.ConsoleServer;
import standin.IntegrationFileServer;
import standin.StandIns;
import standin.SupportUploadServer;

@RunWith(RobolectricTestRunner.class)
public class PcopIntegrationTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private final Context context = App.getAppContext();
    private final SettingsManager settings = new SettingsManager(App.getAppContext());

    @Before
    public void arrangePhone() {
        // A phone always has an Android id, mounted storage and the sticky battery broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The event log is one database for the whole run: each test starts with none.
        EventLogProvider.getInstance(context).clearEvents();
    }

    /** Idles the main looper until the condition holds or 60 s have passed (the app works on background threads). */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 60_000_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(50);
        } while (System.nanoTime() < end);
        return false;
    }

    /** A new customer's file imported through the link handler and the integration run as the wizard's task runs it. */
    private ConsoleServer.Customer integrate() throws Exception {
        return integrate(ConsoleServer.INSTANCE.addCustomer("Sales"));
    }

    private ConsoleServer.Customer integrate(ConsoleServer.Customer customer) throws Exception {
        final boolean[] imported = new boolean[1];
        ServiceFactory.getSecurityService().handleLink(IntegrationFileServer.INSTANCE.fileUrl(customer),
                (ok, status) -> imported[0] = ok);
        assertTrue(waitFor(() -> imported[0]));
        assertEquals(IntegrationStatus.IntegrationError.eIntegrationErrors_success,
                IntegrationManagerFactory.getIntegrationManager().getError());
        return customer;
    }

    private PendingIntent alarmFor(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }

    private ThreatEventRecord threat(String name) {
        ThreatEventRecord threat = new ThreatEventRecord();
        threat.setType(2);
        threat.setTime(CommonUtils.getCurrentTimeSeconds());
        // Severity 3: a detection the diagnosis does not re-check (an app or file one it may mark and re-send).
        threat.setSeverity(3);
        threat.setStatus(1);
        threat.setThreatName(name);
        return threat;
    }

    private ConsoleServer.Device consoleDevice() {
        return ConsoleServer.INSTANCE.device(CommonUtils.getInstallationUuid(context));
    }

    private void runService(PCOPIntentService.Action action) {
        Intent intent = PCOPIntentService.newIntent(context).putExtra(PCOPIntentService.ACTION_EXTRA_KEY, action.ordinal());
        runService(intent);
    }

    private void runService(Intent intent) {
        Robolectric.buildService(PCOPIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void wizardIntegratesTheDeviceWithTheConsoleOfTheLink() throws Exception {
        ConsoleServer.Customer customer = ConsoleServer.INSTANCE.addCustomer("Sales");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, DeviceAdminManager.class));

        Intent intent = new Intent(context, IntegrationWizardActivity.class)
                .putExtra(IntegrationWizardActivity.WIZARD_URI_EXTRA, IntegrationFileServer.INSTANCE.link(customer));
        final IntegrationWizardActivity activity =
                Robolectric.buildActivity(IntegrationWizardActivity.class, intent).setup().get();

        assertTrue(waitFor(() -> {
            View success = activity.findViewById(R.id.pcopWizardResultLayoutContentSuccess);
            return success != null && success.isShown();
        }));
        ConsoleServer.Device device = consoleDevice();
        assertNotNull(device);
        assertEquals(customer.guid, device.customerGuid);
        assertFalse(device.states.isEmpty());
        // Policy 101 gave the validation credentials; the console answered 1017 (no licence).
        assertEquals(customer.user, settings.getConfigString(PreferenceKeys.pcopCustomerId, ""));
        assertTrue(LicenseUtils.getInstance().isExpired(context));
        assertTrue(PcopUtils.isIntegrationEnabled());
        AntitheftDmpServer.Device dmpDevice = AntitheftDmpServer.INSTANCE.device("a1b2c3d4e5f60718");
        assertNotNull(dmpDevice.registrationId);
        assertEquals(80, dmpDevice.info.get("Battery").getAsInt());
    }

    @Test
    public void validationKeepsTheLicenceExpired() throws Exception {
        integrate();
        final int[] changes = new int[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                changes[0]++;
            }
        }, new IntentFilter("com.syvetra.pandaav.PRODUCT_LICENSE_CHANGE"));

        runService(PCOPIntentService.Action.SEND_VALIDATION_MSG);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LicenseUtils.getInstance().isExpired(context));
        assertEquals(0, changes[0]);
    }

    @Test
    public void policyCheckAppliesTheConsolesNewPolicyOnce() throws Exception {
        ConsoleServer.Customer customer = integrate();
        String guid = ConsoleServer.INSTANCE.setPolicy(customer.guid, "3211", "<PolicyAntitheftConfig><Active>true</Active>"
                + "<Location><Active>true</Active></Location><PrivacyMode>true</PrivacyMode><Photo><Active>true</Active>"
                + "<Email>boss@example.com</Email><Email>it@example.com</Email></Photo></PolicyAntitheftConfig>", null);

        runService(PCOPIntentService.Action.SEND_CHECK_POLICY_MSG);

        assertEquals("boss@example.com;it@example.com", settings.getConfigString(PreferenceKeys.antiTheftPhotoRecipientAddresses, ""));
        assertTrue(settings.getConfigBoolean(PreferenceKeys.antiTheftPrivacyModeAllowed, false));
        assertTrue(new File(PcopUtils.getPolicyFilePath("3211" + guid)).isFile());
        // The next check sends the new GUID: nothing more to apply.
        assertEquals(UpdateHandler.UpdateResult.UPTODATE,
                PolicyManager.getInstance(context).checkPoliciesWithIntegration(false));
    }

    @Test
    public void aNewSchedulerPeriodFromTheConsoleReplacesTheSchedulersAlarm() throws Exception {
        ConsoleServer.Customer customer = integrate();
        ConsoleServer.INSTANCE.setPolicy(customer.guid, "3200", "<PolicyGeneralGroupConfig><Scheduler>"
                + "<Periodicity>15</Periodicity></Scheduler></PolicyGeneralGroupConfig>", null);

        runService(PCOPIntentService.Action.SEND_CHECK_POLICY_MSG);

        long interval = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (PCOPScheduler.SCHEDULER_CHECK_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                interval = alarm.getIntervalMs();
            }
        }
        assertEquals(15 * 60 * 1000L, interval);
    }

    @Test
    public void catalogueCheckStoresTheConsolesCatalogOnce() throws Exception {
        integrate();
        PcopCatalogManager catalogs = new PcopCatalogManager();

        assertEquals(UpdateStatus.OK, catalogs.checkForUpdate().status);
        assertEquals(CatalogServer.INSTANCE.uuid(), settings.getConfigString(PreferenceKeys.pcopLastCatalogUid, ""));
        assertTrue(new File(catalogs.getCatalogPath()).isFile());
        assertEquals(UpdateStatus.UPTODATE, catalogs.checkForUpdate().status);
    }

    @Test
    public void supportPolicyOpensATicketThatTheAlarmUploads() throws Exception {
        ConsoleServer.Customer customer = integrate();
        String params = Base64.getEncoder().encodeToString(
                "-c:CUST42 -m:salesphone -d:admin@example.com -s:Slow ".getBytes("UTF-8"));
        ConsoleServer.INSTANCE.setPolicy(customer.guid, "300",
                "<PolicySupportTicketConfig><Command>support.exe -params:" + params + "</Command></PolicySupportTicketConfig>", null);

        runService(PCOPIntentService.Action.SEND_CHECK_POLICY_MSG);
        PendingIntent supportAlarm = alarmFor(SupportManager.SUPPORT_ALARM_ACTION);
        assertNotNull(supportAlarm);
        supportAlarm.send();

        // The pack goes first, then its ticket, both under the host name the policy gave.
        assertTrue(waitFor(() -> SupportUploadServer.INSTANCE.fileNames().stream()
                .anyMatch(n -> n.startsWith("salesphone_") && n.endsWith(".dat"))));
        String dat = null;
        for (String name : SupportUploadServer.INSTANCE.fileNames()) {
            if (name.startsWith("salesphone_") && name.endsWith(".dat")) {
                assertTrue(SupportUploadServer.INSTANCE.fileNames().contains(name.replace(".dat", ".7z")));
                dat = new String(SupportUploadServer.INSTANCE.file(name), "UTF-8");
            }
        }
        assertTrue(dat, dat.contains("CustomerID=CUST42\r\n"));
        assertTrue(dat, dat.contains("Description=Slow\r\n"));
        // Sent: the ticket is closed.
        assertTrue(waitFor(() -> !SupportManager.isSupportActive()));
    }

    @Test
    public void wizardShowsTheFileErrorForALinkTheConsoleDoesNotKnow() throws Exception {
        String link = "panda://" + java.net.URLEncoder.encode("http://127.0.0.1:18091/integration/00000000-0000-0000-0000-000000000000", "UTF-8");
        Intent intent = new Intent(context, IntegrationWizardActivity.class).putExtra(IntegrationWizardActivity.WIZARD_URI_EXTRA, link);
        final IntegrationWizardActivity activity = Robolectric.buildActivity(IntegrationWizardActivity.class, intent).setup().get();

        assertTrue(waitFor(() -> {
            android.widget.Button button = (android.widget.Button) activity.findViewById(R.id.pcopWizardFileContinue);
            return button != null && activity.getString(R.string.pcop_wizard_button_retry).equals(button.getText().toString());
        }));
        assertEquals("", settings.getConfigString(PreferenceKeys.pcopCustomerGuid, ""));
        assertFalse(PcopUtils.isIntegrationEnabled());
    }

    @Test
    public void schedulerRunsOnlyTheValidationWhileTheLicenceIsExpired() throws Exception {
        integrate();
        assertTrue(LicenseUtils.getInstance().isExpired(context));

        alarmFor(PCOPScheduler.SCHEDULER_CHECK_ACTION).send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PCOPIntentService.Action.SEND_VALIDATION_MSG.ordinal(),
                service.getIntExtra(PCOPIntentService.ACTION_EXTRA_KEY, -1));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void reportsSendEachDetectionOnceInBatchesOf25AndAnUpdatedOneAgain() throws Exception {
        integrate();
        long first = EventLogProvider.getInstance(context).insertEvent(threat("Trj/Batch.0"));
        long last = first;
        for (int i = 1; i < 30; i++) {
            last = EventLogProvider.getInstance(context).insertEvent(threat("Trj/Batch." + i));
        }
        // Each new detection also reaches ReportManager through the DATABASE_UPDATED receiver.
        runService(PCOPIntentService.Action.SEND_REPORT_MSG);
        final long lastId = last;
        assertTrue(waitFor(() -> settings.getConfigLong(PreferenceKeys.pcopLastSentReportId, 0) == lastId));
        runService(PCOPIntentService.Action.SEND_REPORT_MSG);

        ConsoleServer.Device device = consoleDevice();
        String all = String.join("", device.reports);
        for (String report : device.reports) {
            assertTrue(report.split("<VirusDetectionInfo>", -1).length - 1 <= 25);
        }
        for (int i = 0; i < 30; i++) {
            assertEquals(2, all.split("<Path>Trj/Batch\\." + i + "</Path>", -1).length);
        }

        int sent = device.reports.size();
        ReportManager.getInstance(context).addUpdatedEvents(new java.util.ArrayList<>(java.util.Arrays.asList(first)));
        runService(PCOPIntentService.Action.SEND_REPORT_MSG);
        assertEquals(sent + 1, device.reports.size());
        assertTrue(device.reports.get(sent).contains("<Path>Trj/Batch.0</Path>"));
    }

    @Test
    public void supportTicketThatFailsToUploadIsSentWhenConnectivityReturns() throws Exception {
        String password = settings.getConfigString(PreferenceKeys.supportData, "");
        settings.setConfigString(PreferenceKeys.supportData, "wrong");
        SupportManager support = new SupportManager();
        assertTrue(support.startNewTicket("CUST77", "retryphone"));

        assertEquals(SupportManager.SendResult.DELAYED, support.sendTicket());
        assertTrue(SupportManager.hasPendingUpload());

        settings.setConfigString(PreferenceKeys.supportData, password);
        context.sendBroadcast(new Intent("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED").setPackage(context.getPackageName()));
        assertTrue(waitFor(() -> !SupportManager.hasPendingUpload()));
        assertTrue(SupportUploadServer.INSTANCE.fileNames().stream().anyMatch(n -> n.startsWith("retryphone_") && n.endsWith(".7z")));
        assertTrue(SupportUploadServer.INSTANCE.fileNames().stream().anyMatch(n -> n.startsWith("retryphone_") && n.endsWith(".dat")));
    }

    @Test
    public void consolePushIsIgnoredWhileTheLicenceIsExpired() throws Exception {
        ConsoleServer.Customer customer = integrate();
        ConsoleServer.INSTANCE.setPolicy(customer.guid, "3211", "<PolicyAntitheftConfig><Active>true</Active>"
                + "<PrivacyMode>true</PrivacyMode></PolicyAntitheftConfig>", null);
        ConsoleServer.Device device = consoleDevice();
        int checks = device.policyChecks.size();

        runService(PCOPIntentService.Action.NEW_NOTIFICATION);
        assertEquals(checks, device.policyChecks.size());
        assertFalse(settings.getConfigBoolean(PreferenceKeys.antiTheftPrivacyModeAllowed, false));
    }

    /** Begins behind the licence check: the test leaves what a granted validation leaves (activation VALID). */
    @Test
    public void withTheLicenceGrantedAConsolePushAppliesTheNewPolicyAndSendsTheStatus() throws Exception {
        ConsoleServer.Customer customer = integrate();
        LicenseUtils.getInstance().setActivationState(context, LicenseUtils.LicenseStatus.VALID);
        ConsoleServer.INSTANCE.setPolicy(customer.guid, "3211", "<PolicyAntitheftConfig><Active>true</Active>"
                + "<PrivacyMode>true</PrivacyMode></PolicyAntitheftConfig>", null);
        ConsoleServer.Device device = consoleDevice();
        int states = device.states.size();

        Bundle push = new Bundle();
        push.putString("from", AntitheftDmpServer.SENDER_ID);
        push.putString("collapse_key", AntitheftDmpServer.COLLAPSE_KEY);
        Robolectric.buildService(FireBaseNotificationsService.class).create().get().onMessageReceived(new RemoteMessage(push));
        Intent pcop = null;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            pcop = PCOPIntentService.class.getName().equals(started.getComponent().getClassName()) ? started : pcop;
        }
        // The white mark decides whether the push starts PCOP's service (a console-checked licence). This build
        // checks the retail way and starts the anti-theft service alone: PCOP's gets the intent that push would send.
        boolean consoleChecked = WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.LICENSE_CHECKING_MECHANISM)
                == WhiteMarkHelper.LICENSE_CHECKING_MECHANISMS.ADMINISTRATE_CHECKER.ordinal();
        assertEquals(consoleChecked, pcop != null);
        runService(consoleChecked ? pcop : PCOPIntentService.newIntent(context)
                .putExtra(PCOPIntentService.ACTION_EXTRA_KEY, PCOPIntentService.Action.NEW_NOTIFICATION.ordinal()));

        assertTrue(settings.getConfigBoolean(PreferenceKeys.antiTheftPrivacyModeAllowed, false));
        assertEquals(states + 1, device.states.size());
    }

    /** Begins behind the licence check, as above; the console's general policy sets the report period. */
    @Test
    public void withTheLicenceGrantedTheSchedulerSendsTheDueReportToTheConsole() throws Exception {
        ConsoleServer.Customer customer = ConsoleServer.INSTANCE.addCustomer("Sales");
        ConsoleServer.INSTANCE.setPolicy(customer.guid, "3200", "<PolicyGeneralGroupConfig><State><Periodicity>60</Periodicity>"
                + "</State><CheckPolicies><Periodicity>60</Periodicity></CheckPolicies><Report><Periodicity>60</Periodicity>"
                + "</Report></PolicyGeneralGroupConfig>", null);
        integrate(customer);
        LicenseUtils.getInstance().setActivationState(context, LicenseUtils.LicenseStatus.VALID);

        alarmFor(PCOPScheduler.SCHEDULER_CHECK_ACTION).send();
        shadowOf(Looper.getMainLooper()).idle();
        // A detection before the started services run; its own broadcast waits on the main looper.
        EventLogProvider.getInstance(context).insertEvent(threat("Trj/Scheduled.A"));
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (PCOPIntentService.class.getName().equals(started.getComponent().getClassName())) runService(started);
        }

        ConsoleServer.Device device = consoleDevice();
        assertEquals(1, device.reports.size());
        assertTrue(device.reports.get(0).contains("<Path>Trj/Scheduled.A</Path>"));
        assertTrue(ScheduleFileManager.getInstance(context).getSchedules().get(PCOPScheduler.REPORT_KEY).lastSent > 0);
    }

    @Test
    public void anHttpsLinkWithoutQueryGetsTheAutorunFlagAsItsQuery() {
        assertEquals("https://console.example/integration/abc?AUTORUN=1",
                new IntegrationFileManager().resolveLink("https://console.example/integration/abc"));
    }

    @Test
    public void twoMethodSettingsOfOneMethodKeepTheirOwnServers() {
        ItemRecordSet comms = PolicyCommsConfigParser.parseCommsConfig("<PolicyCommsConfig>"
                + "<MessageSetting><MsgId>1</MsgId><Method>Report</Method></MessageSetting>"
                + "<MethodSetting><Method>Report</Method><URL_Server>http://one/</URL_Server></MethodSetting>"
                + "<MethodSetting><Method>Report</Method><URL_Server>http://two/</URL_Server></MethodSetting>"
                + "</PolicyCommsConfig>");
        assertEquals(2, comms.items.size());
        assertEquals("http://one/", comms.items.get(0).urlServer);
        assertEquals("http://two/", comms.items.get(1).urlServer);
    }
}
