package com.syvetra.pandaav.eventstore;

import com.syvetra.pandaavapi.eventlog.IMwInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to the event log. Event types: 1 scan, 2 threat, 3 update, 4 welcome, 5 license.
 */
public interface EventDao {

    /**
     * Filters for getEvents/queryEvents. FROM_EVENT_ID takes a Long, EVENT_ID_LIST an
     * ArrayList&lt;Long&gt;, THREAT_PACKAGE_NAME and THREAT_SAMPLE_PATH a String, THREAT_STATUS an
     * Integer.
     */
    public enum FilterKey {
        FROM_EVENT_ID,
        EVENT_ID_LIST,
        THREAT_PACKAGE_NAME,
        THREAT_SAMPLE_PATH,
        THREAT_STATUS
    }

    public enum DbStatus {
        OK,
        ERROR_INVALID_PARAMS
    }

    /**
     * Sent as the Serializable extra DATABASE_UPDATED_ACTION_EXTRA of DATABASE_UPDATED.
     */
    public enum EventAction {
        ADD,
        UPDATE,
        UPDATE_MALWARE_INFO
    }

    public long insertEvent(EventItem evtItem);

    /**
     * Updates the status of the threat (type 2) or license (type 5) rows the item names.
     */
    public void deleteEvent(EventItem evtItem);

    public List<EventItem> getEventsSimple(int startIndex, int endIndex, Set<Integer> queryCategories, boolean descendingOrder);

    public List<EventItem> getEvents(int startIndex, int endIndex, Set<Integer> queryCategories,
                                     Map<FilterKey, Object> filters, boolean descendingOrder);

    public void clearEvents();

    public DbStatus queryEventsSimple(EventResultListener listener, Object data, int startIndex, int endIndex,
                                      Set<Integer> queryCategories, boolean descendingOrder);

    public DbStatus queryEvents(EventResultListener listener, Object data, int startIndex, int endIndex,
                                Set<Integer> queryCategories, Map<FilterKey, Object> filters, boolean descendingOrder);

    public ArrayList<EventStoreHandler.DayStat> getDailyStatistics(Calendar date1, Calendar date2);

    public DbStatus queryStatistics(EventResultListener listener, Object data, Calendar fromDate, Calendar toDate);

    public void addMalwareInfo(IMwInfo mwInfo);

    public void addMalwareInfoList(ArrayList<IMwInfo> mwList);
}
