/*
 * Builds an ItemRecordSet from a communications policy XML string in one pull-parser pass.
 * MessageSetting blocks define templates, each stored in a map under its Method text. A later
 * MethodSetting names a template in its Method element, gets a copy, may override the copy's URL
 * and flag fields, and adds it to items at its end tag. LastFile and Catalog inside Update fill
 * the label and description. One shared tmpCommsMessageSetting reference serves both block kinds,
 * and whether it is null decides how a Method element is read.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class PolicyCommsConfigParser {

    public final static String POLICY_NAME = "PolicyCommsConfig";

    private final static String MESSAGE_SETTING_TAG= "MessageSetting";
    private final static String MSG_ID_TAG= "MsgId";
    private final static String METHOD_TAG= "Method";
    private final static String METHOD_SETTING_TAG= "MethodSetting";
    private final static String URL_SERVER_TAG= "URL_Server";
    private final static String URL_NAMESPACE_TAG= "URL_Namespace";
    private final static String URL_METHOD_TAG= "URL_Method";
    private final static String ENCRYPTED_UP_TAG= "EncryptedUp";
    private final static String COMPRESSED_UP_TAG= "CompressedUp";
    private final static String ENCRYPTED_DOWN_TAG= "EncryptedDown";
    private final static String COMPRESSED_DOWN_TAG= "CompressedDown";
    private final static String LAST_FILE_TAG= "LastFile";
    private final static String CATALOG_TAG= "Catalog";
    private final static String UPDATE_TAG= "Update";

    public static ItemRecordSet parseCommsConfig(String config){
        ItemRecordSet globalPolicy = null;

        try {

            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(new StringReader(config));

            int eventType = parser.getEventType();
            CommsMessageSetting tmpCommsMessageSetting = null;
            // Maps method names to templates. It is filled only at MessageSetting end tags, so a
            // MethodSetting can reference only templates that appear earlier in the document.
            Map<String, CommsMessageSetting> messageSettings = null;

            // True between the Update start and end tags; LastFile and Catalog outside it are
            // ignored.
            boolean insideUpdate = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    // Start of document
                    case XmlPullParser.START_DOCUMENT:
                        globalPolicy = new ItemRecordSet();
                        globalPolicy.items = new ArrayList<>();
                        messageSettings = new HashMap<>();
                        break;

                    // Start of the tag
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (tag.compareTo(MESSAGE_SETTING_TAG) == 0) {
                            // Starts a template, and fields read until the matching end tag go
                            // into it.
                            tmpCommsMessageSetting = new CommsMessageSetting();
                        } else if (tag.compareTo(MSG_ID_TAG) == 0) {
                            // MsgId is expected only inside a MessageSetting. With no current
                            // object the assignment throws, and the catch makes the whole parse
                            // return null.
                            tmpCommsMessageSetting.msgId = parser.nextText();
                        } else if (tag.compareTo(METHOD_TAG) == 0) {
                            // A null current object means no MessageSetting is open, so this
                            // Method is a reference. With a "Report" template defined,
                            // <Method>Report</Method> yields an independent copy of it. An unknown
                            // name gives null, so the rest of that MethodSetting is skipped and
                            // nothing is added.
                            if(tmpCommsMessageSetting == null){
                                //Method tag inside METHOD_SETTING_TAG: picks the MESSAGE_SETTING_TAG with the same method
                                String methodType = parser.nextText();
                                tmpCommsMessageSetting = copyOf(messageSettings.get(methodType));
                            }
                            else{
                                //This method tag is inside MESSAGE_SETTING_TAG
                                tmpCommsMessageSetting.methodName = parser.nextText();
                            }
                        } else if (tag.compareTo(URL_SERVER_TAG) == 0) {
                            // Fields are written only when a current object exists, so inside a
                            // MethodSetting whose reference failed they are dropped.
                            if(tmpCommsMessageSetting != null){
                                tmpCommsMessageSetting.urlServer = parser.nextText();
                            }
                        } else if (tag.compareTo(URL_NAMESPACE_TAG) == 0) {
                            if(tmpCommsMessageSetting != null){
                                tmpCommsMessageSetting.urlNamespace = parser.nextText();
                            }
                        } else if (tag.compareTo(URL_METHOD_TAG) == 0) {
                            if(tmpCommsMessageSetting != null){
                                tmpCommsMessageSetting.urlMethod = parser.nextText();
                            }
                        } else if (tag.compareTo(ENCRYPTED_UP_TAG) == 0) {
                            if(tmpCommsMessageSetting != null){
                                tmpCommsMessageSetting.encryptedUp = PcopUtils.parseBoolean(parser.nextText());
                            }
                        } else if (tag.compareTo(COMPRESSED_UP_TAG) == 0) {
                            if(tmpCommsMessageSetting != null){
                                tmpCommsMessageSetting.compressedUp = PcopUtils.parseBoolean(parser.nextText());
                            }
                        } else if (tag.compareTo(ENCRYPTED_DOWN_TAG) == 0) {
                            if(tmpCommsMessageSetting != null){
                                tmpCommsMessageSetting.encryptedDown = PcopUtils.parseBoolean(parser.nextText());
                            }
                        } else if (tag.compareTo(COMPRESSED_DOWN_TAG) == 0) {
                            if(tmpCommsMessageSetting != null){
                                tmpCommsMessageSetting.compressedDown = PcopUtils.parseBoolean(parser.nextText());
                            }
                        } else if (tag.compareTo(UPDATE_TAG) == 0) {
                            insideUpdate = true;
                        } else if (tag.compareTo(LAST_FILE_TAG) == 0) {
                            if(insideUpdate) {
                                globalPolicy.label = parser.nextText();
                            }
                        } else if (tag.compareTo(CATALOG_TAG) == 0) {
                            if(insideUpdate) {
                                globalPolicy.description = parser.nextText();
                            }
                        }
                        break;

                    // End of a tag
                    case XmlPullParser.END_TAG:

                        String tag_end = parser.getName();

                        if (tag_end.compareTo(MESSAGE_SETTING_TAG) == 0) {
                            // Keyed by methodName, so a second MessageSetting with the same Method
                            // replaces the first in the map.
                            messageSettings.put(tmpCommsMessageSetting.methodName, tmpCommsMessageSetting);
                            tmpCommsMessageSetting = null;//Avoid reusing previous object
                        }
                        else if (tag_end.compareTo(METHOD_SETTING_TAG) == 0) {
                            // A null here means the referenced template was missing, and that
                            // MethodSetting contributes nothing.
                            if(tmpCommsMessageSetting != null) {
                                globalPolicy.items.add(tmpCommsMessageSetting);
                                tmpCommsMessageSetting = null;
                            }
                        }
                        else if (tag_end.compareTo(UPDATE_TAG) == 0) {
                            insideUpdate = false;
                        }

                        break;

                    default:
                        break;

                }

                eventType = parser.next();
            }

        } catch (Exception ex) {
            Log.i("PolicyCommsConfig", "Error parsing global config policy");
            Log.exception(ex);
            globalPolicy = null;
        }
        return globalPolicy;
    }

    /**
     * The field-by-field copy keeps overrides made inside one MethodSetting from changing the
     * stored template, and gives two MethodSettings that name the same template separate objects.
     * A null source returns null, which is how an unknown method name propagates.
     */
    private static CommsMessageSetting copyOf(CommsMessageSetting src) {
        if (src == null) {
            return null;
        }
        CommsMessageSetting copy = new CommsMessageSetting();
        copy.msgId = src.msgId;
        copy.methodName = src.methodName;
        copy.urlServer = src.urlServer;
        copy.urlNamespace = src.urlNamespace;
        copy.urlMethod = src.urlMethod;
        copy.encryptedUp = src.encryptedUp;
        copy.compressedUp = src.compressedUp;
        copy.encryptedDown = src.encryptedDown;
        copy.compressedDown = src.compressedDown;
        return copy;
    }
}
