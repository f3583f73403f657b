package com.syvetra.pandaav.eventstore;

import android.content.pm.PackageManager;

import com.syvetra.engine.datamodel.IResult;
import com.syvetra.pandaavapi.datamodel.eSampleType;
import com.syvetra.utils.PackageUtils;

public class ThreatEventRecord extends EventRecord implements ThreatEventInfo {

    private int severity;
    private String threatName;
    private String path;
    private String description;
    private String packageName;
    private int status;
    private int source;
    private String hash;
    private int action;
    private int flags;
    private int count;

    /**
     * Builds the threat record of one scan result the way the scan client stores it, without
     * writing it: package results get severity 1 with app name and source dir, storage files 2 and
     * content 4.
     */
    public static ThreatEventRecord fromScanResult(IResult result) {
        ThreatEventRecord record = new ThreatEventRecord();
        record.setType(2);
        record.setThreatName(result.getName());

        if (result.getSampleType() == eSampleType.SAMPLE_TYPE_PACKAGE) {
            PackageManager pm = PackageUtils.getPackageManager();
            record.setSeverity(1);
            record.setPath(PackageUtils.getAppLabel(pm, result.getName()));
            record.setDescription(PackageUtils.getSourceDir(pm, result.getName()));
        } else if (result.getSampleType() == eSampleType.SAMPLE_TYPE_SDFILE) {
            record.setSeverity(2);
        } else if (result.getSampleType() == eSampleType.SAMPLE_TYPE_CONTENT) {
            record.setSeverity(4);
        }

        if (record.getSeverity() != 4) {
            record.setStatus(1);
        } else {
            record.setStatus(5);
        }

        if (result.getAnalysisResult() != null) {
            record.setSource(result.getAnalysisResult().getDetectionId());
            record.setAction(result.getAnalysisResult().getDetectionCategory());
            record.setFlags(result.getAnalysisResult().getDetectionType());
        }
        return record;
    }

    @Override
    public int getSeverity() {
        return severity;
    }

    @Override
    public void setSeverity(int severity) {
        this.severity = severity;
    }

    @Override
    public String getThreatName() {
        return threatName;
    }

    @Override
    public void setThreatName(String threatName) {
        this.threatName = threatName;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int getSource() {
        return source;
    }

    @Override
    public void setSource(int source) {
        this.source = source;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public int getAction() {
        return action;
    }

    @Override
    public void setAction(int action) {
        this.action = action;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
    }
}
