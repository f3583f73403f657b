package com.syvetra.corporatecommons;

/**
 * Implemented by PolicyManager and AetherConfigManager, selected in IntegratorProvider.
 */
public interface UpdateHandler {
    enum UpdateResult {OK, ERROR, UPTODATE};
    UpdateResult update(boolean bRetry);

    /**
     * The names callers use for update: checking the policies now.
     */
    default UpdateResult checkPolicy(boolean bRetry) {
        return update(bRetry);
    }

    default UpdateResult forceCheck(boolean bRetry) {
        return update(bRetry);
    }
}
