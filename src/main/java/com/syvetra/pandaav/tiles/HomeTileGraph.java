/*
 * Shows a weekly bar graph of event statistics as a home tile, and hides that tile whenever
 * isAvEnabled() is false. refresh() does all setup once: it inflates the layout, binds the views,
 * asks a StatsManager for last-week statistics and registers IntentListener. The StatsManager
 * hands its results back through onStatsLoaded, which fills the graph. Broadcasts later either
 * reload the statistics or run refreshStatus, which reports visibility changes to the
 * TileUpdateListener. release() unregisters the receiver.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaav.eventstore.EventStoreHandler;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.StatsManager;
import com.syvetra.widgets.holographlibrary.BarGraph;

import java.util.List;

public class HomeTileGraph implements ItemCallback, Tile, StatsManager.StatsListener {

    public static final String TAG = "HomeTileGraph";

    /**
     * Set through onItemSelected; until then sendAction drops every action silently.
     */
    private FragmentResultCallback callback;
    private TileUpdateListener listener;

    private View view = null;
    private View mainLayout = null;
    private TextView textView = null;
    private BarGraph graph = null;
    private View graphContainer = null;
    private ImageView iconView = null;

    /**
     * Created lazily by loadStatistics the first time AV is enabled, then reused for every
     * request. onStatsLoaded calls populateBarGraph on this same instance.
     */
    private StatsManager statsLoader = null;

    /**
     * Starts as GONE, so the first refreshStatus with AV enabled counts as a change and notifies
     * the listener. With AV disabled, nothing changes and no notification is sent.
     */
    private int visibility = View.GONE;

    /**
     * One instance is registered with both LocalBroadcastManager and the application context, so
     * either broadcast path reaches it. release() must therefore unregister it from both.
     */
    IntentListener intentListener = null;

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
     * Every lookup is null-checked before use, so a layout without one of these ids just loses
     * that part of the tile. Tapping the main layout sends EVENT_HISTORY with the flag true.
     */
    private void bindViews(View view)
    {
        textView = view.findViewById(R.id.home_tile_graph_text);
        iconView = view.findViewById(R.id.home_tile_graph_icon);
        mainLayout = view.findViewById(R.id.home_tile_graph_main);
        graph = view.findViewById(R.id.graph);
        graphContainer = view.findViewById(R.id.home_tile_graph_graph);

        graphContainer = view.findViewById(R.id.home_tile_graph_graph);


        if (mainLayout != null) {
            mainLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {

                    HomeTileGraph.this.sendAction(FragmentResults.FragmentResult.EVENT_HISTORY, true);
                }
            });
        }

        if (iconView != null) {
            iconView.setImageResource(R.drawable.home_tile_graph_icon);
        }
        if (textView != null) {
            textView.setText(R.string.home_tile_graph_title);
        }
        if (graph != null) {
        }

    }

    /**
     * Dereferences mainLayout, so it must run after bindViews. It is first reached from refresh()
     * and later from IntentListener, which is only registered inside refresh(). It notifies only
     * on a change. For example, on the first call with AV enabled the state goes from GONE to
     * VISIBLE, so the listener receives a VISIBILITY update whose VALUE_VISIBILITY is
     * View.VISIBLE. A later call with the same state sends nothing.
     */
    public void refreshStatus() {

        boolean isAntivirusActive = ResidentMalwareProtectionManager.getInstance().isAvEnabled();

        Log.i(TAG,"refreshStatus() -> Av status: " + isAntivirusActive);

        int previousVisibility = visibility;

        visibility = (isAntivirusActive ) ? View.VISIBLE : View.GONE;
        mainLayout.setVisibility(visibility);

        if (previousVisibility != visibility) {
            Log.i(TAG, "Visibility change to "+ visibility);
            // Set the flag with the new visibility
            this.visibility = visibility;
            if (listener != null) {
                // Notify the change in visibility
                Bundle extra = new Bundle();
                extra.putInt("VALUE_VISIBILITY", visibility);
                listener.onTileUpdated(this, TileUpdateListener.TileProperty.VISIBILITY, extra);
            }
        }

    }

    /**
     * The event is passed as its enum ordinal, so the receiver matches events by their position in
     * FragmentResult. The boolean travels under FragmentResults.genericBooleanValue.
     */
    private void sendAction(FragmentResults.FragmentResult event, boolean enable) {

        if (callback != null) {
            Bundle intent = new Bundle();
            intent.putBoolean(FragmentResults.genericBooleanValue, enable);
            callback.onFragmentResult(event.ordinal(),intent);
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public int getPriority() {
        // Priority is the position of GRAPH in TileType, so tile order follows the order in which
        // that enum is declared.
        return TileType.GRAPH.ordinal();
    }

    /**
     * All the work is guarded by view == null. The first call builds the view, requests statistics
     * and registers the receiver, and every later call does nothing.
     */
    @Override
    public void refresh() {

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)App.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // With a null parent the root element gets no layout parameters from a container; the
            // caller attaches the returned view itself.
            view = inflater.inflate(R.layout.home_tile_graphic, null);

            applyStyle(view);

            bindViews(view);

            loadStatistics();

            // Listen to changes
            if (intentListener == null) {
                intentListener = new IntentListener();

                Log.i(TAG, "Register listener to changes");
                IntentFilter filter = new IntentFilter();

                filter.addAction("com.syvetra.pandaav.eventlog.DATABASE_UPDATED");
                filter.addAction("com.syvetra.av.MESSAGE_ITEMS_CHANGED");

                LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(intentListener,filter);
                App.getAppContext().registerReceiver(intentListener,filter);
            }

            // Runs last, once mainLayout is bound, so the initial AV state sets the tile's
            // visibility and, when AV is enabled, notifies the listener.
            refreshStatus();
        }


    }

    @Override
    public void release() {

        if (intentListener != null) {
            Log.i(TAG, "Unregister listener");
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(intentListener);
            App.getAppContext().unregisterReceiver(intentListener);
        }
        Log.d(TAG, "finalizeEx");

    }

    /**
     * Returns the visibility last computed by refreshStatus, either View.VISIBLE or View.GONE,
     * rather than a fixed identifier.
     */
    @Override
    public int getId() {
        return visibility;
    }


    @Override
    public void setHeight(int height) {

    }

    /**
     * Statistics are requested only while AV is enabled. The results come back through
     * onStatsLoaded on this listener rather than as a return value.
     */
    private void loadStatistics() {

        // Only if AV is enabled
        if (ResidentMalwareProtectionManager.getInstance().isAvEnabled()) {
            if (statsLoader == null) {
                statsLoader = new StatsManager(this);
            }
            Log.i(TAG, "Call to getStatisticsDataAsync()");

            statsLoader.requestLastWeekStats();
        }
        else {
            Log.i(TAG,"No load data because the AV module is disabled");
        }
    }

    /**
     * Skips drawing when the stats list is null or either graph view was not found in the layout.
     * The two trailing booleans are passed to populateBarGraph as they stand.
     */
    @Override
    public void onStatsLoaded(List<EventStoreHandler.DayStat> stats) {
        Log.i(TAG, "onStatsComplete");

        if ((graph != null) && (stats != null) && (graphContainer != null)) {
            Log.i(TAG, "Set data to graph");
            statsLoader.populateBarGraph(graphContainer,graph, stats, false, true);
        }
    }

    /**
     * DATABASE_UPDATED only reloads the statistics. MESSAGE_ITEMS_CHANGED runs refreshStatus
     * before reloading, so the tile's visibility is updated first and loadStatistics then requests
     * data only if AV is now enabled.
     */
    public class IntentListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any exception thrown while handling a broadcast, including one from a null action
            // string, is logged and swallowed instead of propagating out of onReceive.
            try {
                Log.i(TAG, "IntentListener onReceive");

                String intentAction = intent.getAction();
                if (intentAction.equals("com.syvetra.pandaav.eventlog.DATABASE_UPDATED")) {
                    Log.i(TAG, "Intent.DATABASE_UPDATED");

                    loadStatistics();

                } else if (intentAction.equals("com.syvetra.av.MESSAGE_ITEMS_CHANGED")) {
                    Log.i(TAG, "Av license status change");

                    refreshStatus();
                    loadStatistics();
                } else {
                    Log.i(TAG, "invalid event");
                }
            } catch (Exception e) {
                Log.exception(e);
            }


        }
    }

}
