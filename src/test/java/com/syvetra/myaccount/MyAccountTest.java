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

    /** My Account opened from the menu of a device that was never activated (no licence code to link an account to). */
    @Before
    public void openMyAccount() {
        context = App.getAppContext();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c1e0a9b3d4c67");
        email = "ana." + UUID.randomUUID() + "@example.com";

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
    public void withoutAnActivationAnEmailReservesNoAccount() throws Exception {
        submit(email, "");

        // The generic error view, not the one of an account waiting for validation
        assertEquals(View.VISIBLE, screen.findViewById(R.id.genericLayout).getVisibility());
        assertFalse(context.getString(R.string.my_acc_validate_account_pending).equals(text(R.id.titleText)));
        assertFalse(MyAccountServer.INSTANCE.validateAccount(email, "s3cret"));
        assertFalse(LicenseUtils.getInstance().isRegisteredUser(context));
        assertFalse(LicenseUtils.getInstance().hasLicenseKey(context));
    }

    @Test
    public void aReservationAfterAGenericErrorOffersToChangeTheEmail() throws Exception {
        submit(email, "");
        assertEquals(View.GONE, screen.findViewById(R.id.layout_edit_account_address).getVisibility());

        // The activation code a granted licence leaves, then a retry from the error view
        new SettingsManager(context).setConfigString(PreferenceKeys.licenseActivationCode, "AC-" + UUID.randomUUID());
        screen.findViewById(R.id.retryButton).performClick();
        idleUntil(() -> screen.findViewById(R.id.progressLayout).getVisibility() != View.VISIBLE);

        assertEquals(context.getString(R.string.my_acc_validate_account_pending), text(R.id.titleText));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_edit_account_address).getVisibility());
    }

    @Test
    public void withoutALinkedAccountTheAccountCheckFails() throws Exception {
        AtomicReference<MyAccountCheckListener.MyAccountCheckResult> checked = new AtomicReference<>();
        new MyAccountStatusCheckTask(context, email).execute((MyAccountCheckListener) (result, info) -> checked.set(result));
        idleUntil(() -> checked.get() != null);
        assertEquals(MyAccountCheckListener.MyAccountCheckResult.MYACCOUNT_CHECKING_ERROR, checked.get());
        assertFalse(LicenseUtils.getInstance().isRegisteredUser(context));
    }
}
