package com.syvetra.pandaavapi.engine;

import com.syvetra.pandaavapi.datamodel.eScanType;

import java.util.Map;

/**
 * Analysis entry point of the detection technology. analyzeSample takes an
 * ISample.getSampleAsMap() and returns a map that IAnalysisResult.fromMap reads.
 */
public interface ITechnologyInterface {

    public String getTechnologyVersion();

    public Map<String, Object> analyzeSample(Map<String, Object> sample, eScanType scanType);
}
