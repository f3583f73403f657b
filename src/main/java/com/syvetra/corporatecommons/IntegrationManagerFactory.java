/*
 * Lazily creates the IntegrationStatus implementation, PCOP or Aether, that matches the
 * INTEGRATOR_MECHANISM white-mark value, and returns that same object on all later calls.
 */
package com.syvetra.corporatecommons;

import com.syvetra.aether.AetherIntegrationManager;
import com.syvetra.pcop.PCOPIntegrationManager;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class IntegrationManagerFactory {

    static private IntegrationStatus instance = null;

    /**
     * Synchronized on the class, so two threads making the first call together still create only
     * one manager.
     */
    static synchronized public IntegrationStatus getIntegrationManager() {
        if (instance == null) {
            int integrationType = WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.INTEGRATOR_MECHANISM);
            if (integrationType == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.PCOP.ordinal()) {
                instance = new PCOPIntegrationManager();
            } else if (integrationType == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.AETHER.ordinal()) {
                instance = new AetherIntegrationManager();
            }

        }
        return instance;
    }
}
