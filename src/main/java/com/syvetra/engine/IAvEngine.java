package com.syvetra.engine;

import com.syvetra.engine.datamodel.ILocator;
import com.syvetra.updater.UpdateManager;

import java.util.Calendar;

/**
 * Client interface of the antivirus engine (see AnalysisEngine).
 */
public interface IAvEngine {

    public enum ScanType {
        TYPE_ONDEMMAND,
        TYPE_SCHEDULED
    }

    /**
     * Persisted by name (Gson) in the scheduled scan list.
     */
    public enum eScanPeriodicity {
        NONE,
        DAILY,
        WEEKLY,
        MONTHLY,
        CUSTOM
    }

    /**
     * Versions of the detection technology and of the installed definitions.
     */
    public class ScanInfo {
        public String engineVersion = null;
        public String definitionsVersion = null;
    }

    public boolean initEngine(ScanListener listener, String scanId);

    public boolean attachEngine(ScanListener listener, int clientId, String scanId);

    public boolean detachEngine(int clientId, String scanId);

    public void scanDevice(ILocator locator, String scanId, ScanType scanType);

    public void scanFile(ILocator locator, String scanId, ScanType scanType);

    public void suspendScan();

    public ScanInfo getEngineInfo();

    public void queueScan(ILocator locator);

    public boolean acceptUpdate(UpdateManager.SigfileType type, String path);

    public boolean createScheduledScan(String scanId, Calendar nextTime, eScanPeriodicity recurrence, ScanTimingConfig timing);

    public boolean removeAllScheduledScans();

    public boolean isScanRunning();

    public void runPendingScans();
}
