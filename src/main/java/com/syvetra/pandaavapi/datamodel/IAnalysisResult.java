package com.syvetra.pandaavapi.datamodel;

import android.os.Parcelable;

import java.util.Map;

/**
 * Result of analysing one sample. fromMap reads the map the technology returns: keys
 * "ResultAction", "ResultClassification", "DetectionId", "ResultErrorCode", "DetectedSignature",
 * "CommunicationError", "AnalyzedByRemoteTech", "MalwareCategory" and "MalwareType".
 */
public interface IAnalysisResult extends Parcelable {

    public eResultClassification getClassification();

    public void setClassification(eResultClassification classification);

    public eResultAction getAction();

    public void setAction(eResultAction action);

    public int getDetectionId();

    public void setDetectionId(int detectionId);

    public eResultErrorCode getErrorCode();

    public void setErrorCode(eResultErrorCode errorCode);

    public boolean isDetection();

    public byte[] getDetectionElementSign();

    public void setDetectionElementSign(byte[] detectionElementSign);

    public void fromMap(Map<String, Object> rhs);

    public Boolean hasCommunicationError();

    public Boolean getAnalyzedByRemoteTech();

    public int getDetectionCategory();

    public void setDetectionCategory(int detectionCategory);

    public int getDetectionType();

    public void setDetectionType(int detectionType);
}
