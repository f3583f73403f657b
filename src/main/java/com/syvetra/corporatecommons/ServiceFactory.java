/*
 * Lazily chooses the LinkHandler for the INTEGRATOR_MECHANISM white-mark value, either the PCOP or
 * the Aether IntegrationFileManager, both built with no arguments, and returns that same object
 * from then on.
 */
package com.syvetra.corporatecommons;

import com.syvetra.pcop.IntegrationFileManager;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class ServiceFactory {

    static private LinkHandler instance = null;

    static synchronized public LinkHandler getSecurityService() {
        if (instance == null) {
            int integrationType = WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.INTEGRATOR_MECHANISM);
            if (integrationType == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.PCOP.ordinal()) {
                instance = new IntegrationFileManager();
            } else if (integrationType == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.AETHER.ordinal()) {
                // The two classes share a simple name, so the Aether one is written fully
                // qualified.
                instance = new com.syvetra.aether.IntegrationFileManager();
            }

        }
        return instance;
    }
}
