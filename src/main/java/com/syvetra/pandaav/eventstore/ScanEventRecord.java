package com.syvetra.pandaav.eventstore;

public class ScanEventRecord extends EventRecord implements ScanEvent {

    private int scanCount;
    private int scanResult;

    @Override
    public int getScanCount() {
        return scanCount;
    }

    @Override
    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    @Override
    public int getScanResult() {
        return scanResult;
    }

    @Override
    public void setScanResult(int scanResult) {
        this.scanResult = scanResult;
    }
}
