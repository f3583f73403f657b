/*
 * Dialog result handler that ignores which button was clicked and the bundle, and always opens the
 * system Settings screen from the held fragment through IntentsUtils.startActivitySecure with
 * request code 0 and no further fallback.
 */
package com.syvetra.utils;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.syvetra.pandaav.DialogResultListener;
import com.syvetra.pandaav.dialog.GenericDialogFragmentViewModel;

final class FallbackDialogListener implements DialogResultListener {

    final Fragment fragment;

    FallbackDialogListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDialogResult(GenericDialogFragmentViewModel.ClickAction clickAction, Bundle bundle) {
        IntentsUtils.startActivitySecure(fragment, new Intent (Settings.ACTION_SETTINGS), 0, false);
    }
}
