/*
 * Binds event-history items to list rows of several layouts, optionally headed by a bar-graph row
 * of daily stats. initialize and refreshEvents each copy the caller's list. When graphType is
 * nonzero they also insert a placeholder at index 0, so every event sits one position lower.
 * getItemViewType picks a row layout from the event's type code and, for type 1, its error code.
 * getView inflates that layout once per new view, caches its child views in a ViewHolder tag, then
 * calls a display method that fills the header and body and tags the row with an entry object
 * describing the event.
 */
package com.syvetra.pandaav;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventRecord;
import com.syvetra.pandaav.eventstore.EventStoreHandler;
import com.syvetra.pandaav.eventstore.MalwareEventInfo;
import com.syvetra.pandaav.eventstore.ScanEvent;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.StatsManager;
import com.syvetra.widgets.holographlibrary.BarGraph;

import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends ArrayAdapter<EventItem>
{
    private static final String TAG = "EventListAdapter";

    // Keeps track of the last animated view.
    private int lastAnimatedPosition = -1;

    // Indicates whether we should or not animate the listview.
    private boolean animate = true;
    /**
     * The adapter's own list, which includes the graph placeholder when graphType is nonzero;
     * getCount and getView read this list, not the one handed to the superclass.
     */
    private List<EventItem> events;
    private Context context;
    /**
     * Daily stats drawn into the graph row; only read when position 0 is bound as the graph row.
     */
    private ArrayList<EventStoreHandler.DayStat> stats;

    /**
     * Zero means no graph row; any other value adds the placeholder item and one extra view type.
     */
    private int graphType;
    /**
     * Row layouts are numbered 0 to 5, and Android requires every getItemViewType result to be
     * below getViewTypeCount, so this count bounds all the codes below.
     */
    private final int TYPE_COUNT = 6;
    /**
     * Works out to 5, the same value as TYPE_GRAPH_STATS, so the type returned for position 0
     * selects the graph layout in getView's switch.
     */
    private final int TYPE_GRAPH = TYPE_COUNT - 1;
    private final int TYPE_UPDATE = 0;
    private final int TYPE_SCAN = 1;
    private final int TYPE_THREAT = 2;
    private final int TYPE_LICENSE = 3;
    private final int TYPE_APPSCAN = 4;

    private final int TYPE_GRAPH_STATS = 5;

    /**
     * No graph row: graphType is 0 and there are no stats, so positions map straight onto data.
     */
    public EventListAdapter(Context c, int layoutResourceId, List<EventItem> data)
    {
        // ArrayAdapter's inherited getItem reads this superclass list rather than events, so with
        // a graph row its positions do not line up with getView's.
        super(c, layoutResourceId, data);
        initialize(c, layoutResourceId, data, 0, null);
    }

    /**
     * A nonzero graph prepends the graph row, which is drawn from stats.
     */
    public EventListAdapter(Context c, int layoutResourceId, List<EventItem> data, int graph, ArrayList<EventStoreHandler.DayStat> stats)
    {
        super(c, layoutResourceId, data);
        initialize(c, layoutResourceId, data, graph, stats);
    }

    /**
     * Row data stored on each bound row under TAG_EVENTLIST_DATA; the display methods fill id and
     * timestamp from different getters depending on the event kind, and leave the other at 0.
     */
    public class EventEntry
    {
        long id;
        long timestamp;
        int eventType;
    }

    /**
     * License row data: licenseStatus is taken from the event's scan result and licenseAction from
     * its scan count.
     */
    public class LicenseEntry extends EventEntry
    {
        int licenseStatus;
        int licenseAction;
    }

    /**
     * Threat row data copied field by field in displayThreatEvent; storage holds the severity
     * value that also chooses the row icon.
     */
    public class ThreatEntry extends EventEntry
    {
        int storage;
        String path;
        String fileName;
        int detail;
    }

    /**
     * Shared by both constructors. data must be non-null, because its size is logged before the
     * copy is made.
     */
    private void initialize(Context c, int layoutResourceId, List<EventItem> data, int graph, ArrayList<EventStoreHandler.DayStat> stats){
        Log.i(TAG, "internalEventListAdapter events size " + data.size());

        // Keep a copy of the caller's list
        events = new ArrayList(data);
        context = c;

        graphType = graph;
        this.stats = stats;

        // Insert a placeholder item at the head of the list for the graph row.
        if (graphType != 0) {
            Log.i(TAG, "Has graph");
            // The placeholder only occupies position 0; getView never reads it, because position 0
            // resolves to the graph type when graphType is nonzero.
            EventRecord head = new EventRecord();
            events.add(0, head);
            Log.i(TAG, "internal list size " + events.size());
        }
    }

    /**
     * Child views are looked up once per inflated row; a field stays null when that row's layout
     * has no view with the id, which is why every display method checks a field before using it.
     */
    private static class ViewHolder
    {
        // Header
        /*package*/ ImageView areaIcon;
        /*package*/ TextView areaText;
        /*package*/ TextView dateText;

        // Main view
        /*package*/ ImageView descriptionIcon;
        /*package*/ TextView descriptionTextTop;
        /*package*/ TextView descriptionTextBottom;
        /*package*/ BarGraph graph;

        //Scan error message
        /*package*/ TextView errorText;
        /*package*/ ImageView errorIcon;
        /*package*/ LinearLayout errorLayout;
    }

    /**
     * Called only right after inflation, so fonts are applied once per row view rather than on
     * every rebind.
     */
    private void applyStyle(Context context, View view)
    {
        FontManager.applyFonts(context, view);
    }

    @Override
    public int getItemViewType(int position)
    {
        int res = 0;
        // Position 0 is the graph row only when graphType is nonzero; every other position is
        // resolved from its event.
        if (graphType == 0) {
            res = resolveViewType(position);
        } else if (position == 0) {
            res = TYPE_GRAPH;
        } else {
            res = resolveViewType(position);
        }
        return res;
    }

    /**
     * Defaults to TYPE_UPDATE, which also covers type code 3 and any unknown code. For type 1 the
     * item is cast to MalwareEventInfo and its error code picks the layout: 1 or 2 give TYPE_SCAN,
     * 3 gives TYPE_APPSCAN, any other value leaves TYPE_UPDATE. Type 2 gives TYPE_THREAT and type
     * 5 gives TYPE_LICENSE.
     */
    private int resolveViewType(int position)
    {
        int res = TYPE_UPDATE;

        if (events != null) {
            EventItem e = events.get(position);


            switch (e.getType()) {
                case 1:
                    int scantype = ((MalwareEventInfo) e).getError();
                    switch (scantype) {
                        case 1:
                        case 2:
                            res = TYPE_SCAN;
                            break;
                        case 3:
                            res = TYPE_APPSCAN;
                            break;
                    }
                    break;
                case 2:
                    res = TYPE_THREAT;
                    break;
                case 5:
                    res = TYPE_LICENSE;
                    break;
                case 3:
                    res = TYPE_UPDATE;
                    break;
            }
        }
        return res;
    }

    /**
     * Without a graph the codes in use are 0 to 4, so the count is 5; the graph row adds code 5
     * and a count of 6.
     */
    @Override
    public int getViewTypeCount()
    {
        //Scan + threat +license + update + appscan + stats
        return (graphType == 0) ? TYPE_COUNT - 1 : TYPE_COUNT;
    }

    @Override
    public int getCount()
    {
        // The placeholder is counted too, so with a graph row this is the number of events plus
        // one.
        return events.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // Computed before inflating so that a new view gets the layout of its type; a recycled
        // convertView comes from the ListView's pool for this same type, so its cached holder
        // matches.
        int rowType = getItemViewType(position);

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //Correct layout
            holder = new ViewHolder();

            switch (rowType)
            {
                case TYPE_UPDATE:
                    // Inflated without a parent; the ListView attaches the returned view itself.
                    convertView = inflater.inflate(R.layout.event_history_update_item, null);
                    break;

                case TYPE_SCAN:
                    convertView = inflater.inflate(R.layout.event_history_ondemmandscan_item, null);
                    break;

                case TYPE_APPSCAN:
                    convertView = inflater.inflate(R.layout.event_history_appscan_item, null);
                    break;

                case TYPE_THREAT:
                    convertView = inflater.inflate(R.layout.event_history_threat_item, null);
                    break;

                case TYPE_LICENSE:
                    convertView = inflater.inflate(R.layout.event_history_license_item, null);
                    break;

                case TYPE_GRAPH_STATS:
                    convertView = inflater.inflate(R.layout.event_history_graph_stats_item, null);
                    break;
            }

            //Mapping of the views
            holder.areaIcon = (ImageView) convertView.findViewById(R.id.areaIcon);
            holder.areaText = (TextView) convertView.findViewById(R.id.areaText);
            holder.dateText = (TextView) convertView.findViewById(R.id.dateText);

            holder.descriptionIcon = (ImageView) convertView.findViewById(R.id.descriptionIcon);
            holder.descriptionTextTop = (TextView) convertView.findViewById(R.id.descriptionTextTop);
            holder.descriptionTextBottom = (TextView) convertView.findViewById(R.id.DescriptionTextBottom);

            holder.graph = (BarGraph) convertView.findViewById(R.id.graph);

            holder.errorText = (TextView) convertView.findViewById(R.id.errorText);
            holder.errorIcon = (ImageView) convertView.findViewById(R.id.errorIcon);
            holder.errorLayout = (LinearLayout) convertView.findViewById(R.id.errorLayout);

            // Kept under a resource-id key so it stays separate from the row data that the display
            // methods set under TAG_EVENTLIST_DATA.
            convertView.setTag(R.id.TAG_EVENTLIST_HOLDER, holder);

            applyStyle(context, convertView);

        }
        else
        {

            holder = (ViewHolder) convertView.getTag(R.id.TAG_EVENTLIST_HOLDER);

            if (holder == null)
                Log.i(TAG, "Holder NULL");
        }

        // The graph row has no event behind it, so it is filled from the stats field instead of
        // the event list.
        if (rowType != TYPE_GRAPH_STATS) {
            EventItem event = events.get(position);

            if (event != null) {
                // The app-scan test must come first: app-scan events share type code 1 with
                // ordinary scans, and only error code 3 separates them.
                if (event.getType() == 1 &&
                        ((MalwareEventInfo) event).getError() == 3) {
                    displayAppscanEvent(convertView, holder, event);
                } else if (event.getType() == 1) {
                    displayScanEvent(convertView, holder, event);
                } else if (event.getType() == 3) {
                    displayUpdateEvent(convertView, holder, event);
                } else if (event.getType() == 2) {
                    ThreatEventInfo threatevent = (ThreatEventInfo) event;
                    displayThreatEvent(convertView, holder, threatevent);
                } else if (event.getType() == 5) {
                    // Type 5 items are cast to ScanEvent, so license events must be of that class.
                    displayLicenseEvent(convertView, holder, (ScanEvent) event);
                }
            }
        } else {
            // This local name shadows the stats field, hence the explicit this.stats below.
            StatsManager stats = new StatsManager(null);
            // Simple dayly summary
            stats.populateBarGraph(
                    convertView,
                    holder.graph,
                    this.stats, true, false);
            holder.graph.startAnimation(40, 500L);
        }

        // Animate
        //If not shown before.
        if (animate && position > lastAnimatedPosition) {
            //Loads the animation if setup.
            Animation animation = AnimationUtils.loadAnimation(context,
                    R.anim.anim_listitem_up_from_bottom);
            //Start the animation.
            convertView.startAnimation(animation);

            // Only positions past the furthest one animated so far slide in. For example, after
            // rows 0 to 7 have appeared, scrolling back to row 3 shows it without animation, while
            // reaching row 8 animates it.
            lastAnimatedPosition = position;
        }
        return convertView;
    }

    /**
     * The threat-status code drives the error strip, the detection id is the shown threat count,
     * and the event id is appended to the scanned label.
     */
    private void displayScanEvent(View convertView, final ViewHolder holder, EventItem event)
    {
        //Header
        populateHeaderView(convertView, holder, event, R.string.device_scan_performed_name, R.drawable.event_scan_history);

        //Area
        MalwareEventInfo scanevent = (MalwareEventInfo) event;

        int scan_status = scanevent.getThreatStatus();
        // 0 hides the error strip, 1 and 2 show it with their own warning text and icon, and any
        // other value shows the strip without setting its text or icon.
        switch (scan_status)
        {

            case 0: // no scan error
                if(holder.errorLayout != null)
                    holder.errorLayout.setVisibility(View.GONE);
                break;

            case 1: // cancelled scan
                if(holder.errorLayout != null)
                {
                    holder.errorLayout.setVisibility(View.VISIBLE);
                }
                //Text
                if(holder.errorText != null)
                {
                    holder.errorText.setText(App.getAppContext().getString(R.string.event_scan_error_cancelled));
                    holder.errorText.setTextColor(App.getAppContext().getResources().getColor(R.color.warning_color));
                }

                //Icon
                if(holder.errorIcon != null)
                {
                    holder.errorIcon.setImageDrawable(App.getAppContext().getResources().getDrawable(R.drawable.at_warning));

                }

                break;

            case 2: // connectivity error
                if(holder.errorLayout != null)
                {
                    holder.errorLayout.setVisibility(View.VISIBLE);
                }
                //Text
                if(holder.errorText != null)
                {
                    holder.errorText.setText(App.getAppContext().getString(R.string.event_scan_error_connectivity));
                    holder.errorText.setTextColor(App.getAppContext().getResources().getColor(R.color.warning_color));
                }

                //Icon
                if(holder.errorIcon != null)
                {
                    holder.errorIcon.setImageDrawable(App.getAppContext().getResources().getDrawable(R.drawable.at_warning));
                }
                break;

            default:
                if(holder.errorLayout != null)
                {
                    holder.errorLayout.setVisibility(View.VISIBLE);
                }
                break;
        }


        // Description
        if (holder.descriptionIcon != null)
        {
            // A detection id of zero or below counts as a clean scan and picks the clean icon.
            boolean cleanScan = scanevent.getDetectionId() <= 0;

            holder.descriptionIcon.setImageDrawable(App.getAppContext().getResources().getDrawable(

                    cleanScan ? R.drawable.eventhistory_scan_clean : R.drawable.eventhistory_scan_threats));
        }

        if (holder.descriptionTextTop != null)
        {
            holder.descriptionTextTop.setVisibility(View.VISIBLE);
            String top_string = App.getAppContext().getString(R.string.event_scan_scanned) + scanevent.getEventId();
            // Statuses 1 and 2 render the same text with the appended number highlighted; every
            // other status sets it as plain text.
            switch (scan_status)
            {

                default: // no cancel or connectivity error
                    holder.descriptionTextTop.setText(top_string);
                    break;

                case 1: // cancel scan
                case 2: //connectivity error
                    // Highlight the number of files scanned
                    String files = Long.toString(scanevent.getEventId());
                    SpannableString formattedTopText = new SpannableString(top_string);
                    // files is exactly the number appended to top_string, so highlightText can
                    // find that substring and color it.
                    formattedTopText = CommonUtils.highlightText(context, formattedTopText, top_string, files, R.color.font_normal, true);

                    holder.descriptionTextTop.setText(formattedTopText, TextView.BufferType.SPANNABLE);
                    break;
            }
        }

        if (holder.descriptionTextBottom != null)
        {
            holder.descriptionTextBottom.setText(App.getAppContext().getString(R.string.event_scan_threats) + scanevent.getDetectionId());
            // The color is set on both branches because rows are recycled: a row that last showed
            // a red threat count must be reset for a clean scan.
            if (scanevent.getDetectionId() > 0)
            {
                holder.descriptionTextBottom.setTextColor(App.getAppContext().getResources().getColor(R.color.threat_red_color));
            }
            else
            {
                holder.descriptionTextBottom.setTextColor(App.getAppContext().getResources().getColor(R.color.font_normal));
            }
        }

        // Scan rows store the event id as timestamp and leave id at 0.
        EventEntry objEvent = new EventEntry();
        objEvent.eventType = event.getType();
        objEvent.timestamp = event.getId();

        convertView.setTag(R.id.TAG_EVENTLIST_DATA, objEvent);
    }

    /**
     * App-scan rows show the icon of the package named by getMalwareName and the sample path as
     * their top text.
     */
    private void displayAppscanEvent(View convertView, final ViewHolder holder, EventItem event)
    {
        Log.d(TAG, "displayAppscanEvent: Init: " + ((MalwareEventInfo) event).getPackageName());

        //Header
        populateHeaderView(convertView, holder, event, R.string.event_scan_performed_name, R.drawable.event_appscan);

        //Area
        MalwareEventInfo scanevent = (MalwareEventInfo) event;

        if (holder.descriptionIcon != null)
        {
            Drawable draw = DrawableProvider.getPackageIcon(scanevent.getMalwareName(), context);
            holder.descriptionIcon.setImageDrawable(draw);
        }

        if (holder.descriptionTextTop != null)
        {
            holder.descriptionTextTop.setText(scanevent.getSamplePath());
        }

        EventEntry objEvent = new EventEntry();
        objEvent.eventType = event.getType();
        objEvent.timestamp = event.getId();

        convertView.setTag(R.id.TAG_EVENTLIST_DATA, objEvent);

        Log.d(TAG, "displayAppscanEvent: End: " + ((MalwareEventInfo) event).getPackageName());
    }

    private void displayLicenseEvent(View convertView, final ViewHolder holder, ScanEvent event)
    {
        //Header
        populateHeaderView(convertView, holder, event, R.string.event_license_expired, R.drawable.event_license);

        //Area
        ScanEvent licenseevent = (ScanEvent) event;

        // Runs after populateHeaderView, so a scan count of 1 replaces the header's area icon with
        // the action icon; other counts keep the header icon.
        if (holder.areaIcon != null &&
                licenseevent.getScanCount() == 1)
        {
            holder.areaIcon.setImageResource(R.drawable.event_license_action);
        }

        if (holder.descriptionIcon != null)
        {
            holder.descriptionIcon.setImageResource(R.drawable.license_expired_icon);
        }

        if (holder.descriptionTextTop != null)
        {
            holder.descriptionTextTop.setText(R.string.event_license_expired_description);
        }

        LicenseEntry objEvent = new LicenseEntry();
        // License rows fill id from the event time and leave timestamp at 0.
        objEvent.id = event.getTime();
        objEvent.eventType = event.getType();
        objEvent.licenseStatus = licenseevent.getScanResult();
        objEvent.licenseAction = licenseevent.getScanCount();

        convertView.setTag(R.id.TAG_EVENTLIST_DATA, objEvent);
    }

    private void displayThreatEvent(View convertView, final ViewHolder holder, ThreatEventInfo threatevent)
    {
        //Header
        populateHeaderView(convertView, holder, threatevent, R.string.event_threat_detected_name, R.drawable.event_threat_history);

        if (holder.descriptionIcon != null)
        {
            Drawable draw = null;

            // A storage value of 1 loads the package icon, any other value the default sdcard icon.
            int storage = threatevent.getSeverity();
            // With storage 1, the threat name is the package name.
            if (storage == 1)
            {
                draw = DrawableProvider.getPackageIcon(threatevent.getThreatName(), context);
            }
            else
            {
                draw = App.getAppContext().getResources().getDrawable(R.drawable.eventhistory_threats_sd);
            }

            holder.descriptionIcon.setImageDrawable(draw);
        }

        if (holder.descriptionTextTop != null)
        {
            // getPath supplies the shown name; only when it is null is a name cut from
            // getThreatName.
            String fileName = threatevent.getPath();
            if (fileName == null)
            {
                // No file name: take the last segment of the full path
                String pathToFile = threatevent.getThreatName();
                if (pathToFile != null)
                {
                    int pos = pathToFile.lastIndexOf("/");
                    // Trace: for "/a/b.apk" the last slash is at 2, so the name becomes "b.apk"; a
                    // string without a slash gives pos -1 and keeps the whole string; a trailing
                    // slash fails this test and the name stays null.
                    if (pos + 1 < pathToFile.length())
                    {
                        fileName = pathToFile.substring(pos + 1);
                    }
                }
            }

            holder.descriptionTextTop.setText(fileName);
        }

        if (holder.descriptionTextBottom != null)
        {
            holder.descriptionTextBottom.setText(threatevent.getPackageName());
        }

        ThreatEntry objEvent = new ThreatEntry();
        // Unlike the other kinds, threat rows fill both id, from the event time, and timestamp,
        // from the event id.
        objEvent.id = threatevent.getTime();
        objEvent.timestamp = threatevent.getId();
        objEvent.eventType = threatevent.getType();
        objEvent.storage = threatevent.getSeverity();
        objEvent.path = threatevent.getPath();
        objEvent.fileName = threatevent.getThreatName();
        objEvent.detail = threatevent.getStatus();

        convertView.setTag(R.id.TAG_EVENTLIST_DATA, objEvent);
    }

    private void displayUpdateEvent(View convertView, final ViewHolder holder, EventItem event)
    {
        //Header
        populateHeaderView(convertView, holder, event, R.string.event_update_performed_name, R.drawable.event_update);

        if (holder.descriptionTextTop != null)
        {
            holder.descriptionTextTop.setText(App.getAppContext().getString(R.string.event_update_performed_result));
        }


        if (holder.descriptionTextBottom != null)
        {
            // Update rows show the absolute date and time below, while the header shows the same
            // time as a relative string.
            holder.descriptionTextBottom.setText(CommonUtils.formatDateTimeNoSeconds(event.getTime()));
        }

        //Store class data
        EventEntry objEvent = new EventEntry();
        objEvent.eventType = event.getType();
        objEvent.timestamp = event.getId();

        convertView.setTag(R.id.TAG_EVENTLIST_DATA, objEvent);
    }

    /**
     * Common header for every event row: area icon and name from the given resources, and the
     * event time as a relative string. Each display method calls it first, so later steps can
     * still override part of the header.
     */
    private void populateHeaderView(View convertView, final ViewHolder holder, EventItem event, int nameid, int areaiconresid)
    {
        //Header area
        if (holder.areaIcon != null)
        {
            holder.areaIcon.setImageResource(areaiconresid);
        }

        if (holder.areaText != null)
        {
            holder.areaText.setText(nameid);
        }

        if (holder.dateText != null)
        {
            holder.dateText.setText(
                    CommonUtils.getRelativeTimeString(App.getAppContext(), event.getTime()));
        }

    }

    /**
     * The list is swapped on the UI thread, where the ListView reads the adapter, and
     * notifyDataSetChanged follows the swap there. With a null activity the list is left
     * unchanged.
     */
    public void refreshEvents(Activity activity, final List<EventItem> events)
    {
        Log.i(TAG, "Refresh list events size " + events.size());
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Keep a copy of the caller's list
                    EventListAdapter.this.events = new ArrayList(events);

                    // Re-adds the placeholder so positions stay shifted by one, as set up in
                    // initialize; lastAnimatedPosition is kept, so rows that already animated do
                    // not animate again.
                    if (graphType != 0) {
                        EventRecord head = new EventRecord();
                        EventListAdapter.this.events.add(0, head);
                    }
                    Log.i(TAG, "refreshList internal list size " + EventListAdapter.this.events.size());
                    notifyDataSetChanged();
                }
            });
        }
    }
}
