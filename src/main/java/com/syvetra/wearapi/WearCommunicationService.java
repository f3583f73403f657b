/*
 * Bridges a handheld and a wearable over the Google Play services Wearable API, as an abstract
 * listener service that subclasses finish by handling decoded messages and peer changes. connect,
 * or onCreate when run as a service, builds the API client. onConnected records the first
 * connected node as the peer, in static fields shared by every instance, and the peer, capability
 * and connection callbacks later keep or clear it. Inbound messages and data items are accepted
 * only on the paths addressed to this side's static deviceType, decoded by toMessage and passed to
 * handleMessage. sendMessage sends photo and support responses as data items and everything else
 * as messages, and reports each outcome to a per-call WearListener.
 */
package com.syvetra.wearapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants.WearMessageKind;
import com.syvetra.wearapi.WearConstants.WearAction;
import com.syvetra.wearapi.dataModel.IWearMessage;
import com.syvetra.wearapi.dataModel.WearMessageFactory;
import com.syvetra.wearapi.dataModel.WearMessageListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Before any send succeeds, a subclass must set deviceType and a client must reach onConnected,
 * which is what sets the connected flag.
 */
public abstract class WearCommunicationService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener, WearConnector {

    /**
     * Tells which side this process is. On WEAR only paths containing toWear are accepted and
     * sends go to toHandheld paths; HANDHELD is the mirror image.
     */
    public enum DeviceType {
        HANDHELD,
        WEAR
    }

    protected enum MessageKind {
        EVENT,
        PHOTO,
        ACTION
    }

    protected static final String TAG = "WearCommunicationServ";
    /**
     * Only capability changes with this name update the recorded peer in onCapabilityChanged.
     */
    private static final String PEER_CAPABILITY = "panda_wear_companion";

    /**
     * Static, so it is shared by all instances. While it is null, both send paths return
     * ERROR_DEVICE_TYPE_UNDEFINED and onDataChanged drops every event.
     */
    protected static DeviceType deviceType;

    protected static WearConnector clientInstance = null;
    /**
     * Static registry, keyed by WearAction, that addListener and removeListener delegate to and
     * notifyLiveListeners reads.
     */
    protected static WearListenerRegistry listenerManager = new WearListenerRegistry();
    /**
     * Id of the single peer node, shared across instances. While it is null, isConnected is false.
     * It is set by onConnected, onPeerConnected and onCapabilityChanged, and cleared by
     * disconnects, suspension and failure.
     */
    protected static String peerId = null;
    protected static String peerName = null;

    protected GoogleApiClient apiClient;
    /**
     * Becomes true only when onConnected finds the client connected. It gates both send paths and
     * decides how close tears down.
     */
    protected boolean connected = false;

    /**
     * Receives the connection outcome callbacks; when it is null they are skipped.
     */
    protected WearListener listener;

    /**
     * Builds a fresh client with this object as both connection and failure callback and replaces
     * apiClient. It always returns true, and the real outcome arrives later through onConnected,
     * onConnectionSuspended or onConnectionFailed.
     */
    @Override
    public boolean connect(Context context, WearListener listener) {
        Log.d(TAG, "Connect called!");

        this.listener = listener;

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(Wearable.API);
        apiClient = builder.build();

        apiClient.connect();
        return true;
    }

    /**
     * When the system starts the service, a client is built from the service context with
     * connection callbacks only. It is not connected here, and a later connect replaces it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new GoogleApiClient.Builder(this).
                addApi(Wearable.API).
                addConnectionCallbacks(this).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand. startId: " + startId);
        if (intent != null) {
            intent.getAction();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The first peer wins. While peerId is set, another node connecting is ignored, so subclasses
     * hear only a change from no peer to one.
     */
    @Override
    public void onPeerConnected(Node peer) {
        Log.d(TAG, "onPeerConnected. Id:" + peer.getId() + ". DisplayName: " + peer.getDisplayName());

        if (peerId == null) {
            peerId = peer.getId();
            peerName = peer.getDisplayName();

            onPeerStateChanged(true);
        }
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        Log.d(TAG, "onPeerDisconnected. Id:" + peer.getId() + ". DisplayName: " + peer.getDisplayName());

        if (peerId != null) {
            // compareTo returning 0 means the ids are equal, so only the recorded peer
            // disconnecting clears the state; other nodes leaving change nothing.
            if (peer.getId().compareTo(peerId)==0) {
                peerId = null;
                peerName = null;

                onPeerStateChanged(false);
            }
        }
    }

    /**
     * This checks the client and the recorded peer, not the connected flag the send methods test,
     * so the two answers can differ.
     */
    @Override
    public boolean isConnected() {
        boolean ret = (apiClient != null) && (peerId != null);
        Log.d(TAG, "isConnected: " + ret);
        return ret;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected. API isConnected = " +apiClient.isConnected());

        // Copied from the client's own state rather than assumed true.
        connected = apiClient.isConnected();

        // The node list is fetched asynchronously, so the peer fields and the listener callback
        // are updated only after onConnected has returned.
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult nodes) {
                        handleNodeResult(nodes);
                    }

                    public void handleNodeResult(NodeApi.GetConnectedNodesResult nodes) {
                        Log.d(TAG, "onConnected. Result nodes connected ");
                        // With several nodes the first in the list becomes the peer, overwriting
                        // any earlier one. For example, nodes [A, B] give peerId = A's id; B is
                        // only logged.
                        boolean mobileNodeConnected = nodes.getNodes().size() > 0;
                        if (mobileNodeConnected) {
                            Node node = nodes.getNodes().get(0);
                            peerId = node.getId();
                            peerName =  node.getDisplayName();
                        }

                        if (mobileNodeConnected) {
                            Log.w(TAG, "onConnected: Connected to nodes :)");
                            if (listener!=null) {
                                listener.onNodesConnected();
                            }
                            for (Node n : nodes.getNodes()) {
                                Log.d(TAG, "onConnected, Node: " + n.getId() + "-" + n.getDisplayName());
                            }
                        } else {
                            Log.w(TAG, "onConnected: No nodes to connect to :(");
                            if (listener!=null) {
                                // An empty node list is reported as error code 0, even though the
                                // API client itself connected.
                                listener.onConnectionError(0);
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended: " + i);

        // Only peerId is cleared, which turns isConnected false; the listener receives the
        // suspension cause as its error code.
        peerId = null;

        if (listener!=null) {
            listener.onConnectionError(i);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed: " + connectionResult);
        connectionResult.getErrorCode();

        // Failure clears the peer and passes the result's error code to the listener, so it can
        // tell failure from the code 0 used for "no nodes".
        peerId = null;

        if (listener!=null) {
            listener.onConnectionError(connectionResult.getErrorCode());
        }
    }

    @Override
    public void close() {
        // Only a client that reached onConnected is fully torn down. A client still connecting is
        // only disconnected, and the listener is kept.
        if (connected) {
            Wearable.DataApi.removeListener(apiClient, this);
            apiClient.disconnect();

            connected = false;

            // After close, connection callbacks from a later connect need a new listener passed to
            // connect.
            listener = null;

            Log.d(TAG, "close: Wear Client disconnected");
        } else {
            if (apiClient != null) {
                apiClient.disconnect();
            }
            Log.w(TAG, "close: Client not connected!!");
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String message = messageEvent.getPath();

        // Two paths are accepted, for requests and for responses addressed to this side. For
        // example, on WEAR a message on "/com.syvetra.wearUtils.toWear.requestMsg" is handled,
        // while one on the toHandheld path is logged and dropped. A null deviceType selects the
        // handheld paths.
        if ((message.compareTo(deviceType == DeviceType.WEAR?
                "/com.syvetra.wearUtils.toWear.responseMsg" :
                "/com.syvetra.wearUtils.toHandheld.responseMsg")==0) ||
                (message.compareTo(deviceType == DeviceType.WEAR?
                        "/com.syvetra.wearUtils.toWear.requestMsg" :
                        "/com.syvetra.wearUtils.toHandheld.requestMsg")==0) ){
            Log.d(TAG, "onMessageReceived: Message received: " + message);

            byte[] wearData = messageEvent.getData();
            if (wearData != null) {
                // The body is the serialized DataMap that sendViaMessageApi builds on the other
                // side, with type, data and timestamp keys.
                DataMap data = DataMap.fromByteArray(wearData);

                // type must be the name of a WearAction. An unknown or missing value is logged and
                // the message is dropped.
                IWearMessage msg = toMessage(data);
                if (msg == null) {
                    Log.w(TAG, "onMessageReceived: Unknown message type");
                } else {
                    handleMessage(msg);
                }
            } else {
                Log.d(TAG, "onMessageReceived: Error null data");
            }
        } else {
            Log.d(TAG, "onMessageReceived: Unknown event received: " + message);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer data) {

        // Unlike onMessageReceived, data events are not handled at all until deviceType is set.
        if (deviceType == null) {
            Log.e(TAG, "onDataChanged: No device type assigned!");
        } else {
            Iterator<DataEvent> it  = data.iterator();
            while (it.hasNext()) {
                DataEvent currentEvent = it.next();
                // Only changed items are decoded; deleted items are just logged.
                if (currentEvent.getType() == DataEvent.TYPE_CHANGED) {
                    DataItem item = currentEvent.getDataItem();
                    String message = item.getUri().getPath();

                    // Data item paths are the message paths without the Msg suffix, so this
                    // accepts only items written by sendViaDataApi on the other side.
                    if ((message.compareTo(deviceType == DeviceType.WEAR ?
                             "/com.syvetra.wearUtils.toWear.response" :
                             "/com.syvetra.wearUtils.toHandheld.response")==0) ||
                            (message.compareTo(deviceType == DeviceType.WEAR?
                                      "/com.syvetra.wearUtils.toWear.request" :
                                      "/com.syvetra.wearUtils.toHandheld.request")==0) ){
                        Log.d(TAG, "onDataChanged: Message received: " + message);

                        // The item's DataMap holds the same type, data and timestamp keys that the
                        // message path carries as bytes.
                        DataMap data2 = DataMapItem.fromDataItem(item).getDataMap();

                        IWearMessage msg = toMessage(data2);
                        if (msg == null) {
                            Log.w(TAG, "onDataChanged: Unknown message type");
                        } else {
                            handleMessage(msg);
                        }
                     } else {
                        Log.d(TAG, "onDataChanged: Unknown event received: " + message);
                    }
                } else if (currentEvent.getType() == DataEvent.TYPE_DELETED) {
                    Log.d(TAG, "onDataChanged: Data event deleted");
                }
            }
        }
    }

    /**
     * Sends a message asynchronously to a wear listener
     *
     * @param message    Message to be sent.
     * @param eventTag   Tag used to identify the message event requested to be sent.
     * @param coListener Object that won't be directly used in the sending process but
     *                   notified after it with the result of the operation.
     */
    @Override
    public void sendMessageAsync(final IWearMessage message, final String eventTag,
                                 final WearListener coListener) {
        // Each call starts a new thread that runs sendMessage and discards the returned
        // SendStatus. The caller learns the outcome only through coListener.onMessageSent, which
        // fires only if the send reached the API call.
        Thread t = new Thread() {
            @Override
            public void run() {
                sendMessage(message, eventTag, coListener);
            }
        };

        t.start();
    }

    /**
     * Sends a message synchronously to a wear listener
     *
     * @param message    Message to be sent.
     * @param eventTag   Tag used to identify the message event requested to be sent.
     * @param coListener Object that won't be directly used in the sending process but
     *                   notified after it with the result of the operation.
     */
    @Override
    public SendStatus sendMessage(IWearMessage message, String eventTag, WearListener coListener) {
        SendStatus status = SendStatus.PENDING;

        // Only RESPONSE_PHOTO and RESPONSE_SUPPORT go through the Data API; every other action is
        // sent as a message to the peer.
        if (message.getMessageType().equals(WearAction.RESPONSE_PHOTO) || message.getMessageType().equals(WearAction.RESPONSE_SUPPORT)) {
            Log.i(TAG, "sending message "+message.getMessageType().name()+" through data api");
            status = sendViaDataApi(message, eventTag, coListener);
        }else{
            Log.i(TAG, "sending message "+message.getMessageType().name()+" through message api");
            status = sendViaMessageApi(message, eventTag, coListener);
        }
        return status;
    }

    /**
     * Sends a message synchronously to a wear listener
     *
     * @param message    Message to be sent.
     * @param eventTag   Tag used to identify the message event requested to be sent.
     * @param coListener Object that won't be directly used in the sending process but
     *                   notified after it with the result of the operation.
     */
    public SendStatus sendViaMessageApi(IWearMessage message, String eventTag, WearListener coListener) {
        // PENDING is returned once the send is handed to the API; success or failure arrives later
        // through coListener.
        SendStatus status = SendStatus.PENDING;
        try {
            if (message == null) {
                Log.e(TAG, "sendMesageMessageAPI: Invalid null message");
                status = SendStatus.ERROR_INVALID_DATA;
            } else {
                Log.i(TAG, "sendMesageMessageAPI: " + message.getMessageCategory().toString() + " - " + message.getMessageType().toString());
                if (deviceType == null) {
                    Log.e(TAG, "sendMesageMessageAPI: No device type assigned!");
                    status = SendStatus.ERROR_DEVICE_TYPE_UNDEFINED;
                } else if (!connected) {
                    Log.w(TAG, "sendMesageMessageAPI: Wear Client not connected");
                    status = SendStatus.ERROR_NO_COMMUNICATION;
                } else {
                    String destination;
                    // Requests go to the other side's request path and every other category to its
                    // response path. For example, a MESSAGE_REQUEST sent on WEAR goes to
                    // "/com.syvetra.wearUtils.toHandheld.requestMsg".
                    if (message.getMessageCategory() == WearMessageKind.MESSAGE_REQUEST) {
                        destination = deviceType == DeviceType.WEAR ? "/com.syvetra.wearUtils.toHandheld.requestMsg" : "/com.syvetra.wearUtils.toWear.requestMsg";
                    } else {
                        destination = deviceType == DeviceType.WEAR ? "/com.syvetra.wearUtils.toHandheld.responseMsg" : "/com.syvetra.wearUtils.toWear.responseMsg";
                    }
                    // The PutDataMapRequest only assembles the DataMap here; it is never stored as
                    // a data item, and its bytes become the message body.
                    PutDataMapRequest req = PutDataMapRequest.create(destination);

                    req.getDataMap().putString("type", message.getMessageType().toString());
                    req.getDataMap().putDataMap("data", message.toDataMap());
                    req.getDataMap().putLong("timestamp", System.currentTimeMillis());

                    // The message is addressed to the single recorded peer id, not broadcast to
                    // all nodes.
                    Wearable.MessageApi.sendMessage(apiClient, getPeerId(),
                            destination, req.getDataMap().toByteArray()
                    ).setResultCallback(
                            new ResultCallback<MessageApi.SendMessageResult>() {
                                @Override
                                public void onResult(MessageApi.SendMessageResult result) {
                                    handleSendResult(result);
                                }

                                public void handleSendResult(MessageApi.SendMessageResult result) {
                                    if (result.getStatus().isSuccess()) {
                                        Log.d(TAG, "sendMesageMessageAPI: Message sent " + result.getRequestId());
                                    } else {
                                        Log.d(TAG, "sendMesageMessageAPI: Error sending message " + result.getStatus());
                                    }

                                    // coListener is optional; when it is given, it receives the
                                    // success flag, the action and the caller's eventTag
                                    // unchanged.
                                    if (coListener != null) {
                                        coListener.onMessageSent(result.getStatus().isSuccess(), message.getMessageType(), eventTag);
                                    }
                                }
                            }
                    );
                }
            }
        } catch(Exception e) {
            // Any exception is logged and reported as a communication error.
            Log.exception(e);
            status = SendStatus.ERROR_NO_COMMUNICATION;
        }
        return status;
    }
    /**
     * Sends a message synchronously to a wear listener
     *
     * @param message    Message to be sent.
     * @param eventTag   Tag used to identify the message event requested to be sent.
     * @param coListener Object that won't be directly used in the sending process but
     *                   notified after it with the result of the operation.
     */
    public SendStatus sendViaDataApi(IWearMessage message, String eventTag, WearListener coListener) {


        SendStatus ret = SendStatus.PENDING;
        try {
            if (message == null) {
                Log.e(TAG, "sendMesageDataApi: Invalid null message");
                ret = SendStatus.ERROR_INVALID_DATA;
            } else {
                Log.i(TAG, "sendMesageDataApi: " + message.getMessageCategory().toString() + " - " + message.getMessageType().toString());
                if (deviceType == null) {
                    Log.e(TAG, "sendMesageDataApi: No device type assigned!");
                    ret = SendStatus.ERROR_DEVICE_TYPE_UNDEFINED;
                } else if (!connected) {
                    Log.w(TAG, "sendMesageDataApi: Wear Client not connected");
                    ret = SendStatus.ERROR_NO_COMMUNICATION;
                } else {
                    String destination;
                    if (message.getMessageCategory() == WearMessageKind.MESSAGE_REQUEST) {
                        // Uses the same request/response choice as the message path, but on the
                        // paths without the Msg suffix that onDataChanged listens for.
                        destination = deviceType == DeviceType.WEAR ? "/com.syvetra.wearUtils.toHandheld.request" : "/com.syvetra.wearUtils.toWear.request";
                    } else {
                        destination = deviceType == DeviceType.WEAR ? "/com.syvetra.wearUtils.toHandheld.response" : "/com.syvetra.wearUtils.toWear.response";
                    }
                    PutDataMapRequest req = PutDataMapRequest.create(destination);
                    PutDataMapRequest req2 = req;

                    req2.getDataMap().putString("type", message.getMessageType().toString());
                    req2.getDataMap().putDataMap("data", message.toDataMap());
                    // The timestamp changes on every call, so the Data API sees a changed item and
                    // fires onDataChanged even when the same payload is sent again.
                    req2.getDataMap().putLong("timestamp", System.currentTimeMillis());

                    PutDataRequest data = req2.asPutDataRequest();
                    // The item is stored through the Data API and synchronised by the Wearable
                    // layer rather than sent to peerId.
                    Wearable.DataApi.putDataItem(apiClient, data).setResultCallback(
                            new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(DataApi.DataItemResult result) {
                                    handleDataResult(result);
                                }

                                public void handleDataResult(DataApi.DataItemResult dataItemResult)
                                {
                                    if (dataItemResult.getStatus().isSuccess()) {
                                        Log.d(TAG, "sendMesageDataApi: Data item set " + dataItemResult.getDataItem().getUri());
                                    } else {
                                        Log.d(TAG, "sendMesageDataApi: Error sending message " + dataItemResult.getStatus());
                                    }

                                    if (coListener != null) {
                                        coListener.onMessageSent(dataItemResult.getStatus().isSuccess(), message.getMessageType(), eventTag);
                                    }
                                }
                            }
                    );
                }
            }

        } catch(Exception e) {
            Log.exception(e);
        }

        return ret;
    }

    /**
     * Returns false when the registry is missing; otherwise it returns the registry's own result
     * for registering the listener against the given actions.
     */
    @Override
    public boolean addListener(WearMessageListener listener, List<WearAction> events) {
        boolean ret = false;
        if (listenerManager==null) {
            Log.e(TAG, "addMessageListener: Listener manager is null");
        } else {
            Log.d(TAG, "addMessageListener: Adding live listener");

            ret = listenerManager.addListener(listener, events);
        }

        return ret;
    }

    @Override
    public boolean removeListener(WearMessageListener listener) {
        boolean ret = false;
        if (listenerManager==null) {
            Log.e(TAG, "removeListener: Listener manager is null");
        } else {
            Log.d(TAG, "removeListener: Removing live listener");

            ret = listenerManager.removeListener(listener);
        }
        return ret;
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo cInfo) {
        super.onCapabilityChanged(cInfo);
        Log.i(TAG, "onCapabilityChanged "+cInfo);
        // Changes to other capabilities are logged and otherwise ignored.
        if (cInfo.getName().equals(PEER_CAPABILITY) ) {
            Set<Node> mNodes = cInfo.getNodes();
            // A null or empty node set clears the peer, and subclasses are notified only if a peer
            // was recorded.
            if (mNodes == null || mNodes.isEmpty()) {
                Log.i(TAG, "Peer disconnected");
                if (peerId != null) {
                    peerId = null;
                    peerName = null;

                    onPeerStateChanged(false);
                }
            } else {
                Log.i(TAG, "Peer connected");

                // Only the first node is taken as the peer
                for (Node peer : mNodes) {
                    if (peerId == null) {
                        peerId = peer.getId();
                        peerName = peer.getDisplayName();

                        onPeerStateChanged(true);
                    }
                    // The break runs whether or not a peer was recorded, so at most one node is
                    // examined. If a peer already exists, nothing changes, even when that peer is
                    // not in the set.
                    break;
                }
            }
        }
    }

    /**
     * Calls every listener registered for the message's action, in registry order and on the
     * caller's thread. It returns true when at least one still-reachable listener got the message.
     * For example, with two refs and one of them collected, one onMessage call is made and the
     * result is true.
     */
    protected boolean notifyLiveListeners(IWearMessage message) {
        boolean ret = false;

        if (listenerManager==null) {
            Log.e(TAG, "notifyLiveListeners: Listener manager is null");
        } else {
            ArrayList<WeakReference<WearMessageListener>> listeners = listenerManager.getListeners(message.getMessageType());
            if (listeners==null || listeners.isEmpty()) {
                Log.d(TAG, "notifyLiveListeners: No listeners found");
            } else {
                ret = false;
                for(WeakReference<WearMessageListener> ref:listeners) {
                    WearMessageListener listener = ref.get();
                    if (listener!=null) {
                        Log.d(TAG, "notifyLiveListeners: Notifying live listener: " + listener);

                        listener.onMessage(message);
                        ret = true;
                    } else {
                        // Collected references are skipped but left in the registry.
                        Log.w(TAG, "notifyLiveListeners: weak ref to listener has been gc'ed! Ignoring");
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public String getPeerName() {
        return peerName;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    /**
     * Builds the message a type name and data map describe; null when the type is missing or names
     * no WearAction.
     */
    private IWearMessage toMessage(DataMap data) {
        String type = data.getString("type");
        if (type == null) {
            return null;
        }
        WearAction action;
        try {
            // valueOf requires the exact enum constant name, as written by toString on the sending
            // side; any other string throws and is mapped to null.
            action = WearAction.valueOf(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
        IWearMessage msg = WearMessageFactory.createMessage(action);
        // The payload sits under the "data" key and is passed, with the API client, to the message
        // instance the factory created for this action.
        msg.fromDataMap(apiClient, data.getDataMap("data"));
        return msg;
    }

    /**
     * Called after peerId and peerName change: true when a peer is newly recorded, false when it
     * is cleared.
     */
    protected abstract void onPeerStateChanged(boolean connected);
    /**
     * Receives each decoded inbound message, whether it came as a message or as a data item;
     * subclasses can fan it out with notifyLiveListeners.
     */
    protected abstract void handleMessage(IWearMessage message);
}
