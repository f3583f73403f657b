// Stand-in for Google Play services' wearable CapabilityInfo (not served): a capability name and
// the nodes that offer it.
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}
