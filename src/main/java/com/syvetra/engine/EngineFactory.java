/*
 * Static access point that returns a new AnalysisEngine on each createEngine call, the shared
 * ExclusionsManager instance, and a new MalwareInfoManager. The context argument is used only for
 * the exclusions manager.
 */
package com.syvetra.engine;

import android.content.Context;

import com.syvetra.pandaavapi.commons.IExclusionsManagerEx;
import com.syvetra.pandaavapi.engine.IMalwareInfo;
import com.syvetra.utils.ExclusionsManager;

public class EngineFactory {

    private static final boolean debugEnabled = false;
    private static IAvEngine engineInstance = null;
    private static IExclusionsManagerEx exclusionsManager = null;
    private static IMalwareInfo malwareInfo = null;

    public static synchronized IAvEngine createEngine(Context context) {
        // A fresh instance each time; the scan state these instances share lives in
        // AnalysisEngine's static counter.
        return new AnalysisEngine();
    }

    public static synchronized IExclusionsManagerEx getExclusionsManager(Context context) {

        return ExclusionsManager.getInstance(context);
    }

    public static synchronized IMalwareInfo getMalwareInfo(Context context) {

        return new MalwareInfoManager();
    }

}
