/*
 * Shows the prompt for deactivating uninstall protection in a titleless dialog, using the same
 * data-bound generic layout as the scan-cancel dialog. Content and actions come from an
 * UninstallProtectionDeactivationDialogViewModel.
 */
package com.syvetra.pandaav;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetra.antivirus.dialog.UninstallProtectionDeactivationDialogViewModel;
import com.syvetra.pandaav.callblocks.GenericDialogBinding;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.FontManager;

public class UninstallProtectionDialog extends DialogFragment
{
    /**
     * Created at the first view creation and reused afterwards, so onCreate(null) runs once per
     * fragment instance and each new binding gets the same view model.
     */
    UninstallProtectionDeactivationDialogViewModel presenter = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragment = null;
        GenericDialogBinding binding = DataBindingUtil.inflate(inflater, R.layout.activity_generic_dialog, container, false);
        fragment = binding.getRoot();

        if(binding != null)
        {
            if(presenter == null)
            {
                presenter = new UninstallProtectionDeactivationDialogViewModel(this);
                presenter.onCreate(null);
            }

            binding.setViewModel(presenter);
        }
        return fragment;
    }

    private void applyFonts(Context c, View v) {
        FontManager.applyFonts(c, v);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Records a screen view under this dialog's name each time it starts.
        Analytics.sendScreenView("Uninstall_Protection_Deact_Dialog");


    }
}
