package com.syvetra.corporatecommons;

import java.util.ArrayList;

/**
 * Implemented per integration mechanism; ItemManagerFactory picks which implementation callers
 * receive.
 */
public interface ItemsManager {
    void scanItems(ArrayList<Long> ids);
    boolean hasItems();

    /**
     * The names callers use for hasItems: sending the pending reports.
     */
    default boolean sendPendingEvents() {
        return hasItems();
    }

    default boolean sendReport() {
        return hasItems();
    }
}
