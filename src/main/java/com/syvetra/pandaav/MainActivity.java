/*
 * Hosts the home screen and opens every feature screen by swapping fragments into one content
 * container, hiding the home tiles layout while a fragment is shown. Requests come from the
 * sliding menu, the action bar home button, show-type extras read in onCreate or onNewIntent and
 * acted on in onResume, fragment callbacks through onFragmentResult, and activity results. Menu
 * item states are derived from white-mark flags, license state, module managers and diagnosis
 * results, and up to four broadcast receivers registered in onCreate keep them current until
 * onDestroy unregisters them. Fragment results that arrive while paused are stored and replayed
 * after resume.
 */
package com.syvetra.pandaav;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.syvetra.antitheft.ActivityMotionAlertAlarm;
import com.syvetra.antitheft.AntitheftActivationFragment;
import com.syvetra.antitheft.AntitheftFragment;
import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.antitheft.FragmentAntitheftMotionAlert;
import com.syvetra.antitheft.MotionAlertFragment;
import com.syvetra.applock.AppLockMainFragment;
import com.syvetra.applock.LocksManager;
import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.engine.EngineFactory;
import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.firebase.DynamicLinksManager;
import com.syvetra.inappg.shop.ShopInAppFragment;
import com.syvetra.license.LicenseMainFragment;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.myaccount.MyAccountMainFragment;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.EventRecord;
import com.syvetra.pandaav.tiles.HomeTilesManager;
import com.syvetra.pandaavapi.commons.IExclusionsManagerEx;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.FragmentAntitheftPCOP;
import com.syvetra.pcop.IntegrationWizardActivity;
import com.syvetra.pcop.R;
import com.syvetra.pcop.SupportManagedFragment;
import com.syvetra.phonecallcontrol.CallBlockManager;
import com.syvetra.phonecallcontrol.PhoneCallFragment;
import com.syvetra.rss.ModuleInit;
import com.syvetra.rss.RssCounters;
import com.syvetra.rss.RssFragment;
import com.syvetra.support.SupportManager;
import com.syvetra.permissions.PermissionListFragment;
import com.syvetra.processmanager.TaskKillerFragment;
import com.syvetra.updater.UpdateManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.PackageUtils;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.utils.ProductStrings;
import com.syvetra.utils.RedirectUrlBuilder;
import com.syvetra.utils.SystemPermissions;
import com.syvetra.utils.WakeLockManager;
import com.syvetra.utils.cache.CacheFactory;
import com.syvetra.wear.WearHelper;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the fragment result, pending items, license fix and setting change callbacks, so
 * fragments and the settings manager can call back into this activity; onFragmentResult is the
 * main entry for fragment-driven navigation.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, FragmentResultCallback, PendingItemsSource, LicenseFixListener, SettingsManager.OnItemChange {

    /**
     * Tracks the last fragment placed by replaceFragmentWithStack. The class name is always set
     * there, while the instance is kept only when the back stack was cleared.
     * setMainLayoutVisibility(true) drops the instance unless the class is the in-app shop, so the
     * shop can still receive purchase results in onActivityResult after the user returns home.
     */
    private class FragmentState {
        String fragmentClassName;
        Fragment fragment;
    }

    /**
     * Screen requested through the SHOW_TYPE_EXTRA extra or set by onActivityResult. onResume maps
     * each value to a launcher: PERMISSION and PRIVACY_AUDITOR open the same permission list, and
     * SUPPORT and CONTACT open the same support screen chosen by the white mark.
     */
    public enum ShowType {
        UNKNOWN,
        ANTITHEFT,
        SCAN,
        BUY,
        TASK_KILLER,
        PRIVACY_AUDITOR,
        LICENSE,
        LICENSE_ACTIVATION,
        MY_ACCOUNT_FRAGMENT,
        HISTORY,
        SUPPORT_MANAGED,
        SUPPORT,
        CONTACT,
        PERMISSION,
        APPLOCK,
        PHONECALLCONTROL,
        RSS
    }

    /**
     * Intent extra keys read in onCreate and onNewIntent: the first holds a serializable ShowType,
     * the second an optional bundle passed on to the chosen screen as its parameters.
     */
    public static final String SHOW_TYPE_EXTRA_KEY = "SHOW_TYPE_EXTRA";
    public static final String SHOW_TYPE_EXTRA_PARAMS_KEY = "SHOW_TYPE_EXTRA_PARAMS";
    /**
     * Local broadcast action registered in registerFeaturesReceiver; FeaturesChangesReceiver
     * answers it by calling forceDiagnosis.
     */
    public static final String PRODUCT_LICENSE_CHANGE_ACTION = "com.syvetra.pandaav.PRODUCT_LICENSE_CHANGE";

    /**
     * Request code given to the Play Services error dialog in checkPlayServices; any activity
     * result that comes back with it finishes this activity.
     */
    private static final int PLAY_SERVICES_REQUEST_CODE = 9000;

    private static final String TAG = "MainActivity";
    public static final String SHOW_ACTIVITY_FRAGMENT_KEY = "INTENT_KEY_SHOW_ACTIVITY_FRAGMENT";
    /**
     * Static, so it survives between activity instances in the same process. onCreate runs the
     * license check only while it is true and clears it first, and onDestroy sets it back, so a
     * new MainActivity created after the previous one was destroyed checks the license again.
     */
    public static boolean firstCreation = true;

    private static final int DRAWER_DELAY_MS = 2000;
    private static final int BLINK_DELAY_MS = 500;

    /**
     * True while the activity is paused
     */
    private boolean inPause = false;

    /**
     * Pending result code (if any)
     */
    private int pendingResultCode = 0;

    /**
     * Pending bundle result (if any)
     */
    private Bundle pendingResultBundle = null;


    /**
     * Both are assigned in onCreate only when Play Services are available; the setup steps that
     * read them run in that same branch, after the assignment.
     */
    private Context appContext = null;
    private Activity activity = null;

    private int startupStep = 0;

    private View rootView;

    /**
     * Set by showActionCenter. While true, the action bar home button returns home without
     * toggling the drawer, and the back key path in onKeyUp clears it.
     */
    private boolean actionCenterShown = false;

    /**
     * Shows the menu tutorial after the first execution of application
     */
    private boolean showDrawerTutorial = false;

    /**
     * True if we have to show the action center
     */
    private boolean actionCenterPending = false;

    /**
     * List containing the items of the sliding menu
     */
    private ArrayList<SlidingMenuItem> slidingMenuItems = null;

    private ListView tilesListView = null;
    private ImageView backgroundImage = null;
    private ImageView blurredBackgroundImage = null;
    private View scrollMarkView = null;
    private HomeTilesManager tilesManager = null;

    /**
     * Each receiver is paired with a registered flag below, so its unregister method runs only
     * after a matching register. The database listener is registered on the application context;
     * the other three go through the local broadcast manager.
     */
    DatabaseUpdateListener databaseUpdateListener;
    RssUpdateListener rssUpdateListener;
    LicenseUpdateListener licenseReceiver;
    FeaturesChangesReceiver featuresChangesReceiver;

    private GoogleApiClient googleApiClient;

    private ViewPager viewPager;


    /**
     * Drawer layout
     */
    private DrawerLayout drawerLayout;

    /**
     * Drawer list menu
     */
    private View drawerMenuView;

    /**
     * Drawer toggle button
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Created at the very start of onCreate, before the Play Services check, because onPause and
     * onDestroy read it through the blinking-arrow methods even when the rest of the setup was
     * skipped.
     */
    private SettingsManager settingsManager;

    /**
     * Menu entry of the screen last opened. Most show and launch methods set it, and their callers
     * then pass it to setSelectedMenuItem to highlight that entry in the menu.
     */
    private SlidingMenuItem.SlidingMenuItemId currentMenuItem;

    boolean databaseReceiverRegistered = false;
    boolean rssReceiverRegistered = false;
    boolean licenseReceiverRegistered = false;
    boolean featuresReceiverRegistered = false;

    /**
     * Set from the tablet check, not from the current rotation: onCreate locks tablets to
     * landscape and other devices to portrait, picks the layout from it, and
     * onConfigurationChanged reports the matching orientation.
     */
    boolean isLandscape = false;


    /**
     * Pending screen request, filled from intent extras or from the welcome activity result, and
     * consumed in onResume while showFragmentOnResume is true.
     */
    private ShowType showType = null;
    private Bundle showParams = null;
    /**
     * Starts true. checkLicenseStatus clears it while the welcome or account screen is shown, and
     * onNewIntent (with a show type) and the welcome activity result set it back so the queued
     * screen can open.
     */
    private boolean showFragmentOnResume = true;

    private FragmentState fragmentState = new FragmentState();

    private SlidingMenuAdapter slidingMenuAdapter = null;

    private View homeView = null;
    private View contentView = null;

    private TextView dotsView = null;
    private TextView titleView = null;
    private boolean backPressedFlag = false;
    private ScanStatusView actionBarHelper = null;
    private boolean dotsAnimating = false;
    private int dotsIndex = 0;
    private String titleText = "";
    private View actionBarView = null;
    private View slidingMenuListView = null;
    private TextView breadcrumbView = null;
    private ImageView companyLogo = null;
    private boolean arrowsBlinking = false;
    private ImageView rightArrow = null;
    private ImageView leftArrow = null;
    /**
     * Set when a result of 1000 from the welcome or integration wizard activity finishes this
     * activity; disableBlinkingArrows then leaves the scrolled-tiles setting untouched.
     */
    private boolean exitRequested = false;


    /**
     * Result of checkPlayServices in onCreate. When false, almost all setup is skipped and
     * onResume does not start the arrow blink, because the arrow views were never looked up.
     */
    private boolean playServicesAvailable = false;

    /**
     * Animates the dots text while the dots animation is active
     */
    private Handler dotsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message writes the dots text and schedules the next message 500 ms later while
            // dotsAnimating stays true, so the chain keeps itself running. dotsIndex cycles 0, 1,
            // 2, 3 and back to 0, giving empty text, one, two and three dots; e.g. at index 3 the
            // text is three dots and the index wraps to 0. Once dotsAnimating is false the next
            // message stops the chain and resets the index, so a restart begins with empty text.
            if (dotsAnimating) {
                String dots = "";
                if (dotsIndex == 1) {
                    dots = ".";
                } else if (dotsIndex == 2) {
                    dots = "..";
                } else if (dotsIndex == 3) {
                    dots = "...";
                }

                dotsIndex++;
                if (dotsIndex > 3) {
                    dotsIndex = 0;
                }

                dotsView.setText(dots);
                MainActivity.this.dotsHandler.sendEmptyMessageDelayed(0, 500L);
            } else {
                dotsIndex = 0;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, which runs later in the Play
        // Services branch; the progress indicator is hidden again once the layout is set.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        Log.d(TAG,"onCreate: Begin MainActivity creation.");

        settingsManager = new SettingsManager(this);

        /**
         *  Test if device has supports google play services
         */
        playServicesAvailable = checkPlayServices();

        // Without Play Services no layout, receivers, tiles or menus are set up. A recoverable
        // error shows a dialog in checkPlayServices whose result finishes the activity through
        // onActivityResult.
        if (playServicesAvailable) {
            // Starts the invitation lookup before anything else; the client is auto-managed, so it
            // connects and disconnects along with this activity's lifecycle.
            initAppInvite();


            // Get the fragment to show, if any
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing extra leaves showType null and no screen opens on resume; showParams
                // may be null even when a type is present, and the launchers accept that.
                showType = (ShowType) extras.getSerializable(SHOW_TYPE_EXTRA_KEY);
                showParams = extras.getBundle(SHOW_TYPE_EXTRA_PARAMS_KEY);
                Log.i(TAG, "Extra received " + (showType != null ? showType.toString() : "null"));
            }

            appContext = getApplicationContext();

            activity = this;

            // The tablet check chooses the whole layout: tablets get the landscape layout with a
            // permanent sliding menu, other devices the portrait layout with a navigation drawer,
            // set up further down.
            isLandscape = CommonUtils.isTablet(appContext);
            if (isLandscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.landscape_activity_main);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setContentView(R.layout.activity_main_navigation);
            }

            setSupportProgressBarIndeterminateVisibility(false);

            Analytics.sendScreenView("Home");

            new SettingsManager(this);

            /**
             * Initialize the application data
             */
            initAppSettings();

            /**
             * Do the tasks related with application installation
             */
            doInstallationTasks();

            // Registration happens here and unregistration in onDestroy. The RSS receiver is added
            // only if the RSS module is available now; refreshSlidingMenu retries it later.
            registerDatabaseReceiver();

            registerRssReceiver();

            registerDiagnosisReceiver();

            registerFeaturesReceiver();

            // Must run before checkLicenseStatus and the menu setup, because it creates
            // breadcrumbView and companyLogo, which setActionBarTitle writes to when a screen
            // opens.
            setupActionBar();

            // Fonts are applied to the whole decor view after the custom action bar view is
            // attached, so its text views are included.
            applyWindowInsets();

            // Must come before onResume, which starts the blink on the arrow views looked up here.
            initTiles();

            // If the white mark indicates that we have to use PCOP integration wizard, the use it in startup. Otherwise, launch the old startup wizard
            WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();
            // The white-mark startup mode chooses between the integration wizard and the license
            // check. Only the second branch tracks the home view event and can open the welcome or
            // account screen.
            if (whiteMarkHelper.getIntValue(IdsWhiteMark.STARTUP_WIZARD_MODE) == WhiteMarkHelper.STARTUP_WIZARD_MODE.CORPORATE_INTEGRATION.ordinal()) {

                Log.i(TAG, "Integration wizard enabled");

                boolean showIntegrator = !ProductInfoUtils.isIntegratorActive(); // If there is no integration, then show the wizard. Otherwise, jump to the main activity
                Log.d(TAG, "onCreate: show integration wizard? " + showIntegrator);

                // The wizard is started for result; a result code of 1000 from it finishes this
                // activity in onActivityResult.
                if (showIntegrator) {
                    showIntegrationWizard(getIntent());
                }

            } else {

                Log.i(TAG, "Integration wizard disabled for the current product");

                Log.i(TAG, "MainActivity first creation: " + firstCreation);
                Log.i(TAG, "Is there a fragment to show: " + (showType != null));

                if (MarketingAnalyticsManager.getInstance().isEnabled()) {
                    Bundle bundle = new Bundle();
                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "Home");
                    MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, bundle);
                }

                /**
                 * Check the license state on the first creation
                 */
                if (firstCreation && (showType == null)) {
                    // Cleared before the check, so any later creation in the same process skips it
                    // until onDestroy resets the flag. A launch that carries a show type also
                    // skips it, leaving the flag set.
                    firstCreation = false;

                    checkLicenseStatus();
                 }
            }

            // Builds the menu list that setSelectedMenuItem, setMenuItemEnabled and
            // setMenuItemCounter walk. It also sets currentMenuItem to home, replacing the account
            // entry that checkLicenseStatus may have set just above.
            if (isLandscape) {

                setupSlidingMenu();

            } else {

                setupNavigationDrawer();
            }


            /**
             * Expiration control of the activated product
             */
            if (com.syvetra.license.LicenseUtils.getInstance().isActivated(appContext) && whiteMarkHelper.getBooleanValue(IdsWhiteMark.HAS_EXPIRATION_CONTROL)) {
                // Runs only for an activated product whose white mark enables expiration control;
                // the check is started asynchronously and does not block creation.
                com.syvetra.license.LicenseUtils.getInstance().doAsyncExpirationControl(this, false, null);
            }

            /**
             * If there is an account configured and a license key, update the account data
             */
            if (com.syvetra.license.LicenseUtils.getInstance().hasMyAccount(this)) {

                // The account data update needs both a configured account and a license key; an
                // account without a key is handled by checkLicenseStatus instead.
                if (com.syvetra.license.LicenseUtils.getInstance().hasLicenseKey(this)) {
                    com.syvetra.myaccount.MyAccountWs.doUpdateData(this, false, true);
                }
            }


            /**
             * Send event to track application started
             */
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_APP_STARTED, null);


            /**
             * Permission to draw over other apps
             */
            SystemPermissions.requestOverlayPermission(this, RequestCodes.RequestCode.MainActivity_SystemAlertRequestCode.ordinal());

            /**
             * Android API 23 permission system
             */

            String permissions[] = new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // Requests camera, accounts, fine location, phone state, call and storage permissions
            // in one batch under a single request code taken from the RequestCodes ordinals.
            SystemPermissions.requestPermissions(this, permissions, RequestCodes.RequestCode.MainActivity_SystemPermissionsRequestCode.ordinal(), false);
        } else {
            Log.i(TAG, "Google Play Services not installed");
        }

        Log.d(TAG, "onCreate: End MainActivity creation.");

    }


    /**
     * Builds an auto-managed Google API client with the App Invite API and asks once for a pending
     * invitation without launching its deep link. A successful result stores the link and whether
     * the app was opened from the Play Store in DynamicLinksManager; a failed status is only
     * logged. Connection failures reach onConnectionFailed, the listener passed to
     * enableAutoManage.
     */
    private void initAppInvite() {
        // Build GoogleAPIClient with AppInvite API for receiving deep links
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(AppInvite.API)
                .build();

        // Check for App Invite invitations without launching the deep link automatically

        boolean autoLaunchDeepLink = false;

        AppInvite.AppInviteApi.getInvitation(googleApiClient, this, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                handleInvitation(result);
                            }

                            /*
                                Handle a successful AppInviteInvitationResult.
                             */
                            public void handleInvitation(@NonNull AppInviteInvitationResult result) {
                                if (result.getStatus().isSuccess()) {
                                    // Extract information from the intent
                                    Intent intent = result.getInvitationIntent();
                                    String deepLink = AppInviteReferral.getDeepLink(intent);
                                    String invitationId = AppInviteReferral.getInvitationId(intent);
                                    boolean isOpenedFromPlayStore = AppInviteReferral.isOpenedFromPlayStore(intent);

                                    DynamicLinksManager.setDynamicLink(deepLink, isOpenedFromPlayStore);

                                    Log.d(TAG, "The dynamic link is: " + deepLink);
                                    Log.d(TAG, "The dynamic invitation id is: " + invitationId);
                                    Log.d(TAG, "The dynamic is open from play store: " + isOpenedFromPlayStore);

                                } else {
                                    Log.d(TAG, "getInvitation: no dynamic link found.");
                                }
                            }
                        });
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // Only logged; no dynamic link is stored in this case.
        Log.d(TAG, "Error connecting with google to get dynamic links. Error: " + connectionResult.getErrorMessage());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle bundle;

        Log.i(TAG,"onNewIntent");

        // Get the fragment to show, if any
        bundle = intent.getExtras();
        if (bundle != null) {
            showType = (ShowType) bundle.getSerializable(SHOW_TYPE_EXTRA_KEY);
            showParams = bundle.getBundle(SHOW_TYPE_EXTRA_PARAMS_KEY);
            Log.i(TAG, "Extra received " + (showType != null ? showType.toString() : "null"));
            if ( showType != null ) {
                Log.d(TAG, "onNewIntent: There's a fragment to show. Welcome finished flag set to true");
                showFragmentOnResume = true;
            }
        } else {
            Log.i(TAG,"No extras received");
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if ( drawerToggle != null ) {
            drawerToggle.syncState();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG,"onConfigurationChanged");

        if (isLandscape) {
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");

        super.onPause();

        /**
         * Flag to track that current activity is not the resumed activity
         */
        inPause = true;

        setBlinkingArrows(false);

    }

    @Override
    protected void onPostResume() {
        Log.i(TAG, "onPostResume");

        super.onPostResume();

        /**
         * Set the in pause flag to false and launch the pending result if any
         */
        boolean wasInPause = inPause;
        inPause = false;
        if (wasInPause) {
            /**
             * Is there any pending launch?
             */
            if (pendingResultBundle != null) {
                // The field is cleared before the replay. If onFragmentResult starts something that
                // pauses and resumes the activity, the same result is then not replayed a second
                // time. A result stored with a null bundle is never replayed, because only a
                // non-null bundle marks a pending result.
                Bundle bundleToLaunch = pendingResultBundle;
                int pendingResultCodeLocal = pendingResultCode;
                pendingResultBundle = null;

                onFragmentResult(pendingResultCodeLocal, bundleToLaunch);
            }

        }
    }

    @Override
    protected  void onResume()
    {

        Log.i(TAG, "OnResume");

        super.onResume();

        // The arrow views exist only after initTiles, which runs in the Play Services branch of
        // onCreate.
        if (playServicesAvailable) {
            setBlinkingArrows(true);
        }

        // Each branch clears showType once its screen opens, so a request is shown only once. A
        // type without a branch here (UNKNOWN, MY_ACCOUNT_FRAGMENT) stays set and
        // is logged again on every resume. The ANTITHEFT, APPLOCK and PHONECALLCONTROL branches
        // leave showParams as it was.
        if (showFragmentOnResume && (showType != null)) {
            Log.i(TAG, "show fragment " + showType.toString());

            if (showType == ShowType.ANTITHEFT) {
                launchAntitheft(false);
                setSelectedMenuItem(currentMenuItem);
                showType = null;
            } else if ( showType == ShowType.APPLOCK ) {
                showAppLock();
                setSelectedMenuItem(currentMenuItem);
                showType = null;
            } else if ( showType == ShowType.PHONECALLCONTROL ) {
                showPhoneCallControl();
                setSelectedMenuItem(currentMenuItem);
                showType = null;
            } else if ( showType == ShowType.HISTORY ) {
                // Go to event history, starting in the page received
                launchEventHistory((showParams != null ? showParams.getInt("page") : 0));
                setSelectedMenuItem(currentMenuItem);
                showType = null;
                showParams = null;
            } else if ( showType == ShowType.SUPPORT_MANAGED ) {

                // The managed support screen opens only while a support session is active; the
                // request is dropped either way, so it is not retried on the next resume.
                if (SupportManager.isSupportActive()) {
                    showSupportManaged();
                }
                showType = null;
                showParams = null;

            } else if ( showType == ShowType.SUPPORT ) {

                // SUPPORT and CONTACT both open whatever screen the white-mark support mode type
                // selects, so the two requests behave the same.
                launchAvailableSupportFragment();

                showType = null;
                showParams = null;

            } else if ( showType == ShowType.CONTACT ) {

                launchAvailableSupportFragment();

                showType = null;
                showParams = null;

            } else if ( showType == ShowType.LICENSE ) {
                // LICENSE opens the normal license screen and LICENSE_ACTIVATION the forced
                // activation view; both merge showParams into the fragment arguments so child
                // screens can read them.
                launchLicenseFragment(false, showParams);
                showType = null;
                showParams = null;
            } else if ( showType == ShowType.LICENSE_ACTIVATION ) {
                launchLicenseFragment(true, showParams);
                showType = null;
                showParams = null;
            } else if ( showType == ShowType.TASK_KILLER) {
                showTaskKiller();
                showType = null;
                showParams = null;
            } else if ( showType == ShowType.PERMISSION || showType == ShowType.PRIVACY_AUDITOR ) {
                showPermissionInfo(null);
                showType = null;
                showParams = null;
            }  else if ( showType == ShowType.BUY ) {
                // Purchase requested from a notification: the referral is "Notification", and the
                // params may carry a notification result that the in-app shop receives.
                launchPurchase("Notification", showParams);
                showType = null;
                showParams = null;
            } else if ( showType == ShowType.RSS ) {
                launchRssNews(showParams);
                showType = null;
                showParams = null;
            } else if ( showType == ShowType.SCAN) {

                // Do not build the scan fragment if is already launched
                if ((fragmentState.fragment != null) && ((fragmentState == null) || (fragmentState.fragmentClassName == null) || (fragmentState.fragmentClassName.equals(ScanFragment.class.getName())))) {
                    Log.d(TAG, "Scan fragment is showing. No create again");
                } else {
                    launchAntivirus(showParams);
                }
                showType = null;
                showParams = null;


            } else {
                Log.d(TAG, "Error. Unknown action");
            }
        }

        // Set by doInstallationTasks on the first run; cleared here so the drawer opens only on
        // the first resume.
        if ( showDrawerTutorial ) {
            showDrawerTutorial = false;
            showNavigationDrawerTutorial();
        }
    }

    /**
     * Initializes the drawable cache
     */
    private void initAppSettings() {
        // Creates or fetches the drawable cache for the application context; the returned cache is
        // not kept in this class.
        CacheFactory.getDrawableCache(appContext);
    }

    private void setupNavigationDrawer() {

        // Portrait-only setup: binds the drawer layout and menu view that every open and close
        // call in this class uses, installs the toggle as the drawer listener, and then builds the
        // same sliding menu list that tablets show permanently.
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        drawerMenuView = findViewById(R.id.navigation_drawer_menu);

        // set a custom shadow that overlays the main content when the drawer opens
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

        };

        drawerLayout.setDrawerListener(drawerToggle);

        setupSlidingMenu();
    }

    /**
     * Builds the sliding menu in the navigation drawer
     */
    private void setupSlidingMenu() {

        // Builds the entries, binds them to the list through SlidingMenuAdapter and routes taps to
        // onSlidingMenuItemClick by position; positions match because the adapter receives this
        // same list. Afterwards the exclusions and news counters and all item states are refreshed
        // and home is selected.
        slidingMenuItems = buildSlidingMenuItems();

        ListView listView = (ListView) findViewById(R.id.slidingMenuListView);

        /**
         * Nothing to build. Return
         */
        if ((listView == null) || (slidingMenuItems == null) || (slidingMenuItems.size() <= 0)) {
            // slidingMenuItems is already set when this returns early, so later menu updates still
            // change the in-memory items; only adapter notifications are skipped while the adapter
            // is null.
            return;
        }

        slidingMenuListView = listView;

        slidingMenuAdapter = new SlidingMenuAdapter(appContext, R.layout.sliding_menu_item, slidingMenuItems);
        listView.setAdapter(slidingMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                onSlidingMenuItemClick(slidingMenuItems.get(position));
            }
        });

        // Set home item as the initial item in the menu
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_HOME;


        // Update number of exclusions counter in sliding menu
        refreshExclusionsCounter();

        // Update number of news counter in sliding menu
        refreshNewsCounter();

        // Force a refresh of the sliding menu items
        refreshSlidingMenu();

        setSelectedMenuItem(SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_HOME);
    }

    private void registerDiagnosisReceiver() {
        // Registers LicenseUpdateListener for the diagnosis status and module-change actions on
        // the local broadcast manager; both trigger a full refreshSlidingMenu. It uses activity,
        // so it must run after onCreate assigns that field.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetra.diagnosis.Diagnosismanager.STATUS_UPDATED");
        intentFilter.addAction("com.syvetra.generic.MESSAGE_ANY_MODULE_CHANGED");

        licenseReceiver = new LicenseUpdateListener();
        LocalBroadcastManager.getInstance(activity).registerReceiver(licenseReceiver, intentFilter);

        licenseReceiverRegistered = true;

        Log.i(TAG,"Broadcast receiver registered for diagnosis updates");
    }

    private void unregisterDiagnosisReceiver() {
        // Each unregister method checks its flag first, so calling it twice, or without a prior
        // register, does nothing.
        if ( licenseReceiverRegistered ) {

            LocalBroadcastManager.getInstance(activity).unregisterReceiver(licenseReceiver);
            licenseReceiver = null;
            licenseReceiverRegistered = false;

            Log.i(TAG, "Unregistered receiver for diagnosis updates");
        }
    }

    private void unregisterDatabaseReceiver() {
        if ( databaseReceiverRegistered ) {
            // The database receiver was registered on the application context, so it is
            // unregistered there as well, not on the local broadcast manager.
            App.getAppContext().unregisterReceiver(databaseUpdateListener);
            databaseUpdateListener = null;
            databaseReceiverRegistered = false;

            Log.i(TAG, "Unregistered receiver for database changes");
        }
    }


    private void unregisterRssReceiver() {
        if ( rssReceiverRegistered ) {
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(rssUpdateListener);
            rssUpdateListener = null;
            rssReceiverRegistered = false;

            Log.i(TAG, "Unregistered receiver for rss changes");
        }
    }

    private void unregisterFeaturesReceiver() {
        if ( featuresReceiverRegistered ) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(featuresChangesReceiver);
            featuresChangesReceiver = null;
            featuresReceiverRegistered = false;

            Log.i(TAG, "Unregistered receiver for feature changes");
        }
    }


    private void registerDatabaseReceiver() {
        // A global registration on the application context, unlike the other three receivers. The
        // receiver is an inner class and holds a reference to this activity until onDestroy
        // unregisters it.
        IntentFilter updateDatabaseFilter = new IntentFilter();
        updateDatabaseFilter.addAction("com.syvetra.pandaav.eventlog.DATABASE_UPDATED");
        databaseUpdateListener = new DatabaseUpdateListener();
        App.getAppContext().registerReceiver(databaseUpdateListener, updateDatabaseFilter);
        databaseReceiverRegistered = true;

        Log.i(TAG, "Broadcast receiver registered for database changes");
    }


    private void registerRssReceiver() {
        // Guarded both by module availability and by the registered flag, so refreshSlidingMenu
        // can call it on every refresh without adding a second registration.
        if ( ModuleInit.getInstance().isAvailable() ) {
            if ( !rssReceiverRegistered ) {
                IntentFilter rssUpdateFilter = new IntentFilter();
                rssUpdateFilter.addAction("com.syvetra.rss.MESSAGE_RSS_ITEMS_CHANGED");

                rssUpdateListener = new RssUpdateListener();

                LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(rssUpdateListener,
                        rssUpdateFilter);
                rssReceiverRegistered = true;

                Log.i(TAG, "Broadcast receiver registered for rss changes");
            }
        }
    }

    private void registerFeaturesReceiver() {
        // The three actions update the antitheft item, update the support item, or call
        // forceDiagnosis; FeaturesChangesReceiver chooses between them.
        IntentFilter intentFilter  = new IntentFilter();

        /**
         * Intent to inform anyone of antitheft visibility changes
         */
        intentFilter.addAction("com.syvetra.antitheft.ANTITHEFT_FEATURE_VISIBILITY_CHANGED_INTENT");

        /**
         * Intent to inform anyone of support mode visibility changes
         */
        intentFilter.addAction("com.syvetra.support.SupportManager.SUPPORT_MODE_FEATURE_VISIBILITY_CHANGED_INTENT");

        /**
         * Intent to inform anyone of license changes
         */
        intentFilter.addAction(PRODUCT_LICENSE_CHANGE_ACTION);

        featuresChangesReceiver = new FeaturesChangesReceiver();

        LocalBroadcastManager.getInstance(activity).registerReceiver(featuresChangesReceiver, intentFilter);

        featuresReceiverRegistered = true;

        Log.i(TAG,"Broadcast receiver registered for diagnosis feature changes");
    }

    private void refreshNewsCounter() {
        int numberOfReads = 0;

        Log.i(TAG,"refreshNumberOfNewsOnMenu");

        if ( ModuleInit.getInstance().isAvailable() ) {
            RssCounters rssCounters = ModuleInit.getInstance().getCounters();

            Log.i(TAG,"counters total " + rssCounters.getTotal()
                    + " read " + rssCounters.getReads()
                    + " critical " + rssCounters.getCriticals());

            // Unread count is total minus read; e.g. 12 items with 9 read gives a badge of 3. A
            // result of 0 hides the badge while still storing 0 as the count. Nothing changes when
            // the RSS module is unavailable.
            numberOfReads = rssCounters.getTotal() - rssCounters.getReads();

            setMenuItemCounter(SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_RSSNEWS, (numberOfReads > 0), numberOfReads);

            if ( rssCounters.getCriticals() != 0 ) {
            }
        }
    }


    /**
     * Update the exclusions counter in the menu
     */
    private void refreshExclusionsCounter() {

        // Counts file plus package exclusions and shows the total as the badge of the exclusions
        // item, enabling the item only when the total is above zero; e.g. 2 file and 1 package
        // exclusions give 3. If the manager or either list is missing, the item keeps its previous
        // count and enabled state.
        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();

        if (!whiteMarkHelper.isAvailable(IdsWhiteMark.HAS_EXCLUSIONS)) {

            Log.d(TAG, "refreshNumberOfExclusionsOnMenu: Exclusions feature is disabled for the current product. Do nothing.");
            return;

        }


        int numberOfExclusions = 0;

        IExclusionsManagerEx manager = EngineFactory.getExclusionsManager(appContext);
        if ( manager == null ) {
            Log.e(TAG,"getNumberOfExclusions: Can't get exclusion manager!");
        } else {
            ArrayList<String> items = manager.getFileExclusions(false);
            if ( items == null ) {
                Log.w(TAG,"getNumberOfExclusions: Can't get the list of file exclusions!");
            } else {
                numberOfExclusions = items.size();

                items = manager.getPackageExclusions(false);
                if ( items == null ) {
                    Log.w(TAG,"getNumberOfExclusions: Can't get the list of package exclusions!");
                } else {
                    Integer total = numberOfExclusions + items.size();

                    setMenuItemCounter(SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EXCLUSIONS, (total > 0), total);
                    setMenuItemEnabled(SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EXCLUSIONS, (total > 0));
                }
            }
        }
    }

    private void refreshSlidingMenu() {
        // Recomputes every item's enabled flag, plus the status item's title and icon and the
        // antivirus badge, from the latest diagnosis result, white-mark visibility flags and
        // module managers, then notifies the adapter once. Runs during menu setup and on each
        // diagnosis or module-change broadcast. The exclusions and news branches also refresh
        // their counters, and the news branch may register its receiver.
        DiagnosisManager diagManager = DiagnosisManager.getInstance(appContext);

        DiagnosisManager.DiagnosisResult diagnosisResult = diagManager.getDiagnosisResult();

        WhiteMarkHelper helper = WhiteMarkHelper.getInstance();

        for (SlidingMenuItem item : slidingMenuItems) {
            if (item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_STATUS) {
                int res;
                // Threats are shown only when the status is ISSUES and threat details exist; any
                // other combination gives the OK state, title and icon.
                if ((diagnosisResult.status == DiagnosisManager.DiagnosisStatus.ISSUES) && (diagnosisResult.threatIssues != null)) {
                    item.globalState = SlidingMenuItem.GlobalItemState.SLIDING_MENU_GLOBAL_ITEM_THREATS;
                    item.iconRes = R.drawable.home_tile_status_attention;
                    res = R.string.sliding_menu_status_threats;
                } else {
                    item.globalState = SlidingMenuItem.GlobalItemState.SLIDING_MENU_GLOBAL_ITEM_OK;
                    item.iconRes = R.drawable.home_tile_status_ok;
                    res = R.string.sliding_menu_status_ok;
                }
                item.title = appContext.getResources().getString(res);
            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTIVIRUS ) {
                // The badge shows the threat count only when it is positive; e.g. 2 threats give a
                // badge of 2, and the antivirus item is then disabled by the rule below.
                if ((diagnosisResult.threatIssues != null) && (diagnosisResult.threatIssues.threatCount > 0)) {
                    item.notificationCount = diagnosisResult.threatIssues.threatCount;
                    item.hasNotification = true;
                } else {
                    item.notificationCount = 0;
                    item.hasNotification = false;
                }

                /**
                 * Enable the antivirus item on the sliding menu if:
                 *      1) The entry doesn't have issues AND
                 *      2) Antivirus feature is visible
                 */
                item.enabled = (((diagnosisResult.threatIssues == null) || (diagnosisResult.threatIssues.threatCount == 0))
                        && (ResidentMalwareProtectionManager.getInstance().isVisible()));

            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PRIVACY_AUDITOR ) {

                boolean isVisible = helper.isVisible(IdsWhiteMark.HAS_PRIVACY_AUDITOR);
                item.enabled = isVisible;

            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_TASK_KILLER) {

                boolean isVisible = helper.isVisible(IdsWhiteMark.HAS_TASK_KILLER);
                item.enabled = isVisible;

            } else if (item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTITHEFT) {

                boolean isVisible = AntitheftManager.getInstance().isVisible();
                item.enabled = isVisible;

            } else if (item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_MY_WATCH) {

                boolean isVisible = helper.isVisible(IdsWhiteMark.HAS_WEAR) && WearHelper.getInstance().isWearAppInstalled();
                item.enabled = isVisible;

            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SETTINGS ) {

                boolean isVisible = helper.isVisible(IdsWhiteMark.HAS_SETTINGS);
                item.enabled = isVisible;

            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EXCLUSIONS ) {

                if (helper.isVisible(IdsWhiteMark.HAS_EXCLUSIONS)) {
                    refreshExclusionsCounter();
                } else {
                    // When the white mark hides exclusions the item is disabled, and its previous
                    // counter is left as it was.
                    item.enabled = false;
                }

            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EVENTHISTORY ) {

                boolean isVisible = helper.isVisible(IdsWhiteMark.HAS_EVENT_HISTORY);
                item.enabled = isVisible;

            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PURCHASE) {

                boolean isVisible = helper.isVisible(IdsWhiteMark.HAS_BUY);
                item.enabled = isVisible;
            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_LICENSE) {

                boolean isVisible = helper.isVisible(IdsWhiteMark.HAS_LICENSE);
                item.enabled = isVisible;
            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ACCOUNT ) {
                item.enabled = com.syvetra.license.LicenseUtils.getInstance().hasMyAccount(App.getAppContext());
            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SUPPORT ) {

                boolean isVisible = helper.isVisible(IdsWhiteMark.HAS_SUPPORT);

                // In ADMINISTRATE mode the support item also needs an active support session; in
                // other modes only the visibility flag decides.
                boolean support = (helper.getIntValue(IdsWhiteMark.SUPPORT_MODE_TYPE) == WhiteMarkHelper.SUPPORT_MODE_TYPE.ADMINISTRATE.ordinal());

                if (support && (!SupportManager.isSupportActive())) {

                    isVisible = false;
                }
                item.enabled = isVisible;

            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ABOUT ) {
                boolean isVisible = helper.isVisible(IdsWhiteMark.HAS_ABOUT);
                item.enabled = isVisible;
            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_HOME ) {
                boolean isVisible = true;
                item.enabled = isVisible;
            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_RSSNEWS) {
                // Unlike buildSlidingMenuItems, which uses availability, the refresh enables the
                // news item from module visibility.
                boolean isVisible = ModuleInit.getInstance().isVisible();
                item.enabled = isVisible;

                /**
                 * Register the news receiver and refresh the news counter
                 */
                registerRssReceiver();

                refreshNewsCounter();
            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_APPLOCK) {
                boolean isVisible = LocksManager.getInstance().isVisible();
                item.enabled = isVisible;
            } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PHONECALLCONTROL) {
                boolean isVisible = CallBlockManager.getInstance().isVisible();
                item.enabled = isVisible;
            }
        }

        if ( slidingMenuAdapter != null ) {
            slidingMenuAdapter.notifyDataSetChanged();
        }
    }


    private void onSlidingMenuItemClick(SlidingMenuItem item) {

        // Dispatches a tapped item to its screen; the launch method sets currentMenuItem and the
        // call after it highlights that entry. The status item opens the event history at page 1
        // when it shows threats or an expired state, and goes home otherwise.
        if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_STATUS) {

            if ((item.globalState == SlidingMenuItem.GlobalItemState.SLIDING_MENU_GLOBAL_ITEM_THREATS) || (item.globalState == SlidingMenuItem.GlobalItemState.SLIDING_MENU_GLOBAL_ITEM_EXPIRED)) {
                launchEventHistory(1);
            } else {
                // showHome(true) also toggles the drawer, so tapping this item while the drawer is
                // open closes it.
                showHome(true);
            }

            setSelectedMenuItem(currentMenuItem);

        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTIVIRUS ) {
            launchAntivirus(null);

            setSelectedMenuItem(currentMenuItem);

        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_HOME ) {

            showHome(true);

            setSelectedMenuItem(currentMenuItem);

        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PRIVACY_AUDITOR) {

            showPermissionInfo(null);

            setSelectedMenuItem(currentMenuItem);
        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_TASK_KILLER) {

            showTaskKiller();
            setSelectedMenuItem(currentMenuItem);

        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTITHEFT) {

            launchAntitheft(true);

            setSelectedMenuItem(currentMenuItem);

        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SETTINGS ) {
            showSettings();
            setSelectedMenuItem(currentMenuItem);
        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EXCLUSIONS ) {
            showExclusions();
            setSelectedMenuItem(currentMenuItem);
        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EVENTHISTORY ) {
            launchEventHistory(0);
            setSelectedMenuItem(currentMenuItem);
        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PURCHASE ) {
            launchPurchase("Menu", null);
            setSelectedMenuItem(currentMenuItem);
        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_LICENSE) {
            launchLicenseFragment(false, null);

            setSelectedMenuItem(currentMenuItem);

        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ACCOUNT ) {

            boolean hasLicense = com.syvetra.license.LicenseUtils.getInstance().hasLicenseKey(getApplicationContext());
            boolean isRegisteredUser = com.syvetra.license.LicenseUtils.getInstance().isRegisteredUser(getApplicationContext());

            // A license key together with a registered user opens the account web page and leaves
            // the menu selection as it was. Otherwise the account fragment opens, with the
            // validation reminder shown when a key exists but the user is not registered.
            if ((hasLicense && isRegisteredUser)) {
                CommonUtils.launchUrl(getApplicationContext(), "MyAccount", null, null);

                if (MarketingAnalyticsManager.getInstance().isEnabled()) {
                    Bundle bundle = new Bundle();
                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "MyAccountWeb");
                    MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, bundle);
                }

            } else {
                showMyAccount(true, false, (hasLicense && !isRegisteredUser), null);
                currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ACCOUNT;

                setSelectedMenuItem(currentMenuItem);
            }
        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SUPPORT ) {

            launchAvailableSupportFragment();

            setSelectedMenuItem(currentMenuItem);

        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ABOUT ) {
            showAbout();
            setSelectedMenuItem(currentMenuItem);
        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_MY_WATCH ) {
            showMyWatch();
            setSelectedMenuItem(currentMenuItem);
        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_RSSNEWS ) {
            launchRssNews(null);
            setSelectedMenuItem(currentMenuItem);
        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_APPLOCK ) {
            showAppLock();
            setSelectedMenuItem(currentMenuItem);
        } else if ( item.itemId == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PHONECALLCONTROL) {
            showPhoneCallControl();
            setSelectedMenuItem(currentMenuItem);
        }
    }

    private void launchPurchase(String referral, Bundle params) {
        // The buy mode picks the shop: WEBBROWSER opens the web shop and keeps the current screen,
        // any other mode opens the in-app shop fragment. Either way the current entry is
        // re-highlighted here, so callers need not do it.
        if (ProductInfoUtils.getBuyMode(App.getAppContext()) == ProductInfoUtils.BuyMode.WEBBROWSER) {
            launchShopWeb(referral);
        } else {
            launchInAppPurchase(referral, params);
        }
        setSelectedMenuItem(currentMenuItem);
    }


    private void launchAntitheft(boolean addToStack) {
        // Launch Antitheft depending on mode
        WhiteMarkHelper.ANTITHEFT_MODE mode =  AntitheftManager.hasChangedCacheValues();
        if (mode == WhiteMarkHelper.ANTITHEFT_MODE.ADMINISTRATE) {
            Log.d(TAG, "launchAntitheftForProduct: launching administrate antitheft");
            launchAntitheftPCOP(addToStack);
        } else {
            Log.d(TAG, "launchAntitheftForProduct: launching no administrate antitheft");
            if (AntitheftActivationFragment.isPhotoAlertEnabled() && AntitheftManager.getInstance().isConfigEnabled() && AntitheftActivationFragment.isLocationEnabled() && AntitheftActivationFragment.isDeviceAdminActive()) {
                launchAntitheftFragment(addToStack);
            } else {
                launchAccountFragment(addToStack, false);
            }
        }
    }

    private void replaceFragment(Fragment fragment,  boolean addToBackStack) {
        // Always asks replaceFragmentWithStack to clear the back stack, so fragmentState keeps the
        // new instance.
        replaceFragmentWithStack(fragment, addToBackStack, true);
    }

    private void replaceFragmentWithStack(Fragment fragment,  boolean addToBackStack, boolean clearBackStack) {
        // Replaces the content container with the fragment, tagged by its class name, which is
        // also the back stack entry name; handleBackStackKeyBack finds the fragment again through
        // that tag. Earlier entries are popped before the commit, then the drawer is closed and
        // the home layout hidden. Any exception is logged and the method returns without
        // rethrowing.
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;

        try {
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainfragmentLayout, fragment, fragment.getClass().getName());

            // Adding current fragment to the list that is shown
            fragmentState.fragmentClassName = fragment.getClass().getName();

            if (clearBackStack) {
                fragmentState.fragment = fragment;
            } else {
                fragmentState.fragment = null;
            }

            // Pop all the fragments of the back stack
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            fragmentTransaction.addToBackStack(fragment.getClass().getName());
            fragmentTransaction.commit();

            if ( (drawerLayout != null) && (drawerMenuView != null) ) {
                // Close navigation drawer
                drawerLayout.closeDrawer(drawerMenuView);
            }


            // Hides the home tiles and shows the fragment container; setMainLayoutVisibility(true)
            // reverses it.
            setMainLayoutVisibility(false);
        } catch(Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Clears the back stack and go home
     */
    private void popToHome() {

        // Pops every back stack entry, unlike showHome, which pops only the top one, and shows the
        // home layout; the drawer is left as it is.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        setMainLayoutVisibility(true);

    }

    private void showHome(boolean toggleDrawer) {
        // Shows the home layout, pops only the top back stack entry, and toggles the drawer when
        // asked and one exists. Any exception finishes the activity.
        try {

            setMainLayoutVisibility(true);
            setActionBarTitle(ProductStrings.getInstance().getString(R.string.bar_title_home), true);

            getSupportFragmentManager().popBackStack();

            if ( (drawerLayout != null) && (drawerMenuView != null) && toggleDrawer ) {
                if (drawerLayout.isDrawerOpen(drawerMenuView)) {
                    drawerLayout.closeDrawer(drawerMenuView);
                } else {
                    drawerLayout.openDrawer(drawerMenuView);
                }
            }
            currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_HOME;
        } catch(Exception e) {
            finish();
        }
    }

    private void showAbout() {
        // Same pattern as the other show and launch methods: set the bar title, replace the
        // content fragment, then record the menu entry; callers highlight it afterwards.
        setActionBarTitleRes(R.string.bar_title_about, false);
        replaceFragment(new AboutFragment(), true);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ABOUT;
    }

    private void launchInAppPurchase(String referral, Bundle params) {

        // Arguments are attached only if they hold the referral or a non-empty notification
        // result; e.g. a null referral with null params leaves the fragment with no arguments. The
        // shop instance is kept in fragmentState so onActivityResult can hand it the purchase
        // result.
        setActionBarTitleRes(R.string.bar_title_inapp_purchase, false);
        ShopInAppFragment f = new ShopInAppFragment();
        f.onItemSelected(this);


        /**
         * Pass the referral used to purchase
         */
        boolean hasArguments = false;
        Bundle args = new Bundle();
        if (referral != null) {

            args.putString("com.syvetra.pandaav.inapp.PARAM_PURCHASE_REFERRAL", referral);

            hasArguments = true;
        }

        /**
         * Pass the notification result, if any
         */
        if (params != null) {
            String notification = params.getString("com.syvetra.pandaav.inapp.PARAM_NOTIFICATION_RESULT");
            if ((notification != null) && (notification.length() > 0)) {

                args.putString("com.syvetra.pandaav.inapp.PARAM_NOTIFICATION_RESULT", notification);

                hasArguments = true;
            }
        }

        if (hasArguments) {
            f.setArguments(args);
        }

        replaceFragmentWithStack(f, true, true);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PURCHASE;
    }

    private void showMyWatch() {
        setActionBarTitleRes(R.string.bar_title_event_my_watch, false);
        replaceFragment(new MyWatchFragment(), true);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_MY_WATCH;
    }

    private void launchRssNews(Bundle params) {
        setActionBarTitleRes(R.string.bar_title_rss_news, false);

        /**
         * Launch the news fragment
         */
        Fragment fragment = new RssFragment();
        // A null params bundle is accepted here, so a menu launch leaves the news fragment with no
        // arguments.
        fragment.setArguments(params);
        replaceFragment(fragment, true);

        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_RSSNEWS;
    }


    private void showAppLock() {
        setActionBarTitleRes(R.string.bar_title_applock, false);

        AppLockMainFragment fragment = new AppLockMainFragment();
        fragment.onItemSelected(this);

        replaceFragment(fragment, true);

        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_APPLOCK;
    }


    private void showPhoneCallControl() {
        setActionBarTitleRes(R.string.bar_title_phone_call_control, false);

        PhoneCallFragment fragment = new PhoneCallFragment();
        fragment.onItemSelected(this);

        replaceFragment(fragment, true);

        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PHONECALLCONTROL;
    }


    private void showSupportManaged() {
        setActionBarTitleRes(R.string.support_mode_screen_title, false);
        replaceFragment(new SupportManagedFragment(), true);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SUPPORT;
    }

    private void showPermissionInfo( PermissionListFragment.PermissionGroup groupToExpand) {

        // The group is stored as its enum name under the group-to-expand key; a null group opens
        // the list with nothing expanded.
        setActionBarTitleRes(R.string.bar_title_application_info, false);

        Fragment fragment =  new PermissionListFragment();

        // If the caller has sent a group to expand, then we store it in the arguments of the fragment
        if (groupToExpand != null) {
            Bundle b = new Bundle();

            b.putString("PermissionListFragment.GROUP_TO_EXPAND", groupToExpand.toString());
            fragment.setArguments(b);
        }

        replaceFragment(fragment, true);

        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PRIVACY_AUDITOR;
    }

    private void showTaskKiller() {

        setActionBarTitleRes(R.string.bar_title_process_manager, false);

        replaceFragment(new TaskKillerFragment(), true);

        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_TASK_KILLER;
    }


    private void launchAntitheftFragment(boolean addToStack) {

        setActionBarTitleRes(R.string.bar_title_antitheft, false);

        AntitheftFragment fragment = new AntitheftFragment();
        fragment.onItemSelected(this);

        replaceFragment(fragment, addToStack);

        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTITHEFT;
    }

    /**
     * Shows the motion alert fragment, or the motion alarm activity
     */
    private void showMotionAlert() {
        // When the null check passes and the showMotionAlertFragment setting is true, its default,
        // the motion alert fragment opens in place. Otherwise the alarm activity starts in
        // main-view mode, and its result reopens antitheft through onActivityResult.
        if (!CommonUtils.isAnyNull(new Object[]{this}) && settingsManager.getConfigBoolean(PreferenceKeys.showMotionAlertFragment, true)) {
            setActionBarTitleRes(R.string.bar_title_antitheft, false);
            FragmentAntitheftMotionAlert fragment = new FragmentAntitheftMotionAlert();
            fragment.onItemSelected(this);
            replaceFragment(fragment, true);
            currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTITHEFT;
        } else {
            Intent intent = new Intent(this, ActivityMotionAlertAlarm.class);
            Bundle extras = new Bundle();
            extras.putInt("DATA_TYPE_SHOW", ActivityMotionAlertAlarm.DisplayMode.SHOW_MAIN_VIEW.ordinal());
            intent.putExtras(extras);
            startActivityForResult(intent, RequestCodes.RequestCode.MainActivity_MotionAlarmActivity.ordinal());
        }
    }

    private void launchAntivirus(Bundle params) {

        // The scan fragment is committed first and receives its arguments afterwards. Only the
        // init status, scan result and stats are copied, and a missing int key reads as 0. A
        // failure while copying is logged and the partly filled bundle is still set; null params
        // give an empty bundle.
        setActionBarTitleRes(R.string.bar_title_antivirus, false);

        ScanFragment fragment = new ScanFragment();
        fragment.onItemSelected(this);

        replaceFragmentWithStack(fragment, true, true);

        Bundle args = new Bundle();

        if (params != null) {

            try {
                args.putInt(ScanFragment.ARG_INIT_STATUS, params.getInt(ScanFragment.ARG_INIT_STATUS));
                args.putInt(ScanFragment.ARG_SCAN_RESULT, params.getInt(ScanFragment.ARG_SCAN_RESULT));
                args.putParcelable(ScanFragment.ARG_SCAN_STATS, params.getParcelable(ScanFragment.ARG_SCAN_STATS));

            } catch(Exception e) {
                Log.exception(e);
            }
        }

        fragment.setArguments(args);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTIVIRUS;
    }

    private void showAntitheftSettings() {

        setActionBarTitleRes(R.string.bar_title_antitheft, false);

        MotionAlertFragment fragment = new MotionAlertFragment();
        fragment.onItemSelected(this);
        replaceFragment(fragment, true);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTITHEFT;
    }

    private void launchAntitheftPCOP(boolean addToStack) {

        setActionBarTitleRes(R.string.bar_title_antitheft, false);

        FragmentAntitheftPCOP fragment = new FragmentAntitheftPCOP();
        fragment.onItemSelected(this);
        replaceFragment(fragment, addToStack);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTITHEFT;
    }


 private void launchAccountFragment(boolean addToStack, boolean showNextStepNeeded) {
        // Opens the antitheft activation fragment with the next-step flag in its arguments;
        // launchAntitheft, its caller here, passes false.
        setActionBarTitleRes(R.string.bar_title_antitheft, false);
        AntitheftActivationFragment fragment = new AntitheftActivationFragment();

        Bundle b = new Bundle();

        b.putBoolean("FragmentAntitheftActivation.param.ShowNextStepNeeded", showNextStepNeeded);

        fragment.setArguments(b);


        fragment.onItemSelected(this);
        replaceFragment(fragment, addToStack);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTITHEFT;
    }

    private void showSettings() {
        setActionBarTitleRes(R.string.bar_title_item_settings, false);
        FragmentSettings fragment = new FragmentSettings();
        fragment.onItemSelected(this);
        replaceFragment(fragment, true);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SETTINGS;
    }

    private void launchShopWeb(String referral) {

        // Opens the web shop through the redirect builder and records in settings that the shop
        // was launched, then sends the feature-view analytics event when marketing analytics is
        // enabled.
        RedirectUrlBuilder.launchPurchase(this, referral);

        SettingsManager settingManager = new SettingsManager(App.getAppContext());
        settingManager.setConfigBool(PreferenceKeys.shopLaunched, true);

        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "ShopWeb");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, bundle);
        }
    }

    private void showExclusions() {
        setActionBarTitleRes(R.string.bar_title_exclusions, false);
        ExclusionsFragment fragment = new ExclusionsFragment();
        fragment.onItemSelected(this);
        replaceFragment(fragment, true);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EXCLUSIONS;
    }

    private void launchEventHistory(int page) {
        // The page index reaches the history fragment under "page"; callers pass 0 for the default
        // page and 1 for the page shown for threats or the action center result.
        setActionBarTitleRes(R.string.bar_title_event_history, false);

        // Launch the history log fragment
        Bundle extras = new Bundle();
        extras.putInt("page", page);


        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(extras);
        fragment.onItemSelected(this);
        replaceFragment(fragment, true);

        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EVENTHISTORY;
    }

    private void showMyAccount(boolean addToBackStack, boolean showPromo, boolean showValidationReminder,String  fragmentToShowWhenCreated) {
        // The fragment-to-show name is added only when non-empty. When the account screen
        // finishes, MY_ACCOUNT_FINISH reads a name from the result bundle to decide what to open
        // next.
        setActionBarTitleRes(R.string.bar_title_my_account, false);
        Bundle bundle = new Bundle();
        bundle.putBoolean("SHOW_PROMO", showPromo);
        bundle.putBoolean("SHOW_VALIDATION_REMINDER", showValidationReminder);

        if (fragmentToShowWhenCreated != null && fragmentToShowWhenCreated.length() > 0) {
            bundle.putString("FRAGMENT_TO_SHOW_WHEN_CREATED", fragmentToShowWhenCreated);
        }

        MyAccountMainFragment fragment = new MyAccountMainFragment();
        fragment.onItemSelected(this);
        fragment.setArguments(bundle);
        replaceFragment(fragment, addToBackStack);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ACCOUNT;
    }

    private void launchLicenseFragment(boolean forceActivation, Bundle extras) {
        // The forced-activation flag is put first and the extras merged over it, so an extras key
        // with the same name would replace the flag.
        setActionBarTitleRes(R.string.bar_title_license, false);
        LicenseMainFragment fragment = new LicenseMainFragment();
        Bundle args = new Bundle();
        args.putBoolean("FragmentLicenseMain.FORCE_SHOW_ACTIVATION", forceActivation);


        if (extras != null) {

            //Pass the params bundle to the fragment, as we might have params to pass to the next child fragment
            args.putAll(extras);

        }


        fragment.setArguments(args);
        fragment.onItemSelected(this);
        replaceFragment(fragment, !forceActivation);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_LICENSE;
    }

    private void launchSupportMode(WhiteMarkHelper.SUPPORT_MODE_TYPE type) {

        // The support mode is passed to the fragment by its enum name.
        setActionBarTitleRes(R.string.bar_title_contact, false);

        SupportModeFragment fragment = new SupportModeFragment();
        Bundle args = new Bundle();
        args.putString("FragmentSupportMode.SupportModeType", type.toString());
        fragment.setArguments(args);
        fragment.onItemSelected(this);
        replaceFragment(fragment, true);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SUPPORT;
    }


    private void showActionCenter() {
        // Shows the action center and disables the drawer indicator; the home button then returns
        // home through onOptionsItemSelected, and setMainLayoutVisibility(true) enables the
        // indicator again.
        setActionBarTitleRes(R.string.bar_title_action_center, false);
        FragmentActionCenter fragment = new FragmentActionCenter();
        fragment.onItemSelected(this);
        replaceFragment(fragment, false);
        actionCenterShown = true;

        // Disable the drawer indicator while the action center is shown
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }

    }

    /**
     * Applies the fonts to the whole window
     */
    private void applyWindowInsets() {
        FontManager.applyFonts(this,  (ViewGroup) getWindow().getDecorView());
    }


    /**
     * Applies the fonts to the given view
     */
    private void applyLayoutInsets(Context context, View rootView) {
        FontManager.applyFonts(context, rootView);
    }


    /**
     * Builds the custom action bar
     */
    private void setupActionBar() {

        // Installs the custom bar view with breadcrumb and logo; only phones get the drawer
        // indicator as home button. From Lollipop on, the transparent background is replaced by a
        // shadow drawable, and both content layouts get a top padding of the action bar height
        // less 9 pixels, e.g. a 168-px bar gives 159 px, so content starts just under the bar.
        Log.i("MainActivity", "setupActionBar");

        getSupportActionBar().setIcon(R.drawable.actionbar_appicon);

        if (!CommonUtils.isTablet(appContext) ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        }

        // Transparent action bar background
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        getSupportActionBar().setCustomView(createActionBarView());

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {

            getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(App.getAppContext(), R.drawable.action_bar_bottom_shadow));

            View mainactivityLayout = findViewById(R.id.mainActivityLayout);
            View mainfragmentLayout = findViewById(R.id.mainfragmentLayout);

            DisplayMetrics metrics = App.getAppContext().getResources().getDisplayMetrics();
            TypedValue tv = new TypedValue();
            App.getAppContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            int actionBarHeight = (int) tv.getDimension(metrics);
            Log.i(TAG, "setMainLayoutVisibility bar size px " + actionBarHeight);

            int topPadding = actionBarHeight - 9;
            mainactivityLayout.setPadding(0, topPadding, 0, 0);
            mainfragmentLayout.setPadding(0, topPadding, 0, 0);
        }

	}


    private View createActionBarView() {

        // Inflates the custom bar and keeps the breadcrumb and logo used by setActionBarTitle; the
        // breadcrumb starts invisible. The logo is recentered on every global layout pass of the
        // bar.
        actionBarView = getLayoutInflater().inflate(R.layout.action_bar_custon, null);

        breadcrumbView = (TextView) actionBarView.findViewById(R.id.breadcrumb);
        breadcrumbView.setVisibility(View.INVISIBLE);

        companyLogo = (ImageView) actionBarView.findViewById(R.id.company_logo);


        actionBarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width  = actionBarView.getWidth();
                int height = actionBarView.getHeight();

                Log.d(TAG, "getActionBarView onGlobalLayout size w " + width + " h " + height);

                int []pos = new int[2];

                actionBarView.getLocationOnScreen(pos);

                int xPosOfActionLayout = pos[0] ;

                Log.v(TAG, "getActionBarView location on screen x " + pos[0] + " y " + pos[1] );

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // Width of the icons at the right of the action bar layout
                int screenWidth = size.x;
                // Space to the right of the custom view, taken as the width of the action icons;
                // e.g. a 1080-px screen with the view at x=144 and 800 px wide leaves 136.
                int iconWidth = (screenWidth - width - xPosOfActionLayout);

                Log.v(TAG, "getActionBarView screen size w " + size.x + " h " + size.y);
                Log.v(TAG, "getActionBarView menuIconsWidth " + iconWidth);

                float translationX;
                // The logo shifts by half the difference between the right and left space; on
                // tablets the sliding menu width is added. With the numbers above and a 300-px
                // menu, (136 + 300 - 144) / 2 = 146; on a phone, (136 - 144) / 2 = -4.
                if (isLandscape) {
                    View menu = slidingMenuListView;
                    translationX = (iconWidth + (menu.getWidth() - xPosOfActionLayout)) / 2.0F;

                }  else {
                    translationX = (iconWidth - xPosOfActionLayout) / 2.0F;
                }

                Log.v(TAG, "getActionBarView translationX " + translationX);

                companyLogo.setTranslationX(translationX);
            }
        });


        return actionBarView;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true still lets the action bar deliver the home
        // button to onOptionsItemSelected.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button first closes an open action center by going home without toggling the
        // drawer; otherwise it toggles the drawer when one exists, so on tablets it does nothing.
        // The home event is always consumed.
        boolean ret = false;

        switch (item.getItemId()) {

            // Action bar "home" button
            case android.R.id.home:

                if (actionCenterShown) {
                    actionCenterShown = false;
                    showHome(false);
                } else {
                    if ((drawerLayout != null) && (drawerMenuView != null)) {
                        if (drawerLayout.isDrawerOpen(drawerMenuView)) {
                            // Close navigation drawer
                            drawerLayout.closeDrawer(drawerMenuView);
                        } else {
                            // Open navigation drawer
                            drawerLayout.openDrawer(drawerMenuView);
                        }
                    }
                }

                ret = true;
                break;

            default:

                ret = super.onOptionsItemSelected(item);
        }

        return ret;
	}


    /**
     * Creates a sharing {@link Intent}.
     *
     * @return The sharing intent.
     */
    private Intent createShareIntent() {
        // Builds a plain-text send intent with a fixed subject and message.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sample Antivirus for Android");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey, I'm using the new Sample Antivirus for Android!!");
        return shareIntent;
    }



    private boolean handleBackStackKeyBack(FragmentManager fragmentManager) {
        // Looks up the fragment of the top back stack entry by the entry name, which
        // replaceFragmentWithStack set to the class name used as tag, and returns its isReady()
        // when it implements FragmentLifecycle. True means the fragment keeps the back key and
        // onKeyUp does nothing more; any other case, or an exception, returns false.
        boolean ret = false;

        try {

            FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            if ( backEntry != null ) {

                Log.i(TAG, "entry name " +  backEntry.getName());
                Fragment af = fragmentManager.findFragmentByTag(backEntry.getName());
                if ( af != null ) {
                    if ( af instanceof FragmentLifecycle) {
                        FragmentLifecycle l = (FragmentLifecycle) af;
                        Log.i(TAG,"notifying onKeyBackPressed to listener");
                        ret = l.isReady();
                    }
                } else {
                    Log.i(TAG, "entry Fragment not found");
                }
            }
        } catch(Exception e) {
            Log.exception(e);
        }

        return ret;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Handles back on key up. With an empty back stack the base class handles it; otherwise a
        // fragment reporting ready keeps the event. On tablets back then finishes the activity; on
        // phones the motion alert screen returns to settings, and any other screen returns home,
        // showing the action center instead when one is pending. Any exception finishes the
        // activity and returns false.
        boolean ret = true;

        try {

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:

                    FragmentManager fragmentManager = getSupportFragmentManager();

                    int count = fragmentManager.getBackStackEntryCount();
                    if (count != 0) {

                        if (!handleBackStackKeyBack(fragmentManager)) {

                            if (isLandscape) {
                                finish();
                            } else {
                                if ((fragmentState != null) && (fragmentState.fragmentClassName != null) && (fragmentState.fragmentClassName.equals(MotionAlertFragment.class.getName()))) {
                                    showSettings();
                                } else {
                                    setMainLayoutVisibility(true);
                                    actionCenterShown = false;
                                    if (actionCenterPending) {
                                        forceDiagnosis();
                                        showActionCenter();
                                        actionCenterPending = false;
                                    } else {
                                        ret = super.onKeyUp(keyCode, event);
                                    }
                                }
                            }
                        }
                    } else {
                        ret = super.onKeyUp(keyCode, event);
                    }

                    break;

                default:
                    ret = super.onKeyUp(keyCode, event);

                    break;
            }
        } catch(Exception e) {
            finish();
            ret = false;
        }

        return ret;
    }


    private void setMainLayoutVisibility(boolean show) {

        // Switches between the home tiles layout and the fragment container, which are shown one
        // at a time. Showing home also resets the title and current item to home, enables the
        // drawer indicator, highlights home unless the drawer is open, and sends the home
        // analytics events. If either layout is missing, only the kept-fragment rule at the end
        // still runs.
        View mainactivityLayout = findViewById(R.id.mainActivityLayout);
        View mainfragmentLayout = findViewById(R.id.mainfragmentLayout);

        if ((mainactivityLayout == null) || (mainfragmentLayout == null)) {
            Log.e(TAG,"setMainLayoutVisibility: Can't get instance of mainactivity layout component");
        } else {
            mainactivityLayout.setVisibility((show ? View.VISIBLE : View.GONE));
            mainfragmentLayout.setVisibility((!show ? View.VISIBLE : View.GONE));

            if (show == true) {

                setActionBarTitle(ProductStrings.getInstance().getString(R.string.bar_title_home), true);

                currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_HOME;

                Analytics.sendScreenView("Home");


                if ( drawerLayout != null ) {

                    if (drawerToggle != null) {
                        drawerToggle.setDrawerIndicatorEnabled(true);
                    }

                    // drawerMenuView is set together with drawerLayout in setupNavigationDrawer,
                    // so it is present whenever this branch runs.
                    if (!drawerLayout.isDrawerOpen(drawerMenuView)) {
                        setSelectedMenuItem(currentMenuItem);
                    }
                } else if (isLandscape) {
                        setSelectedMenuItem(currentMenuItem);
                }

                if (MarketingAnalyticsManager.getInstance().isEnabled()) {
                    Bundle bundle = new Bundle();
                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "Home");
                    MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, bundle);
                }
            }
        }

        if (show && (fragmentState != null) && (fragmentState.fragmentClassName != null) &&
                (!fragmentState.fragmentClassName.equals(ShopInAppFragment.class.getName()))) {
            fragmentState.fragment = null;
        }
    }


    /******************************************************************************************
     *
     * Callbacks from fragments
     *
     ******************************************************************************************/

    @Override
    public void onClick(View v) {

    }

    /**
     * Callback of the fragments. It is used to navigate to global features of the application
     * @param result integer returned that contains the result of the fragment execution
     * @param bundle bundle of extras
     */
    @Override
    public void onFragmentResult(int result, Bundle bundle) {
        // Results are matched by FragmentResults ordinal and unmatched codes are ignored. While
        // paused, the result and bundle are only stored, replacing any earlier stored pair, and
        // onPostResume replays them.
        Log.i(TAG, "onFragmentResult");

        if ( inPause == true ) {
            Log.i(TAG, "onFragmentResult is inPause");
            /**
             * We are currently on pause. Save the parameters
             * and launch the event once we are resumed
             */
            pendingResultCode = result;
            pendingResultBundle = bundle;
        } else if (result == FragmentResults.FragmentResult.ACTIVATION_FINISH.ordinal()) {

            // Check if the app has to launch the shop
            boolean launchShop = bundle.getBoolean(FragmentResults.launchShop);
            // ACTIVATION_FINISH reads the bundle without a null check, so this result needs a
            // bundle. The shop flag wins; then an activated product with an account but no key
            // goes to the account screen, an unactivated product finishes the activity, and
            // otherwise the activation screen is popped and home, plus any pending action center,
            // is shown.
            if (launchShop) {
                // Launch the shop
                Log.d(TAG, "onFragmentResult: launching shop");
                launchPurchase("License", null);

            } else if (com.syvetra.license.LicenseUtils.getInstance().isActivated(this) && com.syvetra.license.LicenseUtils.getInstance().hasMyAccount(this) && !com.syvetra.license.LicenseUtils.getInstance().hasLicenseKey(this)) {
                // Launch the myaccount screen
                showMyAccount(false, true, false, null);

            } else if (!com.syvetra.license.LicenseUtils.getInstance().isActivated(this)) {
                // The product is not activated, leave the application
                finish();
            } else {
                getSupportFragmentManager().popBackStack();

                setMainLayoutVisibility(true);
                forceDiagnosis();
                if ( actionCenterPending ) {
                    showActionCenter();
                    actionCenterPending = false;
                }
            }
        } else if (result == FragmentResults.FragmentResult.MY_ACCOUNT_FINISH.ordinal()) {

            // Pops the account screen, then opens the screen named in the bundle: the support mode
            // and antitheft activation names map to their launchers, and any other name returns
            // home. Only the case with no name also shows a pending action center.
            getSupportFragmentManager().popBackStack();

            /**
             * Launch the fragment requested by the myaccount fragment, if any
             */
            String fragmentToShow = null;
            if (bundle != null) {
                fragmentToShow = bundle.getString(FragmentResults.fragmentToLaunchAfterwards);
            }
            if (fragmentToShow != null) {
                Log.d(TAG, "onFragmentResult: Account finished. We have to launch a fragment: " + fragmentToShow);
                if (fragmentToShow.equals(SupportModeFragment.class.getName())) {
                    launchAvailableSupportFragment();
                } else if (fragmentToShow.equals(AntitheftActivationFragment.class.getName())) {
                    launchAntitheft(false);
                } else {
                    setMainLayoutVisibility(true);
                }
            } else {
                setMainLayoutVisibility(true);
                if ( actionCenterPending ) {
                    showActionCenter();
                    actionCenterPending = false;
                }
            }


        } else if (result == FragmentResults.FragmentResult.MY_ACCOUNT_ERROR_SUPPORT.ordinal()) {

            getSupportFragmentManager().popBackStack();


            launchAvailableSupportFragment();

        } else if (result == FragmentResults.FragmentResult.ACTION_CENTER_FINISH.ordinal()) {

            getSupportFragmentManager().popBackStack();

            setMainLayoutVisibility(true);

        } else if (result == FragmentResults.FragmentResult.ANTITHEFT_NO_ACCOUNT.ordinal()) {
            // Checking if the myaccount is activated
            if (com.syvetra.license.LicenseUtils.getInstance().isActivated(this) && com.syvetra.license.LicenseUtils.getInstance().hasMyAccount(this) && !com.syvetra.license.LicenseUtils.getInstance().hasLicenseKey(this)) {
                // Launch the myaccount screen
                showMyAccount(false, true, false, AntitheftActivationFragment.class.getName());
            }
        } else if (result == FragmentResults.FragmentResult.ANTITHEFT_ACTIVE_OK.ordinal()) {

            // ACTIVE_OK reopens antitheft passing true, while THERE_ARE_ISSUES and LAUNCH_WIZARD
            // pass false; only LAUNCH_WIZARD re-highlights the menu entry afterwards.
            launchAntitheft(true);

        } else if (result == FragmentResults.FragmentResult.ANTITHEFT_THERE_ARE_ISSUES.ordinal()) {

            launchAntitheft(false);

        } else if (result == FragmentResults.FragmentResult.ANTITHEFT_LAUNCH_WIZARD.ordinal()) {

            launchAntitheft(false);

            setSelectedMenuItem(currentMenuItem);


        } else if (result == FragmentResults.FragmentResult.ANTITHEFT_CANCELLED.ordinal()) {

            /**
             * The wizard has been cancelled. Go back home
             */
            getSupportFragmentManager().popBackStack();
            setMainLayoutVisibility(true);

        } else if (result == FragmentResults.FragmentResult.LAUNCH_ACTION_CENTER.ordinal()) {
            // The action center result opens the event history at page 1, the same page the status
            // menu item uses for threats.
            launchEventHistory(1);
            setSelectedMenuItem(currentMenuItem);
        } else if (result == FragmentResults.FragmentResult.EVENT_HISTORY.ordinal()) {

            launchEventHistory(0);
            setSelectedMenuItem(currentMenuItem);

        } else if (result == FragmentResults.FragmentResult.ANTITHEFT_MOTION_ALERT_SHOW.ordinal()) {

            showMotionAlert();

        } else if (result == FragmentResults.FragmentResult.ANTITHEFT_MOTION_ALERT_SETTINGS_SHOW.ordinal()) {

            showAntitheftSettings();

        } else if (result == FragmentResults.FragmentResult.LAUNCH_ACTIVATION.ordinal()) {

            launchLicenseFragment(true, null);

            setSelectedMenuItem(currentMenuItem);

        } else if (result == FragmentResults.FragmentResult.SUPPORT_MODE_FINISH.ordinal() || result == FragmentResults.FragmentResult.SUPPORT_MODE_REPRODUCE.ordinal()) {
            getSupportFragmentManager().popBackStack();

            setMainLayoutVisibility(true);
        } else if (result == FragmentResults.FragmentResult.CONTACT_LAUNCH_SUPPORT_MODE.ordinal()) {
            WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();
            if (!whiteMarkHelper.isAvailable(IdsWhiteMark.HAS_SUPPORT)) {

                Log.d(TAG, "onFragmentResult: Support feature is disabled!");

            } else {
                getSupportFragmentManager().popBackStack();
                // The white-mark value is used as an index into the SUPPORT_MODE_TYPE values, so
                // it must be a valid ordinal of that enum or the lookup throws.
                WhiteMarkHelper.SUPPORT_MODE_TYPE type = WhiteMarkHelper.SUPPORT_MODE_TYPE.values()[whiteMarkHelper.getIntValue(IdsWhiteMark.SUPPORT_MODE_TYPE)];
                launchSupportMode(type);
            }
        } else if (result == FragmentResults.FragmentResult.INAPP_SHOP_RESULT.ordinal()) {

            Log.d(TAG, "onFragmentResult: INAPP shop has finished");
            // Returns home first; the web shop then opens with referral "Menu" only when the
            // bundle carries the launch-shop flag.
            getSupportFragmentManager().popBackStack();
            setMainLayoutVisibility(true);

            /**
             * We detected that the user wanted to launch the extended browser shop
             */
            if (bundle != null) {
                boolean launchShopWeb = bundle.getBoolean(FragmentResults.launchShop);
                Log.d(TAG, "onFragmentResult: have to launch online shop: " + launchShopWeb);
                if (launchShopWeb) {
                    launchShopWeb("Menu");
                }
            }
        } else if (result == FragmentResults.FragmentResult.ANTITHEFT_FINISH.ordinal()) {
            Log.d(TAG, "onFragmentResult: Antitheft has finished");
            getSupportFragmentManager().popBackStack();
            setMainLayoutVisibility(true);

            /**
             * We detected that the user wanted to launch the shop
             */
            if (bundle != null) {
                boolean launchShop = bundle.getBoolean(FragmentResults.launchShop);
                Log.d(TAG, "onFragmentResult: have to launch shop: " + launchShop);
                if (launchShop) {
                    // The referral comes from the bundle and may be null; launchInAppPurchase then
                    // leaves it out of the arguments, and the web path passes it on as is.
                    String referral = bundle.getString(FragmentResults.launchShopReferral);
                    launchPurchase(referral, null);
                }
            }
        } else if (result == FragmentResults.FragmentResult.SETTINGS_FINISH.ordinal()) {
            Log.d(TAG, "onFragmentResult: Settings has finished");
            getSupportFragmentManager().popBackStack();
            setMainLayoutVisibility(true);

            /**
             * We detected that the user wanted to launch the purchase screen
             */
            if (bundle != null) {
                boolean launchShop = bundle.getBoolean(FragmentResults.launchShop);
                Log.d(TAG, "onFragmentResult: have to launch shop: " + launchShop);
                if (launchShop) {
                    String referral = bundle.getString(FragmentResults.launchShopReferral);
                    launchPurchase(referral, null);
                }
            }
        } else if (result == FragmentResults.FragmentResult.LAUNCH_SCAN_SCANNING.ordinal()) {

            Bundle newBundle = new Bundle();
            // Asks the scan fragment to start an analysis at once by passing the START_ANALYSIS
            // ordinal as its init status.
            newBundle.putInt(ScanFragment.ARG_INIT_STATUS, ScanFragment.ScreenMode.START_ANALYSIS.ordinal());

            launchAntivirus(newBundle);

        } else  if (result == FragmentResults.FragmentResult.LAUNCH_SCAN.ordinal()) {
            launchAntivirus(null);
        }  else  if (result == FragmentResults.FragmentResult.APP_TRACKING.ordinal()) {

            showPermissionInfo(PermissionListFragment.PermissionGroup.eGroupTrackLocation);

        } else  if (result == FragmentResults.FragmentResult.PROCESS_LIST.ordinal()) {

            showTaskKiller();

        } else  if (result == FragmentResults.FragmentResult.LAUNCH_APP_LOCK.ordinal()) {

            showAppLock();

        } else  if (result == FragmentResults.FragmentResult.HOME.ordinal()) {

            // HOME clears the whole back stack instead of popping one entry.
            popToHome();

        } else if (result == FragmentResults.FragmentResult.APP_LOCK_FINISH.ordinal() || result == FragmentResults.FragmentResult.PHONE_CALL_CONTROL_FINISH.ordinal()) {
            Log.d(TAG, "onFragmentResult: Applock has finished");
            getSupportFragmentManager().popBackStack();
            setMainLayoutVisibility(true);

            /**
             * We detected that the user wanted to launch the shop
             */
            if (bundle != null) {
                boolean launchShop = bundle.getBoolean(FragmentResults.launchShop);
                Log.d(TAG, "onFragmentResult: have to launch shop: " + launchShop);
                if (launchShop) {
                    String referral = bundle.getString(FragmentResults.launchShopReferral);
                    launchPurchase(referral, null);
                }
            }
        }
    }

    private void launchContactFragment(ContactFragment.ContactDisplayMode contactDisplayMode) {

        // The contact display mode is passed by its enum name; both contact modes use the support
        // menu entry.
        setActionBarTitleRes(R.string.bar_title_contact, false);
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putString("FragmentContact.DisplayModeKeyParam", contactDisplayMode.toString());
        fragment.setArguments(args);
        fragment.onItemSelected(this);
        replaceFragment(fragment, true);
        currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SUPPORT;

    }

    public void doInstallationTasks() {
        /**
         * Force first time application execution to perform a sigfile update
         */

        SettingsManager settingsManager = new SettingsManager(this);
        // Use default false, so the first execution tasks are done if the setting can't be read
        boolean firstExecutionDone = settingsManager.getConfigBoolean(PreferenceKeys.firstExecutionDone, false);
        boolean forceUpdateOnCreation = settingsManager.getConfigBoolean(PreferenceKeys.forceUpdateOnCreation, false);

        if (!firstExecutionDone) {

            Log.d(TAG, "doInstallationTasks. Doing first execution tasks");
            addDefaultSettings();

            doFirstUpdateInBackground();

            String installer = PackageUtils.getInstallerPackageName(PackageUtils.getPackageManager(), App.getAppContext().getPackageName());

            Analytics.sendEvent("Installations_Control", "New_Install", (installer != null ? installer : "null"));
            Analytics.sendEvent(Analytics.TrackerType.INSTALL_EVENTS_TRACKER, "Installations_Control", "New_Install", (installer != null ? installer : "null"));

            // Store that the first execution is done
            settingsManager.setConfigBool(PreferenceKeys.firstExecutionDone, true);

            showDrawerTutorial = true;

        } else if (forceUpdateOnCreation == true) {

            Log.d(TAG, "doInstallationTasks. Forcing update");

            /**
             * Reset the forced update flag
             */
            MainActivity.launchAccountOrLicense(false);

            /**
             * Force an update of the virus signature file
             */
            doFirstUpdateInBackground();
        }
    }

    @Override
    public List<EventItem> getPendingItems() {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG,"onActivityResultCalled requestCode " + requestCode + " resultCode " + resultCode);

        if ( requestCode == RequestCodes.RequestCode.MainActivity_EulaDisplayCode.ordinal() ) {
            // Any result other than 1000 is treated as acceptance and stored, including a
            // cancelled activity.
            if ( resultCode == 1000 ) {
                Log.d(TAG,"onActivityResultCalled: EULA rejected.");

                finish();
            } else {
                // The EULA has been accepted
                Log.d(TAG,"onActivityResultCalled: EULA accepted.");

                //Since Eula is accepted->store it
                SettingsManager settingsManager = new SettingsManager(this);
                settingsManager.setConfigBool(PreferenceKeys.eulaAccepted, true);
            }
        } else if ( requestCode == RequestCodes.RequestCode.MainActivity_CancelScanRequestCode.ordinal() ) {

        } else  if ( requestCode == RequestCodes.RequestCode.MainActivity_WelcomeActivity.ordinal() ) {

            // Results 1002 and 1003 queue the antitheft or contact screen. showFragmentOnResume is
            // set back to true for every result, undoing checkLicenseStatus, so onResume opens the
            // queued screen.
            if ( resultCode == 1000 ) {

                /**
                 * We want to exit the application
                 */
                exitRequested = true;
                finish();
            } else if ( resultCode == 1002 ) {
                /**
                 * Launch Antitheft fragment, or antitheft setup wizard
                 */
                this.showType = ShowType.ANTITHEFT;
            } else if ( resultCode == 1003 ) {
                this.showType = ShowType.CONTACT;
            }
            showFragmentOnResume = true;

        } else if ( requestCode == RequestCodes.RequestCode.MainActivity_InAppPurchase.ordinal() ) {
            /**
             * Close the navigation drawer
             */
            if ( (drawerLayout != null) && (drawerMenuView != null) ) {

                drawerLayout.closeDrawer(drawerMenuView);
            }

        } else if (requestCode == PLAY_SERVICES_REQUEST_CODE) {

            /**
             * Google Play Services are not available. Finish the application
             */
            finish();

        } else if (requestCode == RequestCodes.RequestCode.MainActivity_IntegrationWizardActivityRequestCode.ordinal()) {
            if (resultCode == 1000) {
                /**
                 * The integration wizard has finished but the user wants to leave application. We have to finish with the main activity
                 */
                exitRequested = true;
                finish();
            }

        } else if (requestCode == RequestCodes.RequestCode.MainActivity_MotionAlarmActivity.ordinal()) {

            /**
             * Motion alarm activity has finished
             */
            launchAntitheft(false);

        } else if (requestCode == 21249) {
            /**
             * Forward the shop purchase result to the in-app shop fragment
             */
            Log.d(TAG, "onActivityResult: Shop purchase request code received");
            // The purchase result reaches the shop only while fragmentState still names the shop
            // class; setMainLayoutVisibility keeps the shop instance, so this also works after
            // returning home.
            if ((fragmentState != null) && (fragmentState.fragmentClassName != null) && (fragmentState.fragmentClassName.equals(ShopInAppFragment.class.getName()))) {
                ShopInAppFragment fragment = (ShopInAppFragment) fragmentState.fragment;
                fragment.onFragmentActivityResult(requestCode, resultCode, data);
            } else {
                Log.e(TAG,"onActivityResult: Current fragment is not the inapp shop. Do nothing.");
            }
        }
    }


    private void addDefaultSettings() {
        // Inserts one event of type 4, stamped with the current time in seconds, into the event
        // log; it runs only on the first execution.
        EventDao eventProvider = EventLogProvider.getInstance(appContext);
        EventItem item = new EventRecord();
        item.setType(4);
        item.setTime(CommonUtils.getCurrentTimeSeconds());
        eventProvider.insertEvent(item);
    }


    private void setSelectedMenuItem(SlidingMenuItem.SlidingMenuItemId selectedId) {
        // Marks the item with the given id as selected and clears all others; a null id or one
        // absent from the list clears every item. slidingMenuItems must already be built.
        for(SlidingMenuItem item: slidingMenuItems) {
            if ( item.itemId == selectedId ) {
                item.selected = true;
            } else {
                item.selected = false;
            }
        }

        if ( slidingMenuAdapter != null ) {
            slidingMenuAdapter.notifyDataSetChanged();
        }
    }

    public static void launchAccountOrLicense(boolean launch) {

        // Stores the forceUpdateOnCreation setting; when true, the next doInstallationTasks on a
        // later run starts a signature update and sets it back to false.
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
        settingsManager.setConfigBool(PreferenceKeys.forceUpdateOnCreation, launch);
    }

    /**
     * Launches the update check of the signature file, holding a wakelock
     */
    private void doFirstUpdateInBackground() {
        // Needs both update permission and a wake lock manager, or nothing starts. The wake lock
        // stays held after a successful start; only a false return from startUpdateCheck releases
        // it here.
        Log.i(TAG, "doFirstUpdateInBackground");

        if (UpdateManager.canUpdate()) {

            UpdateManager updateManager = UpdateManager.getInstance(App.getAppContext());

            WakeLockManager wakelockManager = WakeLockManager.getInstance(App.getAppContext());
            if (wakelockManager != null) {
                wakelockManager.acquireWakeLock();

                Log.i(TAG, "Wakelock acquired");

                if (!updateManager.startUpdateCheck(App.getAppContext())) {

                    // Error evaluating intent. Releasing wakelock
                    wakelockManager.releaseWakeLock();
                    Log.i(TAG, " Error calling updateSigfilesIntent. Wakelock released");
                }
            }
        }
        Log.i(TAG, "doFirstUpdateInBackground after run");
    }


    private void showNavigationDrawerTutorial() {

        // Opens the drawer once as a hint; on tablets there is no drawer, so only a warning is
        // logged.
        if ( (drawerLayout != null) && (drawerMenuView != null) ) {

            drawerLayout.openDrawer(drawerMenuView);
        } else {
            Log.w(TAG, "showNavigationDrawerTutorial: no Navigation Drawer!");
        }

    }

    private void showIntegrationWizard(Intent intent) {
        // Starts the wizard for result with clear-top and single-top flags, passing the launching
        // intent's data URI as a string extra when there is one.
        Log.d(TAG, "showIntegrationWizard: Launching PCOP integration wizard");
        Intent wizardIntent = new Intent(this, IntegrationWizardActivity.class);
        wizardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (intent != null) {
            // Pass the data uri to the wizard, if any
            if ((intent != null) && (intent.getData() != null)) {

                Uri uri = intent.getData();

                Bundle extras = new Bundle();
                extras.putString("WIZARD_INTENT_PARAM_URI", uri.toString());

                wizardIntent.putExtras(extras);
            }
        }

        startActivityForResult(wizardIntent, RequestCodes.RequestCode.MainActivity_IntegrationWizardActivityRequestCode.ordinal());
    }


    /**
     * Shows the welcome screen or the account fragment depending on the license state
     */
    private void checkLicenseStatus() {

        // The welcome activity opens when the product is not activated, or when it is activated,
        // expired, the white mark shows welcome on expiry and auto activation is pending.
        // Otherwise an account without a license key opens the account screen. Both paths clear
        // showFragmentOnResume so onResume opens nothing over them.
        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();

        if (!com.syvetra.license.LicenseUtils.getInstance().isActivated(this) || (com.syvetra.license.LicenseUtils.getInstance().isActivated(this) && com.syvetra.license.LicenseUtils.getInstance().isExpired(this) && whiteMarkHelper.getBooleanValue(IdsWhiteMark.SHOW_WELCOME_WHEN_EXPIRED) && com.syvetra.license.LicenseUtils.getInstance().isPendingAutoActivation())) {

            // Product not activated, or expired and the white mark asks to show the welcome screen
            Log.i(TAG, "CheckLicenseStatus: product not activated or expired (user code configured = " + com.syvetra.license.LicenseUtils.getInstance().isPendingAutoActivation() + ")");
            showFragmentOnResume = false;

            startActivityForResult(new Intent(this, WelcomeActivity.class), RequestCodes.RequestCode.MainActivity_WelcomeActivity.ordinal());

        } else if (com.syvetra.license.LicenseUtils.getInstance().hasMyAccount(this) && !com.syvetra.license.LicenseUtils.getInstance().hasLicenseKey(this)) {

            Log.i(TAG, "CheckLicenseStatus: myaccount is not activated");


            // The user has an account that is not activated. Show the account fragment
            showFragmentOnResume = false;

            showMyAccount(false, true, false, null);
            currentMenuItem = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ACCOUNT;
        }
    }

    @Override
    protected void onDestroy() {

        // Releases what onCreate set up: flushes analytics, releases the tiles manager,
        // unregisters all four receivers through their flag-guarded methods, and marks the tiles
        // as scrolled unless the user asked to exit.
        Log.i(TAG,"OnDestroy");

        // Reset the first creation flag, so the license state is checked again on the next creation
        firstCreation = true;

        /**
         * Flush the pending analytics events
         */
        MarketingAnalyticsManager.getInstance().flush();

        if (tilesManager != null) {
            tilesManager.release();
        }

        unregisterDatabaseReceiver();

        unregisterRssReceiver();

        unregisterDiagnosisReceiver();

        unregisterFeaturesReceiver();

        disableBlinkingArrows();

        super.onDestroy();
    }


    public void forceDiagnosis() {

    }

    /** Check the device to make sure it has the Google Play Services APK. */
    private boolean checkPlayServices() {

        // Returns true only for SUCCESS. A recoverable error shows a non-cancelable dialog whose
        // result comes back with PLAY_SERVICES_REQUEST_CODE and finishes the activity; an
        // unrecoverable one is only logged. In both cases onCreate skips its setup.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getAppContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                Log.i(TAG, "Google Play Services not available but error is recoverable");


                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_REQUEST_CODE);

                dialog.setCancelable(false);

                dialog.show();
            } else {
                Log.i(TAG, "checkPlayServices this device is not supported.");
            }
            return false;
        }

        Log.i(TAG, "Google Play Services available" );

        return true;
    }



    @Override
    public void onStart() {
        Log.i(TAG,"onStart");

        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.i(TAG,"onStop");

        super.onStop();
    }

    public class DatabaseUpdateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the exclusions counter when the event log reports a database update; any
            // other action is logged and ignored.
            Log.i(TAG,"DatabaseUpdateListener onReceive");

            String action = intent.getAction();

            if ( action.equals("com.syvetra.pandaav.eventlog.DATABASE_UPDATED") ) {
                refreshExclusionsCounter();
            } else {
                Log.i(TAG,"invalid event");
            }
        }
    }


    public class RssUpdateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the unread news badge on each RSS items-changed broadcast; other actions
            // are logged and ignored.
            Log.i(TAG,"RssUpdateListener onReceive");

            String action = intent.getAction();

            if ( action.equals("com.syvetra.rss.MESSAGE_RSS_ITEMS_CHANGED") ) {
                refreshNewsCounter();
            } else {
                Log.i(TAG,"invalid event");
            }
        }
    }


    public class LicenseUpdateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both diagnosis status and module-change broadcasts rebuild the whole menu state
            // through refreshSlidingMenu.
            Log.i(TAG,"LicenseUpdateListener onReceive");

            String action = intent.getAction();

            if ( action.equals("com.syvetra.diagnosis.Diagnosismanager.STATUS_UPDATED") ||
                 action.equals("com.syvetra.generic.MESSAGE_ANY_MODULE_CHANGED") ){

                Log.i(TAG,"IntentListener " + action + ". Refresh sliding menu");

                /** Refresh the sliding bar */
                refreshSlidingMenu();
            } else {
                Log.i(TAG,"LicenseUpdateListener: invalid event");
            }
        }
    }

    public class FeaturesChangesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates single items without a full refresh: antitheft follows the manager's
            // visibility, and support is enabled only when a session is active, the feature is
            // visible and the mode is ADMINISTRATE. refreshSlidingMenu applies a wider support
            // rule, where other modes depend only on visibility.
            Log.i(TAG,"FeaturesChangesReceiver onReceive");

            String action = intent.getAction();

            if ( action.equals("com.syvetra.antitheft.ANTITHEFT_FEATURE_VISIBILITY_CHANGED_INTENT") ) {

                Log.i(TAG,"FeaturesChangesReceiver Receive change in antitheft visibility");

                // Update main menu when visibility of antitheft feature changes
                setMenuItemEnabled(SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTITHEFT, AntitheftManager.getInstance().isVisible());

            } else if ( action.equals("com.syvetra.support.SupportManager.SUPPORT_MODE_FEATURE_VISIBILITY_CHANGED_INTENT") ) {

                Log.i(TAG,"FeaturesChangesReceiver Receive change in support mode visibility");

                // Update main menu when visibility of support mode feature changes
                WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();

                boolean isVisible = SupportManager.isSupportActive() && whiteMarkHelper.isVisible(IdsWhiteMark.HAS_SUPPORT) && whiteMarkHelper.getIntValue(IdsWhiteMark.SUPPORT_MODE_TYPE) == WhiteMarkHelper.SUPPORT_MODE_TYPE.ADMINISTRATE.ordinal();

                setMenuItemEnabled(SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SUPPORT, isVisible);

            } else if ( action.equals(PRODUCT_LICENSE_CHANGE_ACTION) ){

                Log.i(TAG,"FeaturesChangesReceiver Receive change in the license value. Forcing diagnosis.");

                forceDiagnosis();
            } else {
                Log.i(TAG,"FeaturesChangesReceiver: unknown action");
            }
        }
    }


    /**
     * Changes only the first item with the id, then notifies the adapter; an id not in the list
     * changes nothing.
     */
    private void setMenuItemEnabled(SlidingMenuItem.SlidingMenuItemId itemId, boolean enabled) {
        for(SlidingMenuItem item: slidingMenuItems) {
            if ( item.itemId == itemId ) {
                item.enabled = enabled;
                break;
            }
        }

        if ( slidingMenuAdapter != null ) {
            slidingMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the badge flag and count on the first item with the id and notifies the adapter;
     * callers decide the flag, e.g. count above zero.
     */
    private void setMenuItemCounter(SlidingMenuItem.SlidingMenuItemId itemId, boolean hasNotification, int notificationCount) {
        for(SlidingMenuItem item: slidingMenuItems) {
            if ( item.itemId == itemId ) {
                item.hasNotification = hasNotification;
                item.notificationCount = notificationCount;
                break;
            }
        }

        if ( slidingMenuAdapter != null ) {
            slidingMenuAdapter.notifyDataSetChanged();
        }

    }

    private ArrayList<SlidingMenuItem> buildSlidingMenuItems() {

        // Creates the entries in display order: status, home, antivirus, privacy auditor, task
        // killer, antitheft, app lock, call control, watch, settings, exclusions, history,
        // purchase, license, account, news, support and about. Each starts unselected with enabled
        // taken from its white-mark flag or module manager, and refreshSlidingMenu recomputes
        // them. The order fixes the tap positions used in setupSlidingMenu.
        ArrayList<SlidingMenuItem> list = new ArrayList<SlidingMenuItem>();

        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();

        // Status
        SlidingMenuItem item0 = new SlidingMenuItem();
        item0.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_STATUS;
        item0.title =  getString(R.string.sliding_menu_header_antivirus);
        item0.iconRes = R.drawable.menu_status_ok;
        item0.selected = false;
        item0.enabled = true;

        list.add(item0);

        // Home
        SlidingMenuItem item00 = new SlidingMenuItem();
        item00.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_HOME;
        item00.title =  getString(R.string.sliding_menu_header_home);
        item00.iconRes = R.drawable.menu_home;
        item00.selected = false;
        item00.enabled = true;

        list.add(item00);


        // Antivirus
        SlidingMenuItem item1 = new SlidingMenuItem();
        item1.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTIVIRUS;
        item1.title = getString(R.string.sliding_menu_header_antivirus);
        item1.iconRes = R.drawable.menu_antivirus;
        item1.selected = false;
        item1.enabled = ResidentMalwareProtectionManager.getInstance().isVisible();

        list.add(item1);

        // Privacy auditor
        SlidingMenuItem item2 = new SlidingMenuItem();
        item2.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PRIVACY_AUDITOR;
        item2.title = getString(R.string.sliding_menu_item_appInfo);
        item2.iconRes = R.drawable.menu_appinfo;
        item2.selected = false;
        item2.enabled = whiteMarkHelper.isVisible(IdsWhiteMark.HAS_PRIVACY_AUDITOR);

        list.add(item2);

        // Task killer
        SlidingMenuItem item3 = new SlidingMenuItem();
        item3.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_TASK_KILLER;
        item3.title = getString(R.string.sliding_menu_item_processes);
        item3.iconRes = R.drawable.menu_processes;
        item3.selected = false;
        item3.enabled =  whiteMarkHelper.isVisible(IdsWhiteMark.HAS_TASK_KILLER);

        list.add(item3);

        // Anti theft
        SlidingMenuItem item4 = new SlidingMenuItem();
        item4.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ANTITHEFT;
        item4.title = getString(R.string.sliding_menu_item_antitheft);
        item4.iconRes = R.drawable.menu_antitheft;
        item4.selected = false;
        item4.enabled = AntitheftManager.getInstance().isVisible();

        list.add(item4);


        // Application Lock
        SlidingMenuItem item42 = new SlidingMenuItem();
        item42.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_APPLOCK;
        item42.title = getString(R.string.sliding_menu_item_applock);
        item42.iconRes = R.drawable.menu_applock;
        item42.selected = false;
        item42.enabled = LocksManager.getInstance().isVisible();

        list.add(item42);


        // Phone Call Control
        SlidingMenuItem item420 = new SlidingMenuItem();
        item420.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PHONECALLCONTROL;
        item420.title = getString(R.string.sliding_menu_item_phone_call_control);
        item420.iconRes = R.drawable.ico_phone_control_nobackground;
        item420.selected = false;
        item420.enabled = CallBlockManager.getInstance().isVisible();

        list.add(item420);

        // Wear
        SlidingMenuItem item5 = new SlidingMenuItem();
        item5.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_MY_WATCH;
        item5.title = getString(R.string.sliding_menu_item_my_watch);
        item5.iconRes = R.drawable.menu_watch;
        item5.selected = false;
        item5.enabled = whiteMarkHelper.isVisible(IdsWhiteMark.HAS_WEAR) && WearHelper.getInstance().isWearAppInstalled();

        list.add(item5);

        // Settings
        SlidingMenuItem item6 = new SlidingMenuItem();
        item6.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SETTINGS;
        item6.title = getString(R.string.sliding_menu_item_settings);
        item6.iconRes = R.drawable.menu_settings;
        item6.selected = false;
        item6.enabled = whiteMarkHelper.isVisible(IdsWhiteMark.HAS_SETTINGS);

        list.add(item6);

        // Exclusions
        SlidingMenuItem item7 = new SlidingMenuItem();
        item7.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EXCLUSIONS;
        item7.title = getString(R.string.sliding_menu_item_exclusions);
        item7.iconRes = R.drawable.menu_exclusions;
        item7.selected = false;
        item7.enabled =  whiteMarkHelper.isVisible(IdsWhiteMark.HAS_EXCLUSIONS);

        list.add(item7);

        // Event history
        SlidingMenuItem item8 = new SlidingMenuItem();
        item8.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EVENTHISTORY;
        item8.title = getString(R.string.sliding_menu_item_event_history);
        item8.iconRes = R.drawable.menu_historic;
        item8.selected = false;
        item8.enabled =   whiteMarkHelper.isVisible(IdsWhiteMark.HAS_EVENT_HISTORY);

        list.add(item8);

        // Purchase
        SlidingMenuItem item9 = new SlidingMenuItem();
        item9.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PURCHASE;
        item9.title = getString(R.string.sliding_menu_item_purchase);
        item9.iconRes = R.drawable.menu_purchase;
        item9.selected = false;
        item9.enabled = whiteMarkHelper.isVisible(IdsWhiteMark.HAS_BUY);

        list.add(item9);

        // License
        SlidingMenuItem item10 = new SlidingMenuItem();
        item10.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_LICENSE;
        item10.title = getString(R.string.sliding_menu_item_license);
        item10.iconRes = R.drawable.menu_license;
        item10.selected = false;
        item10.enabled = whiteMarkHelper.isVisible(IdsWhiteMark.HAS_LICENSE);

        list.add(item10);

        // Account
        SlidingMenuItem accountItem = new SlidingMenuItem();
        accountItem.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ACCOUNT;
        accountItem.title =  getString(R.string.sliding_menu_header_account);
        accountItem.iconRes = R.drawable.menu_account;
        accountItem.selected = false;
        accountItem.enabled = com.syvetra.license.LicenseUtils.getInstance().hasMyAccount(App.getAppContext());

        list.add(accountItem);

        // RSS News
        SlidingMenuItem rssItem = new SlidingMenuItem();
        rssItem.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_RSSNEWS;
        rssItem.title = getString(R.string.sliding_menu_header_news_rss);
        rssItem.iconRes = R.drawable.menu_news;
        rssItem.selected = false;
        // The initial state uses isAvailable, while refreshSlidingMenu later uses isVisible.
        rssItem.enabled = ModuleInit.getInstance().isAvailable();

        list.add(rssItem);


        //Support
        SlidingMenuItem item11 = new SlidingMenuItem();
        item11.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SUPPORT;

        boolean isVisible = whiteMarkHelper.isVisible(IdsWhiteMark.HAS_SUPPORT);
        boolean support = (whiteMarkHelper.getIntValue(IdsWhiteMark.SUPPORT_MODE_TYPE) == WhiteMarkHelper.SUPPORT_MODE_TYPE.ADMINISTRATE.ordinal());

        // ADMINISTRATE mode labels the entry as support mode and disables it while no support
        // session is active; other modes label it contact. Both use the same icon.
        if (support) {
            item11.title = getString(R.string.support_mode_screen_title);
            item11.iconRes = R.drawable.menu_support_mode;
            if (!SupportManager.isSupportActive()) {
                isVisible = false;
            }
        } else {
            item11.title =  getString(R.string.sliding_menu_item_contact);
            item11.iconRes = R.drawable.menu_support_mode;
        }

        item11.selected = false;
        item11.enabled = isVisible;

        list.add(item11);


        // About
        SlidingMenuItem item12 = new SlidingMenuItem();
        item12.itemId = SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ABOUT;
        item12.title =  getString(R.string.sliding_menu_item_about);
        item12.iconRes = R.drawable.menu_about;
        item12.selected = false;
        item12.enabled = whiteMarkHelper.isVisible(IdsWhiteMark.HAS_ABOUT);

        list.add(item12);

        return list;
    }

    @Override
    public void onItemChangeCallback(String id, Object oldValue, Object newValue) {
        // Registered by setBlinkingArrows; stops the blink once the scrolled-tiles setting turns
        // true and ignores other ids.
        if ( id.equals(PreferenceKeys.userScrolledMainTiles)
                && settingsManager.getConfigBoolean(PreferenceKeys.userScrolledMainTiles, false) ) {
            setBlinkingArrows(false);
        }
    }

    private void disableBlinkingArrows() {
        // Called from onDestroy: unless the user asked to exit, it stores the scrolled-tiles
        // setting as true, so the arrows do not blink in later sessions.
        if ( (!exitRequested) && (!settingsManager.getConfigBoolean(PreferenceKeys.userScrolledMainTiles, false)) ) {
            Log.i(TAG, "disabled blinking arrows");
            settingsManager.setConfigBool(PreferenceKeys.userScrolledMainTiles, true);
        }
    }

    private void setBlinkingArrows(boolean linking) {

        // Starting needs the scrolled-tiles setting false and the arrow views from initTiles, and
        // registers this activity as a listener for that setting on each start. Stopping clears
        // the animations only when a blink was started.
        boolean blinkArrows = (!settingsManager.getConfigBoolean(PreferenceKeys.userScrolledMainTiles, false));

        if ( linking ) {

            if (blinkArrows ) {
                    Animation blink = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.anim_blink);
                    leftArrow.startAnimation(blink);
                    rightArrow.startAnimation(blink);

                    arrowsBlinking = true;

                    settingsManager.addListener(PreferenceKeys.userScrolledMainTiles, this);
            }

        } else {
            if ( arrowsBlinking ) {
                leftArrow.clearAnimation();
                rightArrow.clearAnimation();
                arrowsBlinking = false;
            }
        }
    }


    private void initTiles() {

        // Looks up the tiles list, both backgrounds, the scroll mark and the arrow views, and sets
        // up the tiles manager once, calling its onPause before setup.
        tilesListView = (ListView) findViewById(R.id.listview_tiles);
        backgroundImage = (ImageView) findViewById(R.id.main_background_normal);
        blurredBackgroundImage = (ImageView) findViewById(R.id.main_background_blurred);
        scrollMarkView = findViewById(R.id.mainActivityScrollMarkView);
        leftArrow = (ImageView)  findViewById(R.id.home_tile_left_arrow);
        rightArrow = (ImageView)  findViewById(R.id.home_tile_right_arrow);

        // The HomeTilesManager is created once per activity and released in onDestroy.
        if ( tilesManager == null ) {
            tilesManager = new HomeTilesManager();
            tilesManager.onPause();
            tilesManager.setup(this, tilesListView, backgroundImage, blurredBackgroundImage, scrollMarkView);
        }
    }

    /**
     * Launches the license activation
     */
    @Override
    public void fixLicense() {
        // Opens the forced license activation screen.
        launchLicenseFragment(true, null);
        // Re-highlights the license entry that launchLicenseFragment has just made current.
        setSelectedMenuItem(currentMenuItem);
    }

    /**
     * Launch corresponding contact fragment depending on the whitemark preferences
     */
    private void launchAvailableSupportFragment() {

        // Opens nothing while the support feature is unavailable. The two contact modes open the
        // contact fragment in the matching display mode, ADMINISTRATE opens the managed support
        // screen, and any other mode opens nothing.
        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();

        if (!whiteMarkHelper.isAvailable(IdsWhiteMark.HAS_SUPPORT)) {

            Log.d(TAG, "launchAvailableSupportFragment: Support feature is disabled!");

        } else {

            // Same index rule as in onFragmentResult: the white-mark value must be a valid
            // SUPPORT_MODE_TYPE ordinal, or this throws before any screen opens.
            WhiteMarkHelper.SUPPORT_MODE_TYPE type = WhiteMarkHelper.SUPPORT_MODE_TYPE.values()[whiteMarkHelper.getIntValue(IdsWhiteMark.SUPPORT_MODE_TYPE)];
            if (type == WhiteMarkHelper.SUPPORT_MODE_TYPE.SALESFORCE) {

                launchContactFragment(ContactFragment.ContactDisplayMode.DISPLAY_CONTACT_SALESFORCE);

            }  else if (type == WhiteMarkHelper.SUPPORT_MODE_TYPE.EMAIL) {

                launchContactFragment(ContactFragment.ContactDisplayMode.DISPLAY_CONTACT_EMAIL);

            } else if (type == WhiteMarkHelper.SUPPORT_MODE_TYPE.ADMINISTRATE) {

                Log.d(TAG, "launchAvailableSupportFragment: support mode: ADMINISTRATE");
                showSupportManaged();
            }
        }

    }


    private  void setActionBarTitle(String title, boolean isHome) {
        // Tablets always show both breadcrumb and logo; phones show the logo only on home and the
        // breadcrumb only elsewhere. createActionBarView must have run first, since it sets both
        // views.
        Log.i(TAG,"setActionBarTitle isHome " + isHome);

        breadcrumbView.setText(title);

        if (isLandscape) {
            breadcrumbView.setVisibility(View.VISIBLE);
            companyLogo.setVisibility(View.VISIBLE);
        } else {
            breadcrumbView.setVisibility((isHome ? View.INVISIBLE : View.VISIBLE));
            companyLogo.setVisibility((!isHome ? View.INVISIBLE : View.VISIBLE));
        }
    }


    private  void setActionBarTitleRes(int titleId, boolean isHome) {
        setActionBarTitle(App.getAppContext().getString(titleId), isHome);
    }

}
