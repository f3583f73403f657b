/*
 * Bridges a dialog fragment to a ScanDialogState controller and a DialogResultListener. onCreate
 * starts the controller and stores it in the inherited resultData, and onStart pauses it. onPause
 * and onResume each report a ClickAction to the listener and then dismiss the dialog.
 */
package com.syvetra.pandaav.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.pandaav.DialogResultListener;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.ui.base.BaseScreen;

public class GenericDialogFragmentViewModel extends BaseScreen {
    private final static String LOG_TAG = "GenericDialogFragmentViewModel";

	/**
	 * Identifies which of the two dialog actions produced the result passed to the listener.
	 */
	public enum ClickAction {
		CLICK1,
		CLICK2;
	}
	
	private DialogFragment dialog = null;	
	DialogResultListener listener; 
	ScanDialogState controller = null;

    public GenericDialogFragmentViewModel(DialogFragment dialog, DialogResultListener listener, ScanDialogState controller) {
		this.dialog = dialog;
		this.listener = listener;
		this.controller = controller;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "Initialize() -> Enter");

		// controller is dereferenced here without a null check, so a non-null controller must be
		// given to the constructor before onCreate runs.
		controller.onStart();
		resultData.set(controller);

        Log.i(LOG_TAG, "Initialize() -> Exit");

    }

    @Override
    public void onStart() {
        Log.i(LOG_TAG, "Finalize() -> Enter");

		if (controller != null) {
			controller.onPause();
		}

        Log.i(LOG_TAG, "Finalize() -> Exit");
    }


	// Callbacks
    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onAction1 onClick");

		notifyAction(ClickAction.CLICK1);
		dialog.dismiss(); 
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onAction2 onClick");

		notifyAction(ClickAction.CLICK2);
		dialog.dismiss(); 
    }
    
    /**
     * A null listener makes the action silent, but the caller still dismisses the dialog
     * afterwards.
     */
    private void notifyAction(ClickAction action)
    {
        if (listener != null) {
        	listener.onDialogResult(action,null);
        }	
    }

}
