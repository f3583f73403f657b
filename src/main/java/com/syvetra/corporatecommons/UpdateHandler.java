package com.syvetra.corporatecommons;

/**
 * Implemented by PolicyManager and AetherConfigManager, selected in IntegratorProvider.
 */
public interface UpdateHandler {
    enum UpdateResult {OK, ERROR, UPTODATE};
    UpdateResult update(boolean bRetry);
}
