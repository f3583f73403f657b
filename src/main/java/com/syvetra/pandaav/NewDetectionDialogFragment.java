/*
 * Shows a detection dialog for one app inside the shared generic dialog layout, with its content
 * supplied by a DetectionDialogViewModel. onCreate pulls the package name, app name, threat type
 * and detection code from the hosting activity's intent; onCreateView copies them into a Bundle,
 * creates the view model once and binds it. Activity results are forwarded to the view model, and
 * each start of the fragment reports a screen view to Analytics.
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
import android.widget.TextView;

import com.syvetra.antivirus.dialog.DetectionDialogViewModel;
import com.syvetra.pandaav.callblocks.GenericDialogBinding;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.FontManager;

/*
 * The common layout is activity_generic_dialog.
 * The content-area is a presenter part which needs to be launched when creating this fragment
 *  - Important: In this fragment we need to pass all parameters that are needed for the final dialog 
 */
public class NewDetectionDialogFragment extends DialogFragment {
 
    private static final String TAG = "NewDetectionDialogFragment";
    
    private String packageName;
    private String appName;
    private int threatType;
    private int detectionCode;
    
    private FragmentActivity activity;
    private Context appContext;
    
    
	DetectionDialogViewModel presenter = null;


	private TextView messageView;

	private View view;
	boolean initialized=false;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
		packageName = intent.getStringExtra("packageName");
		appName = intent.getStringExtra("appName");
		// Missing int extras default to 0, so the view model gets 0 for threat type or detection
		// code when the launcher left them out; missing string extras arrive as null.
		threatType = intent.getIntExtra("threatType",0);
		detectionCode = intent.getIntExtra("detectionCode",0);
        
	    
	    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	    
       
    }
    
    
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		appContext =  this.getActivity().getApplicationContext();
	    
	    GenericDialogBinding binding =
			    DataBindingUtil.inflate(inflater, R.layout.activity_generic_dialog, container, false);
	    View view = binding.getRoot();
	    if(binding != null){
		    if(presenter == null) {
				    presenter = new DetectionDialogViewModel(this);
					Bundle paramsBun = new Bundle();
					// The view model receives the values under these upper-case keys, not under
					// the camel-case intent extra names read in onCreate.
					paramsBun.putInt("DETECTION_CODE", detectionCode);
					paramsBun.putInt("THREAT_TYPE", threatType);
					paramsBun.putString("PACKAGE_NAME", packageName);
					paramsBun.putString("APP_NAME", appName);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results of activities started from the dialog to the view model, which relies
		// on onCreateView having already created presenter.
		presenter.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Runs on every start, so returning to the dialog reports the screen view again.
		Analytics.sendScreenView("New_Detection_Dialog");
	}

    
}
