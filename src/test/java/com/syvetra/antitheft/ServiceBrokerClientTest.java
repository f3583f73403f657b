package com.syvetra.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.syvetra.firebase.FirebaseInstanceIDService;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AntitheftDmpServer;
import standin.StandIns;

/**
 * Anti-theft activation as the wizard's AssociateDeviceTask runs it: IdP login, account creation, bind with the
 * push token, device info. (The wizard's pages before the login need a My Account licence, see the report.)
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceBrokerClientTest {

    private static final AntitheftDmpServer SERVER = AntitheftDmpServer.INSTANCE;
    private static final String ANDROID_ID = "0f1e2d3c4b5a6978";

    private Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 77).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SERVER.reset();
        SERVER.addIdpUser("owner@example.com", "s3cret");
    }

    @Test
    public void loginCreatesTheAccountBindsThePhoneAndSendsItsInfo() {
        LoginManager.LoginResult login = new LoginManager().login("owner@example.com", "s3cret");
        assertEquals(LoginManager.LoginStatus.OK, login.status);
        AntitheftServer client = new ServiceBrokerClient();
        PhotoAlertTask account = client.createCommand(login.token, AntitheftServer.LoginType.Saml2dot0);
        assertTrue(client.hasCommand(FirebaseInstanceIDService.getRegistrationId()));
        DeviceInfoManager infoManager = new DeviceInfoManager();
        InfoCommand info = new InfoCommand();
        info.setSensitivity(infoManager.getBatteryLevel());
        info.setMessage(infoManager.getDeviceModel());
        assertTrue(client.addSettings(info));

        assertEquals(1, SERVER.accounts().size());
        assertEquals("owner@example.com", SERVER.accounts().get(0).login);
        String accountId = SERVER.accounts().get(0).id;
        assertEquals(accountId, account.taskId);
        assertEquals(accountId, new SettingsManager(app).getConfigString(PreferenceKeys.antiTheftMyDevicesAccountId, null));
        AntitheftDmpServer.Device device = SERVER.device(ANDROID_ID);
        assertEquals(accountId, device.accountId);
        assertEquals(FirebaseInstanceIDService.getRegistrationId(), device.registrationId);
        assertEquals(77, device.info.get("Battery").getAsInt());
        assertTrue(client.isActive());
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsStored() {
        LoginManager.LoginResult login = new LoginManager().login("owner@example.com", "wrong");

        assertEquals(LoginManager.LoginStatus.INVALID_CREDENTIALS, login.status);
        assertNull(login.token);
        assertTrue(SERVER.accounts().isEmpty());
        assertFalse(new ServiceBrokerClient().isActive());
    }

    @Test
    public void aStaleClockIsCorrectedFromTheServerTimeAndTheCallRetried() {
        String token = new LoginManager().login("owner@example.com", "s3cret").token;
        AntitheftServer client = new ServiceBrokerClient();
        client.createCommand(token, AntitheftServer.LoginType.Saml2dot0);
        SERVER.setClockOffsetSeconds(2 * 3600);

        assertTrue(client.hasCommand("push-token"));
        assertEquals("push-token", SERVER.device(ANDROID_ID).registrationId);
    }
}
