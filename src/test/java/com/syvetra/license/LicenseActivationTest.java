package com.syvetra.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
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

    /**
     * The activation itself can't run to its end here: the app reads the licence server's reply with
     * android.util.Xml.parse, whose Expat parser is native code that Robolectric doesn't load.
     */
    @Test
    public void withoutACodeTheScreenAsksForOneAndStartsNoActivation() throws Exception {
        Intent intent = new Intent(App.getAppContext(), MainActivity.class)
                .putExtra(MainActivity.SHOW_TYPE_EXTRA_KEY, MainActivity.ShowType.LICENSE_ACTIVATION);
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getSupportFragmentManager()
                .findFragmentByTag(LicenseMainFragment.class.getName()).getView();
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
