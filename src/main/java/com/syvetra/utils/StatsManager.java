package com.syvetra.utils;

import android.view.View;

import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.EventResultListener;
import com.syvetra.pandaav.eventstore.EventStoreHandler;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.widgets.holographlibrary.BarGraph;
import com.syvetra.widgets.holographlibrary.BarItem;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Loads daily event statistics from six days ago up to now, either synchronously or through the
 * EventDao callback, and fills a BarGraph with them.
 */
public class StatsManager implements EventResultListener {
    private final static String TAG = "StatsManager";
    /**
     * Held weakly so this manager does not keep the listener alive. If the listener has been
     * collected, results are dropped with a log.
     */
    private WeakReference<StatsListener> listener = null;

    /**
     * Interface StatsListener
     */
    public interface StatsListener {
        /**
         * Callback to notify requester listener that the requested statistics has been
         * successfully read.
         * @param results The statistics data
         */
        void onStatsLoaded(List<EventStoreHandler.DayStat> results);
    }

    /**
     * Class constructor
     * @param stats_listener The listener to receive results
     */
    public StatsManager(StatsListener stats_listener) {
        listener = new WeakReference<StatsListener>(stats_listener);
    }

    /**
     * Process last week statistics
     * @return The statistics
     */
    public ArrayList<EventStoreHandler.DayStat> fetchLastWeekStats() {
        EventDao event_dao = EventLogProvider.getInstance(App.getAppContext());
        Calendar calendar_end_date = Calendar.getInstance();
        // CommonUtils gives the current time in seconds; it is scaled to milliseconds for
        // Calendar.
        calendar_end_date.setTimeInMillis(CommonUtils.getCurrentTimeSeconds() * 1000L);
        // Six days before now
        long timestamp_start_date_ms = (CommonUtils.getCurrentTimeSeconds() * 1000L) - 518400000L;

        Calendar calendar_start_date;
        calendar_start_date = Calendar.getInstance();
        calendar_start_date.setTimeInMillis(timestamp_start_date_ms);

        Log.i(TAG, "now " + calendar_end_date + " lastWeek " + calendar_start_date);
        // Runs the query on the calling thread.
        ArrayList<EventStoreHandler.DayStat> week_stats = event_dao.getDailyStatistics(calendar_start_date, calendar_end_date);

        return week_stats;
    }

    /**
     * Process last week statistics asynchronously
     */
    public void requestLastWeekStats() {
        EventDao event_dao = EventLogProvider.getInstance(App.getAppContext());
        Calendar calendar_end_date = Calendar.getInstance();
        calendar_end_date.setTimeInMillis(CommonUtils.getCurrentTimeSeconds() * 1000L);
        // Six days before now
        long timestamp_start_date_ms = (CommonUtils.getCurrentTimeSeconds() * 1000L) - 518400000L;

        Calendar calendar_start_date;
        calendar_start_date = Calendar.getInstance();
        calendar_start_date.setTimeInMillis(timestamp_start_date_ms);

        Log.i(TAG, "now " + calendar_end_date + " lastWeek " + calendar_start_date);
        // Results come back through onStatisticsResult. userdata is null because one request shape
        // is used.
        event_dao.queryStatistics(this,
                null,
                calendar_start_date,
                calendar_end_date);
    }

    /**
     * Called by EventDao when statistics results are available and current
     * class is registered as EventResultListener for statistics results.
     *
     * @param days Array with statistics data
     * @param userdata Custom object given in the call to queryStatistics
     * @param status Status of the query
     */
    @Override
    public void onStatisticsResult(List<EventStoreHandler.DayStat> days,
                                   Object userdata,
                                   EventDao.DbStatus status) {
        // The constructor always sets listener, so this branch is reached only if the field is
        // cleared elsewhere. A null stats_listener shows up as get() returning null.
        if( listener == null ) {
            Log.e(TAG, "onGetDailyStatisticsComplete: No listener for results");
        }
        else {
            StatsListener l = listener.get();

            if ( l == null ) {
                Log.e(TAG, "onGetDailyStatisticsComplete: Listener for request was recycled!!");
            }
            else if(status != EventDao.DbStatus.OK) {
                Log.e(TAG, "onGetDailyStatisticsComplete: Operation failed!!");
            }
            else {
                l.onStatsLoaded(days);
            }
        }
    }

    /**
     * Only statistics are requested here, so event results are ignored.
     */
    @Override
    public void onEventsResult(List<EventItem> items,
                               Object userdata,
                               EventDao.DbStatus status) {

    }

    /**
     * Retrieves the HoloGraph's BarGraph object from the given view and populates
     * with the given statistical data
     * @param view Custom parent view
     * @param graph Custom HoloGraph
     * @param stats The statistical data
     */
    public void populateBarGraph(View view,
                                 BarGraph graph,
                                 List<EventStoreHandler.DayStat> stats,
                                 boolean animate,
                                 boolean transparent) {
        // Bar labels are month/day, e.g. "03/07", formatted in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        ArrayList<BarItem> points = new ArrayList<BarItem>();
        BarItem item;

        for (EventStoreHandler.DayStat stat : stats) {
            Log.i(TAG, "******");
            Log.i(TAG, "date: " + sdf.format(stat.date.getTime()));
            Log.i(TAG, "numAnalyzed: " + stat.eventCount);
            Log.i(TAG, "numDetected: " + stat.threatCount);

            // populate graph with the day numbers
            item = new BarItem();
            item.setLabel(sdf.format(stat.date.getTime()));
            // Set bar label color, use application specific color
            item.setLabelColor(App.getAppContext().getResources().getColor(R.color.bar_text_color));
            // Transparent mode draws value text in white and uses the _dark scan icon below.
            if (transparent == true) {
                // Set bar value label text color
                item.setValueColor(App.getAppContext().getResources().getColor(R.color.white));
                // Set bar value color
                item.setValueLabelColor(App.getAppContext().getResources().getColor(R.color.white));
            } else {
                // Set bar value label text color
                item.setValueColor(App.getAppContext().getResources().getColor(R.color.bar_value_color));
                // Set bar value color
                item.setValueLabelColor(App.getAppContext().getResources().getColor(R.color.bar_value_color));
            }

            item.setThreatColor(App.getAppContext().getResources().getColor(R.color.bar_threats_color));
            item.setThreatLabelColor(App.getAppContext().getResources().getColor(R.color.bar_threats_color));

            // Populate bar with calculated safe and threat events
            item.setSafeCount(stat.eventCount - stat.threatCount);
            item.setThreatCount(stat.threatCount);

            points.add(item);
        }

        // Load HoloGraph.BarGraph object if not provided
        if (graph == null) {
            graph = (BarGraph) view.findViewById(R.id.graph);
        }

        // Disable popup
        graph.setShowPopup(false);
        graph.setValueTextFontSize(15);

        // Enable/Disable graph animation
        graph.setAnimated(animate);

        graph.setBottomGraphLabelIcon(R.drawable.event_threat);
        if (transparent == true) {
            graph.setTopGraphLabelIcon(R.drawable.action_scan_dark);
        } else {
            graph.setTopGraphLabelIcon(R.drawable.action_scan);
        }
        graph.setDrawBottom(BarGraph.DrawBottomMode.ALWAYS);
        graph.setBarPaddingMultiplier(App.getAppContext().getResources().getInteger(R.integer.bargraph_bar_inner_padding));
        graph.setYAxisLabelSizePercent(App.getAppContext().getResources().getInteger(R.integer.bargraph_icon_column_padding));
        graph.setBars(points);
    }

}
