package com.syvetra.antitheft;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetra.antivirus.dialog.NoWatchDetectedDialogViewModel;
import com.syvetra.pandaav.callblocks.GenericDialogBinding;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.KeyboardUtils;

/**
 * Untitled dialog built from the generic dialog layout and driven by
 * NoWatchDetectedDialogViewModel through data binding.
 */
public class NoWatchDetectedDialog extends DialogFragment
{

    /**
     * Kept across onCreateView calls, so a recreated view rebinds the same view model instead of a
     * new one.
     */
    NoWatchDetectedDialogViewModel presenter = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Remove title
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = android.R.style.Theme_Holo_Light_Dialog;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {

        GenericDialogBinding binding = DataBindingUtil.inflate(inflater,
                                                        R.layout.activity_generic_dialog,
                                                        container,
                                                        false);

        View view = binding.getRoot();

        // The view model is created and initialized with an empty bundle only on the first call.
        if (binding!=null)
        {
            // Check if presenter exists
            if (presenter ==null)
            {
                // Presenter creation
                presenter = new NoWatchDetectedDialogViewModel(this);

                // Create bundle
                Bundle bundle =new Bundle();

                // Initialization
                presenter.onCreate(bundle);

            }

            // Binding with layout
            binding.setViewModel(presenter);
        }

        return view;
    }



    private void hideKeyboard(Context context, View e)
    {
        KeyboardUtils.hideKeyboard(context, e);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reported every time the dialog becomes visible, not once per creation.
        Analytics.sendScreenView("No_Watch_Detected_Dialog");
    }
}
