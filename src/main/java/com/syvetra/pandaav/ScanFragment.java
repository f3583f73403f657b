package com.syvetra.pandaav;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.engine.EngineFactory;
import com.syvetra.engine.IAvEngine;
import com.syvetra.engine.ScanListener;
import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;
import com.syvetra.engine.datamodel.LocatorDevice;
import com.syvetra.firebase.AdMobManager;
import com.syvetra.firebase.RemoteConfigManager;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.FragmentResults.FragmentResult;
import com.syvetra.pandaav.RequestCodes.RequestCode;
import com.syvetra.pandaavapi.datamodel.IAnalysisResult;
import com.syvetra.pandaavapi.datamodel.eResultErrorCode;
import com.syvetra.pandaavapi.datamodel.eSampleType;
import com.syvetra.pandaavapi.datamodel.eScanType;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.InternetUtils;
import com.syvetra.utils.PackageUtils;
import com.syvetra.utils.ViewAnimations;
import com.syvetra.utils.cache.CacheFactory;
import com.syvetra.utils.cache.IconCacheStore;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;
import com.syvetra.widgets.progress.EventsListener;
import com.syvetra.widgets.progress.ProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Screen that starts an on-demand scan or attaches to one already running, shows its progress,
 * counters and threats, and then shows the result, with an optional interstitial ad before
 * navigating away. onResult and onScanCompleted catch RuntimeException and only log it, so one bad
 * notification does not stop later ones.
 */
public class ScanFragment extends Fragment implements ScanListener,
        ItemCallback,
        ScanStatusView,
        FragmentLifecycle,
        EventsListener {
    /**
     * Fragment arguments
     */
    public static String ARG_INIT_STATUS = "PARAM_INIT_STATUS";
    /**
     * Together with ARG_INIT_STATUS, these keys hold enum ordinals that onCreateView reads back.
     * ScreenMode and ScanListener.ScanStatus constants must not be reordered once arguments are
     * built with them. ARG_SCAN_STATS holds a Parcelable IScanStats.
     */
    public static String ARG_SCAN_RESULT = "PARAM_SCAN_RESULT";
    public static String ARG_SCAN_STATS = "PARAM_SCAN_STATS";

    /**
     * Passed through the fragment arguments by ordinal. NORMAL is ordinal 0, so a Bundle without
     * ARG_INIT_STATUS yields NORMAL.
     */
    public enum ScreenMode {
        /**
         * Normal mode: Full screen
         */
        NORMAL,
        /**
         * Start analysis mode: Full screen and start the analysis
         */
        START_ANALYSIS,
        /**
         * Display the analysis results
         */
        ANALYSIS_RESULT,
    }

    /**
     * Tag para los logs
     */
    private static final String TAG = "FragmentScan";

    /**
     * Number of SD file notifications skipped before the displayed item is refreshed
     */
    private static final int SD_REFRESH_COUNT = 25;

    /**
     * Progress value of a completed scan
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * Scan status when scan is completed / cancelled / error, etc..
     */
    private ScanListener.ScanStatus scanStatus = null;
    /**
     * Flag to detect if scan is running
     */
    private boolean scanInProgress = false;
    /**
     * Scan object
     */
    private IAvEngine scanEngine = null;
    /**
     * Current package name
     */
    private String packageName = "";
    /**
     * Last progress value
     */
    private int progressValue = 0;
    /**
     * File counter
     */
    private int fileCounter = 0;
    /**
     * App counter
     */
    private int appCounter = 0;
    /**
     * Total files to scan
     */
    private int totalFiles = 0;
    /**
     * Countdown to refresh the displayed SD file
     */
    private int sdRefreshCounter = 0;
    /**
     * Threats found in the current scan
     */
    private List<EventItem> threatList = new ArrayList<>();
    /**
     * Reference to the fragment to use inside callbacks
     */
    private ScanListener fragmentRef;
    /**
     * Flag to detect a scan cancellation
     */
    private boolean scanCancelled = false;
    /**
     * True when the engine has been acquired to start a scan
     */
    private boolean engineAcquired = false;
    /**
     * Client ID of the engine
     */
    private int clientId = 0;
    /**
     * At the end of the onCreate flag, check if a background scan is running and we can use it
     * in this fragment
     */
    private boolean hasBackgroundScan = false;
    /**
     * Set for threat ID collection, so malware info can be retrieved
     */
    private HashSet<Integer> detectionIds = new HashSet<>();
    /**
     * Reference to the progress widget
     */
    private ProgressView progressWidget = null;
    /**
     * Reference to the activity callback, to re-route controls
     */
    private FragmentResultCallback navigationCallback = null;
    /**
     * Save the full scanStatus
     */
    private ScanStatusView.ScanStatus currentStatus = ScanStatusView.ScanStatus.SCAN_STATUS_NORMAL;
    /**
     * Text that will be displayed on the ring widget
     */
    private String messageText = "";
    /**
     * True when the fragment is attached to a scan running in the background
     */
    public boolean bgScanActive = false;
    /**
     * True while the queue of pending items is being handled
     */
    private boolean queueDraining = false;
    /**
     * Queue to store the elements that should be displayed
     */
    private ConcurrentLinkedQueue<ScanItem> pendingItems = new ConcurrentLinkedQueue<>();
    /**
     * Time in milliseconds between each pending item
     */
    private int queueDelayMs = 5500;
    /**
     * To track the current active card
     */
    private eSampleType currentSampleType = null;
    /**
     * Receiver for connectivity status changes
     */
    private ConnectivityReceiver connectivityReceiver = null;
    /**
     * Flag to keep track if the receiver is registered or not
     */
    private boolean receiverRegistered = false;
    /**
     * Image with the warning for connectivity issues
     */
    private ImageView connectivityIssueImage = null;


    /**
     * Animation of the connectivity issue image
     */
    private AnimatorSet connectivityAnimator = null;

    /**
     * Pending item to be displayed
     */
    private class ScanItem {
        ThreatEventInfo threat;
        PackageUtils.PackageData fileInfo;
    }

    /**
     * Handler for items to be displayed
     */
    private Handler queueHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Each message takes at most one queued item and re-posts itself after queueDelayMs.
            // With ten queued threats, the tenth is taken 9 × 5.5 = 49.5 s after the first. The
            // chain stops, and queueDraining returns to false, once the queue is empty or the scan
            // is no longer in progress. Items left behind stay queued until resetScanLayout clears
            // them.
            if (pendingItems.isEmpty() == false && scanInProgress) {
                queueDraining = true;
                ScanItem item = pendingItems.poll();

                // Re-send the message to handle the next element
                queueHandler.sendEmptyMessageDelayed(0, queueDelayMs);
            } else {
                queueDraining = false;
            }
        };
    };

    /**
     * Handler to receive the total number of files to scan
     */
    private Handler fileCountHandler = new Handler() {
        // Both handlers use the looper of the thread that constructs the fragment. The count
        // therefore arrives on that thread, even though countFilesAsync posts it from a worker
        // thread.
        public void handleMessage(android.os.Message msg) {
            // The count travels in msg.what. 0 is also sent when counting throws, so 0 cannot tell
            // an empty path from a failure.
            totalFiles = msg.what;
            Log.d(TAG, "Total files to scan " + msg.what);
        };
    };



    /*
     * Delegate methods
     */
    @Override
    public boolean isReady() {
        // Returns true only for a completed or cancelled scan, and in that case also starts the
        // ad-then-home navigation. Any stored status, including error ones, is consumed by the
        // first call. Later calls return false until showScanStatus stores a new status.
        boolean ret = false;
        if(scanStatus != null) {
            // That means that the scan has completed
            if (scanStatus == ScanListener.ScanStatus.SCAN_CANCELLED ||
                    scanStatus == ScanListener.ScanStatus.SCAN_COMPLETED_OK) {

                // In this case we would move to the home fragment
                showAdThenNavigate(FragmentResult.HOME, true);
                ret = true;
            }

            scanStatus = null;
        }
        return ret;
    }

    /**
     * Root layout of the fragment
     */
    private View rootLayout;
    private View progressDetailsLayout;
    private View actionsLayout;
    private View componentLayout;
    private TextView headerTitleText;
    private Button cancelScanButton;
    private View progressLayout;

    // Layout of threats counters / apps counters / files counters
    private View appsCounterLayout;
    private View filesCounterLayout;
    private View threatsCounterView;

    // CARD
    private View progressItemLayout;
    private ImageView scanElementIcon;
    private TextView packageNameText;
    private TextView sampleNameText;

    // Threats counter
    private ImageView threatsCounterIcon;
    private TextView threatsCounterNumber;
    private TextView threatsCounterLabel;
    private View threatsCounterLayout;

    private View elementsCountersLayout;

    // Apps counter
    private ImageView appsCounterIcon;
    private TextView appsCounterNumber;

    // Files counter
    private ImageView filesCounterIcon;
    private TextView filesCounterNumber;

    // Threats found button
    private Button resolveThreatsButton;

    // Back home button
    private Button backButton;

    // Elements to show scan with no results
    private View cleanResultLayout;
    private TextView cleanTitleText;
    private TextView cleanDescriptionText;

    // Elements to show scan with threats
    private View threatsResultLayout;
    private TextView threatsTitleText;
    private TextView threatsDescriptionText;
    private ImageView threatsResultImage;

    private View rootView;

    // Interstitial ad objects
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    // Application Context
    private Context appContext;

    // To save the next fragment to display after the ad
    private FragmentResult pendingNavTarget;
    private boolean pendingNavFlag;

    // Object for the animator added to the icon. Must be stopped when the scan is finished
    private ObjectAnimator sampleIconAnimator;

    // Settings
    private SettingsManager settings = null;

    /**
     * Create the fragment view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView: Creation of the fragment");

        // Inflate the layout
        rootView = inflater.inflate(R.layout.fragment_scan,
                container, false);
        appContext = getActivity().getApplicationContext();

        // Open the settings manager
        this.settings = new SettingsManager(App.getAppContext());

        // Save fragment reference
        fragmentRef = this;

        // Bind UI
        bindViews(rootView);

        // Get the parameters
        Bundle args = getArguments();
        ScreenMode screenMode = ScreenMode.NORMAL;
        ScanListener.ScanStatus scanResult = ScanListener.ScanStatus.SCAN_COMPLETED_OK;
        IScanStats scanStats = null;

        if(args != null) {
            // Ordinals index values() directly. A missing key reads as 0 (NORMAL and the first
            // ScanStatus constant), while an ordinal outside the enum throws
            // ArrayIndexOutOfBoundsException.
            screenMode = ScreenMode.values()[args.getInt(ARG_INIT_STATUS)];
            scanResult = ScanListener.ScanStatus.values()[args.getInt(ARG_SCAN_RESULT)];
            scanStats = (IScanStats) args.getParcelable(ARG_SCAN_STATS);
        }

        // At the beginning we have to check if there's a background scan (using the client ID)
        hasBackgroundScan = EngineFactory.createEngine(App.getAppContext()).isScanRunning();
        // 0 means no stored client. onProgress writes the value and onScanCompleted removes it. A
        // non-zero value together with a running scan lets isAnimating reattach instead of
        // starting a new scan.
        clientId = new SettingsManager(App.getAppContext()).getConfigInt(
                PreferenceKeys.scannerCurrentClientId,
                0);

        /**
         * Show the scanning mode when the analysis is started from this screen
         * or a background scan can be attached
         */
        if (screenMode == ScreenMode.START_ANALYSIS
             || (hasBackgroundScan && clientId != 0)) {
            // Only the widget mode is set here; nothing in this method starts or attaches a scan.
            // The ANALYSIS_RESULT branch below runs the full onScanCompleted path, which also
            // removes the stored client id and clears the cancel flag.
            progressWidget.setMode(ProgressView.WorkingMode.SCANNING);
        }
        else if(screenMode == ScreenMode.ANALYSIS_RESULT && scanStats != null)
        {
            // Show the scan results
            onScanCompleted(scanStats, scanResult);
        }
        else {
            // Used when nothing is running and no result is passed, including ANALYSIS_RESULT
            // without stats.
            progressWidget.setMode(ProgressView.WorkingMode.PLAY_BUTTON);
        }

        // Load the advertising object (interstitial)
        loadInterstitialAd();

        // Track the feature view
        if(MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "Scan");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, bundle);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "Current connectivity status " + isNetworkAvailable());
        registerConnectivityReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterConnectivityReceiver();
    }

    @Override
    public void onDestroyView() {
        // Any exception while stopping the widget or detaching is logged and swallowed, so
        // super.onDestroyView still runs.
        try {
            Log.d(TAG, "onDestroyView");

            if (progressWidget != null) {
                Log.d(TAG, "onDestroyView: release widget resources");
                progressWidget.stop();
            }

            if(scanEngine != null)
            {
                // Only a background scan attached in isAnimating is detached here. A scan started
                // from this fragment is not detached. Clearing bgScanActive means a recreated view
                // has to attach again.
                if(bgScanActive) {
                    Log.d(TAG, "onDestroyView detaching engine");
                    scanEngine.detachEngine(clientId,null);
                    // This flag will tell us that the engine is detached -> another scan would
                    // have to be started
                    bgScanActive = false;
                    Log.d(TAG, "onDestroyView engine detached");
                }
            }
        }
        catch(final Exception e) {
            Log.e(TAG, "onDestroyView exception");
        }

        super.onDestroyView();
        Log.d(TAG, "onDestroyView end");
    }

    /**
     * Update the scanStatus of the fragment. The background can change
     * depending on the mode when the fragment is created.
     */
    private void updateFragmentBackground(ScanStatusView.ScanStatus newStatus,
                                            ScanStatusView.ScanStatus oldStatus) {
        /*
         * If the layout is not created yet there's nothing to update
         */
        if(rootLayout == null) {
            Log.w(TAG, "setFragmentState: No instance of the fragment yet!");
            return;
        }

        // Every status except THREATS maps to primary_high, so the background animates only when
        // moving to or from THREATS. bindViews passes the same status twice, which never animates.
        // The widget is made unclickable only for DEACTIVATED.
        int currentColorId = R.color.primary_high;
        int newColorId = R.color.primary_high;

        /*
         * Detect if the current scanStatus is changing or if its because the layout is created for
         * the first time
         */
        if(oldStatus == ScanStatusView.ScanStatus.SCAN_STATUS_WARNING) {
            currentColorId = R.color.primary_high;
        }
        else if(oldStatus == ScanStatusView.ScanStatus.SCAN_STATUS_THREATS) {
            currentColorId = R.color.scan_fragment_threats_bg_color;
        }
        else if(oldStatus == ScanStatusView.ScanStatus.SCAN_STATUS_DEACTIVATED) {
            currentColorId = R.color.primary_high;
        }
        else {
            currentColorId = R.color.primary_high;
        }

        if(newStatus == ScanStatusView.ScanStatus.SCAN_STATUS_WARNING) {
            newColorId = R.color.primary_high;
        }
        else if(newStatus == ScanStatusView.ScanStatus.SCAN_STATUS_THREATS) {
            newColorId = R.color.scan_fragment_threats_bg_color;
        }
        else if(newStatus == ScanStatusView.ScanStatus.SCAN_STATUS_DEACTIVATED) {
        }

        if(currentColorId != newColorId) {
            Integer currentColor = getResources().getColor(currentColorId);
            Integer newColor = getResources().getColor(newColorId);

            // Update the background
            ViewAnimations.animateBackgroundColor(rootLayout, currentColor, newColor);
        }

        if(progressWidget != null) {

            /*
             * The scan button is disabled while the status is deactivated
             */
            if(newStatus == ScanStatusView.ScanStatus.SCAN_STATUS_DEACTIVATED) {
                ((View)progressWidget).setClickable(false);
            }
            else {
                ((View)progressWidget).setClickable(true);
            }
        }
    }

    /**
     * Assign each UI object to its view
     * @param view - Parent
     */
    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.scan_rootLayout);

        progressDetailsLayout = view.findViewById(R.id.scan_progressDetails_layout);
        actionsLayout = view.findViewById(R.id.scan_actions_layout);
        componentLayout = view.findViewById(R.id.scan_component_layout);

        headerTitleText = (TextView) view.findViewById(R.id.fragment_scan_header_title);

        // Cancel scan button
        cancelScanButton = (Button) view.findViewById(R.id.fragment_scan_cancel_scan);

        // Elements on demond scan
        appsCounterLayout = view.findViewById(R.id.fragment_scan_counter_apps);
        filesCounterLayout = view.findViewById(R.id.fragment_scan_counter_files);
        threatsCounterView = view.findViewById(R.id.fragment_scan_counter_threats);


        // The cancel dialog opens only while scanInProgress; taps at other times do nothing. The
        // actual cancel happens in onActivityResult.
        cancelScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanInProgress) {
                    showCancelScanDialog();

                }
            }
        });

        // Progresss widget
        progressWidget = (ProgressView) view.findViewById(R.id.scanWidget);
        progressWidget.setEventsListener(this);

        // Icon displaying current type
        scanElementIcon = (ImageView) view.findViewById(R.id.scanElementImage);

        // Scan file layout
        progressLayout = view.findViewById(R.id.scan_progress_layout);

        // Current scanned item
        progressItemLayout = view.findViewById(R.id.progress_scan_item_layout);


        // Format to display
        cleanResultLayout = view.findViewById(R.id.scan_result_clean_layout);
        cleanTitleText = (TextView) view.findViewById(R.id.scanResultCleanTitleText);
        cleanDescriptionText = (TextView) view.findViewById(R.id.scanResultCleanDescripText);

        threatsResultLayout = view.findViewById(R.id.scan_result_threats_layout);
        resolveThreatsButton = (Button) view.findViewById(R.id.scan_resolveThreatsButton);
        threatsResultImage = (ImageView) view.findViewById(R.id.scanResultThreatsImage);
        threatsTitleText = (TextView) view.findViewById(R.id.scanResultThreatsTitleText);
        threatsDescriptionText = (TextView) view.findViewById(R.id.scanResultThreatsDescripText);

        resolveThreatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigate to Action Center / Resolve threats
                showAdThenNavigate(FragmentResult.LAUNCH_ACTION_CENTER, true);
            }
        });

        backButton = (Button) view.findViewById(R.id.scan_backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Return to home
                showAdThenNavigate(FragmentResult.HOME, true);
            }
        });

        // Threats "counter"
        threatsCounterLayout = view.findViewById(R.id.scan_ThreatsCounterLayout);
        threatsCounterIcon = (ImageView) threatsCounterLayout.findViewById(R.id.counterLayoutIcon);
        threatsCounterIcon.setImageResource(R.drawable.nodetection_alert_bell);

        threatsCounterNumber = (TextView) threatsCounterLayout.findViewById(R.id.counterLayoutNumber);

        threatsCounterLabel = (TextView) threatsCounterLayout.findViewById(R.id.counterLayoutLabel);
        threatsCounterLabel.setText(R.string.scan_counter_threats);

        elementsCountersLayout = view.findViewById(R.id.scan_ElementsCountersLayout);

        // Apps counter (Packages or SD files)
        View device_count_view = view.findViewById(R.id.scan_AppsCounterLayout);
        appsCounterIcon = (ImageView) device_count_view.findViewById(R.id.counterLayoutIcon);
        appsCounterIcon.setImageResource(R.drawable.scan_device);

        appsCounterNumber = (TextView)device_count_view.findViewById(R.id.counterLayoutNumber);

        TextView textView = (TextView)device_count_view.findViewById(R.id.counterLayoutLabel);
        textView.setText(R.string.scan_counter_apps);

        // Files counter (Packages or SD scans)
        View file_count_view = view.findViewById(R.id.scan_FilesCounterLayout);
        filesCounterIcon = (ImageView) file_count_view.findViewById(R.id.counterLayoutIcon);
        filesCounterIcon.setImageResource(R.drawable.scan_storage);

        filesCounterNumber = (TextView)file_count_view.findViewById(R.id.counterLayoutNumber);

        textView = (TextView)file_count_view.findViewById(R.id.counterLayoutLabel);
        textView.setText(R.string.scan_counter_files);

        sampleNameText = (TextView) rootView.findViewById(R.id.scanSampleFriendlyName_text);
        packageNameText = (TextView) rootView.findViewById(R.id.scanPackage_text);

        // resetScanState uses progressWidget, so these calls must stay after the widget lookup
        // above. The view starts with progress, actions, counters and the cancel button hidden.
        setProgressLayoutVisible(false);
        resetScanState();
        actionsLayout.setVisibility(View.GONE);
        elementsCountersLayout.setVisibility(View.INVISIBLE);
        cancelScanButton.setVisibility(View.INVISIBLE);
        connectivityIssueImage = (ImageView) view.findViewById(R.id.connectivityIssueImage);

        // Refresh the fragment scanStatus
        updateFragmentBackground(currentStatus, currentStatus);

    }



    /**
     * Pre-load an interstitial ad
     */
    synchronized private void loadInterstitialAd() {

        // Create the ad
        interstitialAd = AdMobManager.getInstance().createInterstitialAd(
                PreferenceKeys.admobIdsIntersticialAfterScan,
                getActivity());
        // When no ad object comes back, interstitialAd stays null and showAdThenNavigate navigates
        // directly.
        if (interstitialAd != null) {

            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

                // On the path where show() is called, this callback is the only place that navigates.
                // It reads the target stored by showAdThenNavigate.
                @Override
                public void onAdClosed() {
                    // Now navigate to the pending target
                    navigateTo(pendingNavTarget, pendingNavFlag);
                }

                @Override
                public void onAdFailedToLoad(int e) {
                    Log.e(TAG, "onAdFailedToLoad() -> Its not possible load ad. Remove object to detect is invalid");
                    // Dropping the reference makes later showAdThenNavigate calls navigate
                    // straight away.
                    interstitialAd = null;

                    // Track event
                    Bundle bundle = new Bundle();
                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_ADMOB_RESULT.getLabel(),
                            "load_error");
                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_ADMOB_LOCATION.getLabel(),
                            "Scan");
                    MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_ADMOB_SCAN,
                            bundle);

                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // Track event
                    Bundle bundle = new Bundle();
                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_ADMOB_RESULT.getLabel(),
                            "load_ok");
                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_ADMOB_LOCATION.getLabel(),
                            "Scan");
                    MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_ADMOB_SCAN,
                            bundle);

                }
            });

        }
    }

    /**
     * If there is an add to show, then display it. After the ad is closed, navigate
     * to the target
     */
    private void showAdThenNavigate(FragmentResult target, boolean flag) {

        // Ads stay off unless remote config sets advertising_enabled; the default is false.
        boolean adsEnabledStatus = RemoteConfigManager.getInstance().getBoolean(
                "advertising_enabled",
                false);
        // Stored before anything else because callback onAdClosed() navigates to these fields later.
        pendingNavTarget = target;
        pendingNavFlag = flag;

        // Depending on the configuration we may have to remove the scan progress notifications
        if (WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_SCAN_PROGRESS_NOTIFICATION)) {
            // When the white-mark flag asks for it, the progress notification is removed on every
            // exit path, whether or not an ad is shown.
            PandaNotifications.cancelNotification(App.getAppContext(),
                    PandaNotifications.NotificationId.scanProgressNotificationId.getId());
        }

        // With an ad object, ads enabled and isLoaded() true, show() is called and navigation waits
        // for onAdClosed(). If isLoaded() is false, there is no ad object, or ads are disabled,
        // navigation happens immediately.
        if (interstitialAd != null && adsEnabledStatus) {
            if (interstitialAd.isLoaded()) {
                Log.d(TAG, "ShowAdIfNeeded() -> Show ad");
                interstitialAd.show();
            }
            else {
                Log.e(TAG, "ShowAdIfNeeded() -> The ad is not load correctly");
                navigateTo(pendingNavTarget, pendingNavFlag);

            }
        }
        else {
            Log.d(TAG, "ShowAdIfNeeded() -> Interstitial object is invalid or add is disabled. EnabledStatus: " + adsEnabledStatus );
            navigateTo(pendingNavTarget, pendingNavFlag);
        }
    }

    /**
     * Return an engine object
     */
    private IAvEngine getScanEngine() {
        return EngineFactory.createEngine(getActivity());
    }

    /**
     * Acquire the engine to start a new scan
     */
    private void startScan() {
        Log.d(TAG,"Start scan");

        // Ignored while a scan is in progress. No scan is launched here: attachListener registers
        // the fragment, and the on-demand scan itself is launched in onProgress.
        if (scanInProgress == false) {

            Analytics.sendScreenView("Scan");

            // Track the use of the feature
            if(MarketingAnalyticsManager.getInstance().isEnabled()) {
                Bundle bundle = new Bundle();
                MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_USED_FEATURE_SCAN,
                        bundle);
            }

            // Clear the detection ID set, so we collect only the new detections
            detectionIds.clear();

            // Detections from an earlier scan are cleared just above, so onScanCompleted fetches
            // only this scan's IDs.
            scanEngine = getScanEngine();
            scanEngine.initEngine(fragmentRef, null);
            // engineAcquired is set only here. A fragment that has only attached to a background
            // scan never calls runPendingScans on completion.
            engineAcquired = true;
        } else {
            Log.d(TAG, "Scan already in progress");
        }
    }

    /**
     * Start the on demand scan
     * @param v - Parent view
     */
    private boolean startOnDemandScan(View v) {

        // Set before the engine call so that result handling and cancel see the scan as running.
        // resetScanState zeroes the counters but leaves the layout alone.
        scanInProgress = true;
        resetScanState();

        LocatorDevice deviceLocator = new LocatorDevice();
        // Relies on scanEngine having been set by startScan.
        scanEngine.scanDevice(deviceLocator,"0",IAvEngine.ScanType.TYPE_ONDEMMAND);

        return true;
    }

    /**
     * Updates the UI with the state of the current progress
     * @param progress - General progress of the scan
     * @param files - Items completed
     * @param apps - Total items
     * @param type - Current type that is being scanned
     * @param v - Parent view
     */
    private void updateScanCounters(int progress,
            long files, long apps, eSampleType type, View v) {


        // Clamped to 1..99: 0 shows as 1, 42 stays 42, and 100 or more shows as 99. Only
        // onScanCompleted sets 100, and only for a scan that was not cancelled.
        int progr = progress;
        if(progr == 0) {
            progr = 1;
        }
        else if(progr > 99) {

            progr = 99;
        }
        progressWidget.setProgress(progr);

        // If the current type is apps, update the counters and vice-versa
        if(type == eSampleType.SAMPLE_TYPE_PACKAGE) {
            // Package results show "completed / total", e.g. "12 / 80". SD results show only the
            // completed count. Other types update the ring only.
            appsCounterNumber.setText(Long.toString(files) + " / " + Long.toString(apps));
        }
        else if(type == eSampleType.SAMPLE_TYPE_SDFILE) {
            filesCounterNumber.setText(Long.toString(files));
        }

    }

    /**
     * This function cancel a scan in progress
     */
    private void cancelScan() {
        Log.d(TAG, "cancelScan");

        // the cancel flag is reset when the scan completes
        if (scanCancelled == false) {
            // tracking stop scan
            Analytics.sendEvent("Scan", "Cancel_Scan", "Full");

            // scanCancelled makes repeated requests a no-op until onScanCompleted clears it.
            // scanInProgress is cleared at once, so the cancel button stops reacting before the
            // engine reports completion.
            if (scanEngine != null) {
                scanEngine.suspendScan();
            }
            scanInProgress = false;
            scanCancelled = true;
        }
    }

    /**
     * This function shows / hides the progress layout
     */
    private void setProgressLayoutVisible(boolean visible) {
        if(visible) {
            progressLayout.setVisibility(View.VISIBLE);
        }
        else {
            progressLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This function initializes the global attributes of this fragment
     */
    private void resetScanState() {

        totalFiles = 0;
        appCounter = 0;
        fileCounter = 0;
        // Starts at 1, the same lower bound the clamp in updateScanCounters uses.
        progressValue = 1;
        // 0 makes the first SD file after a reset show immediately in updateCurrentItem.
        sdRefreshCounter = 0;
        progressWidget.setProgress(progressValue);

        threatList.clear();

    }

    /**
     * Reset the status before the scan
     */
    private void resetScanLayout() {
        // Reset the visibility of each element, is it has the cleaned / threats layout
        filesCounterNumber.setText("0");
        appsCounterNumber.setText("0");
        threatsCounterNumber.setText("0");
        threatsCounterNumber.setTextColor(App.getAppContext().getResources().getColor(R.color.generic_light));
        threatsCounterIcon.setImageResource(R.drawable.nodetection_alert_bell);

        progressDetailsLayout.setVisibility(View.VISIBLE);
        actionsLayout.setVisibility(View.GONE);
        threatsResultLayout.setVisibility(View.GONE);

        cleanResultLayout.setVisibility(View.GONE);

        threatsCounterLayout.setVisibility(View.VISIBLE);
        progressWidget.setAlternativeProgressColor(false);
        progressWidget.setWorkingMode(ProgressView.WorkingMode.PLAY_BUTTON);
        progressWidget.setProgress(1);
        ((View)progressWidget).setVisibility(View.VISIBLE);
        ((View)progressWidget).setClickable(true);

        // Drops threat items still waiting. A delayed message already posted then finds the queue
        // empty and ends the chain.
        queueDraining = false;
        pendingItems.clear();
        currentSampleType = eSampleType.SAMPLE_TYPE_UNKNOWN;

        /**
         * Get scan ID to know if the cancel should be enabled or not
         */
        String scanId = new SettingsManager(App.getAppContext()).getConfigString(PreferenceKeys.scannerCurrentScanIdStr, "0");
        // Cancel is enabled only when the stored scan ID equals the default "0"; any other stored
        // ID disables it.
        if(scanId.equals("0") == false) {
            cancelScanButton.setEnabled(false);
        }
        else {
            cancelScanButton.setEnabled(true);
        }
        ViewAnimations.fadeView(cancelScanButton, 0, 250, 0.0f, 1.0f, null);

        // Reset layout to display the counters
        elementsCountersLayout.setVisibility(View.VISIBLE);


        // Hidden first so that slideInView brings in the apps, files and threats counters with
        // increasing values, in that order.
        appsCounterLayout.setVisibility(View.INVISIBLE);
        filesCounterLayout.setVisibility(View.INVISIBLE);
        threatsCounterView.setVisibility(View.INVISIBLE);

        // Animation
        ViewAnimations.slideInView(appsCounterLayout, 350, false, false);
        ViewAnimations.slideInView(filesCounterLayout, 550, false, false);
        ViewAnimations.slideInView(threatsCounterView, 750, false, false);

    }

    /**
     * The scan is finished. We have to fill up the ring with color depending on the result
     * of the scan
     */
    private void showScanStatus(ScanListener.ScanStatus statusCode, IScanStats stats) {
        // Hides progress and counters and always shows the actions. The threat branch is chosen by
        // the detected-files count. Otherwise the status picks the title, and statuses not listed
        // leave it unchanged.
        String labelText;
        boolean threatsFound = false;

        threatsFound = stats.getFilesDetected() > 0 ? true : false;

        // set fragment scanStatus to display selection
        long threats = stats.getFilesDetected();
        // Stored for isReady, which consumes it on its next call.
        scanStatus = statusCode;

        // display or not progress
        setProgressLayoutVisible(false);

        // set visibility of progress details
        progressDetailsLayout.setVisibility(View.GONE);
        threatsCounterLayout.setVisibility(View.INVISIBLE);
        cancelScanButton.setVisibility(View.INVISIBLE);
        elementsCountersLayout.setVisibility(View.INVISIBLE);


        // Always display actions
        actionsLayout.setVisibility(View.VISIBLE);

        if(threatsFound && stats != null) {
            progressWidget.setAlternativeProgressColor(true);

            progressWidget.showMessage(String.valueOf(stats.getFilesDetected()));
            threatsResultLayout.setVisibility(View.VISIBLE);
            threatsDescriptionText.setVisibility(View.GONE);

            cleanResultLayout.setVisibility(View.GONE);

            // The detected count both selects the plural form and fills the format argument.
            labelText = getResources().
                    getQuantityString(R.plurals.scan_counter_threats_title,
                            (int)threats, threats);
            threatsTitleText.setText(labelText);
            ViewAnimations.pulseScale(threatsResultImage, 2000);

            /**
             * Depending on the status we may also have to display information regarding the network issues
             */
            switch (statusCode) {

                case SCAN_COMPLETED_ERR_NETWORK:
                    if(stats.getEndTime() > 0) {
                        labelText = getResources().
                                getQuantityString(R.plurals.scan_network_descript_error,
                                        (int) stats.getEndTime(),
                                        stats.getEndTime());
                        threatsDescriptionText.setText(labelText);
                        threatsDescriptionText.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            progressWidget.setAlternativeProgressColor(false);

            progressWidget.showMessage("OK");
            cleanResultLayout.setVisibility(View.VISIBLE);
            threatsResultLayout.setVisibility(View.GONE);
            cleanDescriptionText.setVisibility(View.GONE);

            switch (statusCode) {
                case SCAN_COMPLETED_OK:
                    labelText = getString(R.string.scan_system_clean);
                    cleanTitleText.setText(labelText);
                    break;

                case SCAN_COMPLETED_ERR_NETWORK:
                    labelText = getString(R.string.scan_network_error);
                    cleanTitleText.setText(labelText);

                    if(stats.getEndTime() > 0) {
                        labelText = getResources().
                                getQuantityString(R.plurals.scan_network_descript_error,
                                        (int) stats.getEndTime(),
                                        stats.getEndTime());
                        cleanDescriptionText.setText(labelText);
                        cleanDescriptionText.setVisibility(View.VISIBLE);
                    }
                    break;

                case SCAN_CANCELLED:
                    labelText = getString(R.string.scan_cancelled);
                    cleanTitleText.setText(labelText);
                    break;

                case SCAN_COMPLETED_ERR:
                    labelText = getString(R.string.scan_error);
                    cleanTitleText.setText(labelText);
                    break;

                default:
                    break;

            }
        }
    }

    @Override
    public void onScanCompleted(IScanStats stats, ScanListener.ScanStatus statusCode) {
        Log.d(TAG, "onScanComplete statusCode " + statusCode.name());

        try {
            headerTitleText.setVisibility(View.GONE);

            // Only IDs whose names were not available in onResult are in this set; their info is
            // fetched in the background here.
            if (detectionIds.size() > 0) {
                // Retrieve the malware info for all detected threats in the background
                EngineFactory.getMalwareInfo(App.getAppContext())
                        .getMalwareInfoAsync(new ArrayList<>(detectionIds), true, null);
            }

            // Cleared before the result is shown, so hasThreats and the cancel button already
            // treat the scan as over.
            scanInProgress = false;

            /*
                * Update progress value depending on whether the scan has been cancelled or not
                */
            if(scanCancelled == false) {
                // A cancelled scan keeps its last progress instead of jumping to 100.
                progressWidget.setProgress(MAX_PROGRESS);
            }

            showScanStatus(statusCode, stats);

            // Reset only after the progress check above has used it, so the next scan starts
            // uncancelled.
            scanCancelled = false;

            SettingsManager settingsManager = new SettingsManager(App.getAppContext());
            // Removing the client id stops a later onCreateView from treating this finished scan
            // as one to attach to.
            settingsManager.removeItem(PreferenceKeys.scannerCurrentClientId);

            // Skipped when the fragment only attached to a background scan, since engineAcquired
            // is then false.
            if (scanEngine != null && engineAcquired) {
                Log.d(TAG, "onScanComplete releasing engine");

                scanEngine.runPendingScans();

                Log.d(TAG, "onScanComplete engine released");
            }
        } catch (RuntimeException re) {

            Log.exception(re);
            Log.e(TAG, "onScanComplete: Exception catched!");
        }
    }

    /**
     * Receive a notification from the scan engine of an item already scanned
     * @param scanResult - Result whether a detection has been made or not
     */
    @Override
    public void onResult(IResult scanResult) {
        ThreatEventInfo infoItem = null;
        String appTitle = null;

        try {

            String packageName = null;
            String packageTitle = null;
            Log.v(TAG, "onScanNotification " + scanResult.getName());

            // Only on-demand and retry results set the titles. Other scan types still reach the
            // connectivity icon and detection handling, with null titles.
            if (scanResult.getScanType() == eScanType.SCAN_ON_DEMAND) {
                if (scanResult.getSampleType() == eSampleType.SAMPLE_TYPE_PACKAGE) {

                    this.packageName = scanResult.getName();
                    packageName = scanResult.getName();
                    appTitle = PackageUtils.getAppLabel(PackageUtils.getPackageManager(), packageName);

                    if (scanResult.getScanType() != eScanType.SCAN_RETRY) {
                        updateScanCounters(scanResult.getProgress(),
                                scanResult.getCompleted(),
                                scanResult.getTotal(), eSampleType.SAMPLE_TYPE_PACKAGE, rootView);
                    }

                    packageTitle = scanResult.getName();

                    // The card animates only when the sample type changes, not on every result.
                    // Packages switch without the slide-out; SD files switch with it.
                    if(currentSampleType != eSampleType.SAMPLE_TYPE_PACKAGE) {
                        switchSampleCard(eSampleType.SAMPLE_TYPE_PACKAGE, false, true);
                        currentSampleType = eSampleType.SAMPLE_TYPE_PACKAGE;
                    }
                }
                else if(scanResult.getSampleType() == eSampleType.SAMPLE_TYPE_SDFILE) {

                    packageTitle = scanResult.getName();

                    // The second call below writes filesSkipped into the apps counter as "skipped
                    // / skipped", e.g. "4 / 4". This replaces the package "completed / total"
                    // while SD files are scanned.
                    if (scanResult.getScanType() != eScanType.SCAN_RETRY) {
                        updateScanCounters(scanResult.getProgress(),
                                scanResult.getCompleted(),
                                scanResult.getTotal(), eSampleType.SAMPLE_TYPE_SDFILE,
                                rootView);

                        // Also update the app counter with the skipped files
                        updateScanCounters(scanResult.getProgress(),
                                scanResult.getScanStats().getFilesSkipped(),
                                scanResult.getScanStats().getFilesSkipped(),
                                eSampleType.SAMPLE_TYPE_PACKAGE,
                                rootView);
                    }

                    appTitle = null;

                    /**
                     * Manage card prompts
                     */
                    if(currentSampleType != eSampleType.SAMPLE_TYPE_SDFILE) {
                        switchSampleCard(eSampleType.SAMPLE_TYPE_SDFILE, true, true);
                        currentSampleType = eSampleType.SAMPLE_TYPE_SDFILE;
                    }
                }
            } else if (scanResult.getScanType() == eScanType.SCAN_RETRY) {
                packageTitle = scanResult.getName();
                if (scanResult.getSampleType() == eSampleType.SAMPLE_TYPE_PACKAGE) {
                    PackageManager pm = PackageUtils.getPackageManager();
                    if (pm != null) {
                        appTitle = PackageUtils.getAppLabel(pm,packageTitle);
                    }
                }
            }


            // Try to understand if the scan was done on the cloud or not, and what was the result
            updateConnectivityError(scanResult.getAnalysisResult());


            // For SD files the displayed item is throttled; see updateCurrentItem.
            updateCurrentItem(packageTitle, scanResult.getSampleType(), appTitle);


            // Detection found
            if (scanResult.getAnalysisResult().isDetection()) {
                // Severity is 1 for packages and 2 for SD files; other sample types get neither
                // severity nor name. setType(2) and setStatus(1) apply to every detection.
                infoItem = new ThreatEventRecord();
                Log.v(TAG, "onScanNotification: Threat detected: " + scanResult.getName());

                if(scanResult.getSampleType() == eSampleType.SAMPLE_TYPE_PACKAGE) {

                    infoItem.setSeverity(1);
                    infoItem.setThreatName(scanResult.getName());
                    infoItem.setPath(PackageUtils.getAppLabel(PackageUtils.getPackageManager(), scanResult.getName()));
                }
                else if(scanResult.getSampleType() == eSampleType.SAMPLE_TYPE_SDFILE) {
                    infoItem.setSeverity(2);
                    infoItem.setThreatName(scanResult.getName());
                }

                infoItem.setType(2);
                infoItem.setTime(CommonUtils.getCurrentTimeSeconds());
                infoItem.setStatus(1);
                int detectionId = scanResult.getAnalysisResult().getDetectionId();
                infoItem.setSource(detectionId);

                // Query the malware info manager to check if we have a name for this ID
                String detectionName = null;
                // Synchronous lookup of this single ID. A name is used only when the first bundle
                // reports result 0.
                ArrayList<Bundle> infoList = EngineFactory.getMalwareInfo(App.getAppContext()).getMalwareInfo(
                        new ArrayList<Integer>(Arrays.asList(detectionId)),
                        false);

                // We have something, get the first item
                if (infoList != null && infoList.size() > 0) {

                    // Retrieve the bundle
                    Bundle bundle = infoList.get(0);

                    // Get the error code. If no error
                    if (bundle.getInt("result") == 0) {

                        // Extract values from the bundle
                        detectionName = bundle.getString("detectionName");
                    }
                }

                // If we have a name, use it. If not, then add the detection to the list so we collect it later
                if (detectionName != null) {
                    infoItem.setPackageName(detectionName);
                } else {
                    // With no name yet, the ID waits in detectionIds for the background fetch in
                    // onScanCompleted. Because it is a set, an ID detected several times is
                    // fetched once.
                    detectionIds.add(detectionId);
                }

                // Collect icon
                IconCacheStore cacheFactory;

                // The icon is cached under the scan result name. Without package data the threat
                // is still queued, with null fileInfo.
                PackageUtils.PackageData data = PackageUtils.getPackageData(getActivity(), scanResult.getName());
               if(data != null && data.icon != null) {
                   // Save icon in the cache
                   cacheFactory = CacheFactory.getDrawableCache(getActivity());
                   cacheFactory.putDrawable(scanResult.getName(), data.icon);
               }
               else {
                   Log.w(TAG, "No icons found in packagedata: " + scanResult.getName());
               }
                addThreatResult(infoItem, data);
            }
        } catch (RuntimeException e) {
            Log.exception(e);
            Log.e(TAG, "onScanNotification: Exception catched!");
        }
    }

    /**
     * Update data on the current scanning item
     * @param packageName - Package name
     * @param sampleType - Type
     * @param appTitle - App title
     */
    private void updateCurrentItem(String packageName, eSampleType sampleType, String appTitle) {
        // SD names refresh on the first file after a reset and then on every 26th file. The
        // counter is set to SD_REFRESH_COUNT (25), and the next 25 files only decrement it.
        // Package items refresh every time.
        if(sampleType == eSampleType.SAMPLE_TYPE_SDFILE) {

            // Update the counter
            if (sdRefreshCounter <= 0) {
                // Use the appTitle as the sample name
                sampleNameText.setText(appTitle == null ? "" : appTitle);

                // Use the package name as the file
                packageNameText.setText(packageName);

                sdRefreshCounter = SD_REFRESH_COUNT;
            } else {
                sdRefreshCounter--;
            }
        }
        else {
            packageNameText.setText(packageName);
            sampleNameText.setText(appTitle == null ? "" : appTitle);
        }
    }

    @Override
    public void onProgress(String scanId, int clientId) {
        Log.d(TAG, "onEngineReady clientId " + clientId);

        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
        // The client id is persisted before the scan starts, so onCreateView can find it if the
        // fragment is recreated while the scan runs.
        settingsManager.setConfigInt(PreferenceKeys.scannerCurrentClientId, clientId);
        startOnDemandScan(rootView);
    }

    /**
     * Called when the engine is attached
     */
    @Override
    public void onPathScanned(String scanId) {
        Log.d(TAG, "onEngineAttached");
        // startOnDemandScan sets the same flag, so whichever runs first marks the scan as running.
        scanInProgress = true;
    }

    /**
     * Save the threat item to be displayed
     */
    private void addThreatResult(ThreatEventInfo infoItem, PackageUtils.PackageData fileInfo) {
        threatList.add(infoItem);

        // Update threats counter
        updateThreatCounter();

        ScanItem scanItem = new ScanItem();
        scanItem.threat = infoItem;
        scanItem.fileInfo = fileInfo;


        pendingItems.add(scanItem);

        // Only one message chain is started. While queueDraining is true, the running chain picks
        // up the new item.
        if(!queueDraining) {
            queueHandler.sendEmptyMessage(0);
        }

    }

    /**
     * Update threat counter depending on the current item collected
     */
    private void updateThreatCounter() {
        // Shows threatList.size(), which includes detections whose items are still waiting in the
        // display queue.
        if(threatList != null) {
            progressWidget.setAlternativeProgressColor(true);

            threatsCounterNumber.setText(Integer.toString(threatList.size()));
            threatsCounterNumber.setTextColor(App.getAppContext().getResources().getColor(R.color.threats_medium));
            threatsCounterIcon.setImageResource(R.drawable.scan_threat_icon);

            ViewAnimations.pulseScale(threatsCounterIcon, 0);
        }
    }


    /**
     * Check for internet and running scans for the scan to start
     */
    private boolean checkScanConditions() {

        boolean scanEnabled = false;
        boolean scanInProgress;


        // Connectivity is checked before running scans. Each failure opens its error dialog and
        // returns false. The running check asks a freshly created engine.
        scanInProgress = getScanEngine().isScanRunning();

        if(InternetUtils.isNetworkConnected(App.getAppContext()) == false) {
            Log.d(TAG, "checkConditionsForScan: No internet connections.");
            // The request code is the enum ordinal, the same form onActivityResult compares
            // against.
            startActivityForResult(createStartErrorIntent(), RequestCode.MainActivity_ConnectivityErrorRequestCode.ordinal());
        }
        else if(scanInProgress == true) {
            Log.d(TAG, "checkConditionsForScan: There's a scan running already.");
            startActivityForResult(createScanInProgressIntent(), RequestCode.MainActivity_DuplicateScanErrorRequestCode.ordinal());
        }
        // All ok!
        else {
            scanEnabled = true;
        }

        return scanEnabled;
    }

    /**
     * Return an Intent to display an error dialog to start a scan
     * @return - New intent to display an error
     */
    public static Intent createStartErrorIntent() {
        // These three intents share dialogType and differ only in errorPoint.
        Intent newIntent = new Intent(App.getAppContext(), DialogFragmentActivity.class);
        newIntent.putExtra("dialogType", "AnalysisErrorConnectivityDialog");
        newIntent.putExtra("errorPoint", "start");
        return newIntent;
    }

    /**
     * Return an Intent to display an error dialog at the end of a scan
     * @return - New intent to display an error
     */
    public static Intent createEndErrorIntent() {
        Intent newIntent = new Intent(App.getAppContext(), DialogFragmentActivity.class);
        newIntent.putExtra("dialogType", "AnalysisErrorConnectivityDialog");
        newIntent.putExtra("errorPoint", "end");
        return newIntent;
    }

    /**
     * Return an Intent to display an error dialog because user tried to start a scan while
     * there's another one in progress
     * @return - New intent to display an error
     */
    public static Intent createScanInProgressIntent() {
        Intent newIntent = new Intent(App.getAppContext(), DialogFragmentActivity.class);
        newIntent.putExtra("dialogType", "AnalysisErrorConnectivityDialog");
        newIntent.putExtra("errorPoint", "scan_in_progress");
        return newIntent;
    }

    /**
     * Start a full scan
     */
    public void startFullScan() {
        Analytics.sendEvent("Scan", "Full_Scan", "");

        startScan();

    }

    /**
     * Count files in an async way
     */
    private void countFilesAsync(final String path) {
        if(path != null) {
            // Counting runs off the main thread; the total comes back through fileCountHandler, as
            // 0 on any exception.
            new Thread() {
                @Override
                public void run() {
                    try {
                        int filesToScan = CommonUtils.countFiles(path);
                        fileCountHandler.sendEmptyMessage(filesToScan);
                    }
                    catch(final Exception e) {
                        fileCountHandler.sendEmptyMessage(0);
                        Log.e(TAG, "Exception getting file count");
                    }
                }
            }.start();
        }
    }


    /**
     * Before cancelling the scan, show a dialog
     */
    public void showCancelScanDialog() {

        Intent newIntent = new Intent(appContext, DialogFragmentActivity.class);
        newIntent.putExtra("dialogType", "CancelScanDialogFragment");
        startActivityForResult(newIntent, RequestCode.MainActivity_CancelScanRequestCode.ordinal());
    }

    @Override
    public void onAnimationStart() {
    }

    @Override
    public void onAnimationEnd() {
        Log.d(TAG, "onProgressStartClick: widget ready");
    }

    /**
     * Animate the view sliding in from the bottom
     */
    private void animateSlideIn(View v, boolean animateOut) {
        AnimatorSet animSetXY = new AnimatorSet();
        // The offset uses the width, not the height: a 300 px wide view starts 600 px below. With
        // animateOut, the exit has a 4500 ms delay, so the view slides in over 0–500 ms and out
        // over 4500–5300 ms.
        ObjectAnimator y = ObjectAnimator.ofFloat (v, "translationY", v.getWidth() * 2, 0).setDuration(500);

        ObjectAnimator outAnim;
        if(animateOut) {
            outAnim = ObjectAnimator.ofFloat(v, "translationY", 0, v.getWidth() * 2).setDuration(800);
            outAnim.setStartDelay(4500);
            animSetXY.playTogether(y, outAnim);
        }
        else {
            animSetXY.playTogether(y);
        }

        animSetXY.start();
    }

    /**
     * Moves right by half the width, then up by 1.5 heights, 300 ms each in sequence after
     * waitTime. A 200×100 view ends 100 px right and 150 px up, 600 ms after the delay.
     */
    private void animateCardFlyOut(View v, int waitTime) {
        ObjectAnimator translateXAnim = ObjectAnimator.ofFloat (v, "translationX", 0, v.getWidth() * 0.5f);
        translateXAnim.setDuration(300);

        ObjectAnimator translateUpAnim = ObjectAnimator.ofFloat (v, "translationY", 0, -v.getHeight() * 1.5f);
        translateUpAnim.setDuration(300);

        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playSequentially(translateXAnim, translateUpAnim);

        animSetXY.setStartDelay(waitTime);
        animSetXY.start();
    }

    /**
     * One full turn around the Y axis over 500 ms, starting after waitTime.
     */
    private void spinIcon(View v, int waitTime) {
        ObjectAnimator spinIcon = ObjectAnimator.ofFloat (v, "rotationY", 0, 360.0f);
        spinIcon.setDuration(500);
        spinIcon.setRepeatMode(ObjectAnimator.RESTART);

        spinIcon.setStartDelay(waitTime);
        spinIcon.start();
    }

    /**
     * Collapse an existing layout
     */
    private void switchSampleCard(final eSampleType sampleType, boolean expand, final boolean spinIcon) {

        /**
         * Without animation, the icon is updated directly
         */
        if(!expand) {
            // Without expand, the icon is swapped at once; updateSampleIcon still slides the card
            // in from the right.
            updateSampleIcon(sampleType, spinIcon);

        }
        else {
            // With expand, the card first slides out to the left by two widths over 800 ms. The
            // icon is swapped only when that animation ends.
            AnimatorSet animSetXY = new AnimatorSet();
            ObjectAnimator y = null;

            y = ObjectAnimator.ofFloat (progressItemLayout, "translationX", 0, -progressItemLayout.getWidth() * 2);
            animSetXY.playTogether(y);

            animSetXY.setDuration(800);
            animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
            animSetXY.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    updateSampleIcon(sampleType, spinIcon);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animSetXY.start();
        }

    }

    private void updateSampleIcon(eSampleType sampleType, boolean spinIcon) {

        // Set the resource and animate the icon
        scanElementIcon.setImageResource(sampleType == eSampleType.SAMPLE_TYPE_PACKAGE ?
                R.drawable.scan_device :
                R.drawable.scan_storage);

        // Cancelling the previous animator keeps only one counter icon moving at a time.
        if(sampleIconAnimator != null && sampleIconAnimator.isStarted()) {
            sampleIconAnimator.cancel();
        }

        if(sampleType == eSampleType.SAMPLE_TYPE_PACKAGE) {
            sampleIconAnimator = ViewAnimations.translateYAnimate(appsCounterIcon,
                    500, 0, 0, -(int)App.getAppContext().getResources().getDimension(R.dimen.scanProgress_scan_zone_animation),
                    -1, ObjectAnimator.REVERSE);

        }
        else {
            sampleIconAnimator = ViewAnimations.translateYAnimate(filesCounterIcon,
                    500, 0, 0, -(int)App.getAppContext().getResources().getDimension(R.dimen.scanProgress_scan_zone_animation),
                    -1, ObjectAnimator.REVERSE);

        }

        // Now expand the view
        AnimatorSet animSetXY = new AnimatorSet();
        ObjectAnimator y = null;

        y = ObjectAnimator.ofFloat (progressItemLayout, "translationX", progressItemLayout.getWidth() * 2, 0);
        animSetXY.playTogether(y);

        animSetXY.setDuration(800);
        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animSetXY.start();
    }


    @Override
    public boolean hasThreats() {
        // Returns the in-progress flag, not a threat count.
        return scanInProgress;
    }

    @Override
    public void refreshStatus() {
        Log.d(TAG, "CancelScanInProgress");
        cancelScan();
    }

    @Override
    public boolean isAnimating() {

        /*
         * Check whether the current scan is running in background or not. If it is,
         * clientId should have a value
         */
        if(hasBackgroundScan && clientId != 0 && scanInProgress == false) {
            // Reattaches to a background scan only when one was seen at creation, a client id is
            // stored, and nothing is running here. Otherwise a full scan is requested, which
            // startScan ignores while one is in progress. Always returns true.
            resetBeforeScan();
            scanEngine = getScanEngine();
            scanEngine.attachEngine(fragmentRef, clientId, null);

            // Set this flag so the scan is NOT started with the "play" button
            bgScanActive = true;
        }
        else {
            resetBeforeScan();
            startFullScan();
        }

        // Return always true
        return true;
    }

    @Override
    public boolean isCancelled() {
        // True when a scan may start; false after the connectivity or duplicate-scan dialog has
        // been opened.
        return checkScanConditions();
    }


    /**
     * Initialize the state UI elements to be updated (counters, package names, etc) to its initial state
     * before a new scan
     */
    private void resetBeforeScan() {
        resetScanState();
        resetScanLayout();
        setProgressLayoutVisible(true);
        cleanResultLayout.setVisibility(View.GONE);
        headerTitleText.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Position when the user clicks YES
        if(requestCode == RequestCode.MainActivity_CancelScanRequestCode.ordinal() && resultCode == 1001) {
            // 1001 cancels the scan only when it comes with the cancel-dialog request code.
            Log.d(TAG, "Cancel dialog YES button");

            // Cancel scan in progress
            cancelScan();
        }
        // Position when the user cancels the dialog
        else if(resultCode == 1000) {
            // 1000 is checked for any request code and is only logged.
            Log.d(TAG, "Cancel dialog NO button");
        }
    }

    public void onProgressIdle() {
        // Nothing to do
    }

    @Override
    public void stopScan() {
        // Resetting currentSampleType makes the next result switch the card again.
        currentSampleType = eSampleType.SAMPLE_TYPE_UNKNOWN;

        // Reset the progress widget
        progressWidget.setProgress(0);
        progressWidget.start();

        threatsResultLayout.setVisibility(View.GONE);
        cleanResultLayout.setVisibility(View.GONE);

        ((View)progressWidget).setClickable(false);
        progressWidget.setAlternativeProgressColor(false);
    }

    /**
     * Update the message text to display on the ring
     * @param resourceId - Value to display on the progress widget ring
     */
    @Override
    public void setScanStatus(int resourceId) {
        this.messageText = Integer.toString(resourceId);

        if(this.progressWidget != null) {
            this.progressWidget.setMessageToDisplay(this.messageText);
        }
    }

    @Override
    public void onItemSelected(FragmentResultCallback callback) {
        navigationCallback = callback;
    }

    /**
     * Navigate to these fragments depending on the action that the user presses
     */
    private void navigateTo(FragmentResult toNavigate, boolean flag) {

        // The target is sent as its ordinal and the flag under genericBooleanValue. Without a
        // callback, MainActivity is started instead.
        if(navigationCallback != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(FragmentResults.genericBooleanValue, flag);
            navigationCallback.onFragmentResult(toNavigate.ordinal(), bundle);
        }
        else {
            startActivity(new Intent(getActivity().getBaseContext(), MainActivity.class));
        }
    }


    /**
     * Register to broadcast connectivity status changes
     */
    private void registerConnectivityReceiver() {
        // Guarded against double registration. Registering and unregistering both use appContext,
        // so the same context releases the receiver.
        if(!receiverRegistered) {
            // Register the listener for connectivity changes
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED");
            intentFilter.addAction("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_LOST");
            connectivityReceiver = new ConnectivityReceiver();

            appContext.registerReceiver(connectivityReceiver, intentFilter);
            receiverRegistered = true;
            Log.d(TAG, "Broadcast receiver registered");
        }
    }

    /**
     * Unregister from broadcast connectivity changes
     */
    private void unregisterConnectivityReceiver() {
        if(receiverRegistered) {
            appContext.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
            receiverRegistered = false;

            Log.d(TAG, "Broadcast receiver unregistered");
        }
    }

    /**
     * Check if there's connectivity
     * @return - Status of the connectivity
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connecting network counts as available; no active network gives false.
        boolean isConnected = (activeNetwork != null) && (activeNetwork.isConnectedOrConnecting());

        return isConnected;
    }

    /**
     * Receiver that logs connectivity status changes
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs the change. The warning icon is driven by analysis results in
            // updateConnectivityError.
            if("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED".compareTo(intent.getAction()) == 0) {
                Log.d(TAG, "Connectivity recovered");
            } else if("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_LOST".compareTo(intent.getAction()) == 0) {
                Log.d(TAG, "Connectivity lost");
            }
        }
    }

    /**
     * Show or hide the connectivity issue image depending on the cloud connectivity
     * status of the analysis result
     */
    private void updateConnectivityError(IAnalysisResult analysisResult) {
        boolean connectivityKo = false;
        boolean infoAvailable = false;

        // Get the connectivity status
        if(analysisResult.getAnalyzedByRemoteTech() == null) {
            // A null remote-tech flag counts only together with ERRORCODE_OK. true always counts.
            // false gives no information and leaves the icon as it is. A null communication-error
            // flag counts as no error.
            if(analysisResult.getErrorCode() == eResultErrorCode.ERRORCODE_OK) {
                connectivityKo = analysisResult.hasCommunicationError() != null &&
                        analysisResult.hasCommunicationError();
                infoAvailable = true;
            }
        }
        else if(analysisResult.getAnalyzedByRemoteTech()) {
            infoAvailable = true;

            connectivityKo = analysisResult.hasCommunicationError() != null &&
                    analysisResult.hasCommunicationError();
        }

        /**
         * If there's information to evaluate, check the cloud status and update the icon
         */
        if(!infoAvailable) {
            Log.v(TAG, "Don't have information about connectivity");
        }
        else if(connectivityKo != (connectivityIssueImage.getVisibility() == View.VISIBLE)) {
            // Acts only when the wanted state differs from the current visibility, so the blink
            // animation is not restarted on every result.
            Log.d(TAG, "displayConnectivityError: Changing visibility: " + connectivityKo);

            // Display the icon and animate it
            if(connectivityKo) {
                connectivityIssueImage.clearAnimation();
                connectivityAnimator = ViewAnimations.blinkAlpha(
                        connectivityIssueImage,
                        0L);
            }
            // Stop the animation of the icon
            else {
                connectivityIssueImage.clearAnimation();

                if(connectivityAnimator != null) {
                    connectivityAnimator.cancel();
                }
            }

            connectivityIssueImage.setVisibility(connectivityKo ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isScanning() {
        boolean isRunning = false;

        // Asks a freshly created engine on each call rather than the attached one.
        isRunning = getScanEngine().isScanRunning();

        Log.d(TAG, "isThereBgScanInProgress: " + isRunning);
        return isRunning;
    }
}
