// Stand-in for Google Play services' wearable MessageEvent (not served): a message that a node
// (here the LocalWearPeer) sent to this app.
package com.google.android.gms.wearable;

public class MessageEvent {
    private final int requestId;
    private final String sourceNodeId;
    private final String path;
    private final byte[] data;

    public MessageEvent(int requestId, String sourceNodeId, String path, byte[] data) {
        this.requestId = requestId;
        this.sourceNodeId = sourceNodeId;
        this.path = path;
        this.data = data;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
