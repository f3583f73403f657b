// Stand-in for Google Play services' Wearable (not served): the wearable data layer. Here there is
// no watch link; messages and data items go to an in-process peer (LocalWearPeer) that a test or a
// run plays.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {
    }
}
