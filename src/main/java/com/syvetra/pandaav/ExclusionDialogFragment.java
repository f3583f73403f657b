/*
 * Hosts a dialog that passes one app's package name and exclusion type to a
 * RemoveFromWhitelistDialogViewModel shown inside the shared generic dialog layout. onCreate reads
 * both values from the hosting activity's intent, and onCreateView then packs them into a Bundle
 * for the view model, so onCreate must have run before the view is built. The view model is
 * created once and rebound if the view is rebuilt while the fragment instance lives.
 */
package com.syvetra.pandaav;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetra.antivirus.dialog.RemoveFromWhitelistDialogViewModel;
import com.syvetra.pandaav.callblocks.GenericDialogBinding;
import com.syvetra.pandaavapi.commons.IExclusionsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.FontManager;

/*
 * The common layout is activity_generic_dialog.
 * The content-area is a presenter part which needs to be launched when creating this fragment
 *  - Important: In this fragment we need to pass all parameters that are needed for the final dialog 
 */
public class ExclusionDialogFragment extends DialogFragment {
 
    private String packageName;  
    private IExclusionsManager.eExclusionTypes exclusionType;
	RemoveFromWhitelistDialogViewModel presenter = null;

	private FragmentActivity activity;
	private Context context;
  
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        packageName = intent.getStringExtra("packageName");
		// The intent must carry an exclusionType string that matches an eExclusionTypes constant
		// name exactly; valueOf throws on a missing (null) or unknown value, which aborts fragment
		// creation.
		exclusionType = IExclusionsManager.eExclusionTypes.valueOf(intent.getStringExtra("exclusionType"));

	    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
       
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		GenericDialogBinding binding =
				DataBindingUtil.inflate(inflater, R.layout.activity_generic_dialog, container, false);
		View view = binding.getRoot();
		if(binding != null){
			// Only the first inflation builds and initialises the view model; later inflations of
			// the same fragment instance reuse it with its existing state.
			if(presenter == null) {
				presenter = new RemoveFromWhitelistDialogViewModel(this);
				Bundle paramsBun = new Bundle();
				paramsBun.putString("PACKAGE_NAME", packageName);
				// The type travels as its ordinal, so whoever reads EXCLUSION_TYPE must map it
				// back with the same enum order; reordering eExclusionTypes changes the number
				// each type is sent as.
				paramsBun.putInt("EXCLUSION_TYPE", exclusionType.ordinal());
				presenter.onCreate(paramsBun);
			}
			binding.setViewModel(presenter);
		}

		return view;
	}

    private void hideKeyboard(Context context, View v){
    	   	
    	FontManager.applyFonts (context, v);
           
    }

	@Override
	public void onStart() {
		super.onStart();

	}

    
}
