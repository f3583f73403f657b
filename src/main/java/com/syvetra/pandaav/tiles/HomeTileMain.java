/*
 * Builds the main home tile: a status header showing either an OK or an attention state, an action
 * button, and an embedded HomeTilePendingActions view. The action button launches either a scan or
 * the antitheft wizard. refresh() inflates a fresh root view, subscribes to two settings keys,
 * binds the views and registers GenericReceiver for scan, AV and antitheft broadcasts. Settings
 * changes, broadcasts and visibility updates from the embedded tile all lead to refreshStatus,
 * which recomputes the button and header and then calls resizeLayout. setHeight supplies the
 * parent height that resizeLayout fits the frame to. Results from the embedded tile pass through
 * onFragmentResult to the outer callback unchanged.
 */
package com.syvetra.pandaav.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;

public class HomeTileMain implements ItemCallback, Tile, FragmentResultCallback, SettingsManager.OnItemChange{

    public static final String TAG = "HomeTileMain";

    private FragmentResultCallback callback;
    private TileUpdateListener listener;

    /**
     * Only firstScanStart and activatePermanent lead to a refreshStatus; changes to any other key
     * are logged and ignored.
     */
    @Override
    public void onItemChangeCallback(String item, Object oldValue, Object value) {
        Log.i(TAG,"onItemChangeCallback. Item: " + item + " with value:" + value.toString());

        if (item.equals(PreferenceKeys.firstScanStart)) {
            refreshStatus();
        }
        else if (item.equals(PreferenceKeys.activatePermanent)) {
            refreshStatus();
        }
    }

    /**
     * The embedded pending-actions tile uses this object as its callback, through
     * onItemSelected(this). Its results are forwarded here with the same event id and bundle.
     */
    @Override
    public void onFragmentResult(int event, Bundle data) {
        dispatchEvent(event, data);
    }

    SettingsManager settingsManager;

    /**
     * Parent height received through setHeight. While it is 0, resizeLayout measures the children
     * but leaves the frame's height untouched.
     */
    private int heightParent = 0;
    private FrameLayout.LayoutParams layoutParamsBackup = null;

    /**
     * Guards registerReceivers and unregisterReceivers so that each one does its work only once
     * per pair of calls.
     */
    private boolean registered = false;

    /**
     * Set and cleared by the scan started and scan finished broadcasts; refreshStatus uses it to
     * choose between its two sets of button rules.
     */
    private boolean scanning = false;

    private int pendingHeight = 0;

    private GenericReceiver receiver;

    /**
     * Decides what the button sends when clicked: ACTION_SCAN sends LAUNCH_SCAN_SCANNING, and any
     * other value sends ANTITHEFT_LAUNCH_WIZARD. refreshStatus recomputes it.
     */
    TileAction action = TileAction.ACTION_SCAN;

    enum TileAction {
        ACTION_NONE,
        ACTION_SCAN,
        ACTION_ACTIVE_ANTITEFHT
    }


    private View rootView = null;

    private HomeTilePendingActions pendingActions = null;

    private Button actionButton;

    private LinearLayout mainFrame = null;


    private ImageView statusIcon = null;
    private TextView statusTitle = null;
    private TextView statusDescription = null;

    /**
     * True while the pending-actions view sits at child index 3 of mainFrame. This keeps the view
     * from being added twice and lets removeViewAt(3) target it.
     */
    private boolean pendingAttached = false;

    DiagnosisManager diagnosisManager = null;

    private void applyStyle(View view) {
        FontManager.applyFonts(App.getAppContext(), view);
    }

    @Override
    public void onItemSelected(FragmentResultCallback callback){
        this.callback = callback;
    }

    @Override
    public void setListener(TileUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * resizeLayout runs first, against the rootView that refresh() has just set. The embedded tile
     * is created only while pendingActions is null, so later refreshes rebind the views but keep
     * that tile and its listener. A VISIBILITY update from it recomputes the whole status. A SIZE
     * update, which it sends after each layout pass, only resizes the frame.
     */
    private void bindViews(View view)
    {
        resizeLayout();

        actionButton = view.findViewById(R.id.homeTileMainActionBtn);
        mainFrame = view.findViewById(R.id.mainTileFrame);
        statusIcon = view.findViewById(R.id.headerStatus);
        statusTitle = view.findViewById(R.id.homeTileMainTextStatus);
        statusDescription = view.findViewById(R.id.homeTileMainTextDescript);

        if (actionButton != null) {
            actionButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {

                if (action == TileAction.ACTION_SCAN) {
                    HomeTileMain.this.sendAction(FragmentResults.FragmentResult.LAUNCH_SCAN_SCANNING, true);
                }
                else {
                    HomeTileMain.this.sendAction(FragmentResults.FragmentResult.ANTITHEFT_LAUNCH_WIZARD, true);
                }
            }
            });
        }
        if (mainFrame != null && pendingActions == null) {

            pendingActions = new HomeTilePendingActions();
            pendingActions.onItemSelected(this);
            pendingActions.setListener(new TileUpdateListener() {
                @Override
                public void onTileUpdated(Tile tile, TileProperty property, Bundle extra) {

                    if (property == TileProperty.VISIBILITY) {
                        pendingHeight = (int) App.getAppContext().getResources().getDimension(R.dimen.showcase_pending_height);

                        refreshStatus();
                    }
                    else if (property == TileProperty.SIZE) {

                        resizeLayout();
                    }
                }
            });
            // Runs after the views above are bound because the embedded tile may send a VISIBILITY
            // update synchronously. That update calls refreshStatus, which touches mainFrame and
            // actionButton.
            pendingActions.refresh();
        }
        refreshStatus();

    }

    /**
     * Needs pendingActions, settingsManager and rootView in place, which refresh() and bindViews
     * provide. displayAttentionBox simply mirrors isAvEnabled(). When the pending-actions tile
     * reports VISIBLE, its view takes the button's place and the button is hidden. Otherwise the
     * view is detached and a button rule is chosen below.
     */
    private void refreshStatus() {


        boolean displayAttentionBox = false;
        boolean pendingActionsVisibility = false;

        if (ResidentMalwareProtectionManager.getInstance().isAvEnabled() == false) {
            displayAttentionBox = false;
        }
        else {
            displayAttentionBox = true;
        }

        pendingActionsVisibility = (pendingActions.getId() == View.VISIBLE) ? true : false;

        if (pendingActions != null) {

                if (pendingActionsVisibility) {
                    if (pendingAttached == false) {
                        mainFrame.addView(pendingActions.getView(), 3);
                        pendingAttached = true;
                    }
                    actionButton.setVisibility(View.GONE);
                } else {

                    if (pendingAttached == true) {
                        mainFrame.removeViewAt(3);
                        pendingAttached = false;
                    }

                    boolean activateButton = false;
                    action = TileAction.ACTION_NONE;

                    // Set the scan button
                    if (scanning == false) {
                        if ((settingsManager.getConfigBoolean(PreferenceKeys.firstScanStart, false) == false) &&
                            (displayAttentionBox)) {
                            action = TileAction.ACTION_SCAN;
                            activateButton = true;
                            actionButton.setText(R.string.button_scan);
                        }
                        else if ((AntitheftManager.getInstance().isActivated() == false) &&
                            (AntitheftManager.getInstance().isUserConfigAllowed())) {

                            action = TileAction.ACTION_ACTIVE_ANTITEFHT;
                            actionButton.setText(R.string.home_tile_main_antitheft);
                            activateButton = true;
                        }
                        else if (displayAttentionBox) {

                            action = TileAction.ACTION_SCAN;
                            activateButton = true;
                            actionButton.setText(R.string.button_scan);
                        }

                    } else {
                        if ((AntitheftManager.getInstance().isActivated() == false) &&
                            (AntitheftManager.getInstance().isUserConfigAllowed())) {

                            action = TileAction.ACTION_ACTIVE_ANTITEFHT;
                            actionButton.setText(R.string.home_tile_main_antitheft);
                            activateButton = true;
                        }
                        else if (displayAttentionBox) {

                            actionButton.setText(R.string.home_tile_main_scan_scanning);
                            activateButton = false;
                        }
                    }

                    if (action != TileAction.ACTION_NONE) {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setEnabled(activateButton);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }
                }
            }

        // The diagnosis counts as a problem only when threatIssues exists and its threatCount is
        // above zero; a null issues object counts as no problem.
        boolean problemDiagnosis = false;

        if (DiagnosisManager.getInstance(App.getAppContext()) != null) {
            DiagnosisManager.ThreatIssues issues = DiagnosisManager.getInstance(App.getAppContext()).getDiagnosisResult().threatIssues;

            problemDiagnosis = (issues == null ? false : (issues.threatCount > 0));
        }

        // Condition to show bad state
        int visibility = View.VISIBLE;
        if (((ResidentMalwareProtectionManager.getInstance().isAvEnabled() == false) ||
                (ResidentMalwareProtectionManager.getInstance().isProtectionActive() == true)) &&
                !problemDiagnosis) {
            if (LicenseUtils.getInstance().isExpired(App.getAppContext())) {
                if (ResidentMalwareProtectionManager.getInstance().isAvEnabled() == false) {
                    visibility = View.GONE;
                }
            } else {
                visibility = View.GONE;
            }
        }


        if (statusIcon != null) {
            if (visibility == View.GONE) {
                statusIcon.setImageResource(R.drawable.home_tile_status_ok);
            } else {
                statusIcon.setImageResource(R.drawable.home_tile_status_attention);
            }
        }
        if (statusTitle != null) {
            if (visibility == View.GONE) {
                statusTitle.setText(R.string.home_tile_main_title_ok);
            } else {
                statusTitle.setText(R.string.home_tile_main_title_attention);
            }
        }
        if (statusDescription != null) {
            if (visibility == View.GONE) {
                statusDescription.setText(R.string.home_tile_main_description_ok);
            } else {
                statusDescription.setText(R.string.home_tile_main_description_attention);
            }
        }

        // The frame is redrawn and then resized, because the button may have been hidden and the
        // pending view added or removed. Either change alters the total height of its children.
        LinearLayout mainLayout = (LinearLayout)rootView.findViewById(R.id.mainTileFrame);
        if (mainLayout != null) {
            mainLayout.invalidate();
        }
        resizeLayout();

}


    // metodo para redimensionar el layout.. y que complete todo
    // el espacio, pero no se irá de tamaño.
    private void resizeLayout() {
        if (rootView != null) {
            LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.mainTileFrame);

            if (mainLayout != null) {

                // Measure all children to get the total height
                int totalHeight = 0;

                for (int i = 0; i < mainLayout.getChildCount(); i++) {
                    mainLayout.getChildAt(i).measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    totalHeight += mainLayout.getChildAt(i).getMeasuredHeight();

                }

                Log.d(TAG,"TotalHeight: " + totalHeight + " HeightParent: " + heightParent);

                if ((heightParent != 0) &&
                        (totalHeight <= heightParent)) {

                    Log.d(TAG,"LayoutType: " + mainLayout.getLayoutParams().getClass().toString());

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

                    if (layoutParamsBackup == null) {
                        layoutParamsBackup = layoutParams;
                    }
                    if (layoutParams != null) {

                        layoutParams.height = heightParent;

                        Log.d(TAG, "Set height layout: " + layoutParams.height);

                        if (mainLayout.getHeight() != layoutParams.height) {
                            mainLayout.setLayoutParams(layoutParams);
                        }
                    }
                }
                else if (heightParent != 0){

                    Log.d(TAG,"LayoutType: " + mainLayout.getLayoutParams().getClass().toString());

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

                    if (layoutParamsBackup == null) {
                        layoutParamsBackup = layoutParams;
                    }
                    if (layoutParams != null) {

                        Log.d(TAG,"TotalHeight set to layout: " + totalHeight);
                       layoutParams.height = totalHeight;

                        if (mainLayout.getHeight() != layoutParams.height) {
                            mainLayout.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the event's enum ordinal along with the flag stored under
     * FragmentResults.genericBooleanValue; nothing is sent until onItemSelected has supplied a
     * callback.
     */
    private void sendAction(FragmentResults.FragmentResult event, boolean enable) {

        if (callback != null) {
            Bundle intent = new Bundle();
            intent.putBoolean(FragmentResults.genericBooleanValue, enable);
            callback.onFragmentResult(event.ordinal(),intent);
        }
    }

    /**
     * Unlike sendAction, this passes the raw event id and bundle through unchanged.
     */
    private void dispatchEvent(int event, Bundle intent) {
        if (callback != null) {
            callback.onFragmentResult(event,intent);
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public int getPriority() {
        return TileType.MAIN_TILE.ordinal();
    }

    /**
     * Every call inflates a new root view and creates a new SettingsManager with its own
     * listeners. The pending-actions view is first detached from the old frame, because a view
     * that still has a parent cannot be added to the new frame.
     */
    @Override
    public void refresh() {

        LayoutInflater inflater = (LayoutInflater)App.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (pendingAttached == true) {
            mainFrame.removeView(pendingActions.getView());
            pendingAttached = false;
        }

        rootView = inflater.inflate(R.layout.home_tile_main, null);

        applyStyle(rootView);

        settingsManager = new SettingsManager(App.getAppContext());

        // Detect changes when a first scan has been started
        settingsManager.addListener(PreferenceKeys.firstScanStart, this);

        // Detect changes in the permanent protection
        settingsManager.addListener(PreferenceKeys.activatePermanent, this);


        // Must come after settingsManager is assigned, because bindViews ends in refreshStatus,
        // which reads firstScanStart from it.
        bindViews(rootView);


        // Register for notifications
        registerReceivers();



    }

    /**
     * Releases the embedded tile too, which removes its receiver and its layout listener.
     */
    @Override
    public void release() {
        Log.d(TAG, "finalizeEx");
        // Unregister notifications
        unregisterReceivers();
        if (pendingActions != null) {
            pendingActions.release();
        }

    }

    /**
     * Always returns 0; this tile does not report its visibility through getId the way the other
     * tiles do.
     */
    @Override
    public int getId() {
        return 0;
    }

    /**
     * If no root view exists yet, resizeLayout does nothing; the stored height is then applied at
     * the next resize, which bindViews triggers.
     */
    @Override
    public void setHeight(int height) {
        heightParent = height;
        Log.v(TAG, "setHeightParent(): HeightParent: " + heightParent);

        resizeLayout();

    }

    /**
     * The same receiver goes to both the local manager and the application context, and
     * unregisterReceivers removes it from both before clearing it.
     */
    private void registerReceivers() {

        if (registered == false) {
            Log.i(TAG,"Register to notifications");
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.syvetra.engine.EVENT_SCAN_STARTED");
            filter.addAction("com.syvetra.engine.EVENT_SCAN_FINISHED");
            filter.addAction("com.syvetra.av.MESSAGE_ITEMS_CHANGED");
            filter.addAction("com.syvetra.antitheft.MESSAGE_ANTITHEFT_INVENTORY_CHANGED");

            receiver = new GenericReceiver();
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver,filter);
            App.getAppContext().registerReceiver(receiver,filter);

            registered = true;
        }
    }

    private void unregisterReceivers() {
        if (registered == true) {
            Log.i(TAG,"Unregister to notifications");
            App.getAppContext().unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver);
            receiver = null;

            registered = false;
        }
    }


    /**
     * compareTo(...) == 0 here is a plain string-equality check. The scan start and scan finish
     * broadcasts set or clear scanning before refreshing, so the button rules see the new state.
     * The other two recognised actions only refresh, and unknown actions are logged.
     */
    public class GenericReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG,"GenericReceiver onReceive");

            String intentAction = intent.getAction();

            Log.i(TAG,"GenericReceiver action: " + intentAction);
            if (intentAction.compareTo("com.syvetra.engine.EVENT_SCAN_STARTED") == 0)
            {
                Log.i(TAG,"Analysis started");
                scanning = true;
                HomeTileMain.this.refreshStatus();
            }
            else if (intentAction.compareTo("com.syvetra.engine.EVENT_SCAN_FINISHED") == 0) {
                Log.i(TAG,"Analysis ended");
                scanning = false;
                HomeTileMain.this.refreshStatus();
            }
            else if (intentAction.compareTo("com.syvetra.antitheft.MESSAGE_ANTITHEFT_INVENTORY_CHANGED") == 0) {
                Log.i(TAG,"Antitheft changed");
                HomeTileMain.this.refreshStatus();
            }
            else if (intentAction.compareTo("com.syvetra.av.MESSAGE_ITEMS_CHANGED") == 0) {
                Log.i(TAG,"Av license changed");
                HomeTileMain.this.refreshStatus();
            }
            else {
                Log.i(TAG,"unknown intent " + intentAction);
            }

        }
    }

}
