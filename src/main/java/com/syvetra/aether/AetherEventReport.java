package com.syvetra.aether;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.aether.tasks.TaskStatus;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Reports one task execution as an event. getUrl builds the target URL and getBody builds the JSON
 * payload, so callers must use them in that sense.
 */
public class AetherEventReport implements Request {

    Request.RequestType messageType = RequestType.TaskStatus;

    private String taskId;
    private String scheduledDate;
    private String executionDate;
    private String jsonResponse = null;

    private enum EventType {
        Unknown,
        TaskExecution
    }

    @Override
    public RequestType getType() {
        return messageType;
    }

    @Override
    public String getVerb() {
        // CommsManager.getVerb returns the Verb setting for FeatureSendEvent, falling back
        // to Defaults.
        return CommsManager.getInstance().getVerb(CommsManager.CommsMethod.FeatureSendEvent);
    }

    @Override
    public String getUrl(boolean includeHost) {

        String ret=null;
        // Null when the endpoint map has no entry for this method or for Defaults.
        String url = CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.FeatureSendEvent, includeHost);
        if(url != null) {
            // Fills {featureId} and {streamId}; {knowledgeID} stays in the URL because null is
            // passed for it.
            ret = CommsManager.getInstance().fillPlaceholders(url, AetherFeature.Security.name(), ReportType.TaskStatus.name(),null);
        }

        return ret;
    }

    @Override
    public String getBody() {

        Gson gson = new Gson();
        ReportBody report = new ReportBody();
        report.id = CommonUtils.generateUuid();
        // The 1000L factor keeps the seconds-to-milliseconds product in long arithmetic.
        report.sentDate = TimeUtils.formatIsoDate(new Date((CommonUtils.getCurrentTimeSeconds())*1000L));

        report.siteId = AetherUtils.getAuthKey();
        report.deviceId = AetherUtils.getServerId();

        report.events = new ArrayList<EventEntry>();
        EventEntry ev = new EventEntry();
        // Sent as the enum ordinal (Unknown=0, TaskExecution=1), so reordering EventType changes
        // the value on the wire.
        ev.type = EventType.TaskExecution.ordinal();
        ev.taskExecution = new TaskExecutionInfo();
        ev.taskExecution.taskId = taskId;
        ev.taskExecution.scheduledDate = scheduledDate;
        ev.taskExecution.executionDate = executionDate;
        // Stays TaskStatus.Unknown unless setJobStatus is called; passing null to the setter makes
        // this line throw.
        ev.taskExecution.jobStatus = jobStatus.getCode();
        ev.taskExecution.result = result;

        report.events.add(ev);

        // Unset string fields are null, and Gson leaves null fields out by default.
        return gson.toJson(report);

    }

    @Override
    public ArrayList<NameValuePair> getHeaders() {

        return null;
    }

    @Override
    public ArrayList<String> getQueryParams() {
        return null;
    }

    @Override
    public boolean parseBody(String body) {

        if (body != null) {

            jsonResponse = body;
            Gson gson = new Gson();
            // Invalid JSON makes fromJson throw, and this method does not catch it.
            reportState = gson.fromJson(jsonResponse, ReportState.class);
            return true;
        }

        return false;
    }

    @Override
    public boolean validateHeaders(Map<String, String> headers) {

        return true;
    }

    @Override
    public ActionsPayload getResult() {
        // Null until a non-null body has been parsed into a non-null ReportState.
        return reportState != null ? reportState.getActions() : null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    public ReportState getReportState() {
        return reportState;
    }

    private ReportState reportState = null ;
    private TaskStatus jobStatus = TaskStatus.Unknown;
    private int result = 0;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setScheduledDate(String scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public void setExecutionDate(String executionDate) {
        this.executionDate = executionDate;
    }

    public void setJobStatus(TaskStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public void setResult(int result) {
        this.result = result;
    }

    //Event Report Message Data information
    public class ReportState extends ActionsHolder {

    }

    private class ReportBody {
        @SerializedName("Id")
        String id;
        @SerializedName("SentDate")
        String sentDate;
        @SerializedName("SiteId")
        String siteId;
        @SerializedName("DeviceId")
        String deviceId;

        @SerializedName("Events")
        ArrayList<EventEntry> events;

    }

    private class EventEntry{
        @SerializedName("Type")
        int type;

        @SerializedName("TaskExecution")
        TaskExecutionInfo taskExecution;

    }


    private class TaskExecutionInfo{

        @SerializedName("TaskId")
        String taskId;

        @SerializedName("ScheduledDate")
        String scheduledDate;

        @SerializedName("ExecutionDate")
        String executionDate;

        @SerializedName("JobStatus")
        int jobStatus;

        @SerializedName("Result")
        int result;

    }
}
