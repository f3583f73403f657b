// Stand-in for Google Play services' wearable Asset (not served): a blob carried in a DataMap. The
// local data layer keeps the bytes in the asset itself.
package com.google.android.gms.wearable;

public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(data);
    }

    public byte[] getData() {
        return data;
    }
}
