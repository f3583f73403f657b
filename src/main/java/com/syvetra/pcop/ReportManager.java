/*
 * Sends detection events to the service through the broker in batches of at most 25, tracking
 * progress with a stored last-sent event id. sendReport first sends events newer than that id, and
 * each successful batch moves the id to the batch's largest one. Only if all of those succeed does
 * it resend events whose ids were queued by addUpdatedEvents, and then it clears that queue. The
 * queue is persisted as a JSON array in settings, and both public methods are synchronized on the
 * singleton, so they can't race on it.
 */
package com.syvetra.pcop;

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

public class ReportManager implements ItemsManager {
	private static final String TAG = "PCOPReportManager";

	// Max detection events per report message
	private static final int MAX_EVENTS_PER_REPORT = 25;

	/**
	 * Ids queued by addUpdatedEvents for resending. Persisted as a JSON array so they survive restarts,
	 * and null until the first one is added.
	 */
	private ArrayList<Long> pendingEventIds = null;

	private static ReportManager instance = null;

	/**
	 * The first call creates the instance, which reads any persisted pending ids.
	 */
	synchronized public static ReportManager getInstance(Context context) {
		if (instance == null) {
			instance = new ReportManager();
		}
		return instance;
	}

	private ReportManager() {
		pendingEventIds = loadPendingEvents();
	}

	@Override
	synchronized public boolean sendReport() {
		Log.i(TAG, "sendReport");

		boolean report_ok = true;
		
		SettingsManager settings = new SettingsManager(App.getAppContext());
		// Gets Last sent event Id from local store
		long lastSentId = settings.getConfigLong(PreferenceKeys.pcopLastSentReportId, 0);

		// Loads detection events from store and filter with previous read
		Map<EventDao.FilterKey,Object> filters = new HashMap<EventDao.FilterKey,Object>();
		// Starts one past the stored id so the last sent event isn't sent again, e.g. stored 40
		// gives events from 41; with nothing stored the range starts at 1.
		filters.put(EventDao.FilterKey.FROM_EVENT_ID, new Long(lastSentId + 1));
		Set<Integer> eventList = new HashSet<Integer>();
		eventList.add(2);
		
		EventDao eventsDao = EventLogProvider.getInstance(App.getAppContext());
		List<EventItem> items = eventsDao.getEvents(0, 0, eventList, filters, true);
		report_ok = sendEvents(items, true);

		// Queued events are resent only after new events went out; any failure keeps the queue for
		// the next report.
		if (report_ok == true) {
			if (pendingEventIds != null && pendingEventIds.size() > 0) {
				Log.i(TAG, "there are " + pendingEventIds.size() + " pending events, send them");
				filters.clear();
				filters.put(EventDao.FilterKey.EVENT_ID_LIST, pendingEventIds);
				items = eventsDao.getEvents(0, 0, eventList, filters, true);

				// Passes false because queued ids are never above the stored last-sent id, and
				// writing their smaller maximum would make already-sent events come back in the
				// next range query.
				report_ok = sendEvents(items, false);

				if (report_ok == true ) {
					clearPendingEvents();
				}
			}
		}
		
		Log.i(TAG, "send report returns " + report_ok);

		return report_ok;
	}

	/**
	 * Sorts the events and sends them in 25-item batches, e.g. 60 events go as 25, 25 and 10,
	 * stopping at the first failed batch. Batches sent before a failure have already moved the
	 * stored id when log_last_sent is set. A null or empty list sends nothing and returns true.
	 */
	private boolean sendEvents(List<EventItem> items, boolean log_last_sent) {
		boolean report_ok = true;
		
		if (items != null && items.size() > 0) {
			Log.i(TAG, "total events to send " + items.size());			

			// Sorts the set of elements
			Collections.sort(items);	

			if (items.size() > MAX_EVENTS_PER_REPORT) {
				List<List<EventItem>> msgs = partition( items, MAX_EVENTS_PER_REPORT);
				for (int i = 0; i < msgs.size() && report_ok; i++) {
					// Sends each batch until one fails
					report_ok = sendEventBatch(msgs.get(i), log_last_sent);
				}
			}
			else {
				report_ok = sendEventBatch(items, log_last_sent);			
			}
		}
		else	
		{
			// No items to send, so log and return OK
			Log.i(TAG, "no events to send");
		}

		return report_ok;		
	}

	/**
	 * Queues only ids at or below the stored last-sent id; higher ids will be found by the next
	 * range query anyway. Repeated ids are appended again, and the queue is saved only when
	 * something was added.
	 */
	@Override
	synchronized public void addUpdatedEvents(ArrayList<Long> item_id_list) {

		SettingsManager settings = new SettingsManager(App.getAppContext());
		// Gets Last sent event Id from local store
		long lastSentId = settings.getConfigLong(PreferenceKeys.pcopLastSentReportId, 0);
		boolean pending_list_updated = false;
		for (Long item_id : item_id_list) {
			if (item_id <= lastSentId) {
				if (pendingEventIds == null) {
					pendingEventIds = new ArrayList<Long>();
				}
				pendingEventIds.add(item_id);
				pending_list_updated = true;
				Log.i(TAG, "add event id " + item_id + " to be sent again");
			}
		}

		// saves list only if it has been updated
		if (pending_list_updated) {
			savePendingEvents(pendingEventIds);
		}
	}

	/**
	 * Saving the emptied list removes the settings key.
	 */
	private void clearPendingEvents() {

		Log.i(TAG, "clear pending events");
		pendingEventIds.clear();
		savePendingEvents(pendingEventIds);
	}

	/**
	 * Returns null when nothing has been persisted.
	 */
	private ArrayList<Long> loadPendingEvents() {

		ArrayList<Long> entries = null;

		SettingsManager settings = new SettingsManager(App.getAppContext());
		String data = settings.getConfigString(PreferenceKeys.pcopPendingUpdatedReportIds, null);
		if (data != null) {
			entries = parseEventIds(data);
		}

		Log.i(TAG, "get pending events " + (entries != null? entries.size() : 0));

		return entries;
	}

	/**
	 * Entries that aren't numbers become 0 through optLong; if the string isn't a JSON array, the
	 * error is logged and an empty list is returned.
	 */
	private ArrayList<Long> parseEventIds(String data) {
		ArrayList<Long> entries = null;

		try {
			entries = new ArrayList<Long>();
			if (data != null) {
				JSONArray jsonArray = new JSONArray(data);

				for (int i = 0; i < jsonArray.length(); i++) {
					long val = jsonArray.optLong(i);
					entries.add(new Long(val));
				}
			}	
		} catch (Exception e) {
			Log.exception(e);
		}
		return entries;
	}

	/**
	 * A null or empty list removes the key instead of storing an empty array.
	 */
	private void savePendingEvents(ArrayList<Long> items) {

		SettingsManager settings = new SettingsManager(App.getAppContext());

		if (items == null || items.size() <= 0) {
			settings.removeItem(PreferenceKeys.pcopPendingUpdatedReportIds);
		}
		else
		{
			JSONArray ja = new JSONArray();
			for (int index = 0; index < items.size(); index++) {
				ja.put(items.get(index));
			}	
			settings.setConfigString(PreferenceKeys.pcopPendingUpdatedReportIds, ja.toString());
		}
	}

	/**
	 * Starts from 0, so an empty list yields 0.
	 */
	private long getMaxEventId(List<EventItem> items) {
		long max = 0;

		for (EventItem item: items) {
			max = Math.max(max, item.getId());
		}

		Log.i(TAG, "Max event id is " + max);

		return max;
	}

	/**
	 * With log_last_sent set, the stored id is updated after every successful batch, not only at
	 * the end of the report.
	 */
	private boolean sendEventBatch(List<EventItem> items, boolean log_last_sent) {
		boolean report_ok = true;

		// Sends a DetectionReport message with collection of alerts
		DetectionReportMessage msg = new DetectionReportMessage();
		Log.i(TAG, "number of events " + items.size());
		msg.setDetections(items);

		if (ServiceBroker.getInstance(App.getAppContext()).sendReportInfo(msg) ) {
			Log.i(TAG, "report sent OK");

			if (log_last_sent) {
				// Gets maxId for all the sent events
				long max_event_id = getMaxEventId(items);

				// Updates last sent report Id
				SettingsManager settings = new SettingsManager(App.getAppContext());
				settings.setConfigLong(PreferenceKeys.pcopLastSentReportId, max_event_id);
				Log.i(TAG, "last sent report id " + max_event_id);
			}
		}
		else {
			Log.i(TAG, "Error sending report");
			report_ok = false;
		}

		return report_ok;
	}

	/**
	 * Partitions a list into consecutive sublists of the given size.
	 *
	 * <p>The sublists are views of the source list. The last one may be smaller.
	 *
	 * @param list not null
	 * @param size greater than 0
	 * @param <T> list type
	 */
	private static <T> List<List<T>> partition(List<T> list, int size) {
		if (list == null)
			throw new NullPointerException("'list' must not be null");
		if (!(size > 0))
			throw new IllegalArgumentException("'size' must be greater than 0");

		return new Partitions<T>(list, size);
	}

	/**
	 * Lazy list of partitions.
	 */
	private static class Partitions<T> extends AbstractList<List<T>> {
		final List<T> source;
		final int partitionSize;

		Partitions(List<T> source, int partitionSize) {
			this.source = source;
			this.partitionSize = partitionSize;
		}

		@Override
		public List<T> get(int partitionNumber) {
			final int sizeImpl = size();

			if (sizeImpl < 0)
				throw new IllegalArgumentException("negative size: " + sizeImpl);
			if (partitionNumber < 0)
				throw new IndexOutOfBoundsException(
						"index " + partitionNumber + " must not be negative");
			if (partitionNumber >= sizeImpl)
				throw new IndexOutOfBoundsException(
						"index " + partitionNumber + " must be less than size " + sizeImpl);

			// For example, with 60 items in partitions of 25, partition 2 runs from 50 to min(75,
			// 60) = 60.
			final int start = partitionNumber * partitionSize;
			final int end = Math.min(start + partitionSize, source.size());
			return source.subList(start, end);
		}

		@Override
		public int size() {
			// Ceiling division: 60 items in partitions of 25 give (60 + 24) / 25 = 3.
			return ((source.size() + partitionSize - 1) / partitionSize);
		}

		@Override
		public boolean isEmpty() {
			return source.isEmpty();
		}
	}
}
