// Stand-in for Google Play services' wearable DataMap (not served): a map of typed values (string,
// int, long, double, boolean, Asset, nested DataMap) with its own byte form for messages and data
// items of the local data layer. Missing keys read as null, 0 or false.
package com.google.android.gms.wearable;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public void putDataMap(String key, DataMap value) {
        values.put(key, value);
    }

    private <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public String getString(String key) {
        return get(key, String.class, null);
    }

    public int getInt(String key) {
        return get(key, Integer.class, 0);
    }

    public long getLong(String key) {
        return get(key, Long.class, 0L);
    }

    public double getDouble(String key) {
        return get(key, Double.class, 0.0);
    }

    public boolean getBoolean(String key) {
        return get(key, Boolean.class, false);
    }

    public Asset getAsset(String key) {
        return get(key, Asset.class, null);
    }

    public DataMap getDataMap(String key) {
        return get(key, DataMap.class, null);
    }

    /** The values as a Bundle; a nested DataMap becomes a Bundle, an Asset its bytes. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String || v == null) {
                bundle.putString(e.getKey(), (String) v);
            } else if (v instanceof Integer) {
                bundle.putInt(e.getKey(), (Integer) v);
            } else if (v instanceof Long) {
                bundle.putLong(e.getKey(), (Long) v);
            } else if (v instanceof Double) {
                bundle.putDouble(e.getKey(), (Double) v);
            } else if (v instanceof Boolean) {
                bundle.putBoolean(e.getKey(), (Boolean) v);
            } else if (v instanceof Asset) {
                bundle.putByteArray(e.getKey(), ((Asset) v).getData());
            } else {
                bundle.putBundle(e.getKey(), ((DataMap) v).toBundle());
            }
        }
        return bundle;
    }

    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Map.Entry<String, Object> e : values.entrySet()) {
                out.writeUTF(e.getKey());
                Object v = e.getValue();
                if (v == null) {
                    out.writeByte('N');
                } else if (v instanceof String) {
                    out.writeByte('S');
                    out.writeUTF((String) v);
                } else if (v instanceof Integer) {
                    out.writeByte('I');
                    out.writeInt((Integer) v);
                } else if (v instanceof Long) {
                    out.writeByte('J');
                    out.writeLong((Long) v);
                } else if (v instanceof Double) {
                    out.writeByte('D');
                    out.writeDouble((Double) v);
                } else if (v instanceof Boolean) {
                    out.writeByte('Z');
                    out.writeBoolean((Boolean) v);
                } else {
                    byte[] blob = v instanceof Asset ? ((Asset) v).getData() : ((DataMap) v).toByteArray();
                    out.writeByte(v instanceof Asset ? 'A' : 'M');
                    out.writeInt(blob.length);
                    out.write(blob);
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            DataMap map = new DataMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                int tag = in.readByte();
                switch (tag) {
                    case 'N': map.values.put(key, null); break;
                    case 'S': map.values.put(key, in.readUTF()); break;
                    case 'I': map.values.put(key, in.readInt()); break;
                    case 'J': map.values.put(key, in.readLong()); break;
                    case 'D': map.values.put(key, in.readDouble()); break;
                    case 'Z': map.values.put(key, in.readBoolean()); break;
                    case 'A':
                    case 'M':
                        byte[] blob = new byte[in.readInt()];
                        in.readFully(blob);
                        map.values.put(key, tag == 'A' ? Asset.createFromBytes(blob) : fromByteArray(blob));
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown DataMap value type " + tag);
                }
            }
            return map;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a DataMap", e);
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
