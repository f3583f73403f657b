/*
 * Hosts the unlock screens in one fragment container and routes their results. It shows a BLOCKED
 * AppLockBlockedFragment for the package named in the launching intent, a GenericLoginFragment for
 * account validation, and an ENTER_NEW_PIN fragment after a successful login. A correct PIN or a
 * newly set PIN finishes the activity, while a failed login goes back to the blocked screen. Back
 * presses are ignored, so the activity can only be left through these results.
 */
package com.syvetra.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;

public class UnlockActivity extends AppCompatActivity implements FragmentResultCallback {

    private static final String TAG = "UnlockActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Tablets are locked to landscape and other devices to portrait.
        if(CommonUtils.isTablet(App.getAppContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_unlock);
        applyTheme(App.getAppContext());
        showBlockedScreen();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        LocksManager.getInstance().removeExcludePackage();

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Left empty so the back button cannot dismiss the lock screen.
     */
    @Override
    public void onBackPressed() {
        //Dont allow to leave using back button
    }


    /**
     * Codes are compared as FragmentResult ordinals; codes not matched here, such as
     * APP_LOCK_MAX_TRIES_RAISED, leave the current screen as it is.
     */
    @Override
    public void onFragmentResult(int requestCode, Bundle extras) {

        if(requestCode == FragmentResults.FragmentResult.APP_ENTER_PIN_RESULT.ordinal()) {
            finish();
        } else if(requestCode == FragmentResults.FragmentResult.LAUNCH_VALIDATE_ACCOUNT.ordinal()) {

            GenericLoginFragment log = new GenericLoginFragment();
            Bundle extra = new Bundle();
            extra.putString("com.syvetra.genericlogintitleextra", getString(R.string.applock_enter_credentials_title));
            extra.putString("com.syvetra.genericlogindescriptionextra", ProductStrings.getInstance().getString(R.string.applock_enter_credentials_description));
            log.setArguments(extra);

            // Registers this activity so the login fragment's result comes back through
            // onFragmentResult.
            log.onItemSelected(this);
            showFragment(log);

        } else if(requestCode == FragmentResults.FragmentResult.APP_LOCK_ACCOUNT_LOGIN_RESULT.ordinal()) {
            // Null extras are ignored and the login fragment stays on screen.
            if(extras!=null) {
                if (extras.getBoolean(FragmentResults.genericBooleanValue) == true) {
                    showEnterNewPin();
                } else {
                    showBlockedScreen();
                }
            }
        } else if(requestCode == FragmentResults.FragmentResult.APP_LOCK_SET_NEW_PIN_RESULT.ordinal()) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets showBlockedScreen read the new intent's packageName
        // instead of the first one.
        setIntent(intent);

        showBlockedScreen();

    }

    /**
     * Builds the new-PIN fragment; the image resource is passed along with the mode and title.
     */
    private void showEnterNewPin() {
        AppLockBlockedFragment fragment = new AppLockBlockedFragment();
        Bundle extra = new Bundle();
        extra.putSerializable(AppLockBlockedFragment.KEY_MODE, AppLockBlockedFragment.AppLockMode.ENTER_NEW_PIN);
        extra.putString(AppLockBlockedFragment.KEY_TITLE, App.getAppContext().getString(R.string.applock_enter_new_pin_title));
        extra.putInt(AppLockBlockedFragment.KEY_IMAGE_RES_ID, R.drawable.welcome_logo);
        fragment.setPendingArguments(extra);
        fragment.onItemSelected(this);
        showFragment(fragment);
    }

    private void showBlockedScreen() {

        Bundle extra = new Bundle();
        // The package name comes from the current intent's "packageName" extra and is null when
        // that extra is missing.
        extra.putString(AppLockBlockedFragment.KEY_PACKAGE_NAME, getIntent().getStringExtra("packageName"));
        AppLockBlockedFragment fragment = new AppLockBlockedFragment();
        fragment.setPendingArguments(extra);
        fragment.onItemSelected(this);
        showFragment(fragment);
    }

    /**
     * Replaces the container's fragment; any exception, for example from committing after state is
     * saved, is logged instead of thrown.
     */
    private void showFragment(Fragment fragment) {

        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Replace whatever is in the fragment_container view with this fragment,
            // and add the transaction to the back stack
            ft.replace(R.id.activityUnLockMainfragmentLayout, fragment, fragment.getClass().getName());
            // Popping the whole back stack first leaves at most this one fragment's entry on it.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ft.addToBackStack(fragment.getClass().getName());

            ft.commit();
        } catch (Exception e) {
            Log.exception(e);
        }

    }

    private void applyTheme(Context ctx) {
        // Fonts are applied to the whole decor view, so every view in the window is covered.
        ViewGroup childView = (ViewGroup) getWindow().getDecorView();
        FontManager.applyFonts(ctx, childView);
    }
}
