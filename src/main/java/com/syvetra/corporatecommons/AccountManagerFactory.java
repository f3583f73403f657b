/*
 * Lazily picks the ProtectionManager for the INTEGRATOR_MECHANISM white-mark value and caches it
 * in a static field, so a later change of that value does not switch the manager already returned.
 */
package com.syvetra.corporatecommons;

import com.syvetra.pcop.StatusManager;
import com.syvetra.utils.App;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class AccountManagerFactory {

    static private ProtectionManager instance = null;

    static synchronized public ProtectionManager getProtectionManager() {
        // With a value other than PCOP or AETHER nothing is assigned, null is returned, and the
        // next call reads the setting again.
        if (instance == null) {
            int integrationType = WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.INTEGRATOR_MECHANISM);
            // The stored int is compared with enum ordinals, so reordering
            // INTEGRATOR_MECHANISM_TYPE would change which manager an existing stored value
            // selects.
            if (integrationType == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.PCOP.ordinal()) {
                instance = StatusManager.getInstance(App.getAppContext());
            } else if (integrationType == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.AETHER.ordinal()) {
                instance = new com.syvetra.aether.StatusManager();
            }

        }
        return instance;
    }
}
