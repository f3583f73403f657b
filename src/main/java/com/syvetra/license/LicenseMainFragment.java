/*
 * Runs a license-activation screen. onCreateView reads the arguments, binds the views and opens
 * one of three starting panels: an immediate auto activation, the current license details or the
 * code-entry panel. showLayout does every panel switch, keeping at most one content panel visible
 * and filling it from LicenseUtils and white-label settings. ActivationTask runs the activation
 * off the UI thread and stores its outcome in activationResult and activationError, which the
 * error panel, the success panel and notifyActivationFinished read afterwards.
 * notifyActivationFinished reports to the FragmentResultCallback set through onItemSelected, or
 * starts MainActivity when none was set.
 */
package com.syvetra.license;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.license.LicenseUtils.ActivationSource;
import com.syvetra.license.LicenseUtils.LicenseVersion;
import com.syvetra.license.StatusRecord.Status;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.BackgroundTask;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;
import com.syvetra.utils.ViewAnimations;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

/**
 * Activation Fragment.  
 * Application Fragment that show GUI to activate given the user entered license code,
 * reactivate if no client Id or show results.
 */
public class LicenseMainFragment extends Fragment implements ItemCallback {

	/**
	 * Argument keys read in onCreateView, where a missing key falls back to false, null or -1.
	 * With FORCE_SHOW_ACTIVATION set, the license details panel is skipped even when a valid
	 * activation exists.
	 */
	public final static String ARG_FORCE_SHOW_ACTIVATION="FragmentLicenseMain.FORCE_SHOW_ACTIVATION";
	/**
	 * Takes effect at start only when the white-label HAS_AUTOACTIVATION value is also true. It
	 * also makes the login and retry buttons run auto activation instead of using the typed code.
	 */
	public final static String ARG_AUTOACTIVATION_ENABLED="FragmentLicenseMain.PARAM_AUTOACTIVATION_ENABLED";
	/**
	 * Makes auto activation use getFreeActivationCode instead of getAutoActivationCode. On success
	 * it reports straight to the caller without the success panel, and it changes the texts shown
	 * on the progress panel.
	 */
	public final static String ARG_FORCE_USE_FREE_CODE="FragmentLicenseMain.PARAM_FORCE_USE_FREE_CODE";
	/**
	 * Holds a drawable resource id; the default -1 means the standard welcome logo is used.
	 */
	public final static String ARG_ALTERNATE_HEADER_ICON="FragmentLicenseMain.PARAM_ALTERNATE_HEADER_ICON";
	public final static String ARG_ALTERNATE_HEADER_TEXT="FragmentLicenseMain.PARAM_ALTERNATE_HEADER_TEXT";
	public final static String ARG_ALTERNATE_DESCRIPTION_TEXT="FragmentLicenseMain.PARAM_ALTERNATE_DESCRIPTION_TEXT";

	/**
	 * When true, the matching link is set to GONE and gets no click listener.
	 */
	public final static String ARG_HIDE_HELP_BUTTON="FragmentLicenseMain.PARAM_HIDE_HELP_BUTTON";
	public final static String ARG_HIDE_BUY_BUTTON="FragmentLicenseMain.PARAM_HIDE_BUY_BUTTON";
	/**
	 * When present, this code is written into the code field in initViews before the user sees it.
	 */
	public final static String ARG_AUTOFILL_ACTIVATION_CODE="FragmentLicenseMain.PARAM_AUTOFILL_ACTIVATION_CODE";


	public final static String TAG = "FragmentLicenseMain";

	private View loginButton;

	private View progressBar;

	private View continueButton;

	private View retryButton;

	private TextView secondaryText;

	private TextView errorText;
	
	private View progressLayout;
	
	private View loginLayout;
	
	private View errorLayout;
	
	private View codeValidLayout;
	
	private View codeValidButton;
	
	private View findActivationCodeLayout;
	
	private TextView codeValidTitle;
	
	private TextView codeValidDateTitle;
	
	private TextView codeValidDateText;
	
	private TextView clientDateTitle;
	
	private TextView clientEmailTitle;
	
	private TextView mainTitleInfo;
	
	private TextView titleText;

	private TextView headerText;

	private ImageView headerImage;

	private View headerLayout;
	
	private EditText activationCodeInput; 
	
	private FragmentResultCallback listener;
	
	private TextView linkMyAccount;
	
	private TextView linkFindCode;
	
	private View expandServicesButton;

	private View backButton;

	// layout with license data
	private View licenseInfoLayout;

	private TextView clientNumberText;

	private TextView clientEmailText;

	private TextView clientActivationText;

	private TextView finalLicenseText;
	
	private TextView linkPurchase;
	
	private boolean pendingRefresh=false;
	
	private boolean forceShowActivation=false;
	private boolean autoActivationEnabled=false;
	private boolean forceUseFreeCode=false;
	private boolean hideHelpButton=false;
	private boolean hideBuyButton=false;
	private String alternateHeaderText=null;
	private String alternateDescriptionText=null;
	private int alternateHeaderIcon=-1;
	private String autoFillActivationCode=null;
	
	/**
	 * Stays VALUE_OK until a task finishes; the continue and code-valid buttons report success
	 * only while it equals VALUE_OK.
	 */
	private Status activationResult=Status.VALUE_OK; // Save the last activation status
	/**
	 * Null until the first task runs; notifyActivationFinished adds the extended error only when
	 * it is non-null.
	 */
	private StatusRecord activationError=null; // Save the last activation result record
	/**
	 * Application context taken in onCreateView and passed to LicenseUtils by the background task.
	 */
	private Context appContext=null;
	
	private View enterCodeRootLayout;

	// Not using AsyncTask, using common class
	private class ActivationTask extends BackgroundTask<Boolean, Integer, StatusRecord> {

		boolean autoActivation = false;
		/**
		 * Set only during auto activation, from the activation source, and read in onPostExecute
		 * to decide whether to send the preinstalled analytics events.
		 */
		boolean preinstalledLicense = false;
		boolean useFreeCode = false;

		/**
		 * The flags are fixed per task, so each retry builds a new task with the current fragment
		 * settings.
		 */
		public ActivationTask(Context _context, boolean _autoActiv, boolean freeCode) {
			super(_context);

			autoActivation = _autoActiv;
			useFreeCode = freeCode;
		}

		@Override
		protected void onPostExecute(StatusRecord _result) {
			try {
				// The status is stored first because the continue and code-valid buttons read
				// activationResult when tapped later.
				activationResult = _result.getStatus();
				if (activationResult == StatusRecord.Status.VALUE_OK) {
					// Pending auto activation is flagged only after a manual code succeeds; a
					// successful auto activation leaves that flag untouched.
					if (!autoActivation)
					{
						// Pending auto activation (common thing to do in both activation Code and auto activation)
						LicenseUtils.getInstance().setPendingAutoActivation(true);
					}
					
					// A free-code success skips the success panel and reports success to the
					// caller with no shop request.
					if (useFreeCode) {
						// No need to show homescreen here
						notifyActivationFinished(true, false);
					} else {
						showLayout(codeValidLayout);
					}
				
				} else {
					// Any non-OK status shows the error panel, which builds its message and code
					// from activationError as set by doInBackground.
					showLayout(errorLayout);
				}

				// The same event goes to two trackers, with the status name as the label, e.g.
				// VALUE_OK.toString().
				if (preinstalledLicense) {
					Analytics.sendEvent(
							"License",
							"Preinstalled_Activation",
							_result.getStatus().toString());
					
					Analytics.sendTrackerEvent(
							Analytics.TrackerType.LICENSE_EVENTS_TRACKER,
							"License Info",
							"Preinstalled Activation",
							_result.getStatus().toString());					
				}
				
			} catch (Exception e) {
				// An exception while updating the screen is logged and not rethrown.
				Log.exception(e);
			}
		}

		@Override
		protected StatusRecord doInBackground(Boolean... params) {

			String licenseCode;
			// A fresh record per run, so a status from an earlier attempt can't carry over; every
			// early return below uses it.
			activationError=new StatusRecord();

			try {
				// Repair step before activating: if the stored client id is invalid and a
				// my-account exists, account data is refreshed. For a registered user,
				// fixInvalidClientId then reactivates with the stored code. If that repair fails,
				// the run ends with VALUE_INVALID_DATA. Users who are not registered go on to
				// normal activation.
				if (LicenseUtils.getInstance().isClientIdValid(
						LicenseUtils.getInstance().getClientId(App.getAppContext())) == false
						&& LicenseUtils
								.getInstance()
								.hasMyAccount(App.getAppContext()) == true) {

					Log.d(TAG, "ClientId invalid. Updating myAccount info");
					com.syvetra.myaccount.MyAccountWs.doUpdateData(appContext,true, false);
					
					// Fix invalid client id
					if (LicenseUtils.getInstance().isRegisteredUser(
							App.getAppContext()) == true) {
						Log.d(TAG, "Activation: Client ID invalid. Fixing...");

						if (fixInvalidClientId() == false) {
							// Could not fix clientId. Alert to the user
							Log.e(TAG,
									"Activation: Impossible to fix the invalid client id ");

							activationError.setStatus(StatusRecord.Status.VALUE_INVALID_DATA);
							return activationError;
						} else {
							Log.d(TAG,
									"Activation: Now client id is valid: "
											+ LicenseUtils.getInstance()
													.getClientId(App.getAppContext()));
						}
					}
				}
				
				// Auto activation takes its code from LicenseUtils, either the free code or the
				// auto code. Manual activation takes it from the text field.
				if (autoActivation) {
					if (useFreeCode)
					{
						licenseCode=LicenseUtils.getInstance().getFreeActivationCode(appContext);
					} else {
						licenseCode=LicenseUtils.getInstance().getAutoActivationCode(appContext);						
					}
					
	
					// Only a PREINSTALLED source marks the license as preinstalled; every other
					// source clears the flag.
					ActivationSource activationSrc=LicenseUtils.getInstance().getAutoActivationSource(appContext);
					if (activationSrc == ActivationSource.PREINSTALLED) {
						preinstalledLicense = true;
					} else {
						preinstalledLicense = false;
					}
					// An empty auto code ends the run with VALUE_INVALID_DATA before any
					// activation request.
					if (licenseCode.length() > 0) {
						Log.d(TAG,
								"Activation: Activation code retrieve successfully.");
					} else {
						Log.d(TAG, "Activation: Error. License code empty.");

						activationError.setStatus(StatusRecord.Status.VALUE_INVALID_DATA);

						return activationError;

					}
				} else {
					// The typed text is used exactly as entered, with no trimming.
					licenseCode = activationCodeInput.getText().toString();
				}

				// The record returned here replaces activationError, so the error panel shows this
				// call's status and timestamp.
				activationError = LicenseUtils.getInstance().doSimpleActivation(getActivity(),
						licenseCode, false,false);
				
				// With auto activation, an expired license is considered an invalid code
				if (autoActivation == true && LicenseUtils.getInstance().isExpired(App.getAppContext())==true)
				{
					Log.d(TAG, "Activation: With autoactivation code. Expired is considered invalid.");
					activationError.setStatus(StatusRecord.Status.VALUE_INVALID_DATA);
				}
				
			} catch (Exception e) {
				// Any exception marks whichever record activationError holds at that moment as
				// VALUE_ERROR_UNKNOWN; getErrorMessage then shows the server-error text.
				activationError.setStatus(StatusRecord.Status.VALUE_ERROR_UNKNOWN);
			}
			return activationError;
		}
	}

	public LicenseMainFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(
				R.layout.fragment_license_main,
				container, false);

		// Read the arguments
		Bundle args = getArguments();
		// Without arguments, every option keeps its field default.
		if (args != null) {
			forceShowActivation=args.getBoolean(ARG_FORCE_SHOW_ACTIVATION,false);
			autoActivationEnabled=args.getBoolean(ARG_AUTOACTIVATION_ENABLED,false);
			forceUseFreeCode=args.getBoolean(ARG_FORCE_USE_FREE_CODE,false);
			
			hideHelpButton=args.getBoolean(ARG_HIDE_HELP_BUTTON,false);
			hideBuyButton=args.getBoolean(ARG_HIDE_BUY_BUTTON,false);
			alternateHeaderText=args.getString(ARG_ALTERNATE_HEADER_TEXT,null);
			alternateDescriptionText=args.getString(ARG_ALTERNATE_DESCRIPTION_TEXT,null);
			alternateHeaderIcon=args.getInt(ARG_ALTERNATE_HEADER_ICON,-1);
			autoFillActivationCode=args.getString(ARG_AUTOFILL_ACTIVATION_CODE,null);
		}
	
		// Save context for later
		appContext=getActivity().getApplicationContext();

		// Must run after the arguments are read, since initViews applies the alternate header,
		// icon, description and autofill code. Fonts are applied only once the views exist.
		initViews(rootView);
		applyScreenStyle(appContext,rootView);

		// The first matching case picks the start panel. Auto activation needs both the argument
		// and white-label support. License details need an existing activation, white-label
		// permission, a valid client id and no forced activation. Every other case shows the
		// code-entry panel.
		WhiteMarkHelper wmh=WhiteMarkHelper.getInstance();
		
		// Show the initial layout
		if (autoActivationEnabled && wmh.getBooleanValue(IdsWhiteMark.HAS_AUTOACTIVATION)) {
			// Auto activation expected
			startActivation(true, forceUseFreeCode);
		} else if (LicenseUtils.getInstance().isActivated(getActivity())
				&& wmh.getBooleanValue(IdsWhiteMark.SHOW_LICENSE_INFORMATION) == true
				&& LicenseUtils
						.getInstance()
						.isClientIdValid(
								LicenseUtils.getInstance().getClientId(
										App.getAppContext())) == true && forceShowActivation == false) {

			// Show the mylicense info automatically
			showLayout(licenseInfoLayout);
		} else {
			showLayout(loginLayout);
		}

		//
		// Analytics
		//
		if (MarketingAnalyticsManager.getInstance().isEnabled())
		{
			// Sent only while marketing analytics is enabled, as a feature-view event labelled
			// "License".
			Bundle info = new Bundle();
			info.putString(
					AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "License");
	
			MarketingAnalyticsManager.getInstance().trackEvent(
					AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, info);
		}

		return rootView;
	}

	/**
	 * Hides the keyboard, then starts a task only if the field has text or auto activation is
	 * allowed by both the parameter and the white-label settings. Example: a manual attempt with
	 * an empty field starts no task and turns the description into the invalid-code message in
	 * bold.
	 */
	private void startActivation(boolean autoActivation, boolean freeCode) {
		CommonUtils.hideKeyboard(activationCodeInput.getWindowToken(),
				getActivity());
		
		// Having no license, use activation code from the user or
		// activation code from autoactivation
		WhiteMarkHelper wmh=WhiteMarkHelper.getInstance();
		// A non-empty field also passes this check during auto activation, but the task then
		// ignores the field and uses the code from LicenseUtils.
		if (activationCodeInput.length() > 0
				|| (autoActivation && wmh.getBooleanValue(IdsWhiteMark.HAS_AUTOACTIVATION))) {

			// The spinner panel stays visible until onPostExecute replaces it with the success or
			// error panel or reports the result.
			showLayout(progressLayout);

			ActivationTask checkActivationTask = new ActivationTask(
					getActivity(), autoActivation, freeCode);

			checkActivationTask.execute(false);

		} else {
			mainTitleInfo.setText(R.string.license_invalid_activation_code);
			
			mainTitleInfo.setTypeface(null, Typeface.BOLD);
		}
	}

	/**
	 * Applies the app fonts across the whole inflated view tree.
	 */
	private void applyScreenStyle(Context context, View parentView) {

		FontManager.applyFonts(context, parentView);
	}

	/**
	 * Looks up every view, applies the argument overrides and wires the click handlers. Optional
	 * views are null-checked, so a layout without them still inflates and works.
	 */
	private void initViews(View rootView) {

		enterCodeRootLayout=rootView.findViewById(R.id.licenseEnterCodeRootLayout);

		headerLayout = rootView.findViewById(R.id.license_header);

		// The header text and image are looked up inside the header layout, not the root view.
		headerText=(TextView)headerLayout.findViewById(R.id.entercode_text_part);
		if (headerText != null)
		{
			// Use alternate if defined, otherwise use standard header text
			if (alternateHeaderText != null)
			{
				headerText.setText(alternateHeaderText);
			} else {
				headerText.setText(R.string.welcome_code_title);
			}
		}

		headerImage=(ImageView) headerLayout.findViewById(R.id.entercode_image);
		if (headerImage != null)
		{
			// Use alternate if defined, otherwise use standard header icon
			if (alternateHeaderIcon != -1)
			{
				headerImage.setImageResource(alternateHeaderIcon);
			} else {
				headerImage.setImageResource(R.drawable.welcome_logo);
			}
		}

		titleText = (TextView) rootView.findViewById(R.id.titleText);
		
		linkFindCode=(TextView) rootView.findViewById(R.id.linkFindActivationCode);
		linkPurchase=(TextView) rootView.findViewById(R.id.linkPurchaseCode);



		progressBar = rootView.findViewById(R.id.license_progressbar_custom);

		loginButton = rootView.findViewById(R.id.login_button);

		continueButton = rootView.findViewById(R.id.continueButton);

		retryButton = rootView.findViewById(R.id.retryButton);
		
		codeValidButton= rootView.findViewById(R.id.codevalid_button);
		
		activationCodeInput = (EditText) rootView
				.findViewById(R.id.activation_code);
		
		if (autoFillActivationCode != null)
		{
			activationCodeInput.setText(autoFillActivationCode);
		}
		
		codeValidDateText = (TextView) rootView
				.findViewById(R.id.codevalid_licenseDateText);
		
		codeValidTitle = (TextView) rootView
				.findViewById(R.id.codevalid_titleText);

		codeValidDateTitle = (TextView) rootView
				.findViewById(R.id.codevalid_licenseDateTitleText);
		
		backButton = rootView.findViewById(R.id.backButton);
		
		mainTitleInfo = (TextView) rootView
				.findViewById(R.id.license_main_titleInfo);
		
		// Without an alternate description, the standard request text comes from ProductStrings.
		if (alternateDescriptionText != null)
		{
			mainTitleInfo.setText(alternateDescriptionText);
		} else {
			mainTitleInfo.setText(ProductStrings.getInstance().getString(R.string.license_havecode_code_request));
		}
		
				
		expandServicesButton= rootView.findViewById(R.id.expandServicesButton);
		
		linkMyAccount = (TextView)rootView.findViewById(R.id.linkMyAccountWeb);
	
		// Layouts
		progressLayout=rootView.findViewById(R.id.progressLayout);
		loginLayout=rootView.findViewById(R.id.loginLayout);
		errorLayout=rootView.findViewById(R.id.errorLayout);
		codeValidLayout=rootView.findViewById(R.id.codeValidLayout);
		findActivationCodeLayout=rootView.findViewById(R.id.findActivationCodeLayout);
		
		licenseInfoLayout=rootView.findViewById(R.id.licenseInfoRootLayout);
		
		clientNumberText=(TextView)rootView.findViewById(R.id.licenseClientNumber);
		clientEmailText=(TextView)rootView.findViewById(R.id.licenseClientEmail);
		clientActivationText=(TextView)rootView.findViewById(R.id.licenseClientActivationCode);

		clientDateTitle=(TextView)rootView.findViewById(R.id.licenseClientDateTitle);
		
		
		finalLicenseText=(TextView)rootView.findViewById(R.id.licenseClientFinalLicense);
		clientEmailTitle=(TextView)rootView.findViewById(R.id.licenseClientEmailTitle);

		secondaryText=(TextView)rootView.findViewById(R.id.secondaryText);
		errorText=(TextView)rootView.findViewById(R.id.errorText);

		if (loginButton != null) {
			// Uses the fragment-level flags, so with auto activation enabled this button retries
			// auto activation and ignores the typed code.
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivation(autoActivationEnabled,forceUseFreeCode);
				}
			});
		}

		if (continueButton != null) {
			// Reports success only if the last task returned VALUE_OK, and never requests the
			// shop.
			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					notifyActivationFinished(activationResult==StatusRecord.Status.VALUE_OK ,false);
				}
			});

		}

		if (retryButton != null) {
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Auto mode reruns the task directly; manual mode goes back to the entry panel
					// so the user can change the code.
					if (autoActivationEnabled)
					{
						// Auto activation enabled, retry it
						startActivation(true, forceUseFreeCode);
					} else {
						// No pre-auto activation, user must enter the code
						showLayout(loginLayout);
					}

				}
			});
		}
		
		
		if (linkFindCode != null) {
			// The help link opens the find-code panel, and the back button returns from it to the
			// entry panel.
			if (hideHelpButton == false) {
				linkFindCode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showLayout(findActivationCodeLayout);
					}
				});
				linkFindCode.setVisibility(View.VISIBLE);
			} else {
				linkFindCode.setVisibility(View.GONE);
			}
		}
		
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showLayout(loginLayout);
					
				}
			});
		}
		
		if (expandServicesButton != null) {
			// Shown only when the white-label settings allow entering a code; it leads to the
			// entry panel.
			if (WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.CAN_ACTIVATION_ENTER_CODE))
			{
				expandServicesButton.setVisibility(View.VISIBLE);
				expandServicesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showLayout(loginLayout);					
					}
				});
			} else {
				expandServicesButton.setVisibility(View.GONE);				
			}
		}
		
		if (linkMyAccount != null) {
			linkMyAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					// The white-label integer is used as an index into the support-mode enum.
					// SALESFORCE opens the "Support" URL; any other mode opens the "Forum" URL.
					WhiteMarkHelper.SUPPORT_MODE_TYPE supportMode=WhiteMarkHelper.SUPPORT_MODE_TYPE.values()
					[WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.SUPPORT_MODE_TYPE)];
					
					if (supportMode == WhiteMarkHelper.SUPPORT_MODE_TYPE.SALESFORCE) {
						Log.d(TAG, "onClick: Opening MyAccount/Support URL");
	
						// Get standard support url
						CommonUtils.launchUrl(getActivity(),
								"Support", null, null);
						
					} else {
						Log.d(TAG, "onClick: Opening Forum url");

						CommonUtils.launchUrl(getActivity(), "Forum",
								null, null);

					}
				}
			});
		}

		if (linkPurchase != null) {
			// The purchase link ends the flow through launchShop instead of opening a store here.
			if (hideBuyButton == false) {
				linkPurchase.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						launchShop();
					}
				});
				linkPurchase.setVisibility(View.VISIBLE);
			} else {
				linkPurchase.setVisibility(View.GONE);
			}
		}
		
		
		if (errorText != null){
			errorText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Builds the help reference from the status ordinal and timestamp, each
					// zero-padded to at least four digits. Example: ordinal 3 and timestamp 12
					// give "ErrorCode=0003:0012"; larger values print in full.
					String extendedCode=String.format("ErrorCode=%04d:%04d",activationError.getStatus().ordinal(),activationError.getTimestamp());
					CommonUtils.launchUrl(getActivity(), "ActivactionErrorHelp",null, extendedCode);
				}
			});
		}
		
		if (codeValidButton != null) {
			codeValidButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Same rule as the continue button: success is reported only for a stored
					// VALUE_OK.
					notifyActivationFinished(activationResult==StatusRecord.Status.VALUE_OK ,false);
				}
			});

		}
		
	 }

	/*
	 * Based on the activation status, notify the caller that the activation
	 * has finished and some action can be taken (f.eg. to close the fragment,
	 * move to another fragment, etc)
	 * 
	 * @param _activationSt true if the activation has been completed 
	 *                      successfully
	 * @param launchShop true if the shop should be shown
	 */
	private void notifyActivationFinished(boolean _activationSt, boolean launchShop) {

		// Notify the listener of the new status
		//
		if (listener != null) {
			// The bundle carries the success flag, the status name of the last record if one
			// exists, and the shop request.
			Bundle bundle = new Bundle();

			// Store the activation result
			//
			bundle.putBoolean(FragmentResults.genericBooleanValue,
					_activationSt);

			// Add the extended error information
			//
			if (activationError != null) {
				bundle.putString(FragmentResults.extendedErrorValue,
						activationError.getStatus().toString());

			}

			// Add whether the shop should be shown.
			bundle.putBoolean(FragmentResults.launchShop, launchShop);
			
				
			// The caller tells this result apart by the ordinal of ACTIVATION_FINISH.
			listener.onFragmentResult(
					FragmentResults.FragmentResult.ACTIVATION_FINISH.ordinal(),
					bundle);

		} else {

			// Without a listener, MainActivity is started whatever the success flag or shop
			// request is.
			Intent nextIntent;
			nextIntent = new Intent(getActivity().getBaseContext(),
					MainActivity.class);
			startActivity(nextIntent);

		}

	}


	@Override
	public void onItemSelected(FragmentResultCallback listener) {
		// Must be set before a result is reported, or notifyActivationFinished starts MainActivity
		// instead.
		this.listener=listener;
	}

	/**
	 * Each panel is visible only if it is the one passed in, and the code-entry root is hidden
	 * only for the license details panel. Example: showLayout(errorLayout) shows the error panel
	 * inside the entry root and hides the others. Each panel is then filled with its data.
	 */
	@SuppressLint("DefaultLocale")
	private void showLayout(Object layout)
	{
		loginLayout.setVisibility(layout==loginLayout?View.VISIBLE:View.GONE);
		progressLayout.setVisibility(layout==progressLayout?View.VISIBLE:View.GONE);
		errorLayout.setVisibility(layout==errorLayout?View.VISIBLE:View.GONE);
		findActivationCodeLayout.setVisibility(layout==findActivationCodeLayout?View.VISIBLE:View.GONE);
		licenseInfoLayout.setVisibility(layout==licenseInfoLayout?View.VISIBLE:View.GONE);
		enterCodeRootLayout.setVisibility(layout==licenseInfoLayout?View.GONE:View.VISIBLE);
		codeValidLayout.setVisibility(layout==codeValidLayout?View.VISIBLE:View.GONE);
		
		// For free-code activation, the header and title texts change while the spinner runs, and
		// the more-information link is hidden.
		if (layout == progressLayout)
		{
			// Free code activation is an special case, setup its texts
			if (forceUseFreeCode) {
				headerText.setText(R.string.welcome_free_title);

				// Extra info option is hidden for this free activation case
				errorText.setVisibility(View.GONE);
				titleText.setText(R.string.license_error_activation_no_connection_title);
			}
			
         	// The spinner animation runs only while the progress panel is shown and is stopped on
         	// every other switch.
         	ViewAnimations.startProgressRotation(progressBar);
		} else {
			ViewAnimations.stopAnimation(progressBar);
		}

		
		// Fills the details panel from the stored license: client id, email, license code and the
		// expiry line.
		if (layout == licenseInfoLayout)
		{
			// Show the License information
			clientNumberText.setText(LicenseUtils.getInstance().getClientId(
					getActivity()));

			// An empty stored email hides both the email value and its title.
			if (LicenseUtils.getInstance().getEmail(getActivity()).length() > 0) {
				clientEmailText.setText(LicenseUtils.getInstance().getEmail(
						getActivity()));

				clientEmailTitle.setVisibility(View.VISIBLE);
				clientEmailText.setVisibility(View.VISIBLE);
			} else {
				clientEmailTitle.setVisibility(View.GONE);
				clientEmailText.setVisibility(View.GONE);
			}

			clientActivationText.setText(LicenseUtils.getInstance()
					.getLicenseCode(getActivity()));
			
			if (WhiteMarkHelper.getInstance().getBooleanValue(
					IdsWhiteMark.SHOW_EXPIRATION_DATE)) {

				// Promotional license shows the remaining days instead of the date
				if (LicenseUtils.getInstance().getLicenseVersion(App.getAppContext()) == LicenseVersion.VERSION_PROMOTIONAL)
				{
					clientDateTitle.setText(R.string.license_license_date_promo);
					
					if (LicenseUtils.getInstance().isExpired(App.getAppContext()) == true){
						finalLicenseText.setText("0");
					} else {
						finalLicenseText.setText(String.valueOf(LicenseUtils.getInstance().getRemainDays(App.getAppContext())));						
					}
					
				} else {
					clientDateTitle.setText(R.string.license_license_date_license);

					finalLicenseText.setText(LicenseUtils.getInstance().getExpirationDateText(getActivity()));
				}
				
				finalLicenseText.setVisibility(View.VISIBLE);
				clientDateTitle.setVisibility(View.VISIBLE);
			} else {
				// No Expiration date shown
				finalLicenseText.setVisibility(View.GONE);
				clientDateTitle.setVisibility(View.GONE);

			}

		}

		if (layout == errorLayout)
		{
			// The message comes from getErrorMessage, and the code "SSSS:TTTT" built from ordinal
			// and timestamp is inserted into the more-information format string.
			secondaryText.setText(getErrorMessage(activationError));
			String errorCode=String.format("%04d:%04d",activationError.getStatus().ordinal(),activationError.getTimestamp());
			
			errorText.setText(String.format(getActivity().getString(R.string.license_error_more_information), errorCode));
			
		}
		
		if (layout == codeValidLayout)
		{
			WhiteMarkHelper wmh=WhiteMarkHelper.getInstance();
			// Different appearance for an expired code than for a valid one
			if (LicenseUtils.getInstance().isExpired(App.getAppContext()) == true) {
				if (codeValidTitle != null) {
					codeValidTitle
							.setText(R.string.license_error_activation_invalid_code);
				}
			} else {
				if (headerImage != null) {
					headerImage.setImageResource(R.drawable.license_header_code_valid);
				}

				if (headerText != null) {
					headerText.setText(R.string.license_code_valid_header);
				}

				if (codeValidTitle != null) {
					codeValidTitle
							.setText(R.string.license_code_valid_description);
				}
			}
			
			// For promotional code, change the text of the expiration to reflect this
			if ((LicenseUtils.getInstance().getLicenseVersion(App.getAppContext()) == LicenseVersion.VERSION_PROMOTIONAL) 
					&& wmh.getBooleanValue(IdsWhiteMark.HAS_EXPIRATION_CONTROL) == true) {
				String dateStr;
				
				dateStr=ProductStrings.getInstance().getString(R.string.license_code_valid_description_promotional);
				
				codeValidDateText.setText(String.format(dateStr,LicenseUtils.getInstance().getRemainDays(getActivity())));
				
				codeValidTitle.setVisibility(View.GONE);
				codeValidDateTitle.setVisibility(View.GONE);
				
			} else if (wmh.getBooleanValue(IdsWhiteMark.SHOW_EXPIRATION_DATE)) {
					codeValidDateText.setText(LicenseUtils.getInstance()
							.getExpirationDateText(getActivity()));
			} else {
				// No Expiration date shown
				codeValidDateText.setText(R.string.license_code_valid_description);
				codeValidTitle.setVisibility(View.GONE);
				codeValidDateTitle.setVisibility(View.GONE);
			}
		}		

		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Sent on every start, so returning to the screen logs another view.
		Analytics.sendScreenView("License");
	}
		
	/**
	 * Reactivates with the stored license code; this is the only activation call here that passes
	 * true as its third argument. Returns true only if reactivation gives VALUE_OK and the
	 * resulting client id passes the validity check. A null or empty stored code returns false
	 * without trying. Called from doInBackground, so it runs off the UI thread.
	 */
	private boolean fixInvalidClientId() {
		
		boolean fixState=false;
		
		String lastCode=LicenseUtils.getInstance().getLicenseCode(App.getAppContext());
		
		if (lastCode != null && lastCode.length() != 0)
		{
			Log.d(TAG,"fixInvalidCliendId: ReActivating license with the stored code");
			StatusRecord ret=LicenseUtils.getInstance().doSimpleActivation(App.getAppContext(), lastCode, true, false);
			
			if (ret.getStatus() == Status.VALUE_OK)
			{
				Log.d(TAG,"fixInvalidCliendId: Reactivation ok.");
				
				fixState=LicenseUtils.getInstance().isClientIdValid(
						LicenseUtils.getInstance().getClientId(App.getAppContext()));
			} else {
				Log.d(TAG,"fixInvalidCliendId: Error reactivating. Errorcode: "+ ret.getStatus().toString());				
			}
		} else {
			Log.e(TAG,"fixInvalidCliendId: Error. Can't get the simple activation code!");
		}
		
		return fixState;
	}
	
	private String getErrorMessage(StatusRecord activationError)  {
		
		// Maps the status to a message. VALUE_CONNECTION gives the no-connection text;
		// SERVER_ERROR or ERROR_UNKNOWN give the server text; INVALID_DATA or ACTIVATION_ERROR
		// give the invalid-code text. Any other status keeps the generic description.
		int messageID=R.string.license_error_descript;
		
		if (activationError.getStatus() == Status.VALUE_CONNECTION)
		{
			messageID=R.string.license_error_activation_no_connection;
		} else if (activationError.getStatus() == Status.VALUE_SERVER_ERROR
				|| activationError.getStatus() == Status.VALUE_ERROR_UNKNOWN)
		{
			messageID=R.string.license_error_activation_server_error;
		} else if (activationError.getStatus() == Status.VALUE_INVALID_DATA 
				|| activationError.getStatus() == Status.VALUE_ACTIVATION_ERROR) {
			messageID=R.string.license_error_activation_invalid_code;
		}
			
		return App.getAppContext().getString(messageID);
	} 
	
	/*
	 * Finish the activation asking the caller to show the shop.
	 */
	private void launchShop() {

		Log.d(TAG, "launchShop");

		// Reports success with a shop request even when no activation has taken place, so the
		// caller decides what to show.
		notifyActivationFinished(true,true);
	}
	

	
}
