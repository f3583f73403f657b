/*
 * Shows the device's position on a Google map with three feature rows below it: motion alert,
 * theft alert and watch anchor. On each resume it loads the map once, requests a fresh location,
 * rebuilds the rows from the feature managers and registers a local receiver for anchor changes;
 * it unregisters that receiver on pause. Location callbacks go through a Handler that redraws the
 * map and clears the loading flag. That flag hides the options menu while a request is pending.
 * Navigation requests go to the FragmentResultCallback set in onItemSelected, as an ordinal plus a
 * Bundle.
 */
package com.syvetra.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.DialogFragmentActivity;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.wear.WearHelper;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

/**
 * Main anti-theft screen: a map with the device position and rows for motion alert, theft alert
 * and watch anchor. Results go back through the FragmentResultCallback received in onItemSelected.
 */
public class AntitheftFragment extends Fragment implements LocationListener, OnMapReadyCallback, ItemCallback {

    /**
     * Public request code other components can use to identify this screen; the shown code does
     * not read it.
     */
    public static final int REQUEST_CODE = 1031;

    private static final String TAG = "FragmentAntitheft";


    /**
     * Distinct Message.what values, so handleMessage can tell a delivered location from a failed
     * request.
     */
    private static final int MSG_LOCATION_FOUND = 0xC0000001;
    private static final int MSG_LOCATION_ERROR = 0xC0000002;
    private static final int MESSAGE_TOKEN = 0x0AA00001;


    private View rootView = null;
    private Context context = null;

    private GoogleMap map = null;
    private Location currentLocation = null;
    /**
     * Set only through onItemSelected; while it is null, finishWithAction sends nothing and row
     * taps that navigate have no effect.
     */
    private FragmentResultCallback navigationHandler = null;

    private MenuItem pinpointMenuItem = null;

    /**
     * Becomes false when loadMap starts and true once either location message is handled, whether
     * it succeeded or failed.
     */
    private boolean locationLoaded = false;
    /**
     * While true, onCreateOptionsMenu inflates no menu and pinpointDevice returns at once, so only
     * one location request runs from the UI at a time.
     */
    private boolean loading = false;

    private View theftAlertButton;
    private TextView theftAlertTitle;
    private TextView theftAlertDescription;
    private SwitchCompat theftAlertSwitch;

    private View mapCoverLayout;
    private ScrollView buttonsScroll;

    private View theftAlertProLayout;
    private View theftAlertArrow;

    private ImageView theftAlertImage;


    private SettingsManager settingsManager = null;

    private View anchorToWatchButton;
    private TextView anchorToWatchTitle;
    private TextView anchorToWatchDescription;
    private SwitchCompat anchorToWatchSwitch;
    private View anchorToWatchProLayout;
    private View anchorToWatchArrow;

    private ImageView anchorToWatchImage;

    private AnchorReceiver anchorReceiver;

    private DeviceLocationManager locationManager = null;

    private boolean receiverRegistered = false;

    private View errorLayout;
    private View mapDisabledView;

    private SupportMapFragment mapFragment;
    private View mainContainer;

    private View motionAlertButton;
    private ImageView motionAlertImage;
    private View motionAlertProLayout;
    private View motionAlertArrow;
    private TextView motionAlertTitle;
    private TextView motionAlertDescription;

    /**
     * Built with the default constructor, so messages run on the looper of the thread that creates
     * the fragment. UI work from location callbacks therefore happens there, whichever thread
     * delivers them.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                // On success the map is redrawn first and loading is cleared after. The activity
                // then rebuilds the options menu, which brings back the pinpoint item hidden
                // during the request.
                if (message.what == MSG_LOCATION_FOUND) {
                    showCurrentLocation();

                    locationLoaded = true;
                    if (loading) {
                        setLoading(false);
                    }
                    // The options menu has changed. Ask the framework to refresh it.
                    FragmentActivity activity = getActivity();
                    if(activity != null) {
                        activity.supportInvalidateOptionsMenu();
                    }
                } else if (message.what == MSG_LOCATION_ERROR) {
                    // Failure still ends the loading state and refreshes the menu, so the user can
                    // try again with the pinpoint item.
                    CommonUtils.showToast(context, getResources().getString(R.string.antitheft_map_cant_get_device_location));
                    locationLoaded = true;
                    if (loading) {
                        setLoading(false);
                    }
                    FragmentActivity activity = getActivity();
                    if(activity != null) {
                        activity.supportInvalidateOptionsMenu();
                    }
                }
            }
            catch(Exception e) {
                Log.exception(e);
            }
        }
    };

    public AntitheftFragment() {

    }

    /**
     * Only inflates the layout and records analytics. Views are looked up later in setupViews, and
     * the map is attached in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The application context is kept so toasts and map markers do not hold a reference to the
        // activity after it is gone.
        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.fragment_antitheft,
            container, false);


        settingsManager = new SettingsManager(App.getAppContext());

        // This fragment has its own options menu
        setHasOptionsMenu(true);

        applyViewStyle(App.getAppContext(), rootView);

        // Sends the feature view event and the anti-theft-active user property only when marketing
        // analytics is turned on.
        if(MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle params = new Bundle();
            params.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "Anti-theft");
            params.putBoolean(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_ACTIVE.getLabel(), true);
            MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_ACTIVE.getLabel(), true);
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, params);
        }

        return rootView;
    }

    /*
    * Called when the view of this fragment is destroyed. Clears the loading state.
    * */
    @Override
    public void onDestroyView() {
        if (loading) {
            setLoading(false);
        }
        super.onDestroyView();
    }

    /**
     * The map lives in a child fragment. On recreation the child manager may already hold one
     * under R.id.map, so it is reused and a second one is not added.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mapFragment).commit();
        }
    }

    /**
     * The order matters: loadMap needs mapFragment from onActivityCreated, and updateFeatureStates
     * styles the views that setupViews has just looked up.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadMap();
        setupViews();
        updateFeatureStates();
        toggleAnchorReceiver(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so anchor broadcasts only reach the switch
        // while the fragment is in the foreground.
        toggleAnchorReceiver(false);
    }


    /*
    * Start map loading process
    * */
    private void loadMap() {
        // Runs only while no GoogleMap has been delivered. Later resumes keep the existing map and
        // do not start a new location request.
        if (map == null) {
            locationLoaded = false;
            setLoading(true);

            Log.i(TAG, "onResume: Loading map");

            // The map arrives later in onMapReady. The location request runs at the same time, and
            // whichever finishes second does the final draw.
            mapFragment.getMapAsync(this);

            // Request the location
            Log.i(TAG, "onResume: Getting location Async");
            requestLocation();
        }
    }

    /*
    * Displays current location in the map
    * */
    private void showCurrentLocation() {

        // Happens when the map becomes ready before any location has arrived; onMapReady has
        // already drawn the stored position in that case.
        if (currentLocation == null) {
            Log.e(TAG, "setupCurrentLocation: No current location available");
            return;
        }

        // If a location arrives before the map, this draw is skipped. onMapReady calls this method
        // again once the map exists.
        if (map != null) {
            MapUtils.clearMap(map);
            MapUtils.showLocation(currentLocation, map, context, true);
            MapUtils.animateToLocation(currentLocation, map);
        }
    }

    /**
     * Makes a new DeviceLocationManager and returns its location only when the result code is Ok;
     * any other code gives null.
     */
    private Location getLastLocation() {
        Location ret = null;
        DeviceLocationManager deviceLocation = new DeviceLocationManager();

        LocateResult locationResult = deviceLocation.getLocation();
        if (locationResult.result == ResultCode.Ok) {
            ret = locationResult.location;
        }

        return ret;
    }

    /**
     * One manager is created lazily and reused for later pinpoint requests. If the async request
     * cannot start, the error message is posted at once, so the loading state still ends.
     */
    private void requestLocation() {
        // Create the location manager on first use
        if(locationManager == null) {
            locationManager = new DeviceLocationManager();
        }

        if(locationManager != null) {
            if(!locationManager.requestLocationAsync(this)) {
                // There was a problem getting the location
                // Send the error message
                handler.sendEmptyMessage(MSG_LOCATION_ERROR);
            }
        }
    }

    /*
    * Inflate the menu
    * */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When loading, no items are added, so the pinpoint action is not shown until
        // setLoading(false) rebuilds the menu.
        if (!loading) {
            inflater.inflate(R.menu.fragment_antitheft_menu, menu);
            pinpointMenuItem = menu.findItem(R.id.menu_pinpointme);
            pinpointMenuItem.setVisible(true);
        }
    }

    /*
    * Handle menu item selection
    * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the pinpoint item is handled here; any other id goes to the superclass, which
        // decides the return value.
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.menu_pinpointme:
                pinpointDevice();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /*
    * Sends a request to pinpoint the device
    * */
    private synchronized void pinpointDevice() {
        // Returns without a toast if a request is already pending, so repeated taps do not queue
        // more requests.
        if (loading) {
            return;
        }

        // Loading is set before the request, because requestLocation may post MSG_LOCATION_ERROR
        // straight away, and that handler clears loading only if it is already set.
        setLoading(true);

        requestLocation();

        CommonUtils.showToast(context, getResources().getString(R.string.antitheft_map_getting_location_msg));
    }

    /**
     * Runs on every resume, so the view lookups, switch listeners and the layout listener are set
     * up again each time from the current feature and settings state.
     */
    private void setupViews() {
        rootView.findViewById(R.id.antitheft_my_devices_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendEvent("AntiTheft","Website_Antitheft", "Antitheft");
                CommonUtils.launchUrl(context, "Antitheft", null, null);
            }
        });

        // The listener reads mapCoverLayout and buttonsScroll when it fires. Both are assigned
        // further down in this method, before the next layout pass happens.
        mainContainer = rootView.findViewById(R.id.mainContainer);
        /*
        * After the first layout, if the map and the buttons fit in the container, the map takes
        * the free space. The listener removes itself afterwards.
        * */
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Example: map cover 400 px plus button content 500 px minus a 1000 px container
                // gives -100, so everything fits. The map then gets weight 1 and the buttons wrap
                // their content, replacing the 0.4/0.6 or 0.5/0.5 split set below.
                int heightDiff = mapCoverLayout.getHeight() + buttonsScroll.getChildAt(0).getHeight() - mainContainer.getHeight();
                if(heightDiff <= 0) {
                    // The content can fit in the screen
                    // The map takes the free space and the buttons wrap their content
                    mapCoverLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                    buttonsScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
                }
                // removeOnGlobalLayoutListener exists from API 16; older releases only offer
                // removeGlobalOnLayoutListener, which does the same thing.
                if (Build.VERSION.SDK_INT >= 16) {
                    mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Find the views. This views have to be member variables because the state changes at runtime
        // and their visual properties have to be changed after they have been created
        motionAlertImage = (ImageView)rootView.findViewById(R.id.antitheft_motion_alert_button_image);
        motionAlertProLayout = rootView.findViewById(R.id.antitheft_motion_alert_button_pro_layout);
        motionAlertArrow = rootView.findViewById(R.id.antitheft_motion_alert_image_arrow);
        motionAlertTitle = (TextView)rootView.findViewById(R.id.antitheft_motion_alert_button_title_text);
        motionAlertDescription = (TextView)rootView.findViewById(R.id.antitheft_motion_alert_button_descript_text);
        motionAlertButton = rootView.findViewById(R.id.antitheft_motion_alert_button);

        // Get the whitemark settings
        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();
        // Whether the row is shown comes from the module's visibility; whether it is usable or
        // offered for purchase is decided later in updateFeatureStates.
        boolean motionAlertVisible = MotionAlertModule.getInstance().isVisible();
        motionAlertButton.setVisibility(motionAlertVisible ? View.VISIBLE : View.GONE);

        theftAlertButton = rootView.findViewById(R.id.antitheft_theft_alert_button);
        theftAlertSwitch = (SwitchCompat)rootView.findViewById(R.id.antitheft_theft_alert_main_view_check_theft_alert);
        theftAlertProLayout = rootView.findViewById(R.id.antitheft_theft_alert_button_pro_layout);
        theftAlertArrow = rootView.findViewById(R.id.antitheft_theft_alert_image_arrow);
        theftAlertImage = (ImageView)rootView.findViewById(R.id.antitheft_theft_alert_image);
        theftAlertTitle = (TextView)rootView.findViewById(R.id.antitheft_theft_alert_text_title);
        theftAlertDescription = (TextView)rootView.findViewById(R.id.antitheft_theft_alert_text_descript);

        // The switch is synced to the stored state first. On the first pass no listener is
        // attached yet, so this sync does not write back to PhotoAlertManager.
        theftAlertSwitch.setChecked(PhotoAlertManager.getInstance().isEnabled());
        // Each change is written straight to PhotoAlertManager. Row taps in updateFeatureStates
        // toggle the switch, so they also end up here.
        theftAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PhotoAlertManager.getInstance().setEnabled(theftAlertSwitch.isChecked());
            }
        });

        boolean theftAlertVisible = PhotoAlertManager.getInstance().isVisible();
        theftAlertButton.setVisibility(theftAlertVisible? View.VISIBLE : View.GONE);

        anchorToWatchButton = rootView.findViewById(R.id.antitheft_anchor_to_my_watch_button);
        anchorToWatchTitle = (TextView)rootView.findViewById(R.id.antitheft_anchor_to_my_watch_text_title);
        anchorToWatchDescription = (TextView)rootView.findViewById(R.id.antitheft_anchor_to_my_watch_text_descript);
        anchorToWatchSwitch = (SwitchCompat)rootView.findViewById(R.id.antitheft_anchor_to_my_watch_main_view_check);
        anchorToWatchProLayout = rootView.findViewById(R.id.antitheft_anchor_to_my_watch_button_pro_layout);
        anchorToWatchArrow = rootView.findViewById(R.id.antitheft_anchor_to_my_watch_image_arrow);
        anchorToWatchImage = (ImageView)rootView.findViewById(R.id.antitheft_anchor_to_my_watch_image);

        // Starts from the stored anchor preference, default false, and not from the watch's live
        // state.
        anchorToWatchSwitch.setChecked(settingsManager.getConfigBoolean(PreferenceKeys.wearAtAnchoredToWearable, false));
        // Turning the anchor on requires a connected watch. Turning it off always goes through to
        // AntitheftManager and analytics.
        anchorToWatchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean deviceOnAnchor = anchorToWatchSwitch.isChecked();
                if (deviceOnAnchor) {
                    // The device is on Anchor
                    // Check the watch connection
                    WearHelper wearHelper = WearHelper.getInstance();
                    if(wearHelper.isConnected()) {
                        AntitheftManager.setAnchorEnabled(anchorToWatchSwitch.isChecked());
                        Analytics.sendEvent("Wear", "Anchor_from_handheld", "ON");
                    }
                    else {
                        // Puts the switch back to unchecked. This fires the listener again with
                        // the switch off, which runs the else branch: the anchor is set disabled
                        // and the OFF event is sent, before the no-watch dialog opens.
                        anchorToWatchSwitch.setChecked(anchorToWatchSwitch.isChecked() ? false : true);

                        Intent intent = new Intent(App.getAppContext(), DialogFragmentActivity.class);
                        intent.putExtra("dialogType", "NoWatchDetectedDialog");
                        startActivity(intent);
                    }
                }
                else {
                    AntitheftManager.setAnchorEnabled(anchorToWatchSwitch.isChecked());
                    Analytics.sendEvent("Wear", "Anchor_from_handheld", "OFF");
                }
            }
        });

        // "Anchor to my watch" option should be displayed only if the wear anchor feature is visible
        // and the wear app is installed
       boolean anchorToWearVisible = (whiteMarkHelper.isVisible(IdsWhiteMark.HAS_WEAR_ANCHOR))
                && (WearHelper.getInstance().isWearAppInstalled());
        // Both conditions must hold: the whitemark must make the wear anchor visible, and the wear
        // app must be installed.
        anchorToWatchButton.setVisibility( anchorToWearVisible? View.VISIBLE : View.GONE);

        View mapIssueLayout = rootView.findViewById(R.id.at_map_issue_layout);
        errorLayout = rootView.findViewById(R.id.antiteheft_main_view_error_layout);
        mapDisabledView = rootView.findViewById(R.id.antitheft_main_view_map_disabled);
        mapCoverLayout = rootView.findViewById(R.id.frame_cover_map_layout);
        buttonsScroll = (ScrollView)rootView.findViewById(R.id.antitheft_main_view_buttons_scroll);

        // The full map layout needs both device admin and location services on; if either is off,
        // the error layout is shown.
        boolean deviceAdminEnabled = AntitheftActivationFragment.isDeviceAdminActive();
        boolean gpsEnabled = AntitheftActivationFragment.isLocationEnabled();

        // Map 40% and buttons 60% by weight. The layout listener above may change this once the
        // first layout shows that everything fits.
        if (deviceAdminEnabled && gpsEnabled) {
            // The error layout will be hidden
            errorLayout.setVisibility(View.GONE);
            // Hide the map disabled view
            mapDisabledView.setVisibility(View.GONE);
            // There is not error layout.
            // All will be assigned to the map and the buttons grid
            mapCoverLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.4f));
            buttonsScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.6f));
        }
        else {
            errorLayout.setVisibility(View.VISIBLE);
            // Show the map disabled View.
            // This view prevents to press on the map when it is displayed
            mapDisabledView.setVisibility(View.VISIBLE);


            // Space shared between the map and the buttons
            mapCoverLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
            buttonsScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
            // The issue row returns ANTITHEFT_THERE_ARE_ISSUES to the navigation handler without
            // opening the shop.
            mapIssueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithAction(FragmentResults.FragmentResult.ANTITHEFT_THERE_ARE_ISSUES, false, null);
                }
            });
        }
    }


    /**
     * Each row has three states, checked in this order. If the feature is available, it is fully
     * styled and usable. If it is only purchasable, it is greyed out with the pro badge and a tap
     * opens the shop with a referral. Otherwise the row is disabled and has no action.
     */
    private void updateFeatureStates() {
        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();

        // Motion alert and theft alert come from their own managers. The anchor comes from the
        // whitemark and also needs the wear app installed, both to count as suggested and to count
        // as enabled.
        boolean motionAlertSuggested = MotionAlertModule.getInstance().isPurchasable();
        boolean motionAlertEnabled = MotionAlertModule.getInstance().isAvailable();
        boolean theftAlertSuggested = PhotoAlertManager.getInstance().isPurchasable();
        boolean theftAlertEnabled = PhotoAlertManager.getInstance().isAvailable();
        boolean anchorSuggested = whiteMarkHelper.isPurchasable(IdsWhiteMark.HAS_WEAR_ANCHOR) &&
                (WearHelper.getInstance().isWearAppInstalled());
        boolean anchorEnabled = whiteMarkHelper.isAvailable(IdsWhiteMark.HAS_WEAR_ANCHOR) &&
                (WearHelper.getInstance().isWearAppInstalled());

        // An available motion alert shows the arrow and opens its own screen. It has no switch,
        // unlike the other two rows.
        if(motionAlertEnabled) {
            // The motion alert is available
            motionAlertButton.setEnabled(true);
            // Hide the feature is suggested sign
            motionAlertProLayout.setVisibility(View.GONE);
            // Show the arrow that says that the feature is enabled
            motionAlertArrow.setVisibility(View.VISIBLE);
            // Set the theme color for the title
            motionAlertTitle.setTextColor(ContextCompat.getColor(App.getAppContext(),  R.color.font_whitemark));
            // Set enabled icon for the feature
            motionAlertImage.setImageResource(R.drawable.at_feature_list_motion_alert);
            // Set theme color for the description
            motionAlertDescription.setTextColor(ContextCompat.getColor(App.getAppContext(),  R.color.font_normal));

            motionAlertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendEvent("AntiTheft", "Launch Motion Alert", "");
                    finishWithAction(FragmentResults.FragmentResult.ANTITHEFT_MOTION_ALERT_SHOW, false, null);
                }
            });
        }
        else {
            // A purchasable row stays enabled so the tap can reach the shop. The referral string
            // tells the shop which feature was tapped.
            if(motionAlertSuggested) {
                // The feature is suggested but not enabled. Show greyed out icon
                motionAlertButton.setEnabled(true);
                motionAlertProLayout.setVisibility(View.VISIBLE);
                motionAlertTitle.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.gray));
                motionAlertDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.gray));
                motionAlertImage.setImageResource(R.drawable.at_feature_list_motion_alert_disabled);
                motionAlertArrow.setVisibility(View.GONE);

                motionAlertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.sendEvent("AntiTheft", "Launch Motion Alert", "");
                        finishWithAction(FragmentResults.FragmentResult.ANTITHEFT_FINISH, true, "Antitheft Motion Alert");
                    }
                });
            }
            else {
                // Reset the normal text color
                motionAlertTitle.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.font_whitemark));
                motionAlertDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.font_normal));

                // The colours and icon are reset because this method runs on every resume, and the
                // row may have been shown grey or active before.
                motionAlertButton.setEnabled(false);
                motionAlertButton.setOnClickListener(null);
                motionAlertProLayout.setVisibility(View.GONE);
                motionAlertArrow.setVisibility(View.GONE);

                // Set theme color for the main icon
                motionAlertImage.setImageResource(R.drawable.at_feature_list_motion_alert);
            }
        }
        // An available theft alert shows its switch, and a tap anywhere on the row flips it. The
        // switch listener in setupViews then updates PhotoAlertManager.
        if (theftAlertEnabled) {
            theftAlertButton.setEnabled(true);
            theftAlertTitle.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.font_whitemark));
            theftAlertDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.font_normal));
            theftAlertImage.setImageResource(R.drawable.at_feature_list_theft_alert);
            theftAlertSwitch.setVisibility(View.VISIBLE);
            theftAlertArrow.setVisibility(View.GONE);
            theftAlertProLayout.setVisibility(View.GONE);

            // The listener is replaced on each resume, so the row always has exactly one click
            // action, chosen by the current state.
            theftAlertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    theftAlertSwitch.setChecked(theftAlertSwitch.isChecked() ? false : true);
                }
            });
        }
        else {
            // For the purchasable case the switch is hidden, so the only action left is the shop
            // request from the row tap.
            if (theftAlertSuggested) {
                theftAlertButton.setEnabled(true);
                theftAlertTitle.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.gray));
                theftAlertDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.gray));
                theftAlertImage.setImageResource(R.drawable.at_feature_list_theft_alert_disabled);
                theftAlertSwitch.setVisibility(View.GONE);
                theftAlertArrow.setVisibility(View.GONE);
                theftAlertProLayout.setVisibility(View.VISIBLE);

                theftAlertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithAction(FragmentResults.FragmentResult.ANTITHEFT_FINISH, true, "Antitheft Theft Alert");
                    }
                });
            } else {
                // The row is disabled, but its earlier click listener is not cleared here; a
                // disabled View does not deliver clicks.
                theftAlertButton.setEnabled(false);
                theftAlertTitle.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.font_whitemark));
                theftAlertDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.font_normal));
                theftAlertImage.setImageResource(R.drawable.at_feature_list_theft_alert);
                theftAlertSwitch.setVisibility(View.VISIBLE);
                theftAlertArrow.setVisibility(View.GONE);
                theftAlertProLayout.setVisibility(View.GONE);
            }
        }
        // Same layout as the theft alert row. Flipping the switch runs the anchor listener, which
        // may refuse and revert if no watch is connected.
        if (anchorEnabled) {
            anchorToWatchButton.setEnabled(true);
            anchorToWatchTitle.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.font_whitemark));
            anchorToWatchDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.font_normal));
            anchorToWatchImage.setImageResource(R.drawable.at_feature_list_watch);
            anchorToWatchSwitch.setVisibility(View.VISIBLE);
            anchorToWatchArrow.setVisibility(View.GONE);
            anchorToWatchProLayout.setVisibility(View.GONE);

            // Flips the switch instead of calling AntitheftManager directly, so the watch
            // connection check in the switch listener applies to taps on the row too.
            anchorToWatchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anchorToWatchSwitch.setChecked(anchorToWatchSwitch.isChecked() ? false : true);
                }
            });
        }
        else {
            // Uses the same three-state rule as the other rows; the referral is "Antitheft
            // Anchor".
            if (anchorSuggested) {
                anchorToWatchButton.setEnabled(true);
                anchorToWatchTitle.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.gray));
                anchorToWatchDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.gray));
                anchorToWatchImage.setImageResource(R.drawable.at_feature_list_watch_disabled);
                anchorToWatchSwitch.setVisibility(View.GONE);
                anchorToWatchArrow.setVisibility(View.GONE);
                anchorToWatchProLayout.setVisibility(View.VISIBLE);

                anchorToWatchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithAction(FragmentResults.FragmentResult.ANTITHEFT_FINISH, true, "Antitheft Anchor");
                    }
                });
            } else {
                anchorToWatchButton.setEnabled(false);
                anchorToWatchTitle.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.font_whitemark));
                anchorToWatchDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.font_normal));
                anchorToWatchImage.setImageResource(R.drawable.at_feature_list_watch);
                anchorToWatchSwitch.setVisibility(View.VISIBLE);
                anchorToWatchArrow.setVisibility(View.GONE);
                anchorToWatchProLayout.setVisibility(View.GONE);
            }
        }

    }
    /*
    * Receives the location requested to the location manager
    * */
    @Override
    public void onLocationChanged(Location location) {

        Log.i(TAG, "onLocationChanged");
        // A null location counts as a failure. A valid one is stored before posting, so
        // showCurrentLocation finds it when the message runs.
        if (location != null) {
            currentLocation = location;
            handler.sendEmptyMessage(MSG_LOCATION_FOUND);
        } else {
            handler.sendEmptyMessage(MSG_LOCATION_ERROR);
        }

    }

    /**
     * Once the map arrives, map is non-null, so loadMap does nothing on later resumes.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // The last stored position is drawn first, so the map shows something right away.
        // showCurrentLocation below replaces it if a fresh location has already arrived.
        if (map != null) {
            // Disable some of the map UI controls
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);

            // A separate local manager is used only to read the stored location; the field used
            // for live requests is not touched.
            DeviceLocationManager locationManager = new DeviceLocationManager();
            DeviceLocationManager.StoredLocation loc = locationManager.getLastStoredLocation();
            if (loc != null) {
                MapUtils.clearMap(googleMap);
                MapUtils.showMarker(loc.latitude, loc.longitude, loc.accuracy, googleMap, context, true);
                MapUtils.animateToLatLng(MapUtils.newLatLng(loc.latitude, loc.longitude), googleMap);
            }

        }

        // Covers the case where the location arrived before the map; without this call that
        // location would not be drawn until the next pinpoint.
        showCurrentLocation();
    }

    /*
    / Apply styles to the view
    */
    private void applyViewStyle(Context context, View view) {

        FontManager.applyFonts(context, view);
    }


    /**
     * The host passes its result callback here; until it does, finishWithAction does nothing.
     */
    @Override
    public void onItemSelected(FragmentResultCallback handler) {
        navigationHandler = handler;
    }

    /**
     * Builds the result Bundle and passes it on with the enum's ordinal. Example: ANTITHEFT_FINISH
     * with launchShop true and "Antitheft Anchor" puts true under genericBooleanValue, true under
     * launchShop and the referral string under launchShopReferral.
     */
    private void finishWithAction(FragmentResults.FragmentResult result, boolean launchShop, String referral) {
        if(navigationHandler != null) {
            int resultInt;
            // The generic boolean is always true; callers only change the result code and the shop
            // fields.
            boolean boolResult = true;
            Bundle theBundle = new Bundle();

            theBundle.putBoolean(FragmentResults.genericBooleanValue, boolResult);
            if(launchShop) {
                Log.d(TAG,"onFinish: Shop has to be launched. Referral: " + referral);
                theBundle.putBoolean(FragmentResults.launchShop, true);
                theBundle.putString(FragmentResults.launchShopReferral, referral);
            }
            // The receiver gets the position in the enum, so reordering FragmentResult changes the
            // integer it sees.
            resultInt = result.ordinal();
            navigationHandler.onFragmentResult(resultInt, theBundle);
        }

    }

    /**
     * Reports the screen view on each start, so returning from another activity counts again.
     */
    @Override
    public void onStart() {
        super.onStart();

        Analytics.sendScreenView("Antitheft_Main");
    }

    /**
     * Sets the flag and asks the activity to rebuild its menu, so onCreateOptionsMenu shows or
     * hides the pinpoint item.
     */
    private void setLoading(boolean value) {
        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // The flag is set after the cast but before the invalidate call. A host that is not an
            // AppCompatActivity leaves the flag unchanged, while a null activity still updates it
            // before the exception is logged.
            loading = value;
            activity.supportInvalidateOptionsMenu();
        }
        catch(Exception e) {
            Log.exception(e);
        }
    }

    /**
     * The receiverRegistered flag keeps registration and unregistration balanced. Repeated resumes
     * do not add a second receiver, and a pause without registration does not unregister one.
     */
    private void toggleAnchorReceiver(boolean activate) {

        if(activate) {
            // LocalBroadcastManager only delivers intents sent inside this app process, which are
            // the anchor activation intents sent by the app itself.
            if(receiverRegistered!=true) {
                // Register to receive messages.
                // We are going to receive our own intents.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.syvetra.antitheft.ANTITHEFT_ANCHOR_ACTIVATION_INTENT");
                anchorReceiver = new AnchorReceiver();
                LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(anchorReceiver,
                        intentFilter);
                receiverRegistered = true;
                Log.i("pandaav","FragmentHistory Broadcast receiver registered");
            }
        }
        else {
            // The receiver reference is dropped after unregistering, so the next resume creates a
            // new instance.
            if(receiverRegistered ==true) {
                LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(anchorReceiver);
                anchorReceiver = null;
                receiverRegistered = false;
            }
        }
    }

    /**
     * Keeps the switch in step with anchor changes made elsewhere, such as from the watch, while
     * the screen is resumed.
     */
    private class AnchorReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "MyWatchConnectionStatusReceiver onReceive");
            try {
                // The filter only lets this one action through, so the else branch is a fallback
                // that only logs.
                if(intent.getAction().equals("com.syvetra.antitheft.ANTITHEFT_ANCHOR_ACTIVATION_INTENT")) {
                    boolean anchorState = intent.getBooleanExtra("com.syvetra.antitheft.ANCHOR_STATE_EXTRA",false);

                    // The extra defaults to false if it is missing. If the value differs from the
                    // switch, the switch listener runs, which calls AntitheftManager and sends
                    // analytics; turning on without a connected watch is reverted there.
                    anchorToWatchSwitch.setChecked(anchorState);

                }
                else {
                    Log.i(TAG, "invalid event");
                }
            }
            catch(Exception e) {
                Log.exception(e);
            }
        }
    };
}
