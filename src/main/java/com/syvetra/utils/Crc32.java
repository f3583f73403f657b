package com.syvetra.utils;

import java.util.zip.CRC32;

/**
 * CRC-32 (the zip polynomial) over byte ranges, read back as an int, the form the signature
 * file stores its checksums in.
 */
public class Crc32 {

    private final CRC32 crc = new CRC32();

    public void update(byte[] buffer, int offset, int length) {
        crc.update(buffer, offset, length);
    }

    public int getValue() {
        return (int) crc.getValue();
    }

    public void reset() {
        crc.reset();
    }
}
