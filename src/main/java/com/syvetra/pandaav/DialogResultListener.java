/*
 * Callback that receives which dialog button was pressed and the dialog's result data.
 */
package com.syvetra.pandaav;

import android.os.Bundle;

import com.syvetra.pandaav.dialog.GenericDialogFragmentViewModel;

public interface DialogResultListener {
    void onDialogResult(GenericDialogFragmentViewModel.ClickAction clickPressed, Bundle data);
}
