/*
 * Turns an antivirus policy XML string into a PolicyAntivirusConfig using pull-parser events.
 * Active and PUP are read wherever they appear. Name elements become exclusion entries only while
 * both the Exclusions and Packages flags are set, each flag raised by its start tag and cleared by
 * its end tag. A parse error yields null.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PolicyAntivirusConfigParser {

    public final static String POLICY_NAME = "PolicyAntivirusConfig";

    private final static String KEY_ACTIVE = "Active";
    private final static String KEY_EXCLUSIONS = "Exclusions";
    private final static String KEY_PACKAGES = "Packages";
    private final static String KEY_NAME = "Name";

    private final static String KEY_MALWARE_TO_DETECT = "MalwareToDetect";
    private final static String KEY_PUP = "PUP";

    public static class PolicyAntivirusConfig {

        public boolean active;
        public boolean pupEnabled;
        /**
         * Stays null when no qualifying Name was found.
         */
        public ArrayList<String> exclusions;

    }

    public static PolicyAntivirusConfig parseAntivirusConfig(String config) {
        PolicyAntivirusConfig corpPolicy = null;

        try {

            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(new StringReader(config));

            int eventType = parser.getEventType();
            boolean inExclusions = false;
            boolean inExclusionPackages = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    // Start of document
                    case XmlPullParser.START_DOCUMENT:
                        corpPolicy = new PolicyAntivirusConfig();
                        break;

                    // Start of the tag
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // There is no nesting check here: an Active element at any depth sets
                        // active, and a later one overwrites an earlier one.
                        if (tag.compareTo(KEY_ACTIVE) == 0) {
                            corpPolicy.active = PcopUtils.parseBoolean(parser.nextText());
                        } else if (tag.compareTo(KEY_PUP) == 0) {
                            corpPolicy.pupEnabled = PcopUtils.parseBoolean(parser.nextText());
                        } else if (tag.compareTo(KEY_EXCLUSIONS) == 0) {
                            inExclusions = true;
                        } else if (tag.compareTo(KEY_PACKAGES) == 0) {
                            inExclusionPackages = true;
                        } else if((tag.compareTo(KEY_NAME) == 0) && inExclusions && inExclusionPackages){
                            String packName = parser.nextText();
                            addExclusionPackage(corpPolicy, packName);
                        }
                        break;

                    // End of a tag
                    case XmlPullParser.END_TAG:

                        String tag_end = parser.getName();

                        // Clearing the flags on end tags stops Name elements that come after the
                        // block from being collected.
                        if ((tag_end.compareTo(KEY_EXCLUSIONS) == 0)) {
                            inExclusions = false;
                        }
                        else if((tag_end.compareTo(KEY_PACKAGES) == 0)){
                            inExclusionPackages = false;
                        }


                        break;

                    default:
                        break;

                }

                eventType = parser.next();
            }

        } catch (Exception ex) {
            Log.i("PolicyAntivirusConfig", "Error parsing customer config policy");
            Log.exception(ex);
            corpPolicy = null;
        }
        return corpPolicy;
    }

    /**
     * Creates the list on first use and appends in document order, keeping duplicates.
     */
    private static void addExclusionPackage(PolicyAntivirusConfig corpPolicy, String package_name){
        if(corpPolicy.exclusions == null){
            corpPolicy.exclusions = new ArrayList<>();

        }

        corpPolicy.exclusions.add(package_name);
    }
}
