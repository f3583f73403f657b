/*
 * Supplies the list of pending event items to whoever needs them.
 */
package com.syvetra.pandaav;

import com.syvetra.pandaav.eventstore.EventItem;

import java.util.List;

public interface PendingItemsSource {
    List<EventItem> getPendingItems();
}
