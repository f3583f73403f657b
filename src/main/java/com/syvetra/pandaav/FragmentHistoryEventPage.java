/*
 * Shows one page of the event history: the integer pageId from the fragment arguments picks a set
 * of event type codes, loadEvents asks EventLogProvider for up to eventLimit matching events, and
 * the asynchronous answer arrives in onEventsResult, which fills the ListView through
 * populateList. onCreateView must run first, because it sets rootView and appContext, which
 * loadEvents, onRefresh and populateList all use. While the view exists, a receiver for the
 * DATABASE_UPDATED broadcast re-runs loadEvents, and onRefresh does the same query synchronously
 * with the stored type set. Page 0 also passes last-week statistics from StatsManager to the
 * adapter, and taps on certain entries send that entry's id to the IdListHolder given through
 * setIssueListener.
 */
package com.syvetra.pandaav;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.EventResultListener;
import com.syvetra.pandaav.eventstore.EventStoreHandler;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.StatsManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentHistoryEventPage extends NestedFragmentBugHelper
        implements Refreshable, EventResultListener {

    private static final String logTag = "FragmentHistoryEventPage";

    /**
     * Upper bound on events per query, shared by the asynchronous query in loadEvents and the
     * synchronous one in onRefresh.
     */
    private final static int eventLimit = 100;

    DatabaseUpdateListener updateListener;

    private final static int defaultLimit = 33;

    /**
     * Lets onDestroyView unregister only after onCreateView has registered, since
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    boolean receiverRegistered = false;

    private View rootView;

    /**
     * Assigned in onCreateView; loadEvents and onRefresh need it, so neither may run before the
     * view is created.
     */
    private Context appContext;

    private IdListHolder issueListener = null;

    /**
     * Pages 0, 1 and 2 have fixed type sets in loadEvents; any other value queries with a null
     * set.
     */
    private int pageId = 0;

    /**
     * Type set chosen by the last loadEvents call, kept so onRefresh queries the same types; null
     * before the first load and for unknown page ids.
     */
    private Set<Integer> pageEventSet = null;

    /**
     * Week statistics handed to the adapter only when pageId is 0; loaded in onCreate for that
     * page and reloaded on every successful result.
     */
    private ArrayList<EventStoreHandler.DayStat> eventItems = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when the key is absent, so a missing page id shows the first page; the
        // arguments Bundle itself must be set or this call throws.
        pageId = getArguments().getInt("FragmentHistoryPagerAdapter.pageId");
        if (pageId == 0) {
            StatsManager stats = new StatsManager(null);
            eventItems = stats.fetchLastWeekStats();
        }
    }

    public void setIssueListener(IdListHolder listener) {
        issueListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView: Begin Fragment Creation.");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_history_record, container, false);
        appContext = this.getActivity().getApplicationContext();
        // Runs after rootView and appContext are assigned, because the asynchronous result fills
        // rootView and the query needs the context.
        loadEvents();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syvetra.pandaav.eventlog.DATABASE_UPDATED");
        updateListener = new DatabaseUpdateListener();
        // Registered on the application context, so onDestroyView must unregister through that
        // same context.
        App.getAppContext().registerReceiver(updateListener, filter);
        receiverRegistered = true;
        Log.i("pandaav","FragmentHistory Broadcast receiver registered");
        Log.d(logTag, "onCreateView: End Fragment Creation.");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here keeps broadcasts from reloading into a view that no longer exists.
        if (receiverRegistered) {
            App.getAppContext().unregisterReceiver(updateListener);
            updateListener = null;
            receiverRegistered = false;
        }
        Log.i(logTag,"FragmentHistory Broadcast receiver unregistered");
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }



    private void loadEvents() {

        Set<Integer> eventSet;
        // Example: pageId 1 queries only type 2, while pageId 0 combines types 1, 2, 3 and 5 in
        // one list.
        switch (pageId) {
            case 0:
                eventSet = new HashSet<Integer>();
                eventSet.add(5);
                eventSet.add(1);
                eventSet.add(2);
                eventSet.add(3);
                break;
            case 1:
                eventSet = new HashSet<Integer>();
                eventSet.add(2);
                break;
            case 2:
                eventSet = new HashSet<Integer>();
                eventSet.add(1);
                break;
            default:
                eventSet = null;
                break;
        }
        pageEventSet = eventSet;

        // Returns at once; the rows arrive later in onEventsResult because this fragment is passed
        // as the listener. A non-OK status is only logged and the list keeps its current rows.
        if (EventLogProvider.getInstance(appContext).queryEventsSimple(
                this,
                null,
                0,
                eventLimit,
                eventSet,
                true)!= EventDao.DbStatus.OK) {
            Log.e(logTag, "FragmentHistory: Can't get evens from eventhandler!!");
        }
    }

    /**
     * An empty result leaves the view untouched. The adapter and click listener are created on the
     * first non-empty result, and later results go through refreshEvents, so the listener is
     * attached only once. A page left before its events arrive has no activity and is not filled.
     */
    private void populateList(View view, List<EventItem> events) {

        FragmentActivity ctx = this.getActivity();

        // getActivity is null once the fragment is detached, so a late asynchronous result is
        // dropped.
        if (ctx != null && !events.isEmpty()) {

            ListView listView = view.findViewById(R.id.ListViewActivity);
            listView.setVisibility(View.VISIBLE);


            // The cast relies on this method being the only one that sets an adapter on this list.
            EventListAdapter adapter = (EventListAdapter) listView.getAdapter();

            if (adapter == null) {
                // Only page 0 uses the graph row layout and receives eventItems.
                if (pageId == 0) {
                    adapter = new EventListAdapter(ctx, -1, events, R.layout.stats_graph_layout, eventItems);
                } else {
                    adapter = new EventListAdapter(ctx, -1, events);
                }

                listView.setAdapter(adapter);

                listView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                Log.i(logTag, "Event onClick listener view " + v + " position " + position);
                                // Rows without this tag are ignored.
                                Object tag = v.getTag(R.id.TAG_EVENTLIST_DATA);
                                if (tag != null) {
                                    EventListAdapter.EventEntry event = (EventListAdapter.EventEntry) tag;
                                    // The tag's eventType picks the concrete subclass for the
                                    // cast: type 2 is read as a ThreatEntry, type 5 as a
                                    // LicenseEntry, and only a detail or licenseAction of 1 sends
                                    // the entry's id on.
                                    if (event.eventType == 2) {
                                        EventListAdapter.ThreatEntry threat = (EventListAdapter.ThreatEntry) tag;
                                        if (threat.detail == 1) {
                                            resolveIssue(threat.id);
                                        }
                                    } else if (event.eventType == 5) {
                                        EventListAdapter.LicenseEntry license = (EventListAdapter.LicenseEntry) tag;
                                        if (license.licenseAction == 1)
                                            resolveIssue(license.id);
                                    }
                                }
                            }
                        });

            } else {
                // Reuses the existing adapter, so the click listener is not attached again.
                adapter.refreshEvents(getActivity(),events);
            }

        }
    }


    @Override
    public void onEventsResult(List<EventItem> events, Object ctx, EventDao.DbStatus status) {
        // A null list is treated like a failed status and only logged.
        if ((status == EventDao.DbStatus.OK) && (events != null)) {
            StatsManager stats = new StatsManager(null);
            // Reloaded before populateList so that an adapter created on this result is built with
            // current statistics.
            eventItems = stats.fetchLastWeekStats();
            populateList(rootView, events);
        } else {
            Log.e(logTag, "onGetEventsComplete: Error in getEvents async operation!!!");
        }
    }

    @Override
    public void onStatisticsResult(List<EventStoreHandler.DayStat> stats, Object context, EventDao.DbStatus status) {
    }


    private void resolveIssue(long id) {
        Log.i(logTag,"resolveIssues " + id);
        // Without a listener a tapped issue is only logged.
        if (issueListener == null) {
            Log.w(logTag,"resolveIssues: No listener for this event!");
        } else {
            // The holder is cleared before it receives a new one-element list with the tapped id.
            issueListener.setIds(null);
            List<Long> ids = new ArrayList<Long>();
            ids.add(id);
            issueListener.setIds(ids);
        }
    }




    @Override
    public void onRefresh() {

        // Synchronous fetch that passes the same type set for this pageId as loadEvents.
        List<EventItem> events = EventLogProvider.getInstance(appContext).getEventsSimple(0, eventLimit, pageEventSet, true);
        // On null the list keeps its previous rows.
        if (events == null) {
            Log.e(logTag, "refreshSync: Can't get evens from eventhandler!!");
        } else {
            populateList(rootView,events);
        }


    }

    /**
     * Not static, so onReceive reloads events for the fragment instance that registered it.
     */
    public class DatabaseUpdateListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(logTag,"DatabaseUpdateListener onReceive");
            // The filter registers only this action, so the else branch only logs.
            if (intent.getAction().equals("com.syvetra.pandaav.eventlog.DATABASE_UPDATED")) {
                loadEvents();
            }
            else {
                Log.i(logTag,"invalid event");
            }
        }
    }
}
