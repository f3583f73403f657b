/*
 * Lazily selects the ItemsManager for the INTEGRATOR_MECHANISM white-mark value and caches it.
 * PCOP gets the ReportManager and Aether the SecurityEventManager, both obtained through
 * getInstance with the application context.
 */
package com.syvetra.corporatecommons;

import com.syvetra.aether.SecurityEventManager;
import com.syvetra.pcop.ReportManager;
import com.syvetra.utils.App;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class ItemManagerFactory {

    static private ItemsManager instance = null;

    static synchronized public ItemsManager getItemsManager() {
        if (instance == null) {
            // The setting is read only while no manager is cached, and an unmatched value returns
            // null.
            int integrationType = WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.INTEGRATOR_MECHANISM);
            if (integrationType == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.PCOP.ordinal()) {
                instance = ReportManager.getInstance(App.getAppContext());
            } else if (integrationType == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.AETHER.ordinal()) {
                instance = SecurityEventManager.getInstance(App.getAppContext());
            }

        }
        return instance;
    }
}
