package com.syvetra.pandaavapi.commons;

/*
    String cache handed to the engine.
 */
public interface IGenericCache {

    boolean addToCache(String key, String value, boolean overWrite);

    String getFromCache(String key);

    boolean removeFromCache(String key);

    void clearCache();
}
