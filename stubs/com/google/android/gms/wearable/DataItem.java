// Stand-in for Google Play services' wearable DataItem (not served): a stored item of the data
// layer, addressed by a wear:// uri (the node id as host, then the path) and holding a DataMap's
// bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    private final byte[] data;

    public DataItem(Uri uri, byte[] data) {
        this.uri = uri;
        this.data = data;
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }
}
