/*
 * Builds and maintains a dashboard tile that offers to launch a scan and shows the date stored as
 * the first scan's completion time. refresh() inflates the layout once, applies fonts, wires the
 * action button and registers a receiver, and release() undoes the registration.
 * updateVisibility() decides whether the tile shows from diagnosis threats, resident protection
 * availability, a first-scan setting and antitheft state. The receiver reruns it on each scan,
 * antitheft, diagnosis or item event. Visibility changes go to the TileUpdateListener, and button
 * taps go to the FragmentResultCallback.
 */
package com.syvetra.pandaav.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.TimeUtils;

public class HomeTileScan implements ItemCallback,Tile {
    static final public String TAG = "HomeTileScan";
    private Button actionButton=null;
    private TextView titleText=null;
    private LinearLayout frame = null;
    /**
     * Guards both directions: registerReceivers does nothing when already registered, and
     * unregisterReceivers does nothing when not registered, so repeated release() calls never
     * unregister an unknown receiver.
     */
    private boolean registered=false;
    private GenericReceiver receiver=null;
    private FragmentResultCallback listener=null;
    private TileUpdateListener callback=null;
    private View tileView=null;
    /**
     * Set true by the scan-started event and false by the scan-finished event; updateVisibility
     * reads it to disable the button during a scan, and it starts false so the button is enabled
     * until a start event arrives.
     */
    boolean currentlyScanning=false;
    /**
     * Holds the last computed visibility and starts as GONE, so the first VISIBLE result counts as
     * a change and notifies the callback.
     */
    private int visibility = View.GONE;
    SettingsManager settingsManager;
    /**
     * Method that shared style across different components of the dashboard.
     * @param view
     */
    private void applyStyle(View view)
    {
        FontManager.applyFonts(App.getAppContext(), view);

    }

    @Override
    public void onItemSelected(FragmentResultCallback p_listener) {
        // Button taps reach this listener through sendAction; until it is set, taps are dropped.
        listener=p_listener;

    }

    @Override
    public void setListener(TileUpdateListener listener) {
        callback=listener;
    }


    /**
     * Initializes the tile UI components and their click handling.
     */
    private void initViews(View view)
    {
        actionButton=(Button)view.findViewById(R.id.homeTileScanActionBtn);
        titleText=(TextView)view.findViewById(R.id.homeTileScanTitle);

        frame = (LinearLayout) view.findViewById(R.id.mainTileFrame);

        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap reports LAUNCH_SCAN_SCANNING with the boolean true to the stored
                    // listener.
                    sendAction(FragmentResults.FragmentResult.LAUNCH_SCAN_SCANNING,true);
                }
            });
        }

        // Runs once the views are found, so the frame gets its state right after inflation rather
        // than waiting for the first broadcast.
        updateVisibility();
    }

    /**
     * Method that manages the logic to register.
     */
    private void registerReceivers() {
        if (registered==false) {
            Log.i(TAG, "Register to notifications");

            // Create the filter for the intents
            IntentFilter it = new IntentFilter();

            // Add the actions to filter
            it.addAction("com.syvetra.engine.EVENT_SCAN_STARTED");
            it.addAction("com.syvetra.engine.EVENT_SCAN_FINISHED");
            it.addAction("com.syvetra.antitheft.MESSAGE_ANTITHEFT_INVENTORY_CHANGED");
            it.addAction("com.syvetra.diagnosis.Diagnosismanager.STATUS_UPDATED");
            it.addAction("com.syvetra.av.MESSAGE_ITEMS_CHANGED");

            // Create the receiver
            receiver = new GenericReceiver();

            // Register
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver, it);
            // The same receiver object is registered on both the local broadcast channel and the
            // application context, so an event sent on either reaches it; unregisterReceivers
            // removes it from both.
            App.getAppContext().registerReceiver(receiver, it);
            registered=true;
        }
    }

    /**
     * Method that manages the unregistration
     */
    private void unregisterReceivers() {
        if (registered==true) {
            Log.i(TAG, "Unregister to notifications");
            App.getAppContext().unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver);
            // Dropping the reference means the next registerReceivers call builds a fresh
            // receiver.
            receiver = null;
            registered=false;
        }

    }

    @Override
    public View getView() {
        return tileView;
    }

    @Override
    public int getPriority() {
        // The priority is SCAN's position in the TileType enum, so reordering that enum changes
        // where this tile sorts.
        return TileType.SCAN.ordinal();
    }

    @Override
    public void refresh() {
        LayoutInflater inflater= null;
        // Only the first refresh builds the view and registers; later calls do nothing, and state
        // updates then come only from the receiver.
        if (tileView == null) {
            {
                inflater = (LayoutInflater) App.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                tileView = inflater.inflate(R.layout.home_tile_scan, null);

                // Create the settings manager
                settingsManager = new SettingsManager(App.getAppContext());

                // Set fonts
                applyStyle(tileView);

                // settingsManager must already exist here, because initViews calls
                // updateVisibility, which reads it.
                initViews(tileView);

                registerReceivers();
            }


        }
    }

    @Override
    public void release() {
        Log.d(TAG, "finalizeEx");
        unregisterReceivers();
    }

    @Override
    public int getId() {
        return visibility;
    }

    public void updateVisibility() {
        int actualVisibility;
        // An unavailable resident protection engine is treated as an expired license and hides the
        // tile.
        boolean _licenseExpired = ResidentMalwareProtectionManager.getInstance().isResidentAvailable() == false;

        // The previous value is kept so the callback fires only when the result differs.
        actualVisibility = visibility;

        // Nothing is computed until initViews has found the frame, so a broadcast arriving before
        // refresh leaves the state untouched.
        if (frame != null) {
            // If any problem in threats, don't show
            DiagnosisManager.DiagnosisResult res = DiagnosisManager.getInstance(App.getAppContext()).getDiagnosisResult();
            // The checks run in order and the first match hides the tile: any threats, then
            // resident protection unavailable, then firstScanStart not true, then antitheft
            // disabled or not allowed by user config. For example, a threatCount of 2 gives GONE
            // whatever the other settings are.
            if ((res.threatIssues != null) && (res.threatIssues.threatCount != 0)) {
                visibility = View.GONE;
            } else {
                if (_licenseExpired == true) {
                    visibility = View.GONE;
                } else {
                    if (settingsManager.getConfigBoolean(PreferenceKeys.firstScanStart, false) == false) {
                        visibility = View.GONE;
                    } else {
                        // Check if antitheft is set
                        if ((AntitheftManager.getInstance().isDisabledByUser() == true) ||
                                (AntitheftManager.getInstance().isUserConfigAllowed() == false)) {
                            visibility = View.GONE;
                        } else {
                            // This is reached only when the tile will be shown, so the button
                            // state is refreshed on every visible recompute.
                            if (currentlyScanning == false) {
                                actionButton.setEnabled(true);
                            } else {
                                actionButton.setEnabled(false);
                            }

                            visibility = View.VISIBLE;
                        }
                    }
                }
            }

            frame.setVisibility(visibility);
            // With a callback set, GONE to VISIBLE sends one update with VALUE_VISIBILITY set to
            // VISIBLE; repeated VISIBLE results send nothing.
            if (actualVisibility != visibility) {
                if (callback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("VALUE_VISIBILITY", visibility);
                    callback.onTileUpdated(this, TileUpdateListener.TileProperty.VISIBILITY, bundle);
                }
            }

            // If visible adjust the date text
            if (visibility == View.VISIBLE) {
                if (titleText != null) {
                    // Set the data of last scan
                    SettingsManager setMan = new SettingsManager(App.getAppContext());

                    Long lastScanTime = setMan.getConfigLong(PreferenceKeys.firstScanDoneTime, 0L);

                    // 0 is the default returned when the key is missing, and it hides the title
                    // line rather than showing a date at the epoch.
                    if (lastScanTime == 0) {
                        titleText.setVisibility(View.GONE);
                    } else {

                        // The stored milliseconds are formatted with the device's medium date
                        // format and placed into the title string resource.
                        String Date = TimeUtils.formatDate(DateFormat.getMediumDateFormat(App.getAppContext()), lastScanTime);

                        String message = String.format(App.getAppContext().getResources().getString(R.string.home_tile_scan_title), Date);
                        titleText.setText(message);

                        titleText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void setHeight(int height) {

    }

    /**
     * Generic method to send the user selection actions to the
     * client listener.
     * @param action
     */
    private void sendAction(FragmentResults.FragmentResult action,boolean value)
    {

        // The result code is the action's ordinal, and the boolean travels under
        // genericBooleanValue; with no listener the action is lost.
        if (listener!=null)
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean(FragmentResults.genericBooleanValue, value);

            listener.onFragmentResult(action.ordinal(),bundle);
        }

    }

    /**
     * Handles the scan, antitheft, diagnosis and license events that
     * affect the tile.
     */
    public class GenericReceiver extends BroadcastReceiver {

        /**
         * Method called when Intents are received
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "GenericReceiver onReceive");

            // Every known action recomputes visibility. The scan events first update
            // currentlyScanning so the button state matches the scan, and any other action is only
            // logged.
            String action = intent.getAction();
            Log.i(TAG, "GenericReceiver action: " + action);

            // Scanning started
            if (action.compareTo("com.syvetra.engine.EVENT_SCAN_STARTED") == 0) {
                Log.i(TAG, "Analysis started");
                currentlyScanning = true;
                updateVisibility();
            }
            // Scanning end
            else if (action.compareTo("com.syvetra.engine.EVENT_SCAN_FINISHED") == 0) {
                Log.i(TAG, "Analysis ended");
                currentlyScanning = false;

                updateVisibility();
            }
            else if (action.compareTo("com.syvetra.antitheft.MESSAGE_ANTITHEFT_INVENTORY_CHANGED") == 0) {
                Log.i(TAG, "Antitheft changed");
                updateVisibility();
            }
            else if (action.compareTo("com.syvetra.diagnosis.Diagnosismanager.STATUS_UPDATED") == 0) {
                Log.i(TAG, "Whitemarj changed");
                updateVisibility();
            }
            else if (action.compareTo("com.syvetra.av.MESSAGE_ITEMS_CHANGED") == 0) {
                Log.i(TAG, "Av license changed");
                updateVisibility();
            }
            else
            {
                Log.i(TAG, "unknown intent " + action);
            }



        }
    }
}
