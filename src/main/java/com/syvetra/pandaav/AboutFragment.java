/*
 * Builds an About screen showing the engine version, definitions version, Android id and app
 * version name. It also shows either a license button or a device label, chosen by a white-mark
 * about mode. onCreateView binds "calculating" placeholder text first, then starts a background
 * thread that asks an engine for its version info. That thread posts a message to the handler,
 * which rebinds the same views with the new values. The engineVersion and definitionsVersion
 * fields are shared by that thread and the handler, and the thread writes them before it sends the
 * message.
 */
package com.syvetra.pandaav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetra.corporatecommons.ConfigStore;
import com.syvetra.engine.EngineFactory;
import com.syvetra.engine.IAvEngine;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class AboutFragment extends Fragment {

	public static final String TAG = "FragmentAbout";
	private Context appContext = null;
	private Activity activity = null;
	private String engineVersion;
	private String definitionsVersion;
	private View rootView = null;
	private static final int REQUEST_CODE_EULA = 50000;
	private static final int MSG_UPDATE_VERSIONS = -1342177279;
	private static final int MSG_VERSION_ERROR = -1342177278;

	private boolean administrateMode = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * bindVersionInfo runs there and not on the loader thread.
	 */
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {

	    	if (msg.what == MSG_UPDATE_VERSIONS) {
	    		try {
	    			// Rebinding reads the two version fields just written by loadVersionInfo. The
	    			// catch absorbs failures when the fragment has already left its activity, for
	    			// example in getString.
	    			bindVersionInfo(rootView, administrateMode);
	    		}
	    		catch (Exception e) {
	    			// Catch possible exception (fragment not visible, etc)
	    			com.syvetra.pandaavapi.utils.Log.i(TAG, "handler exception, fragment no more visible");
	    		}
	    	}
	    	else if (msg.what == MSG_VERSION_ERROR){
	    		// On this path the views are not rebound, so they keep the text last bound,
	    		// normally the calculating placeholder.
	    		CommonUtils.showToast(appContext , appContext.getString(R.string.message_cant_get_version_info));
	    	}

	    }
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = getActivity().getApplicationContext();
		activity = getActivity();
		// True only when the white-mark int equals the ordinal of ADMINISTRATE. Any other value
		// gives the user layout, with the license button and no device label.
		administrateMode = (WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.ABOUT_MODE_TYPE) == WhiteMarkHelper.ABOUT_MODE_TYPE.ADMINISTRATE.ordinal());

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_about, container, false);

		// Placeholders stay on screen until the background load posts MSG_UPDATE_VERSIONS.
		engineVersion = getString(R.string.version_calculating_text);
		definitionsVersion = getString(R.string.version_calculating_text);

		// Binding happens before loading so every text view has content at once. loadVersionInfo
		// returns immediately and its result arrives later through the handler.
		bindVersionInfo(rootView, administrateMode);
		loadVersionInfo();
		applyStyle(appContext, rootView);

		if (MarketingAnalyticsManager.getInstance().isEnabled()) {
			Bundle params = new Bundle();
			params.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "About");

			MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, params);
		}

		return rootView;
	}

	private void applyStyle(Context context, View  currentView)
	{
		FontManager.applyFonts(context, currentView);
	}



	/**
	 * Fills every text view from the current fields. It is called twice, first with placeholders
	 * and then from the handler, so it must stay safe to repeat; the click listener is simply
	 * replaced each time.
	 */
	private void bindVersionInfo(View rootView, boolean administrateMode) {
		
		TextView engineVerTextView = (TextView) rootView.findViewById(R.id.tv_engineVer);
		engineVerTextView.setText(getString(R.string.engine_version) + "  " + engineVersion);
		
		TextView definitionVerTextView = (TextView) rootView.findViewById(R.id.tv_definitionsVer);
		definitionVerTextView.setText(getString(R.string.definitions_version) + "  " + definitionsVersion);
		
		TextView mobileIdTextView = (TextView) rootView.findViewById(R.id.tv_mobileVer);
		// The Android id is read again on every bind, not cached.
		mobileIdTextView.setText(getString(R.string.mobile_id) + "  " + CommonUtils.getAndroidId(getActivity()));

		TextView packageVersionTextView = (TextView) rootView.findViewById(R.id.tv_packageVersion);
		packageVersionTextView.setText(CommonUtils.getAppVersionName(activity));

		TextView eulaText = (TextView) rootView.findViewById(R.id.fragment_about_eula_text);
        eulaText.setText(ProductStrings.getInstance().getString(R.string.app_company_license_name));

		// In user mode the license row hides the device label. In administrate mode the label
		// shows the configured channel and the license button is hidden.
		if (administrateMode == false) {
			Button eulaButton = (Button) rootView.findViewById(R.id.eulaButton);
			eulaButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Bundle params = new Bundle();
					params.putString("dialogType", "EulaConfirmDialog");
					params.putBoolean("eulaagreementconfirmation", false);

					Intent intent = new Intent(appContext, DialogFragmentActivity.class);
					intent.putExtra("dialogType", "EulaConfirmDialog");
					intent.putExtra("eulaagreementconfirmation", false);

					// Opens the license dialog without asking for confirmation. Request code 50000
					// identifies this launch when a result comes back.
					startActivityForResult(intent, REQUEST_CODE_EULA);
				}
			});

			// Hide device label information
			LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.tv_deviceLabelLayout);
			linearLayout.setVisibility(View.GONE);

		}
		else {

            TextView deviceNameTextView = (TextView) rootView.findViewById(R.id.tv_deviceLabelVer);
            deviceNameTextView.setText(getString(R.string.device_name_label) + "  " + ConfigStore.getChannel());

                Button eulaButton = (Button) rootView.findViewById(R.id.eulaButton);
                eulaButton.setVisibility(View.GONE);
		}
	}


	/**
	 * Starts a new thread and a new engine on each call. A null ScanInfo turns both versions into
	 * empty strings, so the labels show with nothing after them. Any exception sends
	 * MSG_VERSION_ERROR instead of the update message.
	 */
	private void loadVersionInfo(){
		new Thread(){
			public void run(){
				try
				{
					// Request the engine information

                    IAvEngine engine = EngineFactory.createEngine(appContext);
					IAvEngine.ScanInfo scanInfo = engine.getEngineInfo();
					
					// No information available from the engine
					if (scanInfo != null)
					{
						engineVersion = scanInfo.engineVersion;
						definitionsVersion = scanInfo.definitionsVersion;
					}
					else
					{
						engineVersion = "";
						definitionsVersion = "";
					}
					
					// Runs after the version fields are assigned. If it throws, the error toast
					// appears even though the fields already hold real versions, and the views are
					// not rebound.
					engine.runPendingScans();

			    	handler.sendEmptyMessage(MSG_UPDATE_VERSIONS);
				}
				catch (Exception e)
				{
			    	handler.sendEmptyMessage(MSG_VERSION_ERROR);
				}

			}
		}.start();


	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendScreenView("About");
	}
}
