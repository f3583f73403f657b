/*
 * Contract for checking and fetching catalog updates and for reading the stored catalog.
 * UpdateCheckResult pairs an UpdateStatus with the parsed Catalog, if any.
 */
package com.syvetra.updater;

import java.util.Date;

public interface CatalogProvider {

    class UpdateCheckResult {
        public UpdateStatus status;
        public Catalog catalog;
    }

    enum UpdateStatus {
        OK,
        ERROR,
        UPTODATE
    }

    CatalogProvider.UpdateCheckResult checkForUpdate();

    String getCatalogPath();

    String getCatalogVersion();

    Date getCatalogDate();

}
