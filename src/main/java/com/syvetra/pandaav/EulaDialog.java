/*
 * Shows the license text from a raw resource in a dialog, then reports the user's choice to the
 * host activity as a result code before finishing that activity. A confirmation flag read at
 * creation decides whether accept and decline buttons or a single OK button appear. Result code
 * 1001 means accepted or acknowledged, and 1000 means declined.
 */
package com.syvetra.pandaav;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;

import java.io.InputStream;

public class EulaDialog extends DialogFragment {

    private Context appContext;
    private FragmentActivity activity;
    /**
     * Becomes true whenever the key is missing from the source that is read.
     */
    private Boolean needsConfirmation = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        Bundle args = getArguments();

        // Arguments take priority over the host intent; the intent is read only when the fragment
        // has no arguments bundle at all.
        if (args != null) { //creation of the dialog through the fragment manager
            this.needsConfirmation = args.getBoolean("eulaagreementconfirmation", true);
        } else { //creation of the dialog through the activity manager
            this.needsConfirmation = intent.getBooleanExtra("eulaagreementconfirmation", true);
        }

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // Kept for the button listeners, which set the result on this activity and finish it.
        activity = getActivity();
        appContext = getActivity().getApplicationContext();

        v = inflater.inflate(R.layout.eula_dialog_layout, container, false);

        applyFonts(appContext, v);
        populateView(v);

        return v;
    }

    private void applyFonts(Context c, View v) {
        FontManager.applyFonts(c, v);
    }

    /**
     * Reads the whole resource into one string, returning an empty string if no stream is
     * obtained.
     */
    private String readEulaText(Context c) {
        String sEulaText = "";
        InputStream is = c.getResources().openRawResource(R.raw.eula);

        if (is != null) {
            sEulaText = CommonUtils.readStreamToString(is);
        }
        return sEulaText;
    }

    private void populateView(View v) {
        TextView tvHeader = (TextView) v.findViewById(R.id.DialogHeaderText);
        TextView tvMessage;

        tvHeader.setText(appContext.getString(R.string.eula_dialog_title));

        tvMessage = (TextView) v.findViewById(R.id.messageText);
        String eulaText = readEulaText(appContext);
        tvMessage.setText(eulaText);

        // Without confirmation the user can only acknowledge, so OK reports the same 1001 as
        // accept.
        if (needsConfirmation == true) {
            showAcceptDeclineButtons(v);
        } else {
            showOkButton(v);
        }
    }

    private void showOkButton(View V) {
        V.findViewById(R.id.one_buttonsLayout).setVisibility(View.VISIBLE);
        Button btnOk = (Button) V.findViewById(R.id.button_ok_one);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // The result is set before finish so the launching activity receives it; the empty
                // intent carries no data.
                activity.setResult(1001, i);
                activity.finish();
                EulaDialog.this.dismiss();
            }

        });
    }

    private void showAcceptDeclineButtons(View V) {
        V.findViewById(R.id.two_buttonsLayout).setVisibility(View.VISIBLE);
        Button btnAccept = (Button) V.findViewById(R.id.eulaButtonAccept);
        Button btnDecline = (Button) V.findViewById(R.id.eulaButtonDecline);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                activity.setResult(1001, i);
                activity.finish();
                EulaDialog.this.dismiss();
            }
        });

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // Declining also finishes the host activity, so the caller can tell the choices
                // apart only by 1000 versus 1001.
                activity.setResult(1000, i);
                activity.finish();
                EulaDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sent on every start, so a dialog shown again after the app returns to the foreground is
        // counted again.
        Analytics.sendScreenView("Eula");
    }
}
