// Stand-in for Google Play services' wearable MessageApi (not served): a message to a node
// LocalWearPeer has connected goes to its peer; to any other node it fails as not connected.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    public static final int UNKNOWN_REQUEST_ID = -1;

    public interface SendMessageResult extends Result {
        int getRequestId();
    }

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        final int requestId = LocalWearPeer.sendToPeer(nodeId, path, data);
        final Status status = requestId == UNKNOWN_REQUEST_ID
                ? new Status(LocalWearPeer.TARGET_NODE_NOT_CONNECTED, "Target node not connected")
                : new Status(Status.SUCCESS);
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
