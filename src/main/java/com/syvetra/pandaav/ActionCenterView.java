package com.syvetra.pandaav;

import com.syvetra.pandaav.eventstore.EventItem;

import java.util.List;

/**
 * View side of the action center: supplies, clears and animates the event list.
 */
public interface ActionCenterView {
    /**
     * Retrieves the list of items to set in the ListView
     */
    List<EventItem> getItems();

    /**
     * Indicates if the items will have animation when appearing in the list
     * @param selected
     */
    void setAnimationEnabled( boolean selected);

    /**
     * Removes the items from the list
     */
    void clearItems();

    /**
     * Returns if the sources data has elements
     */
    boolean hasItems();
}
