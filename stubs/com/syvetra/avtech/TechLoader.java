/*
 * Stand-in for the outside detection technology (the dex-bearing jar shipped as raw/pandaavtech
 * and replaced by signature updates), which can't be had. TechEngineLoader loads this class
 * through a DexClassLoader whose parent is the app's class loader, so the com.syvetra.pandaavapi
 * types it implements are the app's own.
 *
 * It classifies each sample by the MD5 of its bytes (the APK of a package, a storage file, or a
 * content URI's data) against the signature list carried in the AV signature file the update job
 * installs (updates/0x10000099), as sub-signature 0x1D000200: UTF-8 text, one signature a line,
 *     <md5 hex>;<detection id>;<detection name>[;<category>;<type>]
 * with '#' starting a comment. A listed sample is malware by that name, any other is clean.
 */
package com.syvetra.avtech;

import com.syvetra.pandaavapi.ILoaderInterface;

public class TechLoader {

    public static final int VERSION = 1;

    private final SignatureStore store = new SignatureStore();

    public TechLoader() {
    }

    public Integer getVersion() {
        return VERSION;
    }

    /**
     * ITechnologyInterface, IIEXMQuery and IEventInterface are served; any other id gives null.
     */
    public Object getInterface(ILoaderInterface.eInterfaceIdentifiers interfaceId, Object[] args) {
        if (interfaceId == null) {
            return null;
        }
        switch (interfaceId) {
            case ITechnologyInterface:
                return new TechnologyInterfaceImpl(store);
            case IIEXMQuery:
                return new MalwareQueryImpl(store);
            case IEventInterface:
                return new EventInterfaceImpl();
            default:
                return null;
        }
    }
}
