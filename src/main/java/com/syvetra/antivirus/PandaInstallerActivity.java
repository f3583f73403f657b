/*
 * Activity that hands the data URI and flags of its launch intent to a PandaInstallerViewModel in
 * a bundle. It then binds that model to the generic dialog layout.
 */
package com.syvetra.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;

import com.syvetra.antivirus.dialog.PandaInstallerViewModel;
import com.syvetra.pandaav.callblocks.GenericDialogBinding;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;

public class PandaInstallerActivity extends Activity {


    private static final String LOG_TAG = "PandaInstallerActivity";
    PandaInstallerViewModel viewModel = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "onCreate");
        GenericDialogBinding binding = DataBindingUtil
                .setContentView(this, R.layout.activity_generic_dialog);

        if (binding != null) {
            // The model is built once per activity instance and cleared again in onDestroy.
            if (viewModel == null) {
                viewModel = new PandaInstallerViewModel(this);

                Bundle bu = new Bundle();
                Intent intent = getIntent();
                if (intent != null && intent.getData() != null) {
                    bu.putSerializable("URI_PATH", intent.getData().toString());
                    bu.putInt("INTENT_FLAGS", intent.getFlags());
                }else{
                    Log.e(LOG_TAG, "ERROR: Uri is not valid.");
                    // finish() does not end onCreate, so the view model below is still created,
                    // with an empty bundle.
                    finish();
                }


                viewModel.onCreate(bu);
            }
            binding.setViewModel(viewModel);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewModel != null) {
            // The other view models in this package use onStart as their finalize step. The field
            // is cleared afterwards so the finished model is not reused.
            viewModel.onStart();
            viewModel = null;
        }
    }
}
