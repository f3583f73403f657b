/*
 * Shows a four-digit PIN pad that either checks the stored PIN to unlock a package or, in
 * ENTER_NEW_PIN mode, asks for a new PIN twice and stores it when both entries match. The host
 * passes arguments through setPendingArguments before the view is built, and setupViews reads them
 * once. Keypad taps flow through onDigitPressed and setPinText, which keeps the four dot images in
 * step with the PIN text field. Three wrong PINs in a row persist an unlock-allowed-after
 * timestamp in settings and start a countdown, so the lockout survives the view being rebuilt.
 * Outcomes reach the registered FragmentResultCallback as FragmentResult ordinals.
 */
package com.syvetra.applock;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.PackageUtils;
import com.syvetra.utils.TimeConstants;
import com.syvetra.widgets.keyboard.Keyboard;

public class AppLockBlockedFragment extends Fragment  implements ItemCallback {

    /**
     * Bundle keys that setupViews reads from the pending arguments; KEY_MODE holds an AppLockMode
     * stored as a Serializable.
     */
    public final static String KEY_PACKAGE_NAME = "DATA_PACKAGE_NAME";
    public final static String KEY_TITLE = "DATA_TITLE";
    public final static String KEY_IMAGE_RES_ID = "DATE_IMAGE_RES_ID";
    public final static String KEY_MODE = "DATA_MODE";
    //Log tag
    private static final String TAG = "FragmentAppLockBlocked";
    /**
     * Created in onCreateView before setupViews runs, because setupViews reads the persisted
     * lockout timestamp through it.
     */
    private SettingsManager settings = null;
    //View containing the UI
    private View rootView = null;
    Button button = null;
    //Result listener
    private FragmentResultCallback listener = null;
    private Keyboard keyboard = null;
    private EditText pinField = null;
    private TextView titleView = null;
    private TextView changePinLink = null;

    /**
     * BLOCKED checks the stored PIN and enforces the try limit and lockout; ENTER_NEW_PIN collects
     * and confirms a new PIN with no try limit and hides the change-PIN link.
     */
    public enum AppLockMode {
        BLOCKED,
        ENTER_NEW_PIN
    }

    private ImageView pinDot1 = null;
    private ImageView pinDot2 = null;
    private ImageView pinDot3 = null;
    private ImageView pinDot4 = null;
    /**
     * Counts consecutive wrong PINs in BLOCKED mode; it goes back to zero only when a lockout
     * timer finishes or setupViews finds an expired lockout.
     */
    private int failedTries = 0;
    private final int maxTries = 3;
    /**
     * While true, digit taps in BLOCKED mode are ignored; set on the third failure or when
     * setupViews finds a stored timestamp still in the future.
     */
    private boolean lockedOut = false;
    /**
     * Kept so onDestroyView can cancel the countdown before the views it writes to are gone.
     */
    private CountDownTimer lockoutTimer = null;
    private ImageView image = null;
    /**
     * Empty means the first new-PIN entry has not been taken yet; onDigitPressed uses it to tell
     * the first entry from the confirmation.
     */
    private String newPinFirstEntry = "";
    /**
     * Used in place of the fragment's own arguments; it must be set before onCreateView, since
     * setupViews reads it only there.
     */
    private Bundle pendingArguments;
    private String packageName = null;
    private String title = null;
    private int imageResId = 0;
    /**
     * Stays BLOCKED when the arguments carry no KEY_MODE.
     */
    private AppLockMode mode = AppLockMode.BLOCKED;

    //Empty constructor required
    public AppLockBlockedFragment() {

    }

    /**
     * rootView and settings are both needed by setupViews, so they are set up before it is called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_applock_blocked, container, false);
        settings = new SettingsManager(App.getAppContext());
        this.setupViews();

        return rootView;
    }

    @Override
    public void onItemSelected(FragmentResultCallback listener) {
        this.listener = listener;
    }


    /**
     * Binds the views, applies the pending arguments, wires the keypad and restores any lockout
     * still running from the persisted timestamp.
     */
    private void setupViews() {

        keyboard = rootView.findViewById(R.id.appLockBlockedKeyboard);
        pinField = rootView.findViewById(R.id.passAppLockEditText);
        titleView = rootView.findViewById(R.id.appLockBlockedTitle);
        changePinLink = rootView.findViewById(R.id.appLockBlockedlinkChangePIN);

        pinDot1 = rootView.findViewById(R.id.appLockBlockedKeyPressImage1);
        pinDot2 = rootView.findViewById(R.id.appLockBlockedKeyPressImage2);
        pinDot3 = rootView.findViewById(R.id.appLockBlockedKeyPressImage3);
        pinDot4 = rootView.findViewById(R.id.appLockBlockedKeyPressImage4);

        // Tapping the link asks the host to start account validation; UnlockActivity answers by
        // showing a login fragment.
        if(changePinLink!=null) {
            changePinLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyResult(FragmentResults.FragmentResult.LAUNCH_VALIDATE_ACCOUNT);
                }
            });
        }

        // getInt returns 0 when KEY_IMAGE_RES_ID is absent, and getString returns null for a
        // missing title or package name.
        if (pendingArguments != null) {
            packageName = pendingArguments.getString(KEY_PACKAGE_NAME);
            title = pendingArguments.getString(KEY_TITLE);
            imageResId = pendingArguments.getInt(KEY_IMAGE_RES_ID);
            // The cast holds because showEnterNewPin stores the mode with putSerializable; a
            // missing key yields null and keeps the default mode.
            AppLockMode argMode = (AppLockMode) pendingArguments.get(KEY_MODE);
            if(argMode!=null) {
                mode = argMode;
            }
        }

        if(mode == AppLockMode.ENTER_NEW_PIN) {
            changePinLink.setVisibility(View.INVISIBLE);
        } else {
            changePinLink.setVisibility(View.VISIBLE);
        }

        // A supplied title wins; otherwise the title format is filled with the app label looked up
        // for packageName.
        if (titleView != null && title!=null) {
            titleView.setText(title);
        } else {
            titleView.setText(String.format(App.getAppContext().getString(R.string.applock_locked_text_title),
                    PackageUtils.getAppLabelByName(packageName)));
        }

        LocksManager.getInstance().removeExcludePackage();

        keyboard.setOnNumberClickListener(new Keyboard.OnNumberClickListener() {
            @Override
            public void onNumberClick(int number) {
                onDigitPressed(number);
            }
        });

        // Backspace drops the last character only when there is one, and goes through setPinText
        // so the dots follow.
        keyboard.setOnRemoveNumberClickListener(new Keyboard.OnRemoveNumberClickListener() {
            @Override
            public void onRemoveNumberClick() {

                if(pinField.getText().toString().length()>0) {
                    setPinText(pinField.getText().subSequence(0, pinField.getText().length() - 1).toString());
                }

            }
        });

        // A stored value of 0 means no lockout. A future timestamp means the lockout is still
        // running: if it was stored as now plus the lockout length and the view is rebuilt 5
        // seconds later, the countdown starts with the length minus 5 seconds.
        if(mode == AppLockMode.BLOCKED) {
            long time = settings.getConfigLong(PreferenceKeys.appLockTimeToAllowEnterCode, 0);
            if (time > 0) {
                if (time > System.currentTimeMillis()) {
                    Log.i(TAG, "Must be wait " + (time - System.currentTimeMillis()) + " milliseconds");
                    lockedOut = true;
                    startLockoutTimer(time - System.currentTimeMillis());
                } else if (lockedOut) {
                    // The lockout ended while the view was gone and its timer cancelled.
                    lockedOut = false;
                    failedTries = 0;
                }
            }
        }
    }

    /**
     * Must be called before the view is created; setupViews is the only reader.
     */
    public void setPendingArguments(Bundle extra) {
        pendingArguments = extra;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        // The timer's onFinish will not run once it is cancelled, so the stored timestamp stays
        // and the next setupViews decides whether the lockout is still running.
        if (lockoutTimer != null) {
            lockoutTimer.cancel();
            lockoutTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * Always sends genericBooleanValue as true, with the result's ordinal as the code.
     */
    private void notifyResult(FragmentResults.FragmentResult opResult) {
        if (listener != null) {
            Bundle data = new Bundle();
            data.putBoolean(FragmentResults.genericBooleanValue, true);
            int result = opResult.ordinal();
            listener.onFragmentResult(result, data);
        }
    }

    /**
     * Clears the entry and counts the failure. On the third failure it persists now plus the
     * lockout length and reports APP_LOCK_MAX_TRIES_RAISED. Before that it shows the tries left,
     * e.g. after the first failure 3 - 1 = 2.
     */
    public void onPinFailed() {
        setPinText("");
        failedTries++;

        if (failedTries >= maxTries) {
            lockedOut = true;
            settings.setConfigLong(PreferenceKeys.appLockTimeToAllowEnterCode, System.currentTimeMillis() + TimeConstants.TWENTY_SECONDS_MS);
            notifyResult(FragmentResults.FragmentResult.APP_LOCK_MAX_TRIES_RAISED);
        }

        if (titleView != null) {
            // The countdown starts only when the title view exists, though the lockout flag and
            // timestamp are already set.
            if (lockedOut == true) {
                startLockoutTimer(TimeConstants.TWENTY_SECONDS_MS);
            } else {
                titleView.setText(String.format(App.getAppContext().getString(R.string.applock_locked_text_title_tries), String.valueOf(maxTries - failedTries)));
            }
        }
    }

    /**
     * Ticks once per second and writes the whole seconds left into the title; onFinish restores
     * the title, clears the stored timestamp and resets lockedOut and failedTries.
     */
    private void startLockoutTimer(long time) {
        lockoutTimer = new CountDownTimer(time, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                if (titleView != null) {
                    // The division is on longs, so the value is already whole before the rounding;
                    // 12,700 ms shows as 12.
                    titleView.setText(String.format(App.getAppContext().getString(R.string.applock_locked_text_title_max_tries_raised), String.valueOf(Math.round(millisUntilFinished / 1000))));
                }
            }

            @Override
            public void onFinish() {
                if (titleView != null) {
                    // An empty title counts as no title here and falls back to the app-label
                    // format.
                    if (title != null && title.length() > 0) {
                        titleView.setText(title);
                    } else {
                        titleView.setText(String.format(App.getAppContext().getString(R.string.applock_locked_text_title),
                                PackageUtils.getAppLabelByName(packageName)));
                    }
                }
                // Resetting the timestamp to 0 makes later setupViews calls skip the lockout
                // restore.
                settings.setConfigLong(PreferenceKeys.appLockTimeToAllowEnterCode, 0L);
                lockedOut = false;
                failedTries = 0;
            }

        }.start();

    }

    /**
     * Appends digits up to four and acts when the fourth digit arrives; what it does then depends
     * on mode.
     */
    private void onDigitPressed(int digit) {

        if(mode == AppLockMode.BLOCKED) {
            // Taps are ignored during a lockout and once four digits are in the field.
            if (lockedOut == false && pinField.getText().length() < 4) {

                setPinText(pinField.getText().toString() + Integer.toString(digit));

                if (pinField.getText().length() >= 4) {

                    //Check pin
                    if (LocksManager.checkPassword(pinField.getText().toString()) == false) {
                        onPinFailed();

                    } else {
                        //Remember the successful unlock for this package
                        if(packageName!=null) {
                            LocksManager.getInstance().markLoginSuccess(packageName);
                        }

                        //Notify success to the listener
                        notifyResult(FragmentResults.FragmentResult.APP_ENTER_PIN_RESULT);
                    }
                }
            }
        } else if(mode == AppLockMode.ENTER_NEW_PIN) {
            // New-PIN entry has no lockout or try limit.
            if (pinField.getText().length() < 4) {

                setPinText(pinField.getText().toString() + Integer.toString(digit));

                if (pinField.getText().length() >= 4) {

                    // Example: 1234 and then 1234 stores the PIN and reports
                    // APP_LOCK_SET_NEW_PIN_RESULT; 1234 and then 5678 clears both entries and
                    // starts again from the first entry.
                    if(newPinFirstEntry.length()==0) {
                        //Storing the first entry, set state to ask again
                        newPinFirstEntry = pinField.getText().toString();
                        setPinText("");
                        titleView.setText(App.getAppContext().getString(R.string.applock_locked_text_new_code_second_enter));
                        updatePinDots();

                    } else {
                        //next entry, check if pin is equal to the first one
                        if(newPinFirstEntry.contentEquals(pinField.getText().toString()) == true) {
                            LocksManager.setPassword(newPinFirstEntry);
                            notifyResult(FragmentResults.FragmentResult.APP_LOCK_SET_NEW_PIN_RESULT);
                        } else {
                            //Reset state
                            newPinFirstEntry = "";
                            setPinText("");
                            titleView.setText(App.getAppContext().getString(R.string.applock_locked_text_new_code_fail));
                        }
                    }

                }
            }

        }

    }

    /**
     * Every change to the PIN text goes through here so the dot images never fall out of step with
     * the field.
     */
    private void setPinText(String text) {
        pinField.setText(text);
        //Dot update required since no listener provide by EditText
        updatePinDots();
    }

    /**
     * Dot n is filled when the entry has at least n digits; with two digits, dots 1 and 2 are
     * filled and dots 3 and 4 are empty.
     */
    private void updatePinDots() {
        if(pinField.getText().length()>3) {
            pinDot4.setImageResource(R.drawable.circle_selected);
        } else {
            pinDot4.setImageResource(R.drawable.circle_unselected);
        }

        if(pinField.getText().length()>2) {
            pinDot3.setImageResource(R.drawable.circle_selected);
        } else {
            pinDot3.setImageResource(R.drawable.circle_unselected);
        }

        if(pinField.getText().length()>1) {
            pinDot2.setImageResource(R.drawable.circle_selected);
        } else {
            pinDot2.setImageResource(R.drawable.circle_unselected);
        }

        if(pinField.getText().length()>0) {
            pinDot1.setImageResource(R.drawable.circle_selected);
        } else {
            pinDot1.setImageResource(R.drawable.circle_unselected);
        }
    }
}
