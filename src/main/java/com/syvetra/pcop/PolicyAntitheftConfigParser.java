/*
 * Turns an antitheft policy XML string into a PolicyAntitheftConfig by walking pull-parser events.
 * Two flags, inLocation and inPhoto, are set on the Location and Photo start tags and cleared on
 * their end tags. They decide which field an Active element sets and whether an Email element is
 * collected. Any parse error discards the partial result and returns null.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PolicyAntitheftConfigParser {

    public final static String POLICY_NAME = "PolicyAntitheftConfig";

    private final static String KEY_ACTIVE = "Active";
    private final static String KEY_LOCATION = "Location";
    private final static String KEY_LOCATION_ACTIVE = "Active";
    private final static String KEY_PRIVACY_MODE = "PrivacyMode";
    private final static String KEY_PHOTO = "Photo";
    private final static String KEY_PHOTO_ACTIVE = "Active";
    private final static String KEY_EMAIL = "Email";



    public static class PolicyAntitheftConfig {

        public boolean active;

        public boolean locationActive;
        public boolean privacyMode;
        public boolean photoActive;

        /**
         * Stays null until the first non-empty Email inside Photo is seen, so callers must treat
         * null as no addresses.
         */
        public ArrayList<String> emails;

    }

    public static PolicyAntitheftConfig parseAntitheftConfig(String config) {
        PolicyAntitheftConfig corpPolicy = null;

        try {

            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(new StringReader(config));

            int eventType = parser.getEventType();

            boolean inLocation = false;
            boolean inPhoto = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    // Start of document
                    case XmlPullParser.START_DOCUMENT:
                        // A fresh parser starts at START_DOCUMENT, so the result object exists
                        // before any START_TAG branch dereferences it.
                        corpPolicy = new PolicyAntitheftConfig();
                        break;

                    // Start of the tag
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // Excluding both containers keeps an Active inside Location or Photo from
                        // setting the top-level flag. For example,
                        // <Location><Active>1</Active></Location> sets only locationActive.
                        if ((tag.compareTo(KEY_ACTIVE) == 0) && !inLocation && !inPhoto) {
                            // nextText consumes the element's text and its end tag. Values other
                            // than 1, true, 0 or false (whitespace ignored) give false.
                            corpPolicy.active = PcopUtils.parseBoolean(parser.nextText());
                        } else if (tag.compareTo(KEY_LOCATION) == 0) {
                            inLocation = true;
                        } else if ((tag.compareTo(KEY_LOCATION_ACTIVE) == 0) && inLocation) {
                            corpPolicy.locationActive = PcopUtils.parseBoolean(parser.nextText());
                        } else if (tag.compareTo(KEY_PRIVACY_MODE) == 0) {
                            // PrivacyMode is read at any depth, inside or outside the containers.
                            corpPolicy.privacyMode = PcopUtils.parseBoolean(parser.nextText());
                        } else if (tag.compareTo(KEY_PHOTO) == 0) {
                            inPhoto = true;
                        } else if ((tag.compareTo(KEY_PHOTO_ACTIVE) == 0) && inPhoto) {
                            corpPolicy.photoActive = PcopUtils.parseBoolean(parser.nextText());
                        } else if ((tag.compareTo(KEY_EMAIL) == 0) &&  inPhoto){

                            String email = parser.nextText();
                            if (email != null && email.length() > 0) {
                                addEmail(corpPolicy, email);
                            }
                        }
                        break;

                    // End of a tag
                    case XmlPullParser.END_TAG:

                        String tag_end = parser.getName();

                        // Only container tags arrive here with their end tag, because elements
                        // read with nextText already had their END_TAG consumed. Location and
                        // Photo must therefore never be read with nextText, or their flags would
                        // never reset.
                        if ((tag_end.compareTo(KEY_LOCATION) == 0)) {
                            inLocation = false;
                        }
                        else if (tag_end.compareTo(KEY_PHOTO) == 0){
                            inPhoto = false;
                        }

                        break;

                    default:
                        break;

                }

                eventType = parser.next();
            }

        } catch (Exception ex) {
            Log.i("PolicyAntitheftConfig", "Error parsing customer config policy");
            Log.exception(ex);
            corpPolicy = null;
        }
        return corpPolicy;
    }

    /**
     * Creates the list on first use and appends in document order, keeping duplicates.
     */
    private static void addEmail(PolicyAntitheftConfig corpPolicy, String email){
        if(corpPolicy.emails == null){
            corpPolicy.emails = new ArrayList<>();

        }

        corpPolicy.emails.add(email);
    }

}
