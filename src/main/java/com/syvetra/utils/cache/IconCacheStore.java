/*
 * Interface for storing and fetching Drawables by string key, implemented by DrawableCache.
 */
package com.syvetra.utils.cache;

import android.graphics.drawable.Drawable;

/**
 * Icon Cache methods 
 */
public interface IconCacheStore {

    void putDrawable(String key, Drawable drawable);
    Drawable getDrawable(String key);



}
