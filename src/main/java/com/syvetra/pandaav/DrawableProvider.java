/*
 * Supplies icons for threat list entries. Every file gets one generic threat drawable, while
 * packages get their installed app icon, cached by package name so repeated lookups skip the
 * package manager.
 */
package com.syvetra.pandaav;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.PackageUtils;
import com.syvetra.utils.cache.CacheFactory;
import com.syvetra.utils.cache.IconCacheStore;

/**
 * This class caches and returns common drawables shared by multiple fragments and activities
 */
public class DrawableProvider {
    private static final String TAG = "DrawableProvider";

    /**
     * Uses the name only for logging and ignores the passed context, loading the drawable through
     * the application context.
     */
    public static Drawable getFileIcon(String threatName, Context context) {
        Log.d(TAG, "getFileIcon: Getting the icon of the file: " + threatName);
        Drawable drawable = App.getAppContext().getResources().getDrawable(R.drawable.sdfile_threat);
        return drawable;
    }

    public static Drawable getPackageIcon(String threatName, Context context) {
        Log.d(TAG, "getPackageIcon: Getting the icon of the app: " + threatName);

        // The cache key is the package name passed as threatName.
        IconCacheStore drawableCache = CacheFactory.getDrawableCache(context);
        Drawable drawable = drawableCache.getDrawable(threatName);
        if (drawable == null) {
            Log.d(TAG, "getPackageIcon: The icon of " + threatName + " is not in cache. Getting it from PackageManager.");
            PackageUtils.PackageData data = PackageUtils.getPackageData(context, threatName);
            // The default icon is never cached, so a package with no icon found is looked up again
            // on every call.
            if (data == null || data.icon == null) {
                // No icon found for the current application, using default one
                Log.d(TAG, "getPackageIcon: Couldn't get icon from packageManager for app: " + threatName);
                drawable = context.getResources().getDrawable(R.drawable.default_app_icon);
            } else {
                drawableCache.putDrawable(threatName, data.icon);
                drawable = data.icon;
            }
        }
        else {
            Log.d(TAG, "getPackageIcon: Icon of " + threatName + " found in cache");
        }

        return drawable;
    }

}
