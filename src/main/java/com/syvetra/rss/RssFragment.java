package com.syvetra.rss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableField;
import android.databinding.ObservableList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.DialogResultListener;
import com.syvetra.pandaav.GenericDialogFragment2;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.callblocks.RssFragmentBinding;
import com.syvetra.pandaav.dialog.GenericDialogFragmentViewModel;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;

import static com.syvetra.marketing.AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE;
import static com.syvetra.marketing.AnalyticsTracker.UserProperty.PROPERTY_FEATURE;
import static com.syvetra.marketing.AnalyticsTracker.UserProperty.PROPERTY_SHOW_ALL_RSS_NOTIFICATIONS;

/**
 * Fragment for Rss
 */
public class RssFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "FragmentRSS";
    /**
     * Boolean argument key. When true, onCreateView removes the active RSS notifications.
     */
    public static final String EXTRA_FROM_NOTIFICATION = "BUNDLE_EXTRA_DATA_FROM_NOTIFICATION";
    // Context
    private Context context = null;
    /**
     * DataBinding object
     */
    RssFragmentBinding binding;
    /**
     * Only changed inside the synchronized setReceiverRegistered, which uses it to avoid
     * registering twice.
     */
    private boolean receiverRegistered = false;
    private RssFragment.RssUpdatedReceiver receiver = null;
    SettingsManager settingsManager;
    /**
     * Set once in setupViews. The receiver and the options menu call adapter.get() afterwards.
     */
    private ObservableField<RssListAdapter> adapter = new ObservableField<RssListAdapter>();
    // List of RSS items to be passed to the adapter
    private ObservableList<RssItem> items = new ObservableArrayList<>();

    /**
     * Only written when a last check date exists; hasLastCheck tells the layout whether it
     * applies.
     */
    private ObservableField<String> lastCheckText = new ObservableField<>();
    private ObservableField<Boolean> hasLastCheck = new ObservableField<>(false);

    /**
     * Get the adapter used by the list view
     *
     * @return adapter
     */
    public ObservableField<RssListAdapter> getAdapter() {
        return adapter;
    }

    /**
     * Returns the list of items used by the adapter.
     *
     * @return List of RSS items
     */
    public ObservableList<RssItem> getItems() {
        return items;
    }

    public ObservableList<RssItem> getItemsView() {
        return items;
    }

    public ObservableField<String> getLastCheckText() {
        return lastCheckText;
    }

    public ObservableField<Boolean> getHasLastCheck() {
        return hasLastCheck;
    }

    /**
     * Constructor
     */
    public RssFragment() {
    }

    /**
     * Order matters here: items are filled before setupViews builds the adapter over them. The
     * receiver is registered only after the adapter exists, because its onReceive calls
     * adapter.get().refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // updateLastCheck reads strings through this context, so it must be set before setupViews
        // runs.
        context = getActivity().getApplicationContext();
        settingsManager = new SettingsManager(App.getAppContext());
        // Cleared first so a recreated view does not append a second copy of the items to the same
        // list.
        items.clear();
        items.addAll(ModuleInit.getInstance().getRssItems());
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_rss, container, false);
        binding.setFeed(this);
        setupViews();
        setHasOptionsMenu(true);

        applyViewSettings(context, binding.getRoot());
        // Paired with setReceiverRegistered(false) in onDestroyView.
        setReceiverRegistered(true);
        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle eventData = new Bundle();
            eventData.putString(PROPERTY_FEATURE.getLabel(), "Rss");
            MarketingAnalyticsManager.getInstance().trackEvent(EVENT_VIEW_FEATURE, eventData);
        }
        Bundle args = getArguments();
        if (args != null) {
            boolean fromNotification = args.getBoolean(EXTRA_FROM_NOTIFICATION, false);
            if (fromNotification) {
                // If the fragment is opened from a notification, remove
                // the active notifications.
                ModuleInit.getInstance().removeNotifications();
            }
        }
         return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start until the user answers the dialog once.
        showAllNotificationsDialog();
    }

    private void showAllNotificationsDialog() {
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
        boolean isAlreadyShown = settingsManager.getConfigBoolean(PreferenceKeys.rssShowDialogToSetAllNotifications, false);
        if (!isAlreadyShown) {
            ScanDialogState state = new ScanDialogState();
            state.primaryButtonVisible.set(true);
            state.secondaryButtonVisible.set(true);
            state.iconRes.set(R.drawable.question);
            // The primary button reads "no" and the secondary reads "yes". onDialogResult maps
            // CLICK1 and CLICK2 to them in that order.
            state.primaryButtonText.set(App.getInstance().getResources().getString(R.string.no));
            state.secondaryButtonText.set(App.getInstance().getResources().getString(R.string.yes));
            state.messageText.set(App.getInstance().getResources().getString(R.string.rss_dialog_set_allnotifications));
            // Create Generic Dialog
            GenericDialogFragment2 dialog = new GenericDialogFragment2();
            // The dialog cannot be cancelled, so it closes through its buttons.
            dialog.setCancelable(false);
            dialog.configure(state, new DialogResultListener() {
                @Override
                public void onDialogResult(GenericDialogFragmentViewModel.ClickAction clickAction, Bundle result) {
                    SettingsManager settingsManager =
                            new SettingsManager(App.getAppContext());

                    // Any click action other than CLICK1 or CLICK2 stores false, the same as "no".
                    boolean newNonUrgentNotifications = false;
                    if (clickAction == GenericDialogFragmentViewModel.ClickAction.CLICK2) {
                        // Yes, show all
                        newNonUrgentNotifications = true;
                    }
                    else if (clickAction == GenericDialogFragmentViewModel.ClickAction.CLICK1) {
                        // No, show only urgent
                        newNonUrgentNotifications = false;
                    }
                    settingsManager.setConfigBool(PreferenceKeys.notificationsRssNonUrgentActive, newNonUrgentNotifications);
                    // Marks the dialog as answered, so showAllNotificationsDialog skips it from
                    // now on.
                    setShowAllNotifications(true);

                }
            });
            // Show dialog
            dialog.show(getActivity().getSupportFragmentManager(), "setAllnotifications");
        }
    }

    /**
     * Apply the settings related to the current view (font)
     *
     * @param c
     * @param v
     */
    private void applyViewSettings(Context c, View v) {
        FontManager.applyFonts(c, v);
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
        setReceiverRegistered(false);
    }

    /**
     * Swipe handler. The spinner is normally turned off by RssUpdatedReceiver when the
     * items-changed broadcast arrives. Only the feature-disabled branch turns it off here.
     */
    public void onRefresh() {
        Log.i(TAG, "onRefresh");

        // If the feature is not enabled, don't trigger the update and just hide
        // the pull down progress.
        if (ModuleInit.getInstance().isActive()) {
            binding.swipeRefresh.setRefreshing(true);
            // The update action should only be called when the module is not already
            // updating. If not check, adding more by swiping down the front of the list
            // will call as much updates as swipe actions.
            if (!ModuleInit.getInstance().isUpdating()){
                Log.i(TAG, "onRefresh: ask for update");
                ModuleInit.getInstance().update(true);
            }
            else {
                Log.i(TAG, "onRefresh: already updating");
            }
        }
        else {
            binding.swipeRefresh.setRefreshing(false);
            Log.i(TAG, "onRefresh: Rss feature disabled, not call to refresh");
        }
    }

    /**
     * Registering twice, or unregistering when not registered, does nothing. It is synchronized so
     * the flag and the LocalBroadcastManager registration change together.
     */
    private synchronized void setReceiverRegistered (boolean flag) {
        if (flag) {
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.syvetra.rss.MESSAGE_RSS_ITEMS_CHANGED");
                receiver = new RssFragment.RssUpdatedReceiver();
                LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver, filter);
                receiverRegistered = true;
            }
        }
        else {
            if (receiverRegistered) {
                LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver);
                receiver = null;
                receiverRegistered = false;
            }
        }

    }

    /**
     * Receives the local items-changed broadcast, reloads the list from ModuleInit, refreshes the
     * adapter and stops the pull-to-refresh spinner.
     */
    private class RssUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            Log.i(TAG, "RssUpdatedListener onReceive");
            try {

                // Get the action
                String action = intent.getAction();
                // Must match the action added to the filter in setReceiverRegistered.
                if (action.equals("com.syvetra.rss.MESSAGE_RSS_ITEMS_CHANGED")) {
                    Log.i(TAG, "setRefreshing false");
                    binding.swipeRefresh.setRefreshing(false);
                    items.clear();
                    items.addAll(ModuleInit.getInstance().getRssItems());
                    adapter.get().refresh(getActivity(), items);
                    updateLastCheck();


                } else {
                    Log.i(TAG, "invalid event");
                }
            } catch (Exception ex) {
                Log.exception(ex);
            }
        }
    }

    /**
     * Same effect as the activation toggle listener in setupViews.
     */
    public void onRssSwitchChanged(CompoundButton compoundButton, boolean b) {
        ModuleInit.getInstance().setConfiguration(b);
    }

    /**
     * Initialize Views of the layout
     */
    private void setupViews() {
        binding.swipeRefresh.setOnRefreshListener(this);

        adapter.set(new RssListAdapter(App.getAppContext(), 0, items));
        binding.rssListView.setAdapter(adapter.get());

        // The checked state is set before the listener is attached, so the initial value is not
        // written back through setConfiguration.
        binding.activationToggle.setChecked(ModuleInit.getInstance().isConfigEnabled());
        binding.activationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ModuleInit.getInstance().setConfiguration(b);
            }
        });

        updateLastCheck();
    }

    /**
     * Stores whether the notifications dialog has been answered, and mirrors the value as an
     * analytics user property.
     */
    private void setShowAllNotifications(boolean newValue) {

        SettingsManager settings = new SettingsManager(App.getAppContext());
        settings.setConfigBool(PreferenceKeys.rssShowDialogToSetAllNotifications, newValue);
        MarketingAnalyticsManager.getInstance().
                setUserProperty(PROPERTY_SHOW_ALL_RSS_NOTIFICATIONS.getLabel(),
                        newValue);
    }

    private void updateLastCheck() {
        long lastCheck = ModuleInit.getInstance().getLastCheckDate();
        // Zero means no check has happened yet. hasLastCheck is then false and lastCheckText keeps
        // its previous value.
        if (lastCheck == 0) {
            hasLastCheck.set(false);
        }
        else {
            hasLastCheck.set(true);
            lastCheckText.set(String.format(context.getString(R.string.rss_last_check_date), CommonUtils.formatDateTimeNoSeconds(lastCheck)));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_rss_menu, menu);

        // The item may be missing from the inflated menu. When present, its checked state mirrors
        // rssShowOnlyUnread.
        MenuItem item = menu.findItem(R.id.menu_show_only_unread);
        if (item != null) {
            SettingsManager settings = new SettingsManager(App.getAppContext());

            boolean showOnlyUnread = settings.getConfigBoolean(PreferenceKeys.rssShowOnlyUnread, false);
            item.setChecked(showOnlyUnread);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        int id = item.getItemId();

        switch (id) {
            case R.id.menu_show_only_unread: {
                // Get show only unread status
                SettingsManager settings = new SettingsManager(App.getAppContext());

                boolean showOnlyUnread = settings.getConfigBoolean(PreferenceKeys.rssShowOnlyUnread, false);
                // Each selection flips the stored value. With the default of false, the first
                // selection turns it on.
                showOnlyUnread = !showOnlyUnread;

                // Update preference
                settings.setConfigBool(PreferenceKeys.rssShowOnlyUnread, showOnlyUnread);
                item.setChecked(showOnlyUnread);
                // Refresh the adapter
                RssListAdapter adapter = this.adapter.get();
                adapter.refresh(getActivity(), items);
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

}
