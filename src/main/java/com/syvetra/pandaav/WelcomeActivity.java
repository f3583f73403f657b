/*
 * Shows a welcome screen for the license flow and picks one of two option panels, first-time or
 * expired, from the license state and a stored EULA flag. It then fades in a logo and slides the
 * option rows up after a short delay. Tapping an option records EULA acceptance, logs analytics
 * and swaps the welcome content for a license, shop or account fragment in one container, with
 * only one back stack entry at a time. Fragments report back through onFragmentResult, which
 * decides whether to launch the shop, show the account screen, return to the welcome content or
 * finish with a result code. onResume may show the EULA fragment on a preinstalled first run, and
 * the back key logic uses eulaPending and currentFragment to decide whether to close the activity.
 */
package com.syvetra.pandaav;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.inappg.shop.ShopInAppFragment;
import com.syvetra.license.LicenseMainFragment;
import com.syvetra.license.LicenseUtils;
import com.syvetra.license.PreinstalledInfoUtils;
import com.syvetra.license.StatusRecord;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.myaccount.MyAccountMainFragment;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.utils.ProductInfoUtils.BuyMode;
import com.syvetra.utils.ProductStrings;
import com.syvetra.utils.RedirectUrlBuilder;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class WelcomeActivity extends FragmentActivity implements View.OnClickListener, FragmentResultCallback {

	public static final String TAG = "WelcomeActivity";

    /**
     * Wait before the entrance animation starts; onCreate passes it to sendDelayedMessage.
     */
    public static final int SPLASH_DELAY_MS = 500;

    /**
     * Only message id the handler reacts to; any other what value is ignored.
     */
    private static final int MSG_SHOW_CONTENT =  0xB1000001;

    /**
     * activity and welcomeActivity both refer to this instance; the anonymous listeners use
     * welcomeActivity to reach the activity.
     */
    private Activity                  activity;
    private WelcomeActivity           welcomeActivity;
    /**
     * Application context used for most LicenseUtils queries and listener code.
     */
    private Context appContext;

    /**
     * Last fragment handed to replaceFragment, set before its transaction commits;
     * onActivityResult and onKeyUp compare its class name with ShopInAppFragment, and
     * finishWelcome clears it.
     */
    private Fragment                  currentFragment;

    // Request code for the EULA confirmation dialog.
    private static final int          REQUEST_EULA           = 61000;

    /**
     * States chosen by chooseWelcomeView and applied by showViewState.
     */
    private enum WelcomeView
    {
        WelcomeView_FIRST_TIME,
        WelcomeView_EXPIRED
    }

    /**
     * Welcome views; setContentVisible hides this layout whenever a fragment fills
     * mainfragmentLayout.
     */
    private View contentLayout;
    private View startWelcomeLogo;
    private View mainButtonsContainer;

    /**
     * Panel for first-time users; positionViewsOffscreen and animateEntrance read its visibility
     * to choose which rows to move.
     */
    private View normalOptionsPanel;
    private View purchaseOptionLayout;
    private View codeOptionLayout;
    private TextView titleText;
    private View freePromoOptionLayout;
    private TextView freePromoText;
    private ImageView freePromoButton;
    private TextView termsConditionsText;
    private ImageView purchaseButton;
    private ImageView codeButton;

    /**
     * Panel for expired or keyed licenses; initViews makes it visible exactly when
     * normalOptionsPanel is gone.
     */
    private View expiredOptionsPanel;
    private View expiredPurchaseOptionLayout;
    private View expiredCodeOptionLayout;
    private View expiredFreeOptionLayout;
    private ImageView expiredPurchaseButton;
    private ImageView expiredCodeButton;
    private ImageView expiredFreeButton;

    /**
     * Set in onCreate; onCreate and onConfigurationChanged use it to lock landscape on tablets and
     * portrait otherwise.
     */
    boolean isTablet                                   = false;
    /**
     * Set in initViews only for an activated license with the EULA already seen, true when there
     * is no license key; passed to the account fragment and used in the MY_ACCOUNT_FINISH result.
     */
    boolean showPromo                                  = false;
    boolean licenseMissing                             = false;
    /**
     * True from showEulaFragment until an EULA_RESULT arrives; while true, a back key with
     * fragments on the stack closes the whole activity.
     */
    boolean eulaPending                                = false;

    private View mainFragmentLayout;

    /**
     * Runs animateEntrance when the delayed message arrives; any exception is logged and
     * swallowed, because the activity may be gone by then.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {
                if(msg.what == MSG_SHOW_CONTENT) {
                    animateEntrance();
                }

            }
            catch (Exception e)
            {
                // Views may no longer be available
                Log.i(TAG, "handler exception, fragment no more visible");
            }
        }
    };



    /**
     * Order matters: the layout is set before initViews finds views, initViews runs before
     * chooseWelcomeView reads them, and the delayed message is sent last so the rows are already
     * off-screen when the animation starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        activity = this;
        appContext  = activity.getApplicationContext();

        setContentView(R.layout.activity_welcome);

        welcomeActivity = this;

        // Orientation is fixed right after the device type is known, before any view is set up.
        isTablet = CommonUtils.isTablet(this);

        if (isTablet)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initViews();

        chooseWelcomeView();

        // After SPLASH_DELAY_MS (500 ms), animateEntrance runs on the handler.
        sendDelayedMessage(MSG_SHOW_CONTENT, SPLASH_DELAY_MS);
    }

    /**
     * Expiry only counts for an activated license; an unactivated one never counts as expired
     * here.
     */
    private boolean isLicenseExpired()
	{
		return (LicenseUtils.getInstance().isActivated(this)
				&& LicenseUtils.getInstance().isExpired(this));
	}

	/**
	 * Reads the eulaAccepted setting, false if never stored; the first-time option clicks write it
	 * as true.
	 */
	private boolean hasSeenWelcome()
	{
		// Check if user has seen eula
        SettingsManager sm = new SettingsManager(this);
		return sm.getConfigBoolean(PreferenceKeys.eulaAccepted, false);
	}
	
	/**
	 * Worked cases: EULA seen, activated and expired gives the expired state; seen, activated and
	 * not expired finishes at once; not seen or not activated gives the first-time state.
	 * positionViewsOffscreen still runs in every case, including the finishing one.
	 */
	private void chooseWelcomeView()
	{
		if (hasSeenWelcome() && LicenseUtils.getInstance().isActivated(appContext))
		{
            if (isLicenseExpired())
            {
                Analytics.sendScreenView("Welcome_Expired");
                showViewState(WelcomeView.WelcomeView_EXPIRED);
            }
            else
            {
                Log.d(TAG, "Error: Show welcome whe dont must be. Close welcome");
                // Activated and not expired, welcome should not be shown
                finish();
            }
		}
		else
		{
            Analytics.sendScreenView("Welcome");
			showViewState(WelcomeView.WelcomeView_FIRST_TIME);
		}

        positionViewsOffscreen();
	}
	
	/**
	 * The sleep runs on a new thread so the UI is not blocked; the message goes through handler so
	 * the animation runs on the handler's thread. If the sleep is interrupted, the message is sent
	 * at once.
	 */
	private void sendDelayedMessage(final int message, final int delay) {
		new Thread(){
			public void run() {
				try {
                    // Wait
					Thread.sleep(delay);
                    // After delayed time, send message
					handler.sendEmptyMessage(message);
				} catch (Exception e) {
                    // Thread exception, send emptu message
					handler.sendEmptyMessage(message);
				}
			}
		}.start();
	}

    /**
     * Hides the logo and pushes each row of the visible panel down by the full display height. For
     * example, on a display 1920 pixels high each row gets translationY 1920, which puts it below
     * the screen until animateEntrance moves it.
     */
    protected void positionViewsOffscreen() {

        startWelcomeLogo.setAlpha(0);

        Display display = getWindowManager().getDefaultDisplay();
        Point dim = new Point();
        display.getSize(dim);

        // Only the rows of the visible panel are moved; mainButtonsContainer is moved in both
        // branches.
        if (normalOptionsPanel.getVisibility() == View.VISIBLE) {
            this.purchaseOptionLayout.setTranslationY(dim.y);
            this.codeOptionLayout.setTranslationY(dim.y);
            this.freePromoOptionLayout.setTranslationY(dim.y);
            this.termsConditionsText.setTranslationY(dim.y);

            this.mainButtonsContainer.setTranslationY(dim.y);
        } else {
            this.expiredCodeOptionLayout.setTranslationY(dim.y);
            this.expiredPurchaseOptionLayout.setTranslationY(dim.y);
            this.expiredFreeOptionLayout.setTranslationY(dim.y);

            this.mainButtonsContainer.setTranslationY(dim.y);
        }
    }

    /**
     * Plays the animators one after another: a 1000 ms logo fade, then each row slides for 200 ms
     * from the panel's measured height to 0. The first-time panel takes 1000 + 5×200 = 2000 ms and
     * the expired panel 1000 + 4×200 = 1800 ms. The start offset is the panel height, not the
     * display height used by positionViewsOffscreen.
     */
    protected void animateEntrance() {

        AnimatorSet animSetStart = new AnimatorSet();

        if (normalOptionsPanel.getVisibility() == View.VISIBLE) {
            animSetStart.playSequentially(
                ObjectAnimator.ofFloat(startWelcomeLogo, "alpha", 0, 1).setDuration(1000),
                    ObjectAnimator.ofFloat(mainButtonsContainer, "translationY", normalOptionsPanel.getHeight(), 0).setDuration(200),
                    ObjectAnimator.ofFloat(freePromoOptionLayout, "translationY", normalOptionsPanel.getHeight(), 0).setDuration(200),
                    ObjectAnimator.ofFloat(codeOptionLayout, "translationY", normalOptionsPanel.getHeight(), 0).setDuration(200),
                    ObjectAnimator.ofFloat(purchaseOptionLayout, "translationY", normalOptionsPanel.getHeight(), 0).setDuration(200),
                    ObjectAnimator.ofFloat(termsConditionsText, "translationY", normalOptionsPanel.getHeight(), 0).setDuration(200)
            );
        }
        else
        {
            animSetStart.playSequentially(
                    ObjectAnimator.ofFloat(startWelcomeLogo, "alpha", 0, 1).setDuration(1000),
                    ObjectAnimator.ofFloat(mainButtonsContainer, "translationY", expiredOptionsPanel.getHeight(), 0).setDuration(200),
                    ObjectAnimator.ofFloat(expiredPurchaseOptionLayout, "translationY", expiredOptionsPanel.getHeight(), 0).setDuration(200),
                    ObjectAnimator.ofFloat(expiredCodeOptionLayout, "translationY", expiredOptionsPanel.getHeight(), 0).setDuration(200),
                    ObjectAnimator.ofFloat(expiredFreeOptionLayout, "translationY", expiredOptionsPanel.getHeight(), 0).setDuration(200)
            );
        }

        animSetStart.start();

    }
    /**
     * Overwrites the reported orientation with the locked one before the superclass sees it, so
     * the configuration matches the orientation requested in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if(this.isTablet)
        {
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else
        {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Finds every view, sets the starting visibility of the panels and options, and attaches the
     * click listeners. It must run before chooseWelcomeView and showViewState, which use these
     * fields.
     */
    private void initViews() {

        normalOptionsPanel = findViewById(R.id.welcome_options_normal_pannel);
        // The first-time panel is visible only when the license is not expired and has no key; the
        // expired panel's condition below is the exact opposite, so exactly one panel starts
        // visible.
        normalOptionsPanel.setVisibility(!isLicenseExpired() && !LicenseUtils.getInstance().hasLicenseKey(appContext) ? View.VISIBLE : View.GONE);

        expiredOptionsPanel = findViewById(R.id.welcome_options_expired_pannel);
        expiredOptionsPanel.setVisibility(isLicenseExpired() || LicenseUtils.getInstance().hasLicenseKey(appContext) ? View.VISIBLE : View.GONE);

        contentLayout       = findViewById(R.id.welcome_content_layout);

        startWelcomeLogo = findViewById(R.id.image_start_welcome_logo);

        mainButtonsContainer = findViewById(R.id.welcome_main_buttons_container);

        titleText           = (TextView) findViewById(R.id.layout_welcome_title_text);

        this.purchaseOptionLayout = findViewById(R.id.welcome_purchase_option_layout);
        this.codeOptionLayout = findViewById(R.id.welcome_code_option_layout);
        this.freePromoOptionLayout = this.findViewById(R.id.welcome_free_promo_option_layout);

        // White-mark flag for the free option; showViewState checks it again when it applies a
        // state.
        Boolean offerFree = WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_FREE_OPTION);
        this.freePromoOptionLayout.setVisibility(offerFree ? View.VISIBLE : View.GONE);

        // showPromo is computed only for an activated license with the EULA seen; every other case
        // sets licenseMissing when the license is not activated.
        if (LicenseUtils.getInstance().isActivated(appContext) && hasSeenWelcome())
        {
            showPromo = !LicenseUtils.getInstance().hasLicenseKey(appContext);
        }
        else
        {
            if (!LicenseUtils.getInstance().isActivated(this))
            {
                licenseMissing = true;
            }
        }
        TextView  textTitle = (TextView)findViewById(R.id.activity_welcome_purchase_text);
        textTitle.setText(ProductStrings.getInstance().getString(R.string.welcome_purchase_title));

        termsConditionsText = (TextView)findViewById(R.id.welcome_terms_conditions);

        this.freePromoButton = (ImageView) this.findViewById(R.id.welcomefreePromoButton);
        this.freePromoText = (TextView) this.findViewById(R.id.welcomefreePromoText);
        codeButton   = (ImageView) findViewById(R.id.welcomeButtonCode);

        purchaseButton   = (ImageView) findViewById(R.id.welcomeButtonPurchase);

        expiredCodeOptionLayout = this.findViewById(R.id.welcome_expired_code_option_layout);
        expiredPurchaseOptionLayout = this.findViewById(R.id.welcome_expired_purchase_option_layout);
        expiredFreeOptionLayout = this.findViewById(R.id.welcome_expired_free_option_layout);

        this.expiredCodeButton   = (ImageView) findViewById(R.id.welcome_expired_ButtonCode);
        this.expiredPurchaseButton   = (ImageView) findViewById(R.id.welcome_Expired_ButtonPurchase);
        this.expiredFreeButton   = (ImageView) this.findViewById(R.id.welcome_expired_ButtonFree);

        mainFragmentLayout  = findViewById(R.id.mainfragmentLayout);

        // Show promo option when activated, not expired and welcome already seen
        if (LicenseUtils.getInstance().isActivated(this.appContext) && !isLicenseExpired() && hasSeenWelcome())
        {
            freePromoText.setText(R.string.welcome_promo_title);

            freePromoButton.setImageResource(R.drawable.welcome_antitheft);
        }

        // Terms text is hidden while an activation prompt is pending, since onResume then shows
        // the EULA fragment, or once the EULA has been seen.
        termsConditionsText.setVisibility(LicenseUtils.getInstance().shouldPromptActivation(appContext) || hasSeenWelcome() ? View.GONE : View.VISIBLE);

        termsConditionsText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens the EULA confirm dialog activity only when no activation prompt is
				// pending; when one is pending, the EULA fragment from onResume covers this.
				if (!LicenseUtils.getInstance().shouldPromptActivation(appContext))
				{
					Intent intent = new Intent(appContext,DialogFragmentActivity.class);
	
			        intent.putExtra("dialogType","EulaConfirmDialog");
			        intent.putExtra("eulaagreementconfirmation", false);
			            
			        startActivityForResult(intent, REQUEST_EULA);
				}
			}
        });

		// Install free version
        this.freePromoOptionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // Choosing any first-time option counts as accepting the EULA, so hasSeenWelcome
                // is true from then on.
                SettingsManager sm = new SettingsManager(welcomeActivity);
                sm.setConfigBool(PreferenceKeys.eulaAccepted, true);

				WhiteMarkHelper wm = WhiteMarkHelper.getInstance();

				// Auto-activation with the free code is offered only to an unactivated license
				// when the white mark allows it; in every other case the activity just finishes
				// without setting a result.
				if (!LicenseUtils.getInstance().isActivated(appContext) && (wm.getBooleanValue(IdsWhiteMark.HAS_AUTOACTIVATION)))
				{
                    trackButtonClick("Free");
                    showLicenseFragment(true, true, true);
				}
				else
				{
					finish();
				}

                Log.d(TAG, "Free Promo Click. Flag Promo is " + showPromo);
			}
        });

        codeOptionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                SettingsManager sm = new SettingsManager(welcomeActivity);
                sm.setConfigBool(PreferenceKeys.eulaAccepted, true);

                trackButtonClick("Code");

                // Opens activation with the confirm screen forced and with no auto-activation or
                // free code, so the user enters a code.
                showLicenseFragment(true, false, false);
            }
        });

        purchaseOptionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                SettingsManager sm = new SettingsManager(welcomeActivity);
                sm.setConfigBool(PreferenceKeys.eulaAccepted, true);

                trackButtonClick("Buy");

                launchPurchase();
            }
        });

        // Expired options

        this.expiredCodeOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                trackButtonClick("Code");

                showLicenseFragment(true, false, false);
            }
        });

        this.expiredPurchaseOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                trackButtonClick("Buy");

                launchPurchase();
            }
        });

        // Goes straight to auto-activation with the free code, without the HAS_AUTOACTIVATION
        // check the first-time free option applies.
        this.expiredFreeOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("WelcomeActivity", "Free Version clicked after expiration.");

                trackButtonClick("Free");

                showLicenseFragment(true, true, true);
            }
        });

	}

	/**
	 * Hides the welcome content whenever a fragment fills mainfragmentLayout, and shows it again
	 * when returning to the welcome.
	 */
	private void setContentVisible(boolean isVisible)
	{
		// Activation and purchase fragment replaces content layout
		contentLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

    /**
     * The product's buy mode picks the shop: WEBBROWSER opens the online shop, and any other mode
     * opens the in-app shop fragment.
     */
    private void launchPurchase()
    {
        BuyMode buyMode = ProductInfoUtils.getBuyMode(App.getAppContext());
        if (buyMode == BuyMode.WEBBROWSER)
        {
            launchOnlineShop();
        }
        else
        {
            launchInAppShop();
        }
    }

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

        // Only request code 21249 is handled; it goes to the in-app shop fragment only when that
        // fragment is current, matched by class name.
        if (requestCode == 21249)
        {
            Log.d(TAG, "onActivityResult: Shop purchase request code received");
            // Let inapp shop fragment to handle activity result if that is the current fragment.
            if (currentFragment != null && currentFragment.getClass().getName() == ShopInAppFragment.class.getName()) {
                ((ShopInAppFragment)currentFragment).onFragmentActivityResult(requestCode, resultCode, data);
            }
            else
            {
                Log.e(TAG, "onActivityResult: Current fragment is not the inapp shop. Do nothing.");
            }
        }
    }

    /**
     * Any back stack entry is popped by the superclass; with an empty stack the activity finishes
     * with result 1000, the same code as finishWithDefaultResult.
     */
    @Override
    public void onBackPressed()
    {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1)
        {
            Log.i(TAG, "onBackPressed stack entry 1");
            super.onBackPressed();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            Log.i(TAG, "onBackPressed stack entry > 0");
            super.onBackPressed();
        }
        else
        {
            // No dialogs open, close the welcome
            Log.i(TAG, "onBackPressed stack enntry <= 0");
            setResult(1000);

            finish();
        }
    }

	/**
	 * isActivated takes precedence over needsSupport: (true, any) gives 1002, (false, true) gives
	 * 1003 and (false, false) gives 1001.
	 */
	private void finishWithResult(boolean isActivated, boolean needsSupport)
	{
        int result = 1001;

        if (isActivated)
        {
            result = 1002;
        }
        else if (needsSupport)
        {
            result = 1003;
        }

		setResult(result);
		finish();
	}

    private void finishWithDefaultResult()
    {
        setResult(1000);
        finish();
    }

    /**
     * Passes this activity to onItemSelected and shows the fragment through replaceFragment;
     * eulaPending is set only after the replace, so the back-key logic in onKeyUp sees it.
     */
    private void showEulaFragment() {

        EulaFragment newFragment = new EulaFragment();

        newFragment.onItemSelected(this);

        Bundle args = new Bundle();

        newFragment.setArguments(args);

        replaceFragment(newFragment);

        eulaPending = true;
    }

	/**
	 * The three flags reach the license fragment as bundle arguments under these fixed keys.
	 */
	private void showLicenseFragment(boolean showConfirmReactivate, boolean autoactivation, boolean useFreeCode)
	{
		LicenseMainFragment fragment = new LicenseMainFragment();
		fragment.onItemSelected(this);
				
		Bundle args = new Bundle();
        args.putBoolean("FragmentLicenseMain.FORCE_SHOW_ACTIVATION", showConfirmReactivate);
        args.putBoolean("FragmentLicenseMain.PARAM_AUTOACTIVATION_ENABLED", autoactivation);
        args.putBoolean("FragmentLicenseMain.PARAM_FORCE_USE_FREE_CODE", useFreeCode);
		
		fragment.setArguments(args);

		replaceFragment(fragment);
	}
	
	
	private void showMyAccountFragment(boolean showPromo)
	{        
		MyAccountMainFragment fragment = new MyAccountMainFragment();
		fragment.onItemSelected(this);
        
		Log.d(TAG, "Launching my account with promo flag set to " + showPromo);
		
		Bundle args = new Bundle();
        args.putBoolean("SHOW_PROMO", showPromo);
		fragment.setArguments(args);

		replaceFragment(fragment);


	}

	/**
	 * Replaces the content of mainfragmentLayout, tagged with the fragment's class name, and
	 * records the fragment as current. Clearing the whole back stack before adding this entry
	 * keeps at most one entry, so one back press returns to the welcome. Any exception finishes
	 * the activity instead.
	 */
	private void replaceFragment(Fragment fragment) {

        try {
            FragmentTransaction transaction = welcomeActivity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainfragmentLayout, fragment, fragment.getClass().getName());
            currentFragment = fragment;

            // Remove all fragments, then add fragment to stack.
            // Pressing back will go back to main fragment
            welcomeActivity.getSupportFragmentManager().popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.addToBackStack(fragment.getClass().getName());
            //Commit the transaction
            transaction.commit();
            // Hide content
            setContentVisible(false);
        }
        catch (Exception e)
        {
            finish();
        }

		
	}

	/**
	 * Pops the single fragment entry and shows the welcome content again, as after a failed
	 * activation.
	 */
	private void popFragmentAndShowWelcome() {
		getSupportFragmentManager().popBackStack();
		setContentVisible(true);
	}

	/**
	 * Makes the requested panel visible and the other gone, then sets the title and each option's
	 * visibility for that state.
	 */
	private void showViewState(WelcomeView welcomeViewState)
	{
		if (welcomeViewState == WelcomeView.WelcomeView_FIRST_TIME)
        {
            // Remove expired options
            if (normalOptionsPanel.getVisibility() != View.VISIBLE) {
                normalOptionsPanel.setVisibility(View.VISIBLE);
                expiredOptionsPanel.setVisibility(View.GONE);
            }
            titleText.setText(ProductStrings.getInstance().getString(R.string.welcome_welcome));

            // Resets the free option to its free text and icon, replacing the promo version that
            // initViews may have set.
            this.freePromoText.setText(R.string.welcome_free_title);
            freePromoButton.setImageResource(R.drawable.welcome_free);

            // Unlike initViews, this only checks the EULA flag and ignores shouldPromptActivation.
            termsConditionsText.setVisibility(hasSeenWelcome() ? View.GONE : View.VISIBLE);

            Boolean offerFree = WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_FREE_OPTION);

            freePromoOptionLayout.setVisibility(offerFree ? View.VISIBLE : View.GONE);
            codeOptionLayout.setVisibility(View.VISIBLE);
            purchaseOptionLayout.setVisibility(View.VISIBLE);

            showView(this.freePromoButton, 500);
            showView(codeButton, 1000);
            showView(purchaseButton, 1500);
        }
        else if (welcomeViewState == WelcomeView.WelcomeView_EXPIRED)
        {
            if (expiredOptionsPanel.getVisibility() != View.VISIBLE) {
                expiredOptionsPanel.setVisibility(View.VISIBLE);
                normalOptionsPanel.setVisibility(View.GONE);
            }
            titleText.setText(R.string.welcome_expired_title);

            expiredCodeOptionLayout.setVisibility(View.VISIBLE);
            expiredPurchaseOptionLayout.setVisibility(View.VISIBLE);

            Boolean offerFree = WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_FREE_OPTION);

            expiredFreeOptionLayout.setVisibility(offerFree ? View.VISIBLE : View.GONE);

            showView(expiredCodeButton, 0);
            showView(expiredPurchaseButton, 100);

            // The expired free button is made visible only when the white mark offers the free
            // option.
            if (offerFree) {
                showView(expiredFreeButton, 200);
            }
        }
	}


	/**
	 * Makes a non-null view visible; a null view is skipped.
	 */
	private void showView(View v, long delay) {
		
		if(v!=null) {

            v.setVisibility(View.VISIBLE);
		}

	}

    /**
     * Dispatches on the FragmentResult ordinal and does nothing when args is null. For
     * MY_ACCOUNT_FINISH the result is 1002 only when the fragment reports true and showPromo is
     * set, otherwise 1001. MY_ACCOUNT_ERROR_SUPPORT gives 1003.
     */
    @Override
    public void onFragmentResult(int fragmentId,
					  Bundle args) {

        Log.d(TAG, "onFragmentResult: result: "+ fragmentId);

        if (args != null) {

            if (fragmentId == FragmentResults.FragmentResult.ACTIVATION_FINISH.ordinal()) {
                Log.d(TAG, "onFragmentResult: license actinvation finished. PromoContent " + showPromo);

                boolean licOk = args.getBoolean(FragmentResults.genericBooleanValue);

                // A shop request from the license fragment comes before any activation check.
                if (args.getBoolean(FragmentResults.launchShop))
                {
                    Log.d(TAG, "onFragmentResult: launching shop");
                    launchPurchase();
                }
                else if (licOk && LicenseUtils.getInstance().isActivated(welcomeActivity)
                        && LicenseUtils.getInstance().hasMyAccount(welcomeActivity)
                        && (!LicenseUtils.getInstance().hasLicenseKey(welcomeActivity)))
                {
                    // License activated with my account. Show myaccount
                    showMyAccountFragment(showPromo);
                    // Remove preinstalled mode if active.
                    if (PreinstalledInfoUtils.isPreinstalledModeActive())
                    {
                        PreinstalledInfoUtils.setPreinstalledMode(false);
                    }
                }
                else {
                    // The extended error string must name a StatusRecord.Status constant;
                    // Enum.valueOf throws for a null or unknown name.
                    StatusRecord.Status activationStatus = StatusRecord.Status.valueOf(args.getString(FragmentResults.extendedErrorValue));

                    // The preinstalled mode is updated from the status before the activation check
                    // below.
                    PreinstalledInfoUtils.updatePreinstalledMode(activationStatus);

                    // If license is still not activated, then force to activate again on license
                    if (!LicenseUtils.getInstance().isActivated(this)) {

                        // Only these two statuses send the user back to the welcome options; any
                        // other status while still unactivated finishes with 1000, and an
                        // activated license finishes with 1001.
                        if (activationStatus == StatusRecord.Status.VALUE_INVALID_DATA ||
                                activationStatus == StatusRecord.Status.VALUE_ACTIVATION_ERROR)
                        {
                            // If bad activation, pop fragment and show welcome
                            popFragmentAndShowWelcome();
                        }
                        else {
                            // Normal close, let startup find out what to do
                            finishWithDefaultResult();
                        }
                    } else {
                        // License is activated, finish activity
                        finishWithResult(false, false);
                    }
                }
            } else if (fragmentId == FragmentResults.FragmentResult.EULA_RESULT.ordinal()) {
                // Cleared first so later back presses no longer close the whole welcome.
                eulaPending = false;
                // Eula accepted, or denied
                if (args.getBoolean(FragmentResults.genericBooleanValue)) {
                    // Eula accepted, show activation
                    showLicenseFragment(true, true, false);
                }
                else
                {
                    // Leave welcome, if some actiovation is needed it will be handled on main screen
                    finishWelcome(true);
                }

            } else if (fragmentId == FragmentResults.FragmentResult.MY_ACCOUNT_FINISH.ordinal()) {
                // Close welcome. Did show promo credit
                finishWithResult(args.getBoolean(FragmentResults.genericBooleanValue) && showPromo, false);
            }
            else if (fragmentId == FragmentResults.FragmentResult.MY_ACCOUNT_ERROR_SUPPORT.ordinal())
            {
                // Something wrong, close welcome and send to support
                finishWithResult(false, true);
            }
            else if (fragmentId == FragmentResults.FragmentResult.INAPP_SHOP_RESULT.ordinal())
            {
                Log.d(TAG, "onFragmentResult: INAPP shop has finished");
                if (args != null)
                {
                    // Only the online shop is launched from here; without the flag the in-app shop
                    // fragment stays as it is.
                    boolean hasToLaunchOnlineShop = args.getBoolean(FragmentResults.launchShop);
                    Log.d(TAG, "onFragmentResult: have to launch online shop: " + hasToLaunchOnlineShop);
                    if (hasToLaunchOnlineShop)
                    {
                        launchOnlineShop();
                    }
                }
            }
        }
    }

	@Override
	public void onStart() {
		super.onStart();
	}

    @Override
    protected void onPause() {
        super.onPause();
    }
	
	/**
	 * Runs on every resume while an activation prompt is pending. The preinstalled analytics event
	 * is sent once, guarded by a stored flag, and a custom id is copied only when it is non-null
	 * and non-empty. Because replaceFragment clears the back stack, showing the EULA fragment
	 * again replaces the earlier one instead of stacking it.
	 */
	@Override
	public void onResume() {
		
		super.onResume();

        if (LicenseUtils.getInstance().shouldPromptActivation(appContext)) {
            Log.d(TAG, "onResume: First excution. It's a preinstalled version.");

            if (!PreinstalledInfoUtils.isPreinstalledAnalyticsHitSent())
            {
                Analytics.sendEvent("License", "Preinstalled_Run", "null");
                PreinstalledInfoUtils.setPreinstalledAnalyticsHitSent(true);

            }

            // Update customid if preinstalled build
            String cid = PreinstalledInfoUtils.getCustomId();
            if ((cid != null) && (cid.length() > 0))
            {
                ProductInfoUtils.setCustomId(cid);
            }

            // First execution, show license agreement fragment
            showEulaFragment();
        }
	}


    /**
     * With ok the result is 1000; with false no result is set here, so whatever was set earlier,
     * if anything, is returned.
     */
    private void finishWelcome(boolean ok)
    {
        currentFragment = null;

        if (ok)
        {
            setResult(1000);
        }

        finish();
    }


    /**
     * Back with fragments stacked while the EULA is pending closes the welcome with 1000. Back
     * from the in-app shop with an activated, unexpired license closes it without setting a
     * result. Otherwise the welcome content is shown again and the event goes to the superclass,
     * whose back handling leads to onBackPressed and pops the fragment.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean stopPropagation = false;

        if(keyCode == KeyEvent.KEYCODE_BACK) {

            if (getSupportFragmentManager().getBackStackEntryCount() > 0 && eulaPending)
            {
                Log.d(TAG, "onKeyUp: Eula returned by means of back key. Finish welcome");
                // Use has pressed back from eula, close welcome
                finishWelcome(true);
                stopPropagation = true;
            }
            else if ((currentFragment != null)
                    && (currentFragment.getClass().getName() == ShopInAppFragment.class.getName())
                    && LicenseUtils.getInstance().isActivated(App.getAppContext())
                    && !LicenseUtils.getInstance().isExpired(App.getAppContext())) {

                Log.d(TAG, "onKeyUp: Come from shop and version is activated. Go main activity.");
                finishWelcome(false);
                stopPropagation = true;
            }
            else {
                setContentVisible(true);
            }
        }

        if (!stopPropagation) {
            stopPropagation = super.onKeyUp(keyCode, event);
        }

        return stopPropagation;
    }

    /**
     * No view in this class is registered with this listener; each option uses its own anonymous
     * listener.
     */
    @Override
    public void onClick(View view)
    {

    }

    /**
     * Opens the purchase URL with the "Welcome" referral, then stores shopLaunched as true.
     */
    private void launchOnlineShop()
    {
        Log.d(TAG, "Launching online shop");
        RedirectUrlBuilder.launchPurchase(this, "Welcome");

        SettingsManager sm = new SettingsManager(App.getAppContext());
        sm.setConfigBool(PreferenceKeys.shopLaunched, true);
    }

    /**
     * The referral string reaches the shop fragment as an argument; replaceFragment makes it
     * current, which lets onActivityResult and onKeyUp recognize it.
     */
    private void launchInAppShop()
    {
        Log.d(TAG, "Launching inapp shop");

        ShopInAppFragment newFragment = new ShopInAppFragment();

        newFragment.onItemSelected(this);

        Bundle args = new Bundle();
        args.putString("com.syvetra.pandaav.inapp.PARAM_PURCHASE_REFERRAL", "Welcome");

        newFragment.setArguments(args);

        replaceFragment(newFragment);
    }

    /**
     * Sends the event only when marketing analytics is enabled and the name is non-null; any
     * exception is logged and dropped, so the click's navigation still runs.
     */
    private void trackButtonClick(String buttonName)
    {
        try {

            if (MarketingAnalyticsManager.getInstance().isEnabled() && (buttonName != null)) {

                Bundle params = new Bundle();
                params.putString(AnalyticsTracker.UserProperty.PROPERTY_BUTTON.getLabel(), buttonName);

                MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_WELCOME_BUTTON_CLICKED, params);
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }

}
