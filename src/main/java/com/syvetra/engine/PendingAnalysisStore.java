package com.syvetra.engine;

import android.content.Context;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;

import java.util.ArrayList;

/**
 * Packages whose analysis came back flagged (not analysed for a communication error), kept in
 * the settings so they can be analysed again later.
 */
public class PendingAnalysisStore {

    private static final String TAG = "PendingAnalysisStore";

    private static PendingAnalysisStore instance = null;

    private final SettingsManager settings;

    private PendingAnalysisStore(Context context) {
        settings = new SettingsManager(context);
    }

    /**
     * Null without a context.
     */
    public static synchronized PendingAnalysisStore getInstance(Context context) {
        if ((instance == null) && (context != null)) {
            instance = new PendingAnalysisStore(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void addPackage(String packageName) {
        if (packageName == null) {
            return;
        }
        ArrayList<String> packages = getPackages();
        if (!packages.contains(packageName)) {
            packages.add(packageName);
            settings.setConfigArrayString(PreferenceKeys.pendingAnalysisPackages, packages);
            Log.i(TAG, "Package " + packageName + " pending of analysis");
        }
    }

    public synchronized ArrayList<String> getPackages() {
        ArrayList<String> packages = settings.getConfigArrayListString(PreferenceKeys.pendingAnalysisPackages);
        if (packages == null) {
            packages = new ArrayList<String>();
        }
        return packages;
    }
}
