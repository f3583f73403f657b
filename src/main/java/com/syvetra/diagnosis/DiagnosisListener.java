/*
 * Callback set for diagnosis clients: a final result, license state changes and threat progress,
 * the last two each with an untyped payload.
 */
package com.syvetra.diagnosis;

public interface DiagnosisListener 
{
	public void onResult (DiagnosisManager.DiagnosisResult result);
	public void onStateChanged (DiagnosisManager.LicenseIssue newstate, Object data);
	public void onProgress (DiagnosisManager.ThreatIssues newstate, Object data);
}
