/*
 * Shows the license text read from a raw resource, with accept and decline buttons or a single OK
 * button. The user's choice is reported to a FragmentResultCallback as EULA_RESULT with a boolean.
 * Because showTwoButtons starts true and nothing here assigns it, bindViews sets up the accept and
 * decline pair. The callback comes from onItemSelected; without it, a click does nothing.
 */
package com.syvetra.pandaav;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class EulaFragment extends Fragment implements ItemCallback {

    /**
     * Stays null until onItemSelected, in which case sendResult sends nothing.
     */
    FragmentResultCallback listener;
    private Context appContext;
    private FragmentActivity activity;

    private Boolean showTwoButtons = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getIntent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        appContext = getActivity().getApplicationContext();

        View eulaView = inflater.inflate(R.layout.eula_fragment_layout, container, false);

        applyStyle(appContext, eulaView);

        bindViews(eulaView);

        return eulaView;
    }
    private void applyStyle(Context context, View  currentView)
    {
        FontManager.applyFonts(context, currentView);
    }

    /**
     * Reads the whole raw eula resource into one string through CommonUtils. It falls back to an
     * empty string only when the stream reference is null.
     */
    private String readEulaText(Context context) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.eula);

        if (null != inputStream) {
            return CommonUtils.readStreamToString(inputStream);
        }

        return "";
    }

    private void bindViews(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.DialogHeaderText);
        titleView.setText(appContext.getString(R.string.eula_dialog_title));

        TextView messageView = (TextView) view.findViewById(R.id.messageText);

        String eulaStr = readEulaText(appContext);
        messageView.setText(eulaStr);

        // This call makes only the chosen button layout visible.
        if (showTwoButtons) {
            setupTwoButtons(view);
        } else {
            setupOneButton(view);
        }
    }

    private void setupOneButton(View fragmentView) {
        View oneButtonLayout = fragmentView.findViewById(R.id.one_buttonsLayout);
        Button okButton;

        oneButtonLayout.setVisibility(View.VISIBLE);

        okButton = (Button) fragmentView.findViewById(R.id.button_ok_one);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The single-button variant can only accept.
                sendResult(true);
            }
        });
    }

    private void setupTwoButtons(View fragmentView) {
        View twoButtonLayout = fragmentView.findViewById(R.id.two_buttonsLayout);
        Button okButton;
        Button cancelButton;

        twoButtonLayout.setVisibility(View.VISIBLE);

        okButton = (Button) fragmentView.findViewById(R.id.eulaButtonAccept);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendResult(true);
            }
        });

        cancelButton = (Button) fragmentView.findViewById(R.id.eulaButtonDecline);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendResult(false);
            }
        });
    }



    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendScreenView("Eula");
    }

    // Allows to send the result to the listener
    @Override
    public void onItemSelected(FragmentResultCallback ic) {
        listener = ic;
    }

    /**
     * The request code is the ordinal of EULA_RESULT and the choice goes under
     * genericBooleanValue. Exceptions thrown by the listener are logged and not passed on to the
     * click handler.
     */
    private void sendResult(boolean accepted) {
        try {
            if (listener != null) {
                Bundle extradata = new Bundle();
                extradata.putBoolean(FragmentResults.genericBooleanValue, accepted);

                listener.onFragmentResult(FragmentResults.FragmentResult.EULA_RESULT.ordinal(),
                        extradata);
            }
        } catch (Exception e) {
            com.syvetra.pandaavapi.utils.Log.exception(e);
        }
    }

}
