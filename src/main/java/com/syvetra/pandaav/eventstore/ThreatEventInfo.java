package com.syvetra.pandaav.eventstore;

/**
 * Threat event (type 2). severity is the threat type (1 package, 2 storage file, 3 folder,
 * 4 content); threatName the package (type 1) or the sample path; path the app name; description
 * the APK source dir; packageName the detection name; source the detection code; hash the scan id;
 * action the malware category; flags the malware type; count the analysis type (1 other,
 * 2 on demand, 3 scheduled).
 */
public interface ThreatEventInfo extends EventItem {

    public int getSeverity();

    public void setSeverity(int severity);

    public String getThreatName();

    public void setThreatName(String threatName);

    public String getPath();

    public void setPath(String path);

    public String getDescription();

    public void setDescription(String description);

    public String getPackageName();

    public void setPackageName(String packageName);

    public int getStatus();

    public void setStatus(int status);

    public int getSource();

    public void setSource(int source);

    public String getHash();

    public void setHash(String hash);

    public int getAction();

    public void setAction(int action);

    public int getFlags();

    public void setFlags(int flags);

    public int getCount();

    public void setCount(int count);
}
