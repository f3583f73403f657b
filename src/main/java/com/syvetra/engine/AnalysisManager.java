package com.syvetra.engine;

import android.content.Context;

import com.syvetra.engine.datamodel.AnalysisResult;
import com.syvetra.engine.datamodel.ContentEnumerator;
import com.syvetra.engine.datamodel.ILocator;
import com.syvetra.engine.datamodel.LocatorStorage;
import com.syvetra.engine.datamodel.Result;
import com.syvetra.engine.datamodel.ScanRequest;
import com.syvetra.engine.datamodel.ScanStats;
import com.syvetra.pandaavapi.datamodel.ISample;
import com.syvetra.pandaavapi.datamodel.eResultErrorCode;
import com.syvetra.pandaavapi.datamodel.eSampleType;
import com.syvetra.pandaavapi.datamodel.eScanType;
import com.syvetra.pandaavapi.engine.ITechnologyInterface;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

import java.util.ArrayList;
import java.util.Map;

/**
 * Scanner core. scan() enumerates the samples of the request's locator, hands each one to the
 * detection technology and reports every result and, at the end, the completion through the
 * ScanListener given to initialize(). A device locator is scanned in two phases, installed
 * packages (first half of the progress) and then storage (second half).
 *
 * ScanStats counters keep the meanings their readers give them: getFilesDetected threats,
 * getFilesScanned storage/content samples, getFilesSkipped packages, getStartTime (setStartTime
 * adds) analysis errors and getEndTime (setErrorCount adds) samples not analysed for a
 * communication error.
 */
public class AnalysisManager {

    private static final String TAG = "AnalysisManager";

    private ScanListener listener = null;
    private eScanType defaultScanType = eScanType.SCAN_ON_DEMAND;
    private volatile boolean cancelRequested = false;

    /**
     * One pass of an enumerator over a locator.
     */
    private static class ScanPhase {
        SampleEnumerator enumerator;
        ILocator locator;

        ScanPhase(SampleEnumerator enumerator, ILocator locator) {
            this.enumerator = enumerator;
            this.locator = locator;
        }
    }

    public boolean initialize(ScanListener listener, eScanType scanType) {
        if (listener == null) {
            Log.e(TAG, "initialize: no listener");
            return false;
        }
        this.listener = listener;
        if (scanType != null) {
            this.defaultScanType = scanType;
        }
        cancelRequested = false;
        return true;
    }

    /**
     * Stops the running scan after the sample being analysed.
     */
    public void enableCancel() {
        Log.i(TAG, "cancel requested");
        cancelRequested = true;
    }

    /**
     * Called when the owner is unregistered: a running scan stops and no more callbacks are made.
     */
    public void releaseReference() {
        Log.i(TAG, "releaseReference");
        cancelRequested = true;
        listener = null;
    }

    /**
     * Blocking: returns after onScanCompleted has been reported.
     */
    public void scan(ScanRequest request) {
        cancelRequested = false;

        ScanStats stats = new ScanStats();
        ScanListener.ScanStatus status = ScanListener.ScanStatus.SCAN_COMPLETED_OK;
        Context context = App.getAppContext();

        ILocator locator = (request != null) ? request.getLocator() : null;
        eScanType scanType = ((request != null) && (request.getScanType() != null)) ? request.getScanType() : defaultScanType;
        if ((locator != null) && (locator.getType() == ILocator.LocatorType.LOCATOR_TYPE_RETRY)) {
            scanType = eScanType.SCAN_RETRY;
        }

        ArrayList<ScanPhase> phases = buildPhases(locator);

        if (phases.isEmpty()) {
            Log.e(TAG, "scan: nothing to scan for locator " + ((locator != null) ? locator.getDescriptor() : "null"));
            status = ScanListener.ScanStatus.SCAN_COMPLETED_ERR;
        } else if (!TechEngineLoader.startUsingTech(false)) {
            Log.e(TAG, "scan: can't get the technology");
            status = ScanListener.ScanStatus.SCAN_COMPLETED_ERR;
        } else {
            try {
                ITechnologyInterface tech = TechInterfaceProvider.getTechnology(TechInterfaceProvider.TECH_TYPE_AV);

                if (tech == null) {
                    Log.e(TAG, "scan: no technology available");
                    status = ScanListener.ScanStatus.SCAN_COMPLETED_ERR;
                } else {
                    int scale = 100 / phases.size();
                    int offset = 0;
                    for (ScanPhase phase : phases) {
                        if (cancelRequested) {
                            break;
                        }
                        scanPhase(context, tech, phase, scanType, stats, scale, offset);
                        offset += scale;
                    }

                    if (cancelRequested) {
                        status = ScanListener.ScanStatus.SCAN_CANCELLED;
                    } else if (stats.getEndTime() > 0) {
                        status = ScanListener.ScanStatus.SCAN_COMPLETED_ERR_NETWORK;
                    }
                }
            } catch (Exception e) {
                Log.exception(e);
                status = ScanListener.ScanStatus.SCAN_COMPLETED_ERR;
            } finally {
                TechEngineLoader.stopUsingTech(false);
            }
        }

        Log.i(TAG, "scan finished with status " + status.name());

        ScanListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onScanCompleted(stats, status);
        }
    }

    private ArrayList<ScanPhase> buildPhases(ILocator locator) {
        ArrayList<ScanPhase> phases = new ArrayList<ScanPhase>();

        if (locator == null) {
            return phases;
        }

        switch (locator.getType()) {
            case LOCATOR_TYPE_DEVICE:
                phases.add(new ScanPhase(new PackageEnumerator(), locator));
                phases.add(new ScanPhase(new StorageEnumerator(), new LocatorStorage()));
                break;
            case LOCATOR_TYPE_PACKAGE:
                phases.add(new ScanPhase(new PackageEnumerator(), locator));
                break;
            case LOCATOR_TYPE_STORAGE:
                phases.add(new ScanPhase(new StorageEnumerator(), locator));
                break;
            case LOCATOR_TYPE_FILE:
                phases.add(new ScanPhase(new FileEnumerator(), locator));
                break;
            case LOCATOR_TYPE_CONTENT:
                phases.add(new ScanPhase(new ContentEnumerator(), locator));
                break;
            case LOCATOR_TYPE_RETRY:
                phases.add(new ScanPhase(new RetryEnumerator(), locator));
                break;
        }
        return phases;
    }

    private void scanPhase(Context context, ITechnologyInterface tech, ScanPhase phase, eScanType scanType,
                           ScanStats stats, int scale, int offset) {
        SampleEnumerator enumerator = phase.enumerator;
        long total = enumerator.getSampleCount(context, phase.locator);
        long completed = 0;

        Log.i(TAG, "scanning " + phase.locator.getDescriptor() + ": " + total + " samples");

        ISample sample = enumerator.getSample(context, phase.locator);
        while ((sample != null) && !cancelRequested) {
            completed++;
            // The count was taken before the walk; files may have appeared since.
            if (completed > total) {
                total = completed;
            }

            IResultHolder holder = analyze(tech, sample, scanType);

            if (sample.getType() == eSampleType.SAMPLE_TYPE_PACKAGE) {
                stats.setFilesSkipped(stats.getFilesSkipped() + 1);
            } else {
                stats.setFilesScanned(stats.getFilesScanned() + 1);
            }
            if (holder.analysisResult.isDetection()) {
                stats.setFilesDetected(stats.getFilesDetected() + 1);
            }
            if (holder.analysisResult.getErrorCode() != eResultErrorCode.ERRORCODE_OK) {
                stats.setStartTime(1);
            }
            if (holder.flagged) {
                stats.setErrorCount(1);
            }

            Result result = new Result();
            result.setScanType(scanType);
            result.setName(sample.getSampleDescriptor());
            result.setSampleType(sample.getType());
            result.setCompleted(completed);
            result.setTotal(total);
            result.setScale(scale);
            result.setOffset(offset);
            result.setAnalysisResult(holder.analysisResult);
            result.setFlagged(holder.flagged);
            result.setTimestamp(System.currentTimeMillis());
            result.setScanStats(stats);

            ScanListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onResult(result);
            }

            sample = enumerator.getNextSample(context, phase.locator);
        }
        enumerator.reset();
    }

    private static class IResultHolder {
        AnalysisResult analysisResult;
        boolean flagged;
    }

    /**
     * A sample the technology could not classify for a communication error is flagged, so it can
     * be analysed again later.
     */
    private IResultHolder analyze(ITechnologyInterface tech, ISample sample, eScanType scanType) {
        IResultHolder holder = new IResultHolder();
        holder.analysisResult = new AnalysisResult();

        try {
            Map<String, Object> resultMap = tech.analyzeSample(sample.getSampleAsMap(), scanType);
            if (resultMap != null) {
                holder.analysisResult.fromMap(resultMap);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception analysing " + sample.getSampleDescriptor());
            Log.exception(e);
            holder.analysisResult = new AnalysisResult();
        }

        holder.flagged = Boolean.TRUE.equals(holder.analysisResult.hasCommunicationError());
        return holder;
    }
}
