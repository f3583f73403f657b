/*
 * Shows a dialog fragment whose layout is data-bound to a view model built from a scan dialog
 * state and a result listener. configure must run before the view is created, because onCreateView
 * hands the stored state and listener to the view model's constructor the first time it runs. The
 * view model is then reused when the view is recreated. Activity results the fragment receives are
 * forwarded to it once it exists.
 */
package com.syvetra.pandaav;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.pandaav.callblocks.GenericDialogBinding;
import com.syvetra.pandaav.dialog.GenericDialogFragmentViewModel;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;

public class GenericDialogFragment2 extends DialogFragment {

    private final static String TAG = "GenericDialogFragment";
    ScanDialogState args = null;
    DialogResultListener callbacks = null;
    GenericDialogFragmentViewModel presenter = null;

    /**
     * Only takes effect if called before the first onCreateView, because the view model copies
     * these references when it is constructed.
     */
    public void configure(ScanDialogState args, DialogResultListener callbacks) {
        Log.d(TAG, "setArguments: ENTER");
        this.args = args;
        this.callbacks = callbacks;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before the first onCreateView are dropped, since no view model
        // exists yet.
        if( presenter != null ) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView: ENTER");

        GenericDialogBinding callbackBinding = DataBindingUtil.inflate(inflater, R.layout.activity_generic_dialog, container, false);

        View rootView = callbackBinding.getRoot();
        if( callbackBinding != null ) {
            // The presenter outlives view recreation, so onCreate(null) runs once per fragment
            // instance.
            if( presenter == null ) {
                presenter = new GenericDialogFragmentViewModel(this, callbacks, args);
                presenter.onCreate(null);

            }
            callbackBinding.setViewModel(presenter);
        }
        // Hides the dialog's title bar; Window.requestFeature only works before the window's
        // content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return rootView;
    }
}
