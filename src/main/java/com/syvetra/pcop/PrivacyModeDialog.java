/*
 * Dialog that takes a privacy-mode password, stores a hash of it in the app settings and tells the
 * caller whether the user activated or cancelled. The activate button is enabled only while the
 * entry is between 4 and 32 characters inclusive. Activation hashes and saves the text, then
 * reports PCOP_DIALOG_PRIVACY_MODE_RESULT with true. Cancel reports the same code with false and
 * saves nothing. Both paths dismiss the dialog after notifying the listener set by onItemSelected.
 */
package com.syvetra.pcop;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResults.FragmentResult;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

import java.io.UnsupportedEncodingException;

public class PrivacyModeDialog extends DialogFragment implements ItemCallback {

    /**
     * Constants
     */
    private static final String TAG = "DialogPrivacyMode";
    private static final int MIN_PASSWORD_LENGTH = 4;
    private static final int MAX_PASSWORD_LENGTH = 32;

    /**
     * UI
     */
    TextView descriptionText;
    EditText passwordEdit;
    Button activateButton;
    Button cancelButton;

    /**
     *  item selection listener
     */
    FragmentResultCallback listener;

    public PrivacyModeDialog() {

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pcop_dialog_privacy_mode, container);

        bindViews(rootView);

        return rootView;
    }

    private void bindViews(View v) {

        descriptionText = (TextView) v.findViewById(R.id.at_description);

        passwordEdit = (EditText) v.findViewById(R.id.pcop_at_privacy_dialog_pass);

        activateButton = (Button) v.findViewById(R.id.pcop_antitheft_privacy_dialog_activate);
        // Starts disabled because the field is empty and the watcher reacts only to edits.
        activateButton.setEnabled(false);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "activate onClick");

                // Saved before notifying, so the listener can already read the stored value. The
                // text is hashed as typed, without trimming.
                savePasswordHash(passwordEdit.getText().toString());

                notifyResult(FragmentResult.PCOP_DIALOG_PRIVACY_MODE_RESULT, true);

                getDialog().dismiss();
            }
        });

        cancelButton = (Button) v.findViewById(R.id.pcop_antitheft_privacy_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "cancel onClick");
                notifyResult(FragmentResult.PCOP_DIALOG_PRIVACY_MODE_RESULT, false);
                getDialog().dismiss();
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Bounds are inclusive and count every character, spaces included: 3 characters
                // disable the button, 4 and 32 enable it, and 33 disable it again.
                activateButton.setEnabled(passwordEdit.length() >= MIN_PASSWORD_LENGTH &&
                                          passwordEdit.length() <= MAX_PASSWORD_LENGTH);
            }
        });
    }

    private void savePasswordHash(String pass) {
        try {
            String passwordHash;

            // getBytes with a charset name declares UnsupportedEncodingException, although every
            // Java platform must support UTF-8. If it were ever thrown, nothing is stored, yet the
            // activate click still reports true.
            passwordHash = Crypto.CreateMD5Base64(pass.getBytes("UTF-8"));

            SettingsManager insSettings = new SettingsManager(App.getAppContext());

            // Overwrites any value stored earlier under this key.
            insSettings.setConfigString(PreferenceKeys.antiTheftPmData, passwordHash);

            Log.d(TAG, "savePrivacyModePasswordHash: saved pass hash");
        }
        catch (UnsupportedEncodingException exUnsupportedEncodingException) {
            Log.exception(exUnsupportedEncodingException);
        }
    }

    @Override
    public void onItemSelected(FragmentResultCallback instance) {
        listener = instance;
    }

    /**
     * The flag goes into the bundle under FragmentResults.genericBooleanValue: true from activate,
     * false from cancel. The code is sent as the enum ordinal.
     */
    private void notifyResult(FragmentResult code, boolean showRemaining) {
        if (listener != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(FragmentResults.genericBooleanValue, showRemaining);
            listener.onFragmentResult(code.ordinal(), bundle);
        }
    }

}
