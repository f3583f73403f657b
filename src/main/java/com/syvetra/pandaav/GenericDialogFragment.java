package com.syvetra.pandaav;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetra.antivirus.dialog.KillProcessViewModel;
import com.syvetra.pandaav.callblocks.GenericDialogBinding;
import com.syvetra.pcop.R;
import com.syvetra.utils.FontManager;

/*
 * The common layout is activity_generic_dialog.
 * The content-area is a presenter part which needs to be launched when creating this fragment
 *  - Important: In this fragment we need to pass all parameters that are needed for the final dialog 
 */
public class GenericDialogFragment extends DialogFragment {
 
    private String processName;  
	KillProcessViewModel presenter = null;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads from the hosting activity's intent, not from fragment arguments, so the host must
        // be started with a "processName" extra. Without it the value is null.
        processName = getActivity().getIntent().getStringExtra("processName");
               
	    // The style must be set before the dialog is created, which is why it is set in onCreate.
	    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	    
       
    }
            
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
           		Bundle savedInstanceState) {
	    // Every dialog fragment in this package inflates the same generic layout and binds a
	    // different view model into it.
	    GenericDialogBinding binding =
			    DataBindingUtil.inflate(inflater, R.layout.activity_generic_dialog, container, false);
	    View view = binding.getRoot();
	    if(binding != null){
		    // The presenter is built and initialized only once per fragment instance. If the view
		    // is recreated, the same presenter is rebound without rereading the parameters.
		    if(presenter == null) {
				    presenter = new KillProcessViewModel(this);
					Bundle paramsBun = new Bundle();
					paramsBun.putString("PROCESS_NAME", processName);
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
