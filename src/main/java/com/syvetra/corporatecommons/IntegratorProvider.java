/*
 * Lazily picks and caches the UpdateHandler used for integration, choosing it by the white-mark
 * INTEGRATOR_MECHANISM value: the PolicyManager singleton for PCOP, the AetherConfigManager
 * singleton for AETHER.
 */
package com.syvetra.corporatecommons;

import com.syvetra.aether.AetherConfigManager;
import com.syvetra.pcop.PolicyManager;
import com.syvetra.utils.App;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class IntegratorProvider {

    private static UpdateHandler integrator = null;

    public static synchronized UpdateHandler getIntegrator() {

        if (integrator == null) {


            WhiteMarkHelper mm = WhiteMarkHelper.getInstance();
            int intMecha = mm.getIntValue(IdsWhiteMark.INTEGRATOR_MECHANISM);

            if (intMecha == WhiteMarkHelper
                    .INTEGRATOR_MECHANISM_TYPE.PCOP.ordinal()) {

                integrator = PolicyManager.getInstance(App.getAppContext());

            } else if (intMecha == WhiteMarkHelper
                    .INTEGRATOR_MECHANISM_TYPE.AETHER.ordinal()) {

                integrator = AetherConfigManager.getInstance(App.getAppContext());
            }
        }

        // Returns null when the value matches neither ordinal; that null is not cached, so the
        // next call reads the setting again.
        return integrator;
    }
}
