/*
 * Serializes a list of stored events into one XML detection report and returns it as a string
 * through getDescription. Callers pass the events with setDetections before asking for the
 * description. Only events of type 2 become VirusDetectionInfo entries. Each entry is filled from
 * the ThreatEventInfo getters and from three small lookup methods that turn count, status and
 * severity values into report codes. Many fields are written as fixed literals. The class keeps no
 * state besides the event list, and it reads nothing back from the response.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaavapi.utils.Log;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class DetectionReportMessage implements IntegrationItemSource {
    private static final String NEW_MALWARE_TYPE = "NewMalwareType";
    private static final String LOCATION = "Location";
    private static final String FILE_OR_MESSAGE = "FileOrMessage";
    private static final String COMMON_INFO = "CommonInfo";
    private static final String IS_PACKED = "IsPacked";
    private static final String PATH = "Path";
    private static final String FILE_NAME = "FileName";
    private static final String INFECTED_USER = "InfectedUser";
    private static final String LOGGED_USER = "LoggedUser";

    private static final String LOG_TAG = "MessageReport";
    private static final String REPORTS = "Reports";
    private static final String MSG_INFO = "MsgInfo";
    private static final String MSG_TYPE = "MsgType";
    private static final String MSG_VERSION = "MsgVersion";
    private static final String REPORT_RECORDS = "ReportRecords";
    private static final String REPORT_RECORD = "ReportRecord";
    private static final String AV_NAME = "AVName";
    private static final String VIRUS_INFO = "VirusInfo";
    private static final String VIRUS_DETECTION_INFO = "VirusDetectionInfo";
    private static final String DATE_TIME = "DateTime";
    private static final String JOB_INFO = "JobInfo";
    private static final String JOB_ID = "JobID";
    private static final String UNIT_ID = "UnitID";
    private static final String SCAN_INFO = "ScanInfo";
    private static final String SCAN_ID = "ScanID";
    private static final String SCAN_TYPE = "ScanType";
    private static final String ACTION = "Action";
    private static final String DETECTION_TYPE = "DetectionType";
    private static final String ADDITIONAL_DETECTION_INFO = "AditionalDetectionInfo";
    private static final String KNOWN_MALWARE = "KnownMalware";
    private static final String MALWARE_ID = "MalwareID";
    private static final String MALWARE_CODE = "MalwareCode";
    private static final String MALWARE_NAME = "MalwareName";
    private static final String MALWARE_TYPE = "MalwareType";

    /**
     * Set through setDetections and read only by getDescription. It starts null, and
     * getDescription's first step is detections.size(), so setDetections must be given a list
     * before any description is requested.
     */
    private List<EventItem> detections = null;

    public void setDetections(List<EventItem> newDetections) {
        detections = newDetections;
    }

    @Override
    public String getDescription() {
        String xmlRequest = null;
        XmlSerializer serializer;


        // An empty list skips serialization entirely and the method returns null, so no report
        // document is ever built without detections.
        if (detections.size() > 0) {
            try {
                serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                // Setting the indent-output feature makes the returned string pretty-printed, with
                // line breaks and indentation between the nested elements.
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

                // Reports
                serializer.startTag("", REPORTS);
                    // Report info
                    serializer.startTag("", MSG_INFO);
                        // Message type
                        serializer.startTag("", MSG_TYPE);
                        // MsgType 9 marks this report. The other builders in this package write
                        // 11, 3 and 10.
                        serializer.text(String.valueOf(9));
                        serializer.endTag("", MSG_TYPE);

                        // Message Version
                        serializer.startTag("", MSG_VERSION);
                        serializer.text("1");
                        serializer.endTag("", MSG_VERSION);
                    serializer.endTag("", MSG_INFO);

                    // ReportList
                    serializer.startTag("", REPORT_RECORDS);

                        // Report record
                        serializer.startTag("", REPORT_RECORD);
                            // AvName
                            serializer.startTag("", AV_NAME);
                                serializer.text("WAC");
                            serializer.endTag("", AV_NAME);

                            //Virus info
                            serializer.startTag("", VIRUS_INFO);
                            // One ReportRecord holds one VirusDetectionInfo per qualifying event.
                            // If no event passes the type check, VirusInfo is written empty but
                            // the document is still returned.
                            for (EventItem detection : detections) {
                                // Only threat events are reported
                                if (detection.getType() == 2) {
                                    // The cast relies on every type 2 event being a
                                    // ThreatEventInfo. A ClassCastException would be caught by the
                                    // handler below, and the whole report becomes null.
                                    ThreatEventInfo t = (ThreatEventInfo) detection;
                                    //Virus detection info
                                    serializer.startTag("", VIRUS_DETECTION_INFO);
                                        //DateTime
                                        serializer.startTag("", DATE_TIME);
                                            // The event time (uid) is in seconds and is widened to
                                            // long before multiplying. For example, 2000000000 s ×
                                            // 1000 = 2000000000000 ms, which would overflow int.
                                            serializer.text(PcopUtils.formatUtcDate(new Date((long)t.getTime() * (long)1000)));
                                        serializer.endTag("", DATE_TIME);

                                        //Job info
                                        serializer.startTag("", JOB_INFO);
                                            //JobId
                                            serializer.startTag("", JOB_ID);
                                                // JobID and ScanType below are both derived from the
                                                // event's count value through separate lookups. For
                                                // example, count 1 gives JobID 2 and ScanType 0, and
                                                // count 3 gives JobID 1 and ScanType 1.
                                                serializer.text(String.valueOf(mapJobId(t.getCount())));
                                            serializer.endTag("", JOB_ID);

                                            //UnitId
                                            serializer.startTag("", UNIT_ID);
                                                serializer.text(String.valueOf(1));
                                            serializer.endTag("", UNIT_ID);

                                        serializer.endTag("", JOB_INFO);

                                        //Scan info
                                        serializer.startTag("", SCAN_INFO);
                                            //ScanType
                                            serializer.startTag("", SCAN_TYPE);
                                                serializer.text(String.valueOf(mapScanType(t.getCount())));
                                            serializer.endTag("", SCAN_TYPE);

                                            //ScanId
                                            if (t.getCount() == 3) {
                                                serializer.startTag("", SCAN_ID);
                                                    serializer.text(t.getHash());
                                                serializer.endTag("", SCAN_ID);
                                            }
                                        serializer.endTag("", SCAN_INFO);

                                        //Action
                                        serializer.startTag("", ACTION);
                                            // The event status goes through mapAction. For
                                            // example, status 2 is written as 11, and an unlisted
                                            // status such as 3 is written as 0.
                                            serializer.text(String.valueOf(mapAction(t.getStatus())));
                                        serializer.endTag("", ACTION);

                                        //DetectionType
                                        serializer.startTag("", DETECTION_TYPE);
                                            serializer.text(String.valueOf(1));
                                        serializer.endTag("", DETECTION_TYPE);

                                        //Aditional
                                        serializer.startTag("", ADDITIONAL_DETECTION_INFO);
                                            //KnowMalware
                                            serializer.startTag("", KNOWN_MALWARE);
                                                //MalwareID
                                                serializer.startTag("", MALWARE_ID);
                                                    //MalwareCode
                                                    serializer.startTag("", MALWARE_CODE);
                                                        // MalwareCode carries the event's source value and
                                                        // NewMalwareType below carries its flags, both as
                                                        // decimal strings.
                                                        serializer.text(String.valueOf(t.getSource()));
                                                    serializer.endTag("", MALWARE_CODE);

                                                    //MalwareName
                                                    serializer.startTag("", MALWARE_NAME);
                                                        serializer.text("");
                                                    serializer.endTag("", MALWARE_NAME);
                                                serializer.endTag("", MALWARE_ID);

                                                //MalwareType
                                                serializer.startTag("", MALWARE_TYPE);
                                                    serializer.text("0");
                                                serializer.endTag("", MALWARE_TYPE);

                                                //NewMalwareType
                                                serializer.startTag("", NEW_MALWARE_TYPE);
                                                    serializer.text(String.valueOf(t.getFlags()));
                                                serializer.endTag("", NEW_MALWARE_TYPE);

                                            serializer.endTag("", KNOWN_MALWARE);
                                        serializer.endTag("", ADDITIONAL_DETECTION_INFO);

                                        //Location
                                        serializer.startTag("", LOCATION);
                                            //FileOrMessage
                                            serializer.startTag("", FILE_OR_MESSAGE);
                                                serializer.text(String.valueOf(1));
                                            serializer.endTag("", FILE_OR_MESSAGE);

                                            //CommonInfo
                                            serializer.startTag("", COMMON_INFO);
                                                //IsPacked
                                                serializer.startTag("", IS_PACKED);
                                                    serializer.text(String.valueOf(true));
                                                serializer.endTag("", IS_PACKED);
                                                //Path
                                                serializer.startTag("", PATH);
                                                    // The Path text comes from describePath and depends
                                                    // on the event severity, so it can be an empty
                                                    // string.
                                                    serializer.text(describePath(t));
                                                serializer.endTag("", PATH);
                                                //FileName
                                                serializer.startTag("", FILE_NAME);
                                                serializer.text("");
                                                serializer.endTag("", FILE_NAME);
                                            serializer.endTag("", COMMON_INFO);
                                        serializer.endTag("", LOCATION);

                                        //InfectedUser
                                        serializer.startTag("", INFECTED_USER);
                                            serializer.text("");
                                        serializer.endTag("", INFECTED_USER);

                                        //LoggedUser
                                        serializer.startTag("", LOGGED_USER);
                                            serializer.text("");
                                        serializer.endTag("", LOGGED_USER);
                                    serializer.endTag("", VIRUS_DETECTION_INFO);
                                }
                            }
                            serializer.endTag("", VIRUS_INFO);
                        serializer.endTag("", REPORT_RECORD);
                    serializer.endTag("", REPORT_RECORDS);
                serializer.endTag("", REPORTS);

                serializer.endDocument();

                xmlRequest = writer.toString();

                } catch (Exception e) {
                    // Any failure during serialization, including one from the getters or the
                    // cast, discards the partial output, and the method returns null.
                    Log.exception(e);
                    xmlRequest = null;
                }
        }

        // Both log calls run on every path, including the empty-list and failure cases where
        // xmlRequest is null.
        Log.i(LOG_TAG,"DetectionReport XML");
        Log.i(LOG_TAG,xmlRequest);

        return xmlRequest;
    }

    /**
     * Always reports the message as valid; no field is checked.
     */
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean acceptItems(ArrayList<ServiceBroker.ResponseItem> itemsFileList) {
        return true;
    }

    /**
     * Maps the event's count value to the JobID field: 1 gives 2, 2 or 3 give 1, and any other
     * value, including 0 or a negative one, gives 0.
     */
    private int mapJobId(int scanType){
        int pcopJobId = 0;
        switch (scanType) {
            case 1:
                pcopJobId = 2;
                break;
            case 2:
            case 3:
                pcopJobId = 1;
                break;
        }
        return pcopJobId;
    }

    /**
     * Maps the same count value to ScanType: 2 stays 2, 3 becomes 1, and everything else,
     * including 1, becomes 0.
     */
    private int mapScanType(int scanType){
        int pcopScanType = 0;
        switch (scanType) {
            case 2:
                pcopScanType = 2;
                break;
            case 3:
                pcopScanType = 1;
                break;
        }
        return pcopScanType;
    }

    /**
     * Translates an event status to the Action code: 1 becomes 10, 2 becomes 11 and 4 becomes 6.
     * Unlisted statuses such as 3 fall through to 0.
     */
    private int mapAction(int action) {
        int pcopAction = 0;
        switch (action){
            case 1:
                pcopAction = 10;
                break;
            case 2:
                pcopAction = 11;
                break;
            case 4:
                pcopAction = 6;
                break;
        }
        return pcopAction;
    }

    /**
     * Builds the Path text by severity. Severity 1 joins the description, a backslash, the threat
     * name and the path in square brackets; for example, description "Apps", name "X" and path
     * "/data/a.apk" give "Apps\X[/data/a.apk]". Severities 2 to 4 give only the threat name, and
     * any other severity gives an empty string.
     */
    private String describePath(ThreatEventInfo t){
        String result = "";
        if (t.getSeverity() == 1) {
            result = t.getDescription() + "\\" + t.getThreatName() + "[" + t.getPath() + "]";
        } else if (t.getSeverity() == 2
                || t.getSeverity() == 3
                || t.getSeverity() == 4) {
            result = t.getThreatName();
        }
        return result;
    }
}
