// Part of the stand-in for Google Play services' wearable data layer (not served), with no
// counterpart there: the in-process place of the watch. A test or a run plays the other device
// through it: it connects nodes, sets the Peer that gets what the app sends, and sends messages,
// data items and capability changes to the app's running WearableListenerServices (and to the
// DataApi listeners).
package com.google.android.gms.wearable;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class LocalWearPeer {

    /** What the app sends to the peer's nodes. */
    public interface Peer {
        void onMessage(String nodeId, String path, byte[] data);

        void onDataItem(DataItem item);
    }

    public static final String LOCAL_NODE_ID = "local";
    static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private static final List<Node> nodes = new CopyOnWriteArrayList<>();
    private static final List<WearableListenerService> services = new CopyOnWriteArrayList<>();
    private static final List<DataApi.DataListener> dataListeners = new CopyOnWriteArrayList<>();
    private static final Map<Uri, DataItem> dataItems = new ConcurrentHashMap<>();
    private static final AtomicInteger requestIds = new AtomicInteger();
    private static volatile Peer peer;

    private LocalWearPeer() {
    }

    public static Node newNode(final String id, final String displayName) {
        return new Node() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public String toString() {
                return "Node{" + id + ", " + displayName + "}";
            }
        };
    }

    public static void setPeer(Peer newPeer) {
        peer = newPeer;
    }

    public static void connectNode(Node node) {
        nodes.add(node);
        for (WearableListenerService service : services) {
            service.onPeerConnected(node);
        }
    }

    public static void disconnectNode(Node node) {
        nodes.remove(node);
        for (WearableListenerService service : services) {
            service.onPeerDisconnected(node);
        }
    }

    /** Tells the app which of the connected nodes offer a capability. */
    public static void announceCapability(final String name, Set<Node> offeringNodes) {
        final Set<Node> offering = Collections.unmodifiableSet(new HashSet<>(offeringNodes));
        CapabilityInfo info = new CapabilityInfo() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Set<Node> getNodes() {
                return offering;
            }
        };
        for (WearableListenerService service : services) {
            service.onCapabilityChanged(info);
        }
    }

    public static void sendMessageToApp(String sourceNodeId, String path, byte[] data) {
        MessageEvent event = new MessageEvent(requestIds.incrementAndGet(), sourceNodeId, path, data);
        for (WearableListenerService service : services) {
            service.onMessageReceived(event);
        }
    }

    public static void putDataItemToApp(String sourceNodeId, String path, DataMap dataMap) {
        DataItem item = new DataItem(uri(sourceNodeId, path), dataMap.toByteArray());
        dataItems.put(item.getUri(), item);
        List<DataEvent> events = new ArrayList<>();
        events.add(new DataEvent(DataEvent.TYPE_CHANGED, item));
        for (WearableListenerService service : services) {
            service.onDataChanged(new DataEventBuffer(events));
        }
        for (DataApi.DataListener listener : dataListeners) {
            listener.onDataChanged(new DataEventBuffer(events));
        }
    }

    public static List<DataItem> getDataItems() {
        return new ArrayList<>(dataItems.values());
    }

    /** Forgets nodes, peer, listeners, services and items (for tests). */
    public static void reset() {
        nodes.clear();
        services.clear();
        dataListeners.clear();
        dataItems.clear();
        peer = null;
    }

    static List<Node> connectedNodes() {
        return new ArrayList<>(nodes);
    }

    /** Returns the request id, or MessageApi.UNKNOWN_REQUEST_ID when the node is not connected. */
    static int sendToPeer(String nodeId, String path, byte[] data) {
        boolean known = false;
        for (Node node : nodes) {
            known |= node.getId().equals(nodeId);
        }
        if (!known) {
            return MessageApi.UNKNOWN_REQUEST_ID;
        }
        Peer current = peer;
        if (current != null) {
            current.onMessage(nodeId, path, data);
        }
        return requestIds.incrementAndGet();
    }

    static DataItem putFromApp(PutDataRequest request) {
        DataItem item = new DataItem(uri(LOCAL_NODE_ID, request.getPath()), request.getData());
        dataItems.put(item.getUri(), item);
        Peer current = peer;
        if (current != null) {
            current.onDataItem(item);
        }
        return item;
    }

    static void addService(WearableListenerService service) {
        services.add(service);
    }

    static void removeService(WearableListenerService service) {
        services.remove(service);
    }

    static void addDataListener(DataApi.DataListener listener) {
        if (!dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
    }

    static void removeDataListener(DataApi.DataListener listener) {
        dataListeners.remove(listener);
    }

    private static Uri uri(String nodeId, String path) {
        return new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
    }
}
