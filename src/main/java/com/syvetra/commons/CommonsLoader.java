/*
 * Acts as a factory that maps each interface identifier to a new implementation object and hands
 * it back as a plain Object for the caller to cast. Most of these objects are thin wrappers over
 * shared utility classes. An unknown identifier, or an argument count that a case does not accept,
 * yields null.
 */
package com.syvetra.commons;

import com.syvetra.http.HttpClientImpl;
import com.syvetra.pandaavapi.ILoaderInterface;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.ExclusionsManager;
import com.syvetra.utils.cache.CacheFactory;

public class CommonsLoader implements ILoaderInterface {

    @Override
    public Integer getVersion() {
        return 1;
    }

    @Override
    public Object getInterface(eInterfaceIdentifiers aInterfaceId, Object... aArgs) {

        Object intObj = null;

        switch (aInterfaceId) {
            case ICrypto:
                intObj = new CryptoImpl();
                break;
            case ILog:
                intObj = new LogImpl();
                break;
            case IUtils_v2:
            case IUtils:
                intObj = new UtilsImpl();
                break;
            case ISDUtils:
                intObj = new SDUtilsImpl();
                break;
            case IHTTPClient:
            case IHTTPClient_v2:
                intObj = new HttpClientImpl();
                break;
            case ISettingsManager:
                // With no argument a default SettingsManager is built, and with one argument that
                // argument is cast to String and passed on. With two or more arguments nothing is
                // built and null is returned.
                if (aArgs.length==0) {
                    intObj = new SettingsManager(App.getAppContext());
                }
                else if (aArgs.length==1) {
                   intObj = new SettingsManager(App.getAppContext(),(String) aArgs[0]);
                }
                break;
            case IGenericCache:
                // Exactly two arguments are needed, a String and then an Integer. A wrong type
                // throws ClassCastException, and any other count returns null.
                if (aArgs.length==2) {
                    intObj = CacheFactory.getGenericCache(App.getAppContext(), (String)aArgs[0], (Integer)aArgs[1]);
                }
                break;
            case IExclusionsManager:
                intObj = ExclusionsManager.getInstance(App.getAppContext());
            default:
                break;
        }
        return intObj;
    }

}
