/*
 * Contract for recording updated event ids and sending a report, with a boolean outcome.
 */
package com.syvetra.corporatecommons;

import java.util.ArrayList;

public interface ItemsManager {
    void addUpdatedEvents(ArrayList<Long> ids);
    boolean sendReport();
}
