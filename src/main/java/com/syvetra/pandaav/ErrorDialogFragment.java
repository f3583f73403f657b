package com.syvetra.pandaav;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetra.antivirus.dialog.ScanErrorDialogViewModel;
import com.syvetra.pandaav.callblocks.GenericDialogBinding;
import com.syvetra.pcop.R;
import com.syvetra.utils.FontManager;

/*
 * The common layout is activity_generic_dialog.
 * The content-area is a presenter part which needs to be launched when creating this fragment
 *  - Important: In this fragment we need to pass all parameters that are needed for the final dialog 
 */
public class ErrorDialogFragment extends DialogFragment {
 
    private String errorPoint;  
	ScanErrorDialogViewModel presenter = null;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from the hosting activity's intent. A missing extra leaves it null, and that null
        // is passed on to the presenter.
        errorPoint = getActivity().getIntent().getStringExtra("errorPoint");
               
	    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	    
       
    }
            
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
           		Bundle savedInstanceState) {       
        GenericDialogBinding binding =
			    DataBindingUtil.inflate(inflater, R.layout.activity_generic_dialog, container, false);
	    View view = binding.getRoot();
	    if(binding != null){
		    // The presenter is initialized only on first creation, so the error value is read once
		    // per fragment instance.
		    if(presenter == null) {
				presenter = new ScanErrorDialogViewModel(this);
				Bundle paramsBun = new Bundle();
				// The value read as errorPoint is handed to the view model under the "ERROR_TYPE"
				// key.
				paramsBun.putString("ERROR_TYPE", errorPoint);
				presenter.onCreate(paramsBun);
		    }
		    binding.setViewModel(presenter);
	    }

		return view;
    }
    
    
    private void hideKeyboard(Context context, View v){
    	   	
    	FontManager.applyFonts (context, v);
    	
           
    }   
    
}
