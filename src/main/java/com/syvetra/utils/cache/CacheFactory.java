package com.syvetra.utils.cache;

import android.content.Context;

import com.syvetra.pandaavapi.commons.IGenericCache;

/**
 * @class CacheFactory
 * @brief Factory class to return cache implementation
 */
public class CacheFactory {


    /**
     * If this were false, both getters would return null, so callers must handle a null cache.
     */
    private static final boolean CACHE_ENABLED = true;

    /**
     * 10 * 1024 * 1024 = 10,485,760.
     */
    public static final int DEFAULT_CACHE_SIZE = 10*1024*1024;

    private static IconCacheStore drawableCache = null;
    private static IGenericCache   genericCache = null;

    /**
    * @fn IconCacheStore getDrawableCache(Context context)
    * @brief Allows to get an instance of a drawable cache
    * <p> Allows to retrieve Drawable objects at the expense 
    * of storage space</p>
    * @param context
    *       Application context
    */
    public static synchronized IconCacheStore getDrawableCache(Context context) {

        // Synchronized creation keeps a single shared instance per cache type, even when called
        // from several threads.
        if (CACHE_ENABLED && drawableCache == null) {
            drawableCache = new DrawableCache(context, DEFAULT_CACHE_SIZE);
        }

        return drawableCache;

    }

    /**
    * @fn IGenericCache getGenericCache(Context context, String dirName, int maxSize)
    * @brief Allows to get an instance of a generic cache
    * <p> Allows to store value pairs of key,string</p>
    * @param context
    *       Application context
    * @param dirName
    *       Directory to store the cache information
    * @param maxSize
    *       Max size to use by the cache
    */
    public static synchronized IGenericCache getGenericCache(Context context, String dirName, int maxSize) {

        // Only the first call's dirName and maxSize are used. Later calls get the same instance
        // whatever they pass.
        if (CACHE_ENABLED && genericCache == null) {
            genericCache = new GenericCache(context, dirName, maxSize);
        }

        return genericCache;

    }

}
