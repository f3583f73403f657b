/*
 * Dialog fragment that inflates the generic dialog layout through data binding and binds it to a
 * DialogNewNumberViewModel. The view model is created once and reused on later view creations, and
 * the result callback arrives through onItemSelected.
 */
package com.syvetra.phonecallcontrol;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaav.callblocks.GenericDialogBinding;
import com.syvetra.pcop.R;
import com.syvetra.phonecallcontrol.viewmodels.DialogNewNumberViewModel;

public class NewNumberDialogFragment extends DialogFragment implements ItemCallback {

    private static final String TAG = "DialogNewNumber";
    DialogNewNumberViewModel viewModel = null;
    FragmentResultCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GenericDialogBinding dialogBinding = DataBindingUtil.inflate(inflater, R.layout.activity_generic_dialog, container, false);
        View rootView = dialogBinding.getRoot();
        if (dialogBinding != null) {
            // The view model receives the callback only when it is constructed, so onItemSelected
            // must run before the first onCreateView. A callback set later is stored but not
            // passed on.
            if (viewModel == null) {
                viewModel = new DialogNewNumberViewModel(this, callback);
                viewModel.onCreate(null);

            }
            dialogBinding.setViewModel(viewModel);
        }
        return rootView;
    }

    @Override
    public void onItemSelected(FragmentResultCallback callback) {
        this.callback = callback;
    }
}
