// Stand-in for Google Play services' wearable PutDataRequest (not served): the path and bytes of a
// data item to store through DataApi.putDataItem.
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String path;
    private byte[] data = new byte[0];

    private PutDataRequest(String path) {
        this.path = path;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(path);
    }

    public String getPath() {
        return path;
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    public byte[] getData() {
        return data;
    }
}
