/*
 * Builds the policy check request that lists known policies, and turns the files returned for it
 * into PolicyEntry records. putPolicy and removePolicy maintain a map keyed by their first
 * argument. getDescription serializes that map into a Policies document with MsgType 10, or
 * returns null when the map is empty. acceptItems stores the returned file list, and getItems
 * later splits it into policy records and schedule configuration records by file name.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.CommonUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

public class PolicyCheckMessage implements IntegrationItemSource {

    /**
     * PolicyInfo is public and static, while PolicyEntry and ScheduleEntry are inner classes, so
     * getItems creates them bound to this message instance.
     */
    public static class PolicyInfo {
        public String guid;
        public String type;
        public String date;
    }

    /**
     * getItems fills exactly one of policy or schedule, matching type.
     */
    public class PolicyEntry {
        RecordType type;
        PolicyInfo policy;
        ScheduleEntry schedule;
    }

    public class ScheduleEntry {
        String guid;
        String fileName;
    }

    private static final String LOG_TAG = "MessageCheckPolicy";
    private static final String POLICIES = "Policies";
    private static final String MSG_INFO = "MsgInfo";
    private static final String MSG_TYPE = "MsgType";
    private static final String MSG_VERSION = "MsgVersion";
    private static final String POLICY_ID = "PolicyID";
    private static final String GUID = "GUID";
    private static final String TYPE = "Type";

    /**
     * Set by acceptItems and read by getItems. It stays null until a response is accepted, and
     * while it is null getItems returns null.
     */
    private ArrayList<ServiceBroker.ResponseItem>fileList = null;

    /**
     * Keyed by the first putPolicy argument; putting the same key again replaces its value.
     */
    private HashMap<String,String> policyMap = new HashMap<String,String>();

    public enum RecordType {Policy, ScheduleConfig};

    public void putPolicy(String newGuid, String newType) {
        policyMap.put(newGuid,newType);
    }

    public void removePolicy(String guid) {
        policyMap.remove(guid);
    }

    @Override
    public String getDescription() {
        String xmlRequest = null;
        XmlSerializer serializer;

        // An empty map skips serialization, and the method returns null.
        if (policyMap.size()>0) {
            try {
                serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

                // Policies
                serializer.startTag("", POLICIES);
                    // Message info
                    serializer.startTag("", MSG_INFO);
                        // Message Type
                        serializer.startTag("", MSG_TYPE);
                        serializer.text(String.valueOf(10));
                        serializer.endTag("", MSG_TYPE);

                        // Message Version
                        serializer.startTag("", MSG_VERSION);
                        serializer.text("1");
                        serializer.endTag("", MSG_VERSION);
                    serializer.endTag("", MSG_INFO);

                    // Policy list
                    serializer.startTag("", POLICIES);
                    // HashMap iteration order is unspecified, so the PolicyID elements can come
                    // out in any order.
                    Iterator<String> iter = policyMap.keySet().iterator();
                    while(iter.hasNext()) {
                        String key = iter.next();


                        serializer.startTag("", POLICY_ID);
                            // GUID
                            serializer.startTag("", GUID);
                            serializer.text(policyMap.get(key));
                            serializer.endTag("", GUID);

                            // Type
                            serializer.startTag("", TYPE);
                            serializer.text(key);
                            serializer.endTag("", TYPE);

                        serializer.endTag("", POLICY_ID);
                    }


                    serializer.endTag("", POLICIES);

                serializer.endTag("", POLICIES);

                serializer.endDocument();
                xmlRequest = writer.toString();


            } catch (Exception e) {
                Log.exception(e);
                xmlRequest=null;
            }
        }

        Log.i(LOG_TAG,"Checkpolicy XML");
        Log.i(LOG_TAG,xmlRequest);

        return xmlRequest;
    }


    /**
     * Converts the accepted files into entries. A name matching the braces pattern becomes a
     * Policy entry; for "{1234}AV" the guid is "{1234}", the type is "AV", and the date is the
     * decoded content. find() also matches names with leading text, and the greedy first group
     * turns "{a}{b}c" into guid "{a}{b}" and type "c". Any other name becomes a ScheduleConfig
     * entry with the name as guid and the decoded content as fileName.
     */
    public ArrayList<PolicyEntry> getItems() {
        ArrayList<PolicyEntry> list = null;
        Pattern p;
        String defUuid;
        String defPolicy;

        if (fileList != null) {
            list = new ArrayList<PolicyEntry>();

            p = Pattern.compile("\\{(.+)\\}(.+)");
            for (ServiceBroker.ResponseItem item : fileList) {
                Matcher matcher = p.matcher(item.fileName);
                if (matcher.find()) {
                    defUuid = matcher.group(1);
                    defPolicy = matcher.group(2);

                    if ((defUuid!=null) && (defPolicy!=null)) {
                        Log.i(LOG_TAG,"guid " + defUuid + " type " + defPolicy);
                        PolicyEntry entry = new PolicyEntry();
                        entry.type = RecordType.Policy;
                        entry.policy = new PolicyInfo();
                        entry.policy.type = defPolicy;
                        entry.policy.guid = "{" + defUuid + "}";
                        entry.policy.date = CommonUtils.decodeUtf8(item.content);
                        list.add(entry);
                    } else {
                        Log.i(LOG_TAG,"Error invalid filename " + item.fileName);
                    }
                } else {
                    PolicyEntry entry = new PolicyEntry();
                    entry.type = RecordType.ScheduleConfig;
                    entry.schedule = new ScheduleEntry();
                    entry.schedule.guid = item.fileName;
                    entry.schedule.fileName = CommonUtils.decodeUtf8(item.content);
                    list.add(entry);
                }
            }

        }

        return list;
    }


    @Override
    public boolean acceptItems(ArrayList<ServiceBroker.ResponseItem> itemsFileList) {
        // Keeps the list reference as given and always accepts; parsing is left to getItems.
        fileList = itemsFileList;

        return true;
    }

}
