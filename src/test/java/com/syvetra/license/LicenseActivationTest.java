package com.syvetra.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvetra.pandaav.MainActivity;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivationTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private static View licenceScreen() {
        Intent intent = new Intent(App.getAppContext(), MainActivity.class)
                .putExtra(MainActivity.SHOW_TYPE_EXTRA_KEY, MainActivity.ShowType.LICENSE_ACTIVATION);
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(LicenseMainFragment.class.getName()).getView();
    }

    @Test
    public void aTypedCodeIsSentAndTheServersRefusalShown() throws Exception {
        // A phone has an Android id; the activation sends it.
        Settings.Secure.putString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        View screen = licenceScreen();
        ((EditText) screen.findViewById(R.id.activation_code)).setText("ABCD-EFGH-IJKL");
        screen.findViewById(R.id.login_button).performClick();
        for (long end = System.currentTimeMillis() + 30000;
                screen.findViewById(R.id.errorLayout).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(App.getAppContext().getString(R.string.license_error_activation_invalid_code),
                ((TextView) screen.findViewById(R.id.secondaryText)).getText().toString());
        assertFalse(LicenseUtils.getInstance().isActivated(App.getAppContext()));
    }

    @Test
    public void withoutACodeTheScreenAsksForOneAndStartsNoActivation() throws Exception {
        View screen = licenceScreen();
        Context activity = screen.getContext();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginLayout).getVisibility());
        screen.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.license_invalid_activation_code),
                ((TextView) screen.findViewById(R.id.license_main_titleInfo)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.progressLayout).getVisibility());
        assertFalse(LicenseUtils.getInstance().isActivated(activity));
    }
}
