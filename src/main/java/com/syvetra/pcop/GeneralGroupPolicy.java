/*
 * Reads a general group policy XML document into a config object holding a state value, several
 * periodicities and two update flags. The parser remembers which section it is in (State,
 * CheckPolicies, Report, Update or Scheduler) and uses that to decide which field a nested
 * Periodicity, Active or OnlyWithWiFi element fills; closing a section forgets it. Any parse or
 * number error is logged and yields null instead of a partly filled object.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class GeneralGroupPolicy
{
    public final static String ROOT_TAG              = "PolicyGeneralGroupConfig";

    private final static String STATE_TAG            = "State";
    private final static String PERIODICITY_TAG      = "Periodicity";
    private final static String CHECK_POLICIES_TAG   = "CheckPolicies";
    private final static String REPORT_TAG           = "Report";
    private final static String UPDATE_TAG           = "Update";
    private final static String ACTIVE_TAG           = "Active";
    private final static String SCHEDULER_TAG        = "Scheduler";
    private final static String ONLY_WIFI_TAG        = "OnlyWithWiFi";

    /**
     * Values default to zero and false for any element missing from the XML; fields are
     * package-private, so only code in this package reads them.
     */
    public static class GeneralGroupConfig
    {
        // State
        long state;
        // CheckPolicies
        long checkPolicyPeriodicity;
        // Report
        long reportPeriodicity;
        // Update - Active
        boolean updateActive;
        // Update - OnlyWithWifi
        boolean updateOnlyWithWifi;
        // Update - Periodicity
        long updatePeriodicity;
        // Scheduler
        long schedulerPeriodicity;
    }

    /**
     * Section the parser is currently inside; TAG_UNKNOWN means outside every known section.
     */
    private enum Tag
    {
        TAG_UNKNOWN,
        TAG_STATE,
        TAG_CHECKPOLICY,
        TAG_REPORT,
        TAG_UPDATE,
        TAG_SCHEDULER
    }


    public static GeneralGroupConfig parseGeneralGroup(String xml)
    {
        GeneralGroupConfig result = null;
        try
        {
            String name;
            // Starts at TAG_UNKNOWN so a Periodicity before any section matches no switch case and
            // is skipped.
            Tag currentTag = Tag.TAG_UNKNOWN;

            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlParser.setInput(new StringReader(xml));
            int event = xmlParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.START_DOCUMENT:
                        // Created on the first event, since a new parser begins at START_DOCUMENT;
                        // every later field write relies on this object existing.
                        result = new GeneralGroupConfig();
                        break;

                    case XmlPullParser.START_TAG:
                        name = xmlParser.getName();
                        // Section tags only set currentTag and read no text. Opening a section
                        // while another is open replaces it, and closing the inner one resets to
                        // TAG_UNKNOWN rather than back to the outer section.
                        if (0 == name.compareTo(STATE_TAG))
                        {
                            currentTag = Tag.TAG_STATE;
                        }
                        else if (0 == name.compareTo(CHECK_POLICIES_TAG))
                        {
                            currentTag = Tag.TAG_CHECKPOLICY;
                        }
                        else if (0 == name.compareTo(REPORT_TAG))
                        {
                            currentTag = Tag.TAG_REPORT;
                        }
                        else if (0 == name.compareTo(UPDATE_TAG))
                        {
                            currentTag = Tag.TAG_UPDATE;
                        }
                        else if (0 == name.compareTo(SCHEDULER_TAG))
                        {
                            currentTag = Tag.TAG_SCHEDULER;
                        }
                        else if (0 == name.compareTo(PERIODICITY_TAG))
                        {
                            // The same Periodicity element lands in a different field depending on
                            // the section. For example,
                            // <Report><Periodicity>30</Periodicity></Report> sets
                            // reportPeriodicity to 30.
                            switch (currentTag)
                            {
                                case TAG_STATE:
                                    // State is parsed as a long, while the other periodicities go
                                    // through Integer, so for values outside the int range they
                                    // throw and the whole parse returns null.
                                    result.state = Long.valueOf(xmlParser.nextText()).longValue();
                                    break;
                                case TAG_CHECKPOLICY:
                                    result.checkPolicyPeriodicity = Integer.valueOf(xmlParser.nextText()).intValue();
                                    break;
                                case TAG_REPORT:
                                    result.reportPeriodicity = Integer.valueOf(xmlParser.nextText()).intValue();
                                    break;
                                case TAG_UPDATE:
                                    result.updatePeriodicity = Integer.valueOf(xmlParser.nextText()).intValue();
                                    break;
                                case TAG_SCHEDULER:
                                    result.schedulerPeriodicity = Integer.valueOf(xmlParser.nextText()).intValue();
                                    break;
                            }
                        }
                        else if (0 == name.compareTo(ACTIVE_TAG))
                        {
                            // Active and OnlyWithWiFi are read only inside Update; in any other
                            // section the element is skipped.
                            switch (currentTag)
                            {
                                case TAG_UPDATE:
                                    result.updateActive = PcopUtils.parseBoolean(xmlParser.nextText());
                                    break;
                            }
                        }
                        else if (0 == name.compareTo(ONLY_WIFI_TAG))
                        {
                            switch (currentTag)
                            {
                                case TAG_UPDATE:
                                    result.updateOnlyWithWifi = PcopUtils.parseBoolean(xmlParser.nextText());
                                    break;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        name = xmlParser.getName();
                        // Only section end tags reset the state; end tags of Periodicity and the
                        // flags are already consumed by nextText and never reach this branch.
                        if (0 == name.compareTo(STATE_TAG))
                        {
                            currentTag = Tag.TAG_UNKNOWN;
                        }
                        else if (0 == name.compareTo(CHECK_POLICIES_TAG))
                        {
                            currentTag = Tag.TAG_UNKNOWN;
                        }
                        else if (0 == name.compareTo(REPORT_TAG))
                        {
                            currentTag = Tag.TAG_UNKNOWN;
                        }
                        else if (0 == name.compareTo(UPDATE_TAG))
                        {
                            currentTag = Tag.TAG_UNKNOWN;
                        }
                        else if (0 == name.compareTo(SCHEDULER_TAG))
                        {
                            currentTag = Tag.TAG_UNKNOWN;
                        }
                        break;
                }
                event = xmlParser.next();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a non-numeric periodicity, discards the partly built object.
            Log.i(ROOT_TAG, "Error parsing customer config policy");
            Log.exception(e);
            result = null;
        }
        return result;
    }
}
