/*
 * Client side of a bound analysis service. It binds to AnalysisService, exchanges Messenger
 * messages tagged with integer codes and a client id, and passes the service's replies to an
 * internal DefaultScanClient and to the caller's ScanListener. initEngine or attachEngine must run
 * first. The client id arrives asynchronously: through event 0 for a new client, or as the id
 * supplied when attaching. Until a service messenger and a non-zero client id are both present,
 * scan, suspend and pending-scan requests return silently. A static counter shared by all
 * instances tracks scans in flight, so any instance can answer isScanRunning.
 */
package com.syvetra.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.syvetra.engine.datamodel.ILocator;
import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;
import com.syvetra.engine.datamodel.ScanRequest;
import com.syvetra.pandaavapi.datamodel.eScanType;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.updater.UpdateManager;
import com.syvetra.utils.App;

import java.util.Calendar;

public class AnalysisEngine implements IAvEngine {

    private static final String TAG = "EngineCore";

    /**
     * Set when the binding connects, and cleared on disconnect or after onScanFinished unbinds;
     * while it is null no request can be sent.
     */
    Messenger serviceMessenger = null;
    /**
     * Carries replies into AnalysisMessageHandler; it is rebuilt on every initEngine or
     * attachEngine call, so replies reach the most recently supplied listener.
     */
    Messenger replyMessenger = null;
    /**
     * Zero means no id yet; it is filled by event 0 or by attachEngine.
     */
    int clientId = 0;
    Intent serviceIntent = null;

    String scanId = null;
    DefaultScanClient internalListener = null;

    /**
     * Decides which registration message onServiceConnected sends, and whether a completed scan
     * releases a slot in the shared count.
     */
    private boolean attached = false;
    /**
     * Static, so it counts scans across all instances; EngineFactory hands out a new engine on
     * every call and the count still reflects scans started by earlier ones.
     */
    private static int scanInProgressCount = 0;

    public void runPendingScans() {

        // Needs both a live connection and a client id; otherwise nothing is sent.
        if (serviceMessenger == null || clientId == 0)
            return;

        sendMessage(7, clientId, replyMessenger,null);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            Log.i(TAG, "Attached to analysis service");

            Message msg = null;
            try {
                // A new client registers with code 3 and learns its id later from event 0; an
                // attached client resends its known id as arg1 with code 10.
                if(!attached) {
                    Log.i(TAG, "register new client");
                    msg = Message.obtain(null, 3);
                    msg.replyTo = replyMessenger;
                }
                else {

                    Log.i(TAG, "attach client to scanclientid " + clientId);

                    msg = Message.obtain(null, 10, clientId,0,null);
                    msg.replyTo = replyMessenger;
                }
                serviceMessenger.send(msg);
            }
            catch (RemoteException e) {
                Log.exception(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };

    /**
     * Receives service replies through replyMessenger and passes each callback to internalListener
     * and to the listener given at init or attach time.
     */
    class AnalysisMessageHandler extends com.syvetra.engine.EngineEventHandler {

        ScanListener listener = null;

        public AnalysisMessageHandler(ScanListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onEvent(int event, int params_1) {

            // Event 0 carries the client id assigned by the service
            if (event == 0)
            {
                clientId = params_1;
            }

            // Every event, not only event 0, reports progress to both listeners with the current
            // scanId and clientId; EngineScheduler starts its scan from this callback.
            if (internalListener != null) {
                internalListener.onProgress(scanId, clientId);
            }

            if (listener != null) {
                listener.onProgress(scanId, clientId);
            }


            Log.i(TAG, "End init engine");

        }

        @Override
        protected void onScanStats(IScanStats stats, int param_1) {
            Log.i(TAG, "onReceiveAnalysisSummary");

            if (internalListener != null) {
                // param_1 is used as an index into ScanStatus.values(), so it must be a valid
                // ordinal or the lookup throws.
                internalListener.onScanCompleted(stats, ScanListener.ScanStatus.values()[param_1]);
            }
            else
            {
                Log.i(TAG, "No internal listener");
            }

            if (listener != null) {
                listener.onScanCompleted(stats, ScanListener.ScanStatus.values()[param_1]);
            }
            else
            {
                Log.i(TAG, "No listener");
            }

            // Only engines created through initEngine release their slot here; attached engines
            // leave the count unchanged.
            if (!attached) {
                decrementScanCount();
            }

        }



        @Override
        protected void onResult(IResult result) {

            if (internalListener != null) {
                internalListener.onResult(result);
            }

            if (listener != null) {
                listener.onResult(result);
            }
        }

        @Override
        protected void onScanFinished() {

            if (serviceConnection == null)
                return;

            // serviceMessenger is nulled after unbinding, so repeated finish events unbind at most
            // once.
            if (serviceMessenger == null)
                return;

            App.getAppContext().unbindService(serviceConnection);
            serviceMessenger = null;
        }

        @Override
        protected void onStateChanged(int param_1) {
            Log.i(TAG, "onReceiveClientAttached " + param_1);
            if (listener != null) {
                listener.onPathScanned(scanId);
            }
        }
    }

    @Override
    public boolean initEngine(ScanListener listener, String scanId) {

        Log.i(TAG, "Start init engine");
        // A fresh handler ties the listener to this session; the service id arrives later through
        // event 0, and scan calls made before then are dropped.
        replyMessenger = new Messenger(new AnalysisMessageHandler(listener));

        internalListener = new DefaultScanClient();

        this.scanId = scanId;

        serviceIntent = new Intent(App.getAppContext(), AnalysisService.class);



        boolean bind_result = App.getAppContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "bind returned " + bind_result);

        // True only means the bind was accepted; the connection and the client id follow
        // asynchronously.
        return bind_result;
    }

    @Override
    public boolean attachEngine(ScanListener listener, int clientId,  String scanId) {

        Log.i(TAG, "Start attach engine with clientid " + clientId + " listener " + listener);
        // Set before binding so that onServiceConnected takes the reattach branch with the given
        // id.
        attached = true;

        replyMessenger = new Messenger(new AnalysisMessageHandler(listener));

        this.clientId = clientId;

        this.scanId = scanId;

        serviceIntent = new Intent(App.getAppContext(), AnalysisService.class);
        return App.getAppContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean detachEngine(int clientId,  String scanId) {

        Log.i(TAG, "Start detach engine with clientid " + clientId +  " Messenger " + replyMessenger);

        // Refuses unless this engine was attached and is connected with an id; the stored clientId
        // is the one sent, and the parameters appear only in the log.
        if (!attached || serviceMessenger == null || this.clientId == 0 || replyMessenger == null) {
            Log.i(TAG, "Non attached engine!");
            return false;
        }

        sendMessage(12, this.clientId, replyMessenger, null);
        return true;
    }



    @Override
    public void scanDevice(ILocator locator, String scanId, ScanType scanType) {

        Log.i(TAG, "scanDevice");

        if (serviceMessenger == null || clientId == 0) {
            return;
        }

        // scanId and scanType go only to the internal listener; the request itself carries just
        // the locator and an on-demand scan type.
        if (internalListener != null) {
            internalListener.setScanId(scanId);
            internalListener.setScanType(scanType);
            internalListener.onScanStart();
        }

        // Counted before sending; sendMessage gives the slot back if the send throws, and
        // onScanStats releases it on completion for non-attached engines.
        incrementScanCount();

        ScanRequest scanReq = new ScanRequest();
        scanReq.setLocator(locator);
        scanReq.setScanType(eScanType.SCAN_ON_DEMAND);

        sendMessage(1, clientId, replyMessenger, scanReq);
    }

    @Override
    public void scanFile(ILocator locator, String scanId, ScanType scanType) {

        Log.i(TAG, "scanFile");

        if (serviceMessenger == null || clientId == 0) {
            return;
        }

        if (internalListener != null) {
            internalListener.setScanId(scanId);
            internalListener.setScanType(scanType);
            internalListener.onScanStart();
        }

        incrementScanCount();

        ScanRequest scanReq = new ScanRequest();
        scanReq.setLocator(locator);
        // Same flow as scanDevice, but the request is tagged as a preinstall scan.
        scanReq.setScanType(eScanType.SCAN_ON_PREINSTALL);

        sendMessage(1, clientId, replyMessenger, scanReq);
    }

    @Override
    public void suspendScan() {
        if (serviceMessenger == null || clientId == 0) {
            return;
        }

        // Code 2 is sent with no payload, and the scan count is left as it is.
        sendMessage(2, clientId, replyMessenger, null);
    }

    @Override
    public IAvEngine.ScanInfo getEngineInfo() {
        IAvEngine.ScanInfo info = new IAvEngine.ScanInfo();
        TechEngineLoader techEngineLoader = TechEngineLoader.getInstance(App.getAppContext());
        // When the loader is unavailable, engineVersion keeps its default value.
        if (techEngineLoader != null) {
            info.engineVersion = techEngineLoader.getTechInterface().getTechnologyVersion();
        }

        info.definitionsVersion = UpdateManager.getInstance(App.getAppContext()).getCatalogVersion();

        return info;
    }

    @Override
    public void queueScan(ILocator locator) {


        // Bypasses both the bound service and the counter: the request travels as an Intent extra
        // to AnalysisIntentService, tagged as a postinstall scan.
        Intent service = AnalysisIntentService.createIntent(App.getAppContext());

        ScanRequest scanReq = new ScanRequest();
        scanReq.setLocator(locator);
        scanReq.setScanType(eScanType.SCAN_ON_POSTINSTALL);

        service.putExtra("com.syvetra.engine.EXTRA_LOCATOR_DATA", scanReq);

        App.getAppContext().startService(service);

    }




    /**
     * Callers must check serviceMessenger for null first. A RemoteException is logged, and a
     * failed scan request releases its slot in the shared count.
     */
    private void sendMessage(int msg, int clientIdValue, Messenger messengerValue, Object param_1) {

        try {
            // arg1 carries the client id and obj the optional ScanRequest; replyTo routes the
            // answer back to the handler.
            Message m = Message.obtain(null, msg, clientIdValue, 0, param_1);
            m.replyTo = messengerValue;
            serviceMessenger.send(m);
        } catch (RemoteException e) {
            Log.exception(e);
            if (msg == 1) {
                decrementScanCount();
            }
        }
    }

    @Override
    public boolean acceptUpdate(UpdateManager.SigfileType type, String path) {
        // Accepts every update type and path unconditionally.
        return true;
    }

    @Override
    public boolean createScheduledScan(String scanId, Calendar nextTime, eScanPeriodicity recurrence, ScanTimingConfig timing) {
        // Delegated to the EngineScheduler singleton, independent of this engine's binding.
        return EngineScheduler.getInstance().createScheduledScan(scanId, nextTime, recurrence, timing);
    }

    @Override
    public boolean removeAllScheduledScans() {
        return EngineScheduler.getInstance().removeAllScheduledScans();
    }

    @Override
    public synchronized boolean isScanRunning() {
        boolean res = false;
        if (scanInProgressCount > 0) {
            res = true;
        }
        else
        {
            res = false;
        }

        Log.d(TAG, "Is there a scan running? " + res + " count " + scanInProgressCount);

        return res;
    }

    private synchronized void incrementScanCount() {
        // Guarded by the class lock because the counter is static and shared by every instance.
        synchronized (AnalysisEngine.class) {
            scanInProgressCount++;
            Log.i(TAG, "incrementScanInProgress " + scanInProgressCount);
        }
    }

    private synchronized void decrementScanCount() {
        synchronized (AnalysisEngine.class) {
            scanInProgressCount--;
            Log.i(TAG, "decrementScanInProgress " + scanInProgressCount);

            // Clamped at zero; if the count stayed at -1, one new scan would bring it to 0 and
            // isScanRunning would report nothing running.
            if (scanInProgressCount < 0) {
                scanInProgressCount = 0;
            }
        }
    }

}
