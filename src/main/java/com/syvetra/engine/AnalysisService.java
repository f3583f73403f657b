/*
 * Bound service that lets clients drive on-demand scans through Messenger messages. A register
 * request gives the caller a new client id with its own AnalysisManager and a list of reply
 * messengers. Other messengers can then be attached to or detached from that id, and unregistering
 * releases the engine and drops the list. Scan requests run engine.scan on a new thread, and
 * ClientScanListener fans each result and the completion out to every messenger of that id. The
 * id-to-engine and id-to-messengers maps are static, so all instances share them; registration
 * changes are serialized on the class lock, and the messenger map is guarded by its own lock.
 */
package com.syvetra.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;
import com.syvetra.engine.datamodel.ScanRequest;
import com.syvetra.pandaavapi.datamodel.eScanType;
import com.syvetra.pandaavapi.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisService extends Service
{
    private static final String TAG = "AnalysisService";

    /**
     * These are Message what codes. Replies built here put a RESULT_ code in arg1 and the client
     * id in arg2. A scan notification carries the result in obj, and completion carries the status
     * ordinal in arg1 and the stats in obj.
     */
    public static final int MSG_START_SCAN = 1;
    public static final int MSG_STOP_SCAN = 2;
    public static final int MSG_REGISTER_CLIENT = 3;
    public static final int MSG_REGISTER_REPLY = 4;
    public static final int MSG_SCAN_NOTIFICATION = 5;
    public static final int MSG_SCAN_COMPLETE = 6;
    public static final int MSG_UNREGISTER_CLIENT = 7;
    public static final int MSG_UNREGISTER_REPLY = 8;
    public static final int MSG_UPDATE = 9;
    public static final int MSG_ATTACH_CLIENT = 10;
    public static final int MSG_ATTACH_REPLY = 11;
    public static final int MSG_DETACH_CLIENT = 12;
    public static final int MSG_DETACH_REPLY = 13;

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    /**
     * Maps each client id to its reply messengers. It is a plain HashMap, so every access here
     * synchronizes on the map itself, and the listeners also hold this lock while sending.
     */
    private static final HashMap<Integer,List<Messenger>> CLIENT_MESSENGERS = new HashMap<Integer, List<Messenger>>();
    /**
     * Maps each client id to its engine. The synchronized wrapper makes single get, put and remove
     * calls atomic, which is all this class uses, so the map is also read outside the class lock.
     */
    private static final Map<Integer,AnalysisManager> ENGINES = Collections.synchronizedMap(new HashMap<Integer, AnalysisManager>());

    /**
     * Changed only inside RegisterClientTask under the class lock; ids start at 1 and are never
     * reused, even when engine initialization fails.
     */
    private static int clientIdCounter = 0;

    /**
     * Created in onCreate and shared by all bindings, since onBind hands every client the same
     * binder.
     */
    ClientRequestHandler handler;
    Messenger messenger;


    @Override
    public void onCreate()
    {
        Log.i(TAG, "onCreate");
        handler = new ClientRequestHandler();
        messenger = new Messenger(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return messenger.getBinder();
    }

    /**
     * Removes the engine before the messengers and releases it, so a listener callback arriving
     * afterwards finds no messengers and only logs. An unknown id is a no-op, and any exception is
     * logged rather than thrown into the caller's thread.
     */
    private void unregisterClient(int clientId)
    {
        Log.i(TAG,"unregister client "+clientId);

        try
        {
            AnalysisManager engine = ENGINES.remove(clientId);
            if (engine != null)
            {
                engine.releaseReference();
            }

            synchronized (CLIENT_MESSENGERS)
            {
                Log.i(TAG, "remove messengers for clientId " + clientId);
                CLIENT_MESSENGERS.remove(clientId);
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
            Log.e(TAG, "Unhandled exception");
        }
    }

    /**
     * Maps requests to work: registration, unregistration, attach, detach and scans each run on a
     * new thread, while cancel and the engine lookup for a path request run directly on the
     * handler's thread.
     */
    private class ClientRequestHandler extends EngineRequestHandler
    {
        @Override
        protected void onStartScan(Messenger reply, int clientId, ScanRequest param)
        {
            Log.i(TAG, "start scan");

            // Run on its own thread
            (new Thread(new StartScanTask(clientId, param))).start();
        }

        @Override
        protected void onCancelScan(Messenger reply, int clientId)
        {
            Log.i(TAG,"stop scan");

            // Cancelling only calls enableCancel on the engine; no thread is stopped here. An
            // unknown id is ignored.
            AnalysisManager engine = ENGINES.get(clientId);
            if( engine!=null )
            {
                engine.enableCancel();
            }
        }

        @Override
        protected void onStatusRequest(Messenger reply)
        {
            Log.i(TAG,"register client");
            (new Thread(new RegisterClientTask(this, reply))).start();
        }

        @Override
        protected void onPauseScan(Messenger reply, int clientId)
        {
            Log.i(TAG, "unregister client");
            (new Thread(new UnregisterClientTask(clientId, reply))).start();
        }

        @Override
        protected void onPathScan(Messenger reply, int clientId, String filepath)
        {
            Log.i(TAG, "update");
            AnalysisManager engine = ENGINES.get(clientId);
            if( engine!=null )
            {
            }
        }

        @Override
        protected void onUpdateRequest(Messenger reply, int clientId)
        {
            Log.i(TAG, "onReceiveAttachClient client " + clientId);
            (new Thread(new AttachClientTask(this, clientId, reply))).start();

        }

        @Override
        protected void onConfigRequest(Messenger reply, int clientId)
        {
            Log.i(TAG, "onReceiveDetachClient client "+clientId);
            (new Thread(new DetachClientTask(this, clientId, reply))).start();
        }

        private class RegisterClientTask implements Runnable
        {
            private Messenger replyTo = null;
            private ClientRequestHandler handler = null;

            public RegisterClientTask(ClientRequestHandler h, Messenger reply)
            {
                handler = h;
                replyTo = reply;
            }

            @Override
            public void run()
            {
                // The class lock serializes registration with attach and detach, so the counter,
                // engine map and messenger map change together.
                synchronized (AnalysisService.class)
                {
                    try
                    {
                        // The counter is incremented before initialization, so if initialize
                        // returns false the id is used up, nothing is stored and the requester
                        // gets no reply.
                        clientIdCounter++;

                        AnalysisManager engine = new AnalysisManager();

                        // The listener is bound to this id, so its callbacks look up whatever
                        // messengers the id has at that moment.
                        if (engine.initialize(new ClientScanListener(clientIdCounter), eScanType.SCAN_ON_DEMAND))
                        {
                            ENGINES.put(clientIdCounter, engine);

                            ArrayList<Messenger> messengers = new ArrayList<Messenger>();
                            messengers.add(replyTo);
                            synchronized (CLIENT_MESSENGERS)
                            {
                                CLIENT_MESSENGERS.put(clientIdCounter, messengers);

                                Log.d(TAG, "run_analysis_service: client registered with id " + clientIdCounter);
                            }

                            try
                            {
                                // arg1 carries RESULT_OK and arg2 the new id, which later requests
                                // pass back as clientId.
                                replyTo.send(Message.obtain(handler, MSG_REGISTER_REPLY, RESULT_OK, clientIdCounter, null));
                            }
                            catch (RemoteException e)
                            {
                                Log.exception(e);
                                // A client that cannot be reached is unregistered at once, so its
                                // engine does not stay allocated.
                                unregisterClient(clientIdCounter);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.exception(e);
                        Log.e(TAG, "Unhandled exception");
                    }
                }
            }
        }

        private class AttachClientTask implements Runnable
        {
            private Messenger replyTo = null;
            private ClientRequestHandler handler = null;
            private int clientId = 0;

            public AttachClientTask(ClientRequestHandler h, int id, Messenger reply)
            {
                handler = h;
                replyTo = reply;
                clientId = id;
            }

            @Override
            public void run()
            {
                synchronized (AnalysisService.class)
                {
                    try
                    {
                        int result = RESULT_OK;

                        synchronized (CLIENT_MESSENGERS)
                        {
                            List<Messenger> messengers = CLIENT_MESSENGERS.get(clientId);
                            if (messengers != null)
                            {
                                // This is a plain list add, so attaching the same messenger twice
                                // makes it receive each notification twice.
                                messengers.add(replyTo);

                                result = RESULT_OK;

                                Log.d(TAG, "AttachClientRunnable: client attached with id " + clientId);
                            }
                            else
                            {
                                result = RESULT_FAILED;

                                Log.i(TAG, "AttachClientRunnable: attach failed! Client " + clientId + " does not exist");
                            }
                        }

                        try
                        {
                            // The reply goes to the attaching messenger even on failure, with
                            // RESULT_FAILED in arg1 for an unknown id.
                            replyTo.send(Message.obtain(handler, MSG_ATTACH_REPLY, result, clientId, null));
                        }
                        catch (RemoteException e)
                        {
                            Log.exception(e);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.exception(e);
                        Log.e(TAG, "Unhandled exception");
                    }
                }
            }
        }

        private class DetachClientTask implements Runnable
        {
            private Messenger replyTo = null;
            private ClientRequestHandler handler = null;
            private int clientId = 0;

            public DetachClientTask(ClientRequestHandler h, int id, Messenger reply)
            {
                handler = h;
                replyTo = reply;
                clientId = id;
            }

            @Override
            public void run()
            {
                synchronized (AnalysisService.class)
                {
                    try
                    {
                        int result = RESULT_OK;
                        synchronized (CLIENT_MESSENGERS)
                        {
                            List<Messenger> messengers = CLIENT_MESSENGERS.get(clientId);

                            if (messengers != null)
                            {
                                // Removes one occurrence. A messenger not in the list still gets
                                // RESULT_OK, so only an unknown id fails. Detaching the last
                                // messenger keeps the id and its engine, and later notifications
                                // just log.
                                if (messengers.remove(replyTo))
                                {
                                    result = RESULT_OK;

                                    Log.d(TAG, "DetachClientRunnable: listener " + replyTo + " detached from  clientid " + clientId);
                                }
                                else
                                {
                                    result = RESULT_OK;

                                    Log.d(TAG, "DetachClientRunnable: listener " + replyTo + " not found in clientid " + clientId);
                                }

                            }
                            else
                            {
                                result = RESULT_FAILED;

                                Log.i(TAG, "DetachClientRunnable: detach failed! Client " + clientId + " does not exist");
                            }
                        }

                        try
                        {
                            replyTo.send(Message.obtain(handler, MSG_DETACH_REPLY, result, clientId, null));
                        }
                        catch (RemoteException e)
                        {
                            Log.exception(e);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.exception(e);
                        Log.e(TAG, "Unhandled exception");
                    }
                }
            }
        }

        private class StartScanTask implements Runnable
        {
            private int clientId = 0;
            private ScanRequest param = null;

            public StartScanTask(int id, ScanRequest param)
            {
                clientId = id;
                this.param = param;
            }

            @Override
            public void run()
            {
                try
                {
                    // The engine is looked up when the thread runs, so a client unregistered in
                    // the meantime simply gets no scan.
                    AnalysisManager engine = ENGINES.get(clientId);
                    if (engine != null)
                    {
                        engine.scan(param);
                    }

                }
                catch (Exception e)
                {
                    Log.exception(e);
                    Log.e(TAG, "Unhandled exception");
                }
            }
        }
    }

    /**
     * Runs unregisterClient on its own thread without taking the class lock, then tells the
     * requester (MSG_UNREGISTER_REPLY) so it can unbind.
     */
    private class UnregisterClientTask implements Runnable
    {
        private int clientId = 0;
        private Messenger replyTo = null;

        public UnregisterClientTask(int id, Messenger reply)
        {
            clientId = id;
            replyTo = reply;
        }

        @Override
        public void run()
        {
            try
            {
                // A null reply messenger still unregisters; only the reply is skipped.
                unregisterClient(clientId);

                if (replyTo != null)
                {
                    replyTo.send(Message.obtain(handler, MSG_UNREGISTER_REPLY, RESULT_OK, clientId, null));
                }
            }
            catch (Exception e)
            {
                Log.exception(e);
                Log.e(TAG, "Unhandled exception");
            }
        }
    }

    /**
     * Forwards engine callbacks for one client id to every messenger registered for it at call
     * time. It holds the messenger-map lock while sending, so attach and detach wait for the
     * fan-out. A messenger that throws RemoteException is logged and stays in the list.
     */
    private class ClientScanListener implements com.syvetra.engine.ScanListener
    {
        int clientId;

        public ClientScanListener( int id )
        {
            clientId = id;
        }


        @Override
        public void onScanCompleted(IScanStats stats, ScanStatus status)
        {
            Log.i(TAG,"onScanComplete");
            synchronized (CLIENT_MESSENGERS)
            {
                List<Messenger> messengers = CLIENT_MESSENGERS.get(clientId);
                if ((messengers != null) && !messengers.isEmpty())
                {
                    Log.i(TAG, "onScanComplete " + messengers.size() + " listeners");
                    for (Messenger replyTo : messengers)
                    {
                        try
                        {
                            // arg1 is the ScanStatus ordinal, so clients must decode it with the
                            // same enum order; for a client in another process, the stats in obj
                            // must be Parcelable.
                            replyTo.send(Message.obtain(handler, MSG_SCAN_COMPLETE, status.ordinal(), 0, stats));

                        }
                        catch (RemoteException e)
                        {
                            Log.exception(e);
                        }
                    }
                }
                else
                {
                    Log.i(TAG, "no replyTo!!!");
                }
            }
        }

        @Override
        public void onProgress(String path, int progress)
        {
        }

        @Override
        public void onResult(IResult result)
        {
            Log.i(TAG,"onScanNotification");
            synchronized (CLIENT_MESSENGERS)
            {
                List<Messenger> messengers = CLIENT_MESSENGERS.get(clientId);

                if ((messengers != null) && !messengers.isEmpty())
                {
                    for (Messenger replyTo : messengers)
                    {
                        try
                        {
                            // The result travels in obj, with arg1 and arg2 left at 0.
                            replyTo.send(Message.obtain(handler, MSG_SCAN_NOTIFICATION, result));
                        }
                        catch (RemoteException e)
                        {
                            Log.exception(e);
                        }
                    }
                }
                else
                {
                    Log.i(TAG, "no replyTo!!!");
                }
            }
        }

        @Override
        public void onPathScanned(String path)
        {

        }
    }
}
