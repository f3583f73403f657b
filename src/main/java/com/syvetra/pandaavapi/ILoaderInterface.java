package com.syvetra.pandaavapi;

/*
    Service locator shared between the app and the engine jar: each side hands out its
    interfaces by identifier.
 */
public interface ILoaderInterface {

    enum eInterfaceIdentifiers {
        ICrypto,
        ILog,
        IUtils,
        IUtils_v2,
        ISDUtils,
        IHTTPClient,
        IHTTPClient_v2,
        ISettingsManager,
        IGenericCache,
        IExclusionsManager,
        ITechnologyInterface,
        IIEXMQuery,
        IEventInterface
    }

    Integer getVersion();

    Object getInterface(eInterfaceIdentifiers aInterfaceId, Object... aArgs);
}
