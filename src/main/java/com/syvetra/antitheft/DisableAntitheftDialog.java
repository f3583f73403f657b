/*
 * Shows the confirmation for disabling anti-theft as a dialog fragment, with the generic dialog
 * layout bound to a view model through data binding. The result listener has to arrive through
 * onItemSelected before the view is first created, because the view model receives the listener
 * only when it is built.
 */
package com.syvetra.antitheft;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetra.antivirus.dialog.DisableAntitheftViewModel;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaav.callblocks.GenericDialogBinding;
import com.syvetra.pcop.R;

public class DisableAntitheftDialog extends DialogFragment implements ItemCallback {
    private static final String TAG = "DialogDisableAntitheft";

    DisableAntitheftViewModel presenter = null;
    FragmentResultCallback listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = null;
        GenericDialogBinding binding;

        binding = DataBindingUtil.inflate(inflater, R.layout.activity_generic_dialog, container, false);
        ret = binding.getRoot();

        if (binding != null) {

            // The view model is built once per fragment instance and reused when the view is
            // recreated, so it keeps the listener it received first.
            if (presenter == null) {
                presenter = new DisableAntitheftViewModel(this, listener);
                // onCreate receives no saved state, so the view model starts fresh.
                presenter.onCreate((Bundle) null);
            }
            binding.setViewModel(presenter);
        }

        return ret;
    }

    @Override
    public void onItemSelected(FragmentResultCallback listener) {
        this.listener = listener;
    }
}
