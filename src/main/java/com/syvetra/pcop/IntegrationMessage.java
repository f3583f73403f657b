/*
 * Builds the integration test report that describes this device and agent, and parses the server's
 * reply into an IntegrationResult. getDescription gathers identifiers from PcopUtils, CommonUtils,
 * ConfigStore, SystemInfo and android.os.Build into a TestReport document with MsgType 3. The
 * reply is handed to acceptItems, which stores the decoded text in the response field, and
 * parseResponse reads that field afterwards. acceptItems must therefore succeed before
 * parseResponse can return anything other than null, and a reply is kept only if its MsgType is 4.
 */
package com.syvetra.pcop;

import android.os.Build;
import android.util.Xml;

import com.syvetra.corporatecommons.ConfigStore;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.SystemInfo;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class IntegrationMessage implements IntegrationItemSource {

    /**
     * Holds the parsed reply fields; the numbers stay 0 and the date stays null when their tags
     * are absent. It is an inner, non-static class, so each instance is created through an
     * IntegrationMessage.
     */
    public class IntegrationResult {
        int result;
        int codeError;
        String date;
    }

    private static final String PLATFORM_TYPE = "PlatformType";
    private static final String PLATFORM_ID = "PlatformId";
    private static final String PLATFORM_NAME = "PlatformName";
    private static final String ADDITIONAL_INFO = "AdditionalInfo";
    private static final String MOBILE_DEV_INFO = "MobileDevInfo";
    private static final String DEVICE_MODEL = "DeviceModel";
    private static final String DEVICE_TYPE = "DeviceType";
    private static final String AV_PRODUCTS = "AVProducts";
    private static final String MOBILE_DEV = "MobileDev";
    private static final String ONE = "1";
    private static final String TWO = "2";
    private static final String RESULT = "Result";
    private static final String CODE_ERROR = "CodeError";
    private static final String INTEGRATION_DATE = "IntegrationDate";
    private static final String MSG_TYPE_TAG = "MsgType";
    private static final String MSG_VERSION_TAG = "MsgVersion";
    /**
     * Public, unlike the other constants; its value is the code written into the OS element.
     */
    public static final String OS_CODE = "800";

    private static final String LOG_TAG = "MessageIntegration";

    private static final String TEST_REPORT = "TestReport";
    private static final String MSG_INFO = "MsgInfo";
    private static final String MSG_TYPE = "MsgType";
    private static final String MSG_VERSION = "MsgVersion";
    private static final String INTEGRATION_INFO = "IntegrationInfo";
    private static final String CUSTOMER_GUID = "CustomerGUID";
    private static final String AGENT_ID = "AgentID";
    private static final String CONTAINER_NAME = "ContainerName";
    private static final String AGENT_VERSION = "AgentVersion";
    private static final String OS_INFO = "OSInfo";
    private static final String HOST = "Host";
    private static final String OS = "OS";
    private static final String OS_VERSION = "OSVersion";
    private static final String SERVICE_PACK = "ServicePack";
    private static final String GROUP = "Group";
    private static final String DEFAULT_IP = "DefaultIP";
    private static final String IPS_LIST = "IPsList";
    private static final String IP_INFO = "IPInfo";
    private static final String IP = "IP";
    private static final String MAC = "MAC";
    private static final String UNIQUE_ID = "UniqueID";
    private static final String RAM = "RAM";
    private static final String PLATFORMS_INFO = "PlatformsInfo";
    private static final String PLATFORM_INFO = "PlatformInfo";

    /**
     * Decoded reply text, set by acceptItems and read by parseResponse. It stays null until a
     * single-item response has been accepted.
     */
    private String response;

    @Override
    public String getDescription() {
        String xmlRequest = null;
        XmlSerializer serializer;
        try {
            serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // TestReport
            serializer.startTag("", TEST_REPORT);
                // MsgInfo
                serializer.startTag("", MSG_INFO);
                    // Message type
                    serializer.startTag("", MSG_TYPE);
                        serializer.text(String.valueOf(3));
                    serializer.endTag("", MSG_TYPE);

                    // Message Version
                    serializer.startTag("", MSG_VERSION);
                        serializer.text("1");
                    serializer.endTag("", MSG_VERSION);

                serializer.endTag("", MSG_INFO);

                // IntegrationInfo
                serializer.startTag("", INTEGRATION_INFO);
                    // CustomerGUID
                    serializer.startTag("", CUSTOMER_GUID);
                        // CustomerGUID, AgentID and ContainerName come from helper calls. An
                        // exception from any of them aborts the whole document, and the method
                        // returns null.
                        serializer.text(PcopUtils.getCustomerGuid());
                    serializer.endTag("", CUSTOMER_GUID);

                    // Agent ID
                    serializer.startTag("", AGENT_ID);
                        serializer.text(CommonUtils.getInstallationUuid(App.getAppContext()));
                    serializer.endTag("", AGENT_ID);

                    // ContainerName
                    serializer.startTag("", CONTAINER_NAME);
                        serializer.text(PcopUtils.getContainerName());
                    serializer.endTag("", CONTAINER_NAME);
                serializer.endTag("", INTEGRATION_INFO);

                // Agent Version
                serializer.startTag("", AGENT_VERSION);
                    // The agent version is a fixed string, not read from the installed package.
                    serializer.text("1.00.00.0000");
                serializer.endTag("", AGENT_VERSION);

                // OSInfo
                serializer.startTag("", OS_INFO);
                    // Host
                    serializer.startTag("", HOST);
                        // Host carries ConfigStore.getChannel(), and Group below carries
                        // SystemInfo.getSerialNumber().
                        serializer.text(ConfigStore.getChannel());
                    serializer.endTag("", HOST);

                    // OS
                    serializer.startTag("", OS);
                        serializer.text(OS_CODE);
                    serializer.endTag("", OS);

                    // OSVersion
                    serializer.startTag("", OS_VERSION);
                        serializer.text(Build.VERSION.RELEASE);
                    serializer.endTag("", OS_VERSION);

                    // ServicePack
                    serializer.startTag("", SERVICE_PACK);
                        serializer.text("");
                    serializer.endTag("", SERVICE_PACK);

                    // Group
                    serializer.startTag("", GROUP);
                        serializer.text(SystemInfo.getSerialNumber());
                    serializer.endTag("", GROUP);

                    // DefaultIP
                    serializer.startTag("", DEFAULT_IP);
                        // DefaultIP, the single IPInfo entry, MAC and RAM are fixed literals; no
                        // network or memory query is made.
                        serializer.text("127.0.0.1");
                    serializer.endTag("", DEFAULT_IP);

                    // IPsList
                    serializer.startTag("", IPS_LIST);
                        // IPInfo
                        serializer.startTag("", IP_INFO);
                            // IP
                            serializer.startTag("", IP);
                                serializer.text("127.0.0.1");
                            serializer.endTag("", IP);
                        serializer.endTag("", IP_INFO);
                    serializer.endTag("", IPS_LIST);

                    // MAC
                    serializer.startTag("", MAC);
                        serializer.text("00-00-00-00-00-00");
                    serializer.endTag("", MAC);

                    // RAM
                    serializer.startTag("", RAM);
                        serializer.text("0");
                    serializer.endTag("", RAM);

                    // UniqueID
                    serializer.startTag("", UNIQUE_ID);
                        // UniqueID takes CommonUtils.getAndroidId, which is separate from the
                        // installation UUID used for AgentID.
                        serializer.text(CommonUtils.getAndroidId(App.getAppContext()));
                    serializer.endTag("", UNIQUE_ID);
                serializer.endTag("", OS_INFO);

                // PlatformsInfo
                serializer.startTag("", PLATFORMS_INFO);
                    // PlatformInfo
                    serializer.startTag("", PLATFORM_INFO);

                        // PlatformType
                        serializer.startTag("", PLATFORM_TYPE);
                            // PlatformType, PlatformId and PlatformName are constants;
                            // PlatformType reuses the TWO constant.
                            serializer.text(TWO);
                        serializer.endTag("", PLATFORM_TYPE);

                        // PlatformId
                        serializer.startTag("", PLATFORM_ID);
                            serializer.text("4");
                        serializer.endTag("", PLATFORM_ID);

                        // PlatformName
                        serializer.startTag("", PLATFORM_NAME);
                            serializer.text(MOBILE_DEV);
                        serializer.endTag("", PLATFORM_NAME);

                        // AdditionalInfo
                        serializer.startTag("", ADDITIONAL_INFO);
                            // MobileDevInfo
                            serializer.startTag("", MOBILE_DEV_INFO);
                                // DeviceType
                                serializer.startTag("", DEVICE_TYPE);
                                    // DeviceType is "2" when CommonUtils.isTablet reports a tablet
                                    // and "1" otherwise.
                                    serializer.text(CommonUtils.isTablet(App.getAppContext())?"2":"1");
                                serializer.endTag("", DEVICE_TYPE);
                                //DeviceModel
                                serializer.startTag("", DEVICE_MODEL);
                                    serializer.text(Build.MODEL);
                                serializer.endTag("", DEVICE_MODEL);
                            serializer.endTag("", MOBILE_DEV_INFO);
                        serializer.endTag("", ADDITIONAL_INFO);
                    serializer.endTag("", PLATFORM_INFO);
                serializer.endTag("", PLATFORMS_INFO);

                serializer.startTag("", AV_PRODUCTS);
                    serializer.text("");
                serializer.endTag("", AV_PRODUCTS);

            serializer.endTag("", TEST_REPORT);

            serializer.endDocument();
            xmlRequest = writer.toString();
        } catch (Exception e) {
            Log.exception(e);
        }

        Log.i(LOG_TAG,"Integration XML");
        Log.i(LOG_TAG,xmlRequest);

        return xmlRequest;
    }

    /**
     * Walks the stored reply with a pull parser and fills a fresh IntegrationResult. It returns
     * null when no response was accepted, when parsing throws, or when the reply's MsgType is not
     * 4. For example, a reply with MsgType 4, Result 0 and no CodeError or IntegrationDate yields
     * result 0, codeError 0 and a null date.
     */
    public IntegrationResult parseResponse() {
        IntegrationResult parsed = null;
        int msgType=0;

        if (response != null) {

            try {
                Log.i(LOG_TAG,response);
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns tag names as written, including
                // any prefix, so the comparisons below match only unprefixed tags.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // Ponemos como input el xml
                parser.setInput(new StringReader(response));

                // Comenzamos a parsear el xml
                int eventType;
                eventType = parser.getEventType();
                String tag;

                // Mientras no lleguemos al final del documento.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType){
                        case XmlPullParser.START_DOCUMENT:
                            // The result object is created on START_DOCUMENT, which getEventType
                            // reports before the first call to next; the START_TAG branch relies
                            // on this object already existing.
                            parsed = new IntegrationResult();
                            break;
                        case XmlPullParser.START_TAG:
                            tag = parser.getName();
                            if (tag.compareTo(RESULT) == 0) {
                                // nextText consumes the element's text and leaves the parser on
                                // its end tag. A non-numeric value makes parseInt throw, and the
                                // whole result is discarded.
                                parsed.result = Integer.parseInt(parser.nextText());
                            } else if (tag.compareTo(CODE_ERROR) == 0) {
                                parsed.codeError = Integer.parseInt(parser.nextText());
                            } else if (tag.compareTo(INTEGRATION_DATE) == 0) {
                                parsed.date = parser.nextText();
                            } else if (tag.compareTo(MSG_TYPE_TAG) == 0) {
                                // Tags are matched by name anywhere in the document, regardless of
                                // nesting, so a repeated tag overwrites the earlier value.
                                msgType = Integer.parseInt(parser.nextText());
                            } else if (tag.compareTo(MSG_VERSION_TAG) == 0) {
                                // Ignore
                            }
                            break;
                    }
                    eventType=parser.next();
                }
            } catch(Exception e) {
                Log.i(LOG_TAG,"Error parsing integration response");
                Log.exception(e);
                parsed = null;
            }
            // Runs whether or not parsing failed. A reply without a MsgType keeps 0 and is
            // rejected like any type other than 4.
            if (msgType != 4) {
                Log.i(LOG_TAG,"Error invalid message response");
                parsed = null;
            }

        }
        return parsed;
    }

    @Override
    public boolean acceptItems(ArrayList<ServiceBroker.ResponseItem> itemsFileList) {
        try {
            boolean ok;
            // Only a list with exactly one item is accepted. A null, empty or multi-item list
            // returns false and leaves any earlier response in place.
            if ((itemsFileList != null) && (itemsFileList.size() == 1)) {
                // response is assigned only if decoding returns normally; a decoding exception is
                // caught below and also yields false.
                response = CommonUtils.decodeUtf8(itemsFileList.get(0).content);
                ok = true;
            } else {
                ok = false;
            }

            return ok;
        } catch (Exception e) {
            Log.exception(e);
            return false;
        }

    }
}
