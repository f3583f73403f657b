/*
 * Sends stored security events to the server in batches of up to 25 and tracks what has been sent.
 * The highest sent event id is kept in settings as a watermark. sendReport fetches the events
 * after it, sends them and, if that succeeds, resends events that changed after being sent.
 * addUpdatedEvents collects those changed ids, which are kept in memory and as a JSON array in
 * settings, so they survive a restart. A single lazily created instance holds the pending list,
 * and its public methods synchronize on it.
 */
package com.syvetra.aether;

import android.content.Context;

import com.syvetra.corporatecommons.ItemsManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class SecurityEventManager implements ItemsManager {
    private final static int MAX_EVENTS_PER_REPORT = 25;
    private static final String TAG = "AetherSecurityEventManager";

    private static SecurityEventManager INSTANCE = null;

    private ArrayList<Long> pendingEventIds = null;

    private SecurityEventManager() {
        pendingEventIds = loadPendingEvents();
    }

    public static synchronized SecurityEventManager getInstance(Context ctx) {
        if (INSTANCE == null) {
            INSTANCE = new SecurityEventManager();
        }

        return INSTANCE;
    }

    @Override
    public synchronized boolean sendReport() {
        boolean result = true;
        Log.i(TAG, "sendReport");
        // get the last event id sent until now

        SettingsManager settings = new SettingsManager(App.getAppContext());
        // Example: a stored watermark of 40 asks for events from id 41; with nothing stored, the
        // query starts at 1.
        long lastSentReportId = settings.getConfigLong(PreferenceKeys.aetherLastSentReportId, 0);

        Map<EventDao.FilterKey, Object> filterValues = new HashMap<EventDao.FilterKey, Object>();
        filterValues.put(EventDao.FilterKey.FROM_EVENT_ID, new Long(lastSentReportId + 1));
        Set<Integer> types = new HashSet<Integer>();
        types.add(2);
        EventDao eventLogDao = EventLogProvider.getInstance(App.getAppContext());
        List<EventItem> events = eventLogDao.getEvents(0, 0, types, filterValues, true);

        // Passing true lets each successful batch move the watermark forward.
        result = sendEvents(events, true);
        if (result) {
            //the latest events volume sent ok, send pending events too now
            if ((pendingEventIds != null) && (pendingEventIds.size() > 0)) {
                Log.i(TAG, "there are " + pendingEventIds.size() + " pending events, send them");
                filterValues.clear();
                filterValues.put(EventDao.FilterKey.EVENT_ID_LIST, pendingEventIds);
                events = eventLogDao.getEvents(0, 0, types, filterValues, true);
                result = sendEvents(events, false);
                // If the resend fails, the pending list is kept for the next report and the result
                // is false.
                if (result) {
                    //tried to send again the events that were updated
                    clearPendingEvents();
                }
            }
        }
        Log.i(TAG, "send report returns " + result);
        return result;
    }

    private boolean sendEvents(List<EventItem> events, boolean updateLastId) {
        boolean result = false;

        // A null or empty list counts as success. Sorting uses EventItem's natural order. Above 25
        // events, batches go out in order and sending stops at the first failure; batches before
        // it stay sent and may already have moved the watermark. Example: 60 events go as 25, 25
        // and 10.
        if ((events != null) && (events.size() > 0)) {
            Log.i(TAG, "total events to send " + events.size());
            Collections.sort(events);
            if (events.size() > MAX_EVENTS_PER_REPORT) {
                List<List<EventItem>> eventsPartition = partition(events, MAX_EVENTS_PER_REPORT);
                result = true;
                int index = 0;
                while ((result) && (index < eventsPartition.size())) {
                    result = sendBatch(eventsPartition.get(index), updateLastId);
                    index++;
                }
            } else {
                result = sendBatch(events, updateLastId);
            }
        } else {
            result = true;
            Log.i(TAG, "no events to send");
        }
        return result;
    }

    @Override
    public synchronized void addUpdatedEvents(ArrayList<Long> pendingEvents) {
        boolean savePending = false;

        SettingsManager settings = new SettingsManager(App.getAppContext());
        long lastSentReportId = settings.getConfigLong(PreferenceKeys.aetherLastSentReportId, 0);

        for (Long updatedId : pendingEvents) {
            if (updatedId <= lastSentReportId) {
                //event updated was already sent before
                if (pendingEventIds == null) {
                    pendingEventIds = new ArrayList<Long>();
                }

                pendingEventIds.add(updatedId);
                savePending = true;
                Log.i(TAG, "add event id " + updatedId + " to be sent again");
            }
        }
        if (savePending) {
            savePendingEvents(pendingEventIds);
        }
    }

    /**
     * Relies on pendingEventIds being non-null, which sendReport checks before calling. Saving the
     * empty list removes the setting key.
     */
    private void clearPendingEvents() {
        Log.i(TAG, "clear pending events");
        pendingEventIds.clear();
        savePendingEvents(pendingEventIds);
    }

    /**
     * Returns null when the setting is absent, a case that sendReport and addUpdatedEvents both
     * handle.
     */
    private ArrayList<Long> loadPendingEvents() {
        ArrayList<Long> result = null;

        SettingsManager settings = new SettingsManager(App.getAppContext());
        String pendingConfig = settings.getConfigString(PreferenceKeys.aetherPendingUpdatedReportIds, null);
        if (pendingConfig != null) {
            result = parseEventIds(pendingConfig);
        }
        Log.i(TAG, "get pending events " + ((result == null) ? 0 : result.size()));
        return result;
    }

    /**
     * Gives an empty list for null input. On malformed JSON, the list holds the values read before
     * the error, and an element that can't be read as a number becomes 0.
     */
    private ArrayList<Long> parseEventIds(String config) {
        ArrayList<Long> result = null;
        try {
            result = new ArrayList<Long>();
            if (config != null) {
                JSONArray pendingArray = new JSONArray(config);
                for (int index = 0; index < pendingArray.length(); index++) {
                    long if_inventory = pendingArray.optLong(index);
                    result.add(new Long(if_inventory));
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        }
        return result;
    }

    private void savePendingEvents(ArrayList<Long> pending) {
        SettingsManager settings = new SettingsManager(App.getAppContext());
        // Example: pending ids 12 and 15 are stored as [12,15]. An empty or null list deletes the
        // key instead, so loadPendingEvents then returns null.
        if ((pending != null) && (pending.size() > 0)) {
            JSONArray pendingArray = new JSONArray();
            for (int index = 0; index < pending.size(); index++) {
                pendingArray.put(pending.get(index));
            }
            settings.setConfigString(PreferenceKeys.aetherPendingUpdatedReportIds, pendingArray.toString());
        }
        else {
            settings.removeItem(PreferenceKeys.aetherPendingUpdatedReportIds);
        }
    }

    /**
     * Starts from 0, so the result is never below 0; sendBatch only calls it with a non-empty
     * batch.
     */
    private long maxEventId(List<EventItem> events) {
        long maxId = 0;
        for (EventItem item : events) {
            maxId = Math.max(maxId, item.getId());
        }
        Log.i(TAG, "Max event id is " + maxId);
        return maxId;
    }

    private boolean sendBatch(List<EventItem> events, boolean updateLastId) {
        boolean result = true;

        SecurityEventReport report = new SecurityEventReport();
        Log.i(TAG, "number of events " + events.size());
        report.setEvents(events);

        int sendResult = ServiceBroker.getInstance(App.getAppContext()).send(report);
        if (sendResult == 200) {
            Log.i(TAG, "report sent OK");
            // The watermark is overwritten with this batch's highest id; example: a batch holding
            // ids 41 to 65 stores 65. Because batches go out in order, the value follows the last
            // successful batch.
            if (updateLastId) {
                long maxId = maxEventId(events);
                SettingsManager settings = new SettingsManager(App.getAppContext());
                settings.setConfigLong(PreferenceKeys.aetherLastSentReportId, maxId);
                Log.i(TAG, "last sent report id " + maxId);
            }
        } else {
            Log.i(TAG, "Error sending report");
            result = false;
        }

        return result;
    }

    /**
     * Returns a lazy view over list, not a copy. Each page is a subList of it, so list must not be
     * structurally changed while pages are in use.
     */
    private static <T> List<List<T>> partition(List<T> list, int size) {
        if (list == null)
            throw new NullPointerException("'list' must not be null");
        if (!(size > 0))
            throw new IllegalArgumentException("'size' must be greater than 0");

        return new PartitionList<T>(list, size);
    }

    private static class PartitionList<T> extends AbstractList {

        final List<T> source;
        final int partitionSize;

        @Override
        public Object get(int index){
            return getPage(index);
        }

        PartitionList(List<T> source, int partitionSize) {
            this.source = source;
            this.partitionSize = partitionSize;
        }

        public List<T> getPage(int pageNumber) {
            int size = size();
            if (size < 0)
                throw new IllegalArgumentException("negative size: " + size);
            if (pageNumber < 0)
                throw new IndexOutOfBoundsException(
                        "index " + pageNumber + " must not be negative");

            if (pageNumber >= size)
                throw new IndexOutOfBoundsException(
                        "index " + pageNumber + " must be less than size " +
                                size);
            // Example with 60 items and pages of 25: page 2 starts at 50, and toIndex is capped at
            // 60, so it holds indices 50 to 59.
            int fromIndex = partitionSize * pageNumber;
            int toIndex = Math.min(fromIndex + partitionSize, source.size());
            return source.subList(fromIndex, toIndex);
        }

        @Override
        public int size() {
            // Ceiling division: 50 items give 2 pages, 51 give 3, and an empty source gives 0,
            // which matches isEmpty.
            return (source.size() + partitionSize - 1) / partitionSize;
        }

        @Override
        public boolean isEmpty() {
            return source.isEmpty();
        }
    }
}
