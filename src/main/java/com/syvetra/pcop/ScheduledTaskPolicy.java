/*
 * Turns a scheduled task policy XML document into a list of tasks, each with an id, an analysis
 * type, an optional start time and a repetition. A Task start tag opens a new task object and its
 * end tag decides whether it is kept; date, time and UTC flag are gathered in local variables and
 * combined into a Calendar only when the task closes. Any failure, such as bad numbers, an unknown
 * enum index or an unparsable date, makes the method return null rather than a partial list.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class ScheduledTaskPolicy
{
    private final static String ROOT_TAG          = "PolicyScheduledTaskConfig";

    public final static String TASK_TAG           = "Task";
    public final static String ID_TAG             = "IdTask";
    public final static String ANALYSIS_TYPE_TAG  = "AnalysisType";
    public final static String START_DATE_TAG     = "StartDate";
    public final static String START_TIME_TAG     = "StartTime";
    public final static String IS_UTC_TAG         = "IsUTC";
    public final static String REPETITIONS_TAG    = "Repetitions";


    public enum AnalysisType
    {
        IMMEDIATE,
        SCHEDULED,
        PERIODIC
    }

    public enum Repetition
    {
        DAILY,
        WEEKLY,
        MONTHLY
    }

    /**
     * idTask starts at -1 as a marker for a task that never received an IdTask; such tasks are
     * dropped. startDate stays null unless a date and time were supplied for a non-immediate task.
     */
    public static class ScheduledTask
    {
        int idTask = -1;
        AnalysisType analysisType;
        Calendar startDate;
        Repetition repetitions;
    }

    public static ArrayList<ScheduledTask> parseScheduledTasks(String xml)
    {
        ArrayList<ScheduledTask> scheduledTasks = null;
        try
        {
            ScheduledTask task = null;
            String date = null;
            String time = null;
            boolean  isUTC = false;
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlParser.setInput(new StringReader(xml));
            int event = xmlParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.START_DOCUMENT:
                        // A new parser begins at START_DOCUMENT, so the list exists before any
                        // Task end tag adds to it.
                        scheduledTasks = new ArrayList<ScheduledTask>();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xmlParser.getName();
                        if (0 == name.compareTo(TASK_TAG)) {
                            task = new ScheduledTask();
                            date = null;
                            time = null;
                            isUTC = false;
                        } else if (0 == name.compareTo(ID_TAG)) {
                            // Child elements write into the current task object, so they are only
                            // meaningful inside a Task element; outside one, task is null, the
                            // write throws and the whole result is null.
                            task.idTask = Integer.valueOf(xmlParser.nextText());
                        }
                        else if (0 == name.compareTo(ANALYSIS_TYPE_TAG)) {
                            // The number is an index into the enum's declaration order: 0 is
                            // IMMEDIATE, 1 SCHEDULED, 2 PERIODIC; any other value throws and ends
                            // the parse with null.
                            task.analysisType = AnalysisType.values()[Integer.valueOf(xmlParser.nextText())];
                        }
                        else if (0 == name.compareTo(START_DATE_TAG)) {
                            // date, time and isUTC live outside the task and are cleared when
                            // each task starts, so values never carry into the next one.
                            date = xmlParser.nextText();
                        }
                        else if (0 == name.compareTo(START_TIME_TAG)) {
                            time = xmlParser.nextText();
                        }
                        else if (0 == name.compareTo(IS_UTC_TAG)) {
                            isUTC = PcopUtils.parseBoolean(xmlParser.nextText());
                        }
                        else if (0 == name.compareTo(REPETITIONS_TAG)) {
                            // Same index scheme: 0 DAILY, 1 WEEKLY, 2 MONTHLY.
                            task.repetitions = Repetition.values()[Integer.valueOf(xmlParser.nextText())];
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = xmlParser.getName();
                        if (0 == name.compareTo(TASK_TAG)) {
                            if (task.idTask!= -1) {
                                // A missing AnalysisType leaves the field null, which is not
                                // IMMEDIATE, so a start time is still built when date and time are
                                // present.
                                if (task.analysisType != AnalysisType.IMMEDIATE &&
                                        date != null && date.length() > 0 &&
                                        time != null && time.length() > 0) {
                                    Calendar calendar = Calendar.getInstance();
                                    String dateTimeString = date + " " + time; ;
                                    Log.i(ROOT_TAG,"input date " + dateTimeString + " isUTC " + isUTC );
                                    // yyyy-MM-dd HH:mm
                                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm", Locale.US);
                                    // Without IsUTC the text is read in the device's default time
                                    // zone; with it, the same text is read as UTC, shifting the
                                    // resulting instant by the local offset.
                                    if (true == isUTC) {
                                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    }
                                    // Text that cannot be parsed with the pattern throws
                                    // ParseException, which aborts the whole list.
                                    Date myDate = dateFormat.parse(dateTimeString);
                                    calendar.setTime(myDate);
                                    task.startDate = calendar;
                                    Log.i(ROOT_TAG,"parsed date " + (new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' hh:mm a z")).format(calendar.getTime()));
                                    date = null;
                                    time = null;
                                    isUTC = false;
                                }
                                scheduledTasks.add(task);
                                task = null;
                            }
                        }
                        break;
                }
                event = xmlParser.next();
            }
        }
        catch (Exception e)
        {
            Log.i(ROOT_TAG, "Error parsing customer config policy");
            Log.exception(e);
            scheduledTasks = null;
        }
        return scheduledTasks;
    }
}
