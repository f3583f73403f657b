// Stand-in for Google Play services' wearable Node (not served): a device of the data layer; here
// one that LocalWearPeer plays (LocalWearPeer.newNode).
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}
