/*
 * Builds the validation request (message type 6) carrying a user name and password, and reads back
 * the server's reply. The caller sets the credentials, sends the XML from getDescription, then
 * passes the reply to acceptItems. Only after that does parseResponse have text to read, because
 * it works on what acceptItems stored. A reply counts only when its MsgType is 7, and values
 * nested inside Product elements are skipped.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.CommonUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ValidationMessage implements IntegrationItemSource {

    private final static String MESSAGE_VALIDATION_TAG = "MessageValidation";
    private final static String VALIDATE_TAG = "Validate";
    private final static String MSG_INFO_TAG = "MsgInfo";
    private final static String MSG_TYPE_TAG = "MsgType";
    private final static String MSG_VERSION_TAG = "MsgVersion";
    private final static String USER_ID_TAG = "UserID";
    private final static String USER_TAG = "User";
    private final static String PASSWORD_TAG = "Password";
    private final static String IS_VALID_TAG = "IsValid";
    private final static String END_DATE_TAG = "EndDate";

    private final static String MSG_TYPE_NAME = "MsgType";

    private final static String PRODUCT_TAG = "Product";
    private final static String STATE_TAG = "State";

    private String userName;
    private String password;
    private String responseText;

    /**
     * Parsed reply holding a validity flag, the end date as raw text and a numeric state; fields
     * not found keep the Java defaults of false, null and zero.
     */
    public class ValidationResult {
        boolean isValid;
        String endDate;
        int state;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getDescription() {
        String xmlString = null;

        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startTag("", VALIDATE_TAG);

            serializer.startTag("", MSG_INFO_TAG);
            serializer.startTag("", MSG_TYPE_TAG);
            serializer.text(String.valueOf(6));
            serializer.endTag("", MSG_TYPE_TAG);
            serializer.startTag("", MSG_VERSION_TAG);
            serializer.text("1");
            serializer.endTag("", MSG_VERSION_TAG);
            serializer.endTag("", MSG_INFO_TAG);

            serializer.startTag("", USER_ID_TAG);

            serializer.startTag("", USER_TAG);
            serializer.text(userName);
            serializer.endTag("", USER_TAG);

            serializer.startTag("", PASSWORD_TAG);
            serializer.text(password);
            serializer.endTag("", PASSWORD_TAG);


            serializer.endTag("", USER_ID_TAG);

            serializer.endTag("", VALIDATE_TAG);

            serializer.endDocument();

            xmlString = writer.toString();
        } catch (Exception e) {
            Log.exception(e);
        }

        // The XML holds the password, so only the event is logged
        Log.i(MESSAGE_VALIDATION_TAG, "Validation XML");

        return xmlString;
    }

    /**
     * Returns null when no reply has been stored, when parsing throws (including a non-numeric
     * State or MsgType), or when the reply's MsgType is not 7.
     */
    public ValidationMessage.ValidationResult parseResponse() {
        ValidationResult result = null;
        XmlPullParser parser;
        int event;
        int msgType = 0;
        // True while inside a Product element, so IsValid, EndDate and State found there don't
        // overwrite the top-level values.
        boolean isProduct = false;

        if (responseText != null) {
            try {
                parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                parser.setInput(new StringReader(responseText));

                event = parser.getEventType();

                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = null;

                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            // Created on the first event, so any tag seen later always has an
                            // object to fill.
                            result = new ValidationResult();
                            break;

                        case XmlPullParser.START_TAG:

                            name = parser.getName();
                            if (name.compareTo(PRODUCT_TAG) == 0) {
                                isProduct = true;
                            } else if (name.compareTo(IS_VALID_TAG) == 0) {
                                if (!isProduct) {
                                    result.isValid = Boolean.parseBoolean(
                                            parser.nextText());
                                }
                            } else if (name.compareTo(END_DATE_TAG) == 0) {
                                if (!isProduct) {
                                    result.endDate = parser.nextText();
                                }
                            } else if (name.compareTo(STATE_TAG) == 0) {
                                if (!isProduct) {
                                    result.state =Integer.parseInt(
                                            parser.nextText());
                                }
                            } else if (name.compareTo(MSG_TYPE_NAME) == 0) {
                                // MsgType is read wherever it appears, inside Product or not; the
                                // last one seen decides the check below.
                                msgType = Integer.parseInt(parser.nextText());
                            }

                            break;

                        case XmlPullParser.END_TAG:
                            name = parser.getName();

                            if (name.compareTo(PRODUCT_TAG) == 0) {
                                isProduct = false;
                            }
                            break;
                    }

                    event = parser.next();
                }

            } catch (Exception e) {
                Log.i(MESSAGE_VALIDATION_TAG, "Error parsing validation response");
                Log.exception(e);
                result = null;
            }

            // 7 is the validation response message type
            if (msgType != 7) {
                Log.i(MESSAGE_VALIDATION_TAG, "Error invalid message response");
                result = null;
            }
        }

        return result;
    }

    @Override
    public boolean acceptItems(ArrayList<ServiceBroker.ResponseItem> extraFileRecords) {
        // Exactly one response item is required; any other count, or null, leaves responseText
        // unchanged and returns false. With one item, its content is decoded as UTF-8 and kept for
        // parseResponse, replacing any earlier reply.
        boolean isProcessed = false;

        try {
            if (extraFileRecords != null && extraFileRecords.size() == 1) {
                ServiceBroker.ResponseItem fileRecord = extraFileRecords.get(0);

                responseText = CommonUtils.decodeUtf8(fileRecord.content);
                isProcessed = true;
            }
        } catch (Exception e) {
            Log.exception(e);
        }

        return isProcessed;
    }
}
