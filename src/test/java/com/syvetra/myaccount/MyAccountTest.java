package com.syvetra.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetra.license.LicenseUtils;
import com.syvetra.license.MyAccountCheckListener;
import com.syvetra.license.MyAccountStatusCheckTask;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.SlidingMenuItem;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.MyAccountServer;
import standin.StandIns;

/** My Account opened from the main menu, talking to the account service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    private Context context;
    private String email;
    private View screen;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    /** The licence's activation code the account is linked to, and My Account opened from the menu. */
    @Before
    public void openMyAccount() {
        context = App.getAppContext();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c1e0a9b3d4c67");
        email = "ana." + UUID.randomUUID() + "@example.com";
        new SettingsManager(context).setConfigString(PreferenceKeys.licenseActivationCode, "CODE-" + UUID.randomUUID());

        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = (ListView) activity.findViewById(R.id.slidingMenuListView);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((SlidingMenuItem) menu.getItemAtPosition(i)).itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ACCOUNT) {
                menu.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        screen = activity.getSupportFragmentManager().findFragmentByTag(MyAccountMainFragment.class.getName()).getView();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void submit(String typedEmail, String password) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.email)).setText(typedEmail);
        ((EditText) screen.findViewById(R.id.pass)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
        idleUntil(() -> screen.findViewById(R.id.progressLayout).getVisibility() != View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void anEmailReservesAnAccountThatWaitsForValidation() throws Exception {
        submit(email, "");

        assertEquals(View.VISIBLE, screen.findViewById(R.id.genericLayout).getVisibility());
        assertEquals(context.getString(R.string.my_acc_validate_account_pending), text(R.id.titleText));
        assertEquals(email, text(R.id.thirdText));
        assertEquals(email, LicenseUtils.getInstance().getEmail(context));
        assertFalse(LicenseUtils.getInstance().isRegisteredUser(context));
    }

    @Test
    public void anEmailReservedByAnotherLicenceIsNotTakenOver() throws Exception {
        submit(email, "");
        new SettingsManager(context).setConfigString(PreferenceKeys.licenseActivationCode, "CODE-" + UUID.randomUUID());
        LicenseUtils.getInstance().setEmail("");
        screen.findViewById(R.id.edit_account_address_text).performClick();

        submit(email, "");

        assertEquals(context.getString(R.string.my_acc_validate_account), text(R.id.titleText));
        assertEquals(View.GONE, screen.findViewById(R.id.imgError).getVisibility());
        assertEquals("", LicenseUtils.getInstance().getEmail(context));
    }

    @Test
    public void aValidatedAccountAsksForItsPasswordThenLinksAndRefreshesItsData() throws Exception {
        submit(email, "");
        assertTrue(MyAccountServer.INSTANCE.validateAccount(email, "s3cret"));

        screen.findViewById(R.id.edit_account_address_text).performClick();
        submit(email, "");
        assertEquals(context.getString(R.string.my_acc_account_exist), text(R.id.descriptInfo));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pass).getVisibility());

        submit(email, "wrong");
        assertEquals(context.getString(R.string.my_acc_error_login), text(R.id.descriptInfo));
        assertFalse(LicenseUtils.getInstance().isRegisteredUser(context));

        submit(email, "s3cret");
        assertTrue(LicenseUtils.getInstance().isRegisteredUser(context));
        assertTrue(LicenseUtils.getInstance().hasLicenseKey(context));

        // The account check (as the anti-theft screen runs it): GetAccountData with the account's token brings back
        // its email and registration
        LicenseUtils.getInstance().setEmail("");
        AtomicReference<MyAccountCheckListener.MyAccountCheckResult> checked = new AtomicReference<>();
        new MyAccountStatusCheckTask(context, email).execute((MyAccountCheckListener) (result, info) -> checked.set(result));
        idleUntil(() -> checked.get() != null);
        assertEquals(MyAccountCheckListener.MyAccountCheckResult.MYACCOUNT_CHECKING_OK, checked.get());
        assertEquals(email, LicenseUtils.getInstance().getEmail(context));
        assertTrue(LicenseUtils.getInstance().isRegisteredUser(context));
    }
}
