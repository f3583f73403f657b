/*
 * Builds the XML status report (root TestReport, message type 2) describing this device, the
 * installed app and its protection state. Callers may set the optional pieces through the setters
 * before calling getDescription: the policy flag list, two signature dates and a private hash.
 * getDescription reads these together with identifiers from PcopUtils, CommonUtils, ConfigStore,
 * SystemInfo and Build. Unset optional values are replaced by fixed text or left out, so a report
 * can be produced with no setter called. The class ignores any response items it is given and
 * always reports itself available.
 */
package com.syvetra.pcop;

import android.os.Build;
import android.util.Xml;

import com.syvetra.corporatecommons.ConfigStore;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.SystemInfo;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class StatusMessage implements IntegrationItemSource {

    /**
     * Fixed code written into the OS element of every report.
     */
    public static final String OS_CODE = "800";

    private final static String LOG_TAG = "MessageStatus";

    private final static String TEST_REPORT_TAG = "TestReport";
    private final static String MSG_INFO_TAG = "MsgInfo";
    private final static String MSG_TYPE_TAG = "MsgType";
    private final static String MSG_VERSION_TAG = "MsgVersion";
    private final static String INTEGRATION_INFO_TAG = "IntegrationInfo";
    private final static String CUSTOMER_GUID_TAG = "CustomerGUID";
    private final static String AGENT_ID_TAG = "AgentID";
    private final static String CONTAINER_NAME_TAG = "ContainerName";
    private final static String AGENT_VERSION_TAG = "AgentVersion";
    private final static String INTEGRATION_DATE_TAG = "IntegrationDate";
    private final static String OS_INFO_TAG = "OSInfo";
    private final static String HOST_TAG = "Host";
    private final static String OS_TAG = "OS";
    private final static String OS_VERSION_TAG = "OSVersion";
    private final static String SERVICE_PACK_TAG = "ServicePack";
    private final static String GROUP_TAG = "Group";
    private final static String DEFAULT_IP_TAG = "DefaultIP";
    private final static String IP_LIST_TAG = "IPsList";
    private final static String IP_INFO_TAG = "IPInfo";
    private final static String IP_TAG = "IP";
    private final static String MAC_TAG = "MAC";
    private final static String UNIQUE_ID_TAG = "UniqueID";
    private final static String RAM_TAG = "RAM";
    private final static String PLATFORMS_INFO_TAG = "PlatformsInfo";

    private final static String PLATFORM_INFO_TAG = "PlatformInfo";
    private final static String PLATFORM_TYPE_TAG = "PlatformType";
    private final static String PLATFORM_ID_TAG = "PlatformId";
    private final static String PLATFORM_NAME_TAG = "PlatformName";
    private final static String ADDITIONAL_INFO_TAG = "AdditionalInfo";
    private final static String MOBILE_DEV_INFO_TAG = "MobileDevInfo";
    private final static String DEVICE_MODEL_TAG = "DeviceModel";
    private final static String DEVICE_TYPE_TAG = "DeviceType";
    private static final String AV_PRODUCTS_TAG = "AVProducts";
    private static final String AV_PRODUCT_TAG = "AVProduct";
    private static final String AV_ID_TAG = "AVID";
    private static final String AV_NAME_TAG = "AVName";
    private static final String AV_VERSION_TAG = "AVVersion";
    private static final String PENDING_UPGRADE_TAG = "PendingUpgrade";
    private static final String PAV_SIG_DATE_TAG = "PavSigDate";
    private static final String PAV_SIG_REAL_DATE_TAG = "PavSigRealDate";
    private static final String MUID_TAG = "MUID";
    private static final String AV_STATUS_INFO_TAG = "AVStatusInfo";
    private final static String JOB_STATUS_INFO_TAG = "JobStatusInfo";
    private final static String JOB_INFO_TAG = "JobInfo";
    private final static String JOB_ID_TAG = "JobID";
    private final static String UNIT_ID_TAG = "UnitID";
    private final static String JOB_STATUS_TAG = "JobStatus";
    private final static String IS_INSTALLED_TAG = "IsInstalled";
    private final static String IS_STARTED_TAG = "IsStarted";
    private final static String IS_ACTIVATED_TAG = "IsActivated";
    private final static String IS_STATUS_COHERENCE_TAG = "IsStatusCoherence";
    private final static String REQ_CONFORM_TAG = "ReqConform";

    private final static String MOBILE_DEV_NAME = "MobileDev";
    /**
     * Written as DeviceType: one for a phone, two for a tablet.
     */
    private final static String VALUE_ONE = "1";
    private final static String VALUE_TWO = "2";

    /**
     *
     * Private Hash Tag name
     */
    private final static String PRIVATE_HASH_TAG = "PrivateHash";

    public class TestSummary {
        int code;
        int count;
        String label;
    }

    private String extraText;

    /**
     * Policy flags to serialize, one JobStatusInfo block per entry; null or an empty list produces
     * an empty AVStatusInfo element.
     */
    private ArrayList<PolicyFlags> avStatuses = null;
    /**
     * Signature dates, written in UTC through PcopUtils.formatUtcDate; null is replaced by a fixed
     * 1970 text.
     */
    private Date pavSigDate = null;
    private Date pavSigRealDate = null;

    /**
     *
     * Private hash, null if not available
     */
    private String privateHash = null;

    public StatusMessage() {
    }

    /**
     * Keeps the caller's list by reference, so changes made to it before getDescription runs
     * appear in the report.
     */
    public void setAvStatuses(ArrayList<PolicyFlags> avStatuses) {
        this.avStatuses = avStatuses;
    }

    public void setPavSigDate(Date date) {
        pavSigDate = date;
    }

    public void setPavSigRealDate(Date date) {
        pavSigRealDate = date;
    }

    /**
     *
     * Stores the private hash
     */
    public void setPrivateHash(String privateHash) { this.privateHash = privateHash; }

    /**
     * Serializes the whole report into one string in a single pass, and returns null if any
     * serializer or helper call throws, after logging the exception. Every startTag is closed by a
     * matching endTag in reverse nesting order. Moving or adding an element therefore means
     * keeping both halves together in the same branch. The finished XML is also written to the
     * log.
     */
    @Override
    public String getDescription() {
        String xmlString = null;

        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            // Indentation affects only layout; it is switched on after startDocument and before
            // the first element is written.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startTag("", TEST_REPORT_TAG);

            serializer.startTag("", MSG_INFO_TAG);
            serializer.startTag("", MSG_TYPE_TAG);
            serializer.text(String.valueOf(2));
            serializer.endTag("", MSG_TYPE_TAG);
            serializer.startTag("", MSG_VERSION_TAG);
            serializer.text("1");
            serializer.endTag("", MSG_VERSION_TAG);
            serializer.endTag("", MSG_INFO_TAG);

            serializer.startTag("", INTEGRATION_INFO_TAG);
            // IntegrationInfo groups the customer GUID, the installation UUID as AgentID and the
            // container name, each taken from a helper at the moment of serialization.
            serializer.startTag("", CUSTOMER_GUID_TAG);
            serializer.text(PcopUtils.getCustomerGuid());
            serializer.endTag("", CUSTOMER_GUID_TAG);
            serializer.startTag("", AGENT_ID_TAG);
            serializer.text(com.syvetra.utils.CommonUtils.getInstallationUuid(App.getAppContext()));
            serializer.endTag("", AGENT_ID_TAG);
            serializer.startTag("", CONTAINER_NAME_TAG);

            serializer.text(PcopUtils.getContainerName());
            serializer.endTag("", CONTAINER_NAME_TAG);
            serializer.endTag("", INTEGRATION_INFO_TAG);

            serializer.startTag("", AGENT_VERSION_TAG);
            serializer.text("1.00.00.0000");
            serializer.endTag("", AGENT_VERSION_TAG);

            serializer.startTag("", INTEGRATION_DATE_TAG);
            // IntegrationDate carries the stored integration value from PcopUtils as plain text.
            serializer.text(PcopUtils.getStoredIntegrationValue());
            serializer.endTag("", INTEGRATION_DATE_TAG);


            serializer.startTag("", OS_INFO_TAG);
            serializer.startTag("", HOST_TAG);
            // Host carries the configured channel; the following OS and OSVersion elements carry
            // OS_CODE and the Android release string.
            serializer.text(ConfigStore.getChannel());
            serializer.endTag("", HOST_TAG);

            serializer.startTag("", OS_TAG);
            serializer.text(OS_CODE);
            serializer.endTag("", OS_TAG);

            serializer.startTag("", OS_VERSION_TAG);
            serializer.text(Build.VERSION.RELEASE);
            serializer.endTag("", OS_VERSION_TAG);

            serializer.startTag("", SERVICE_PACK_TAG);
            serializer.text("");
            serializer.endTag("", SERVICE_PACK_TAG);

            serializer.startTag("", GROUP_TAG);
            // Group carries the device serial number from SystemInfo.
            serializer.text(SystemInfo.getSerialNumber());
            serializer.endTag("", GROUP_TAG);

            serializer.startTag("", DEFAULT_IP_TAG);
            // DefaultIP, the single IPInfo entry, MAC and RAM are written with the fixed values
            // below rather than read from the device.
            serializer.text("127.0.0.1");
            serializer.endTag("", DEFAULT_IP_TAG);

            serializer.startTag("", IP_LIST_TAG);
            serializer.startTag("", IP_INFO_TAG);
            serializer.startTag("", IP_TAG);
            serializer.text("127.0.0.1");
            serializer.endTag("", IP_TAG);
            serializer.endTag("", IP_INFO_TAG);
            serializer.endTag("", IP_LIST_TAG);

            serializer.startTag("", MAC_TAG);
            serializer.text("00-00-00-00-00-00");
            serializer.endTag("", MAC_TAG);

            serializer.startTag("", RAM_TAG);
            serializer.text("0");
            serializer.endTag("", RAM_TAG);

            serializer.startTag("", UNIQUE_ID_TAG);
            // UniqueID here and MUID further down both carry the Android ID, so the two elements
            // always match.
            serializer.text(com.syvetra.utils.CommonUtils.getAndroidId(App.getAppContext()));
            serializer.endTag("", UNIQUE_ID_TAG);

            serializer.endTag("", OS_INFO_TAG);

            // PLATFORMS INFO
            serializer.startTag("", PLATFORMS_INFO_TAG);

            // Platform Info
            serializer.startTag("", PLATFORM_INFO_TAG);

            serializer.startTag("", PLATFORM_TYPE_TAG);
            // PlatformType and PlatformId are fixed numbers, followed by the MobileDev platform
            // name.
            serializer.text("2");
            serializer.endTag("", PLATFORM_TYPE_TAG);

            serializer.startTag("", PLATFORM_ID_TAG);
            serializer.text("4");
            serializer.endTag("", PLATFORM_ID_TAG);

            serializer.startTag("", PLATFORM_NAME_TAG);
            serializer.text(MOBILE_DEV_NAME);
            serializer.endTag("", PLATFORM_NAME_TAG);

            // additional info
            serializer.startTag("", ADDITIONAL_INFO_TAG);

            serializer.startTag("", MOBILE_DEV_INFO_TAG);

            // device type
            serializer.startTag("", DEVICE_TYPE_TAG);
            // Tablets are reported as two, every other device as one.
            if (CommonUtils.isTablet(App.getAppContext())) {
                serializer.text(VALUE_TWO);
            } else {
                serializer.text(VALUE_ONE);
            }
            serializer.endTag("", DEVICE_TYPE_TAG);

            // device model
            serializer.startTag("", DEVICE_MODEL_TAG);
            serializer.text(Build.MODEL);
            serializer.endTag("", DEVICE_MODEL_TAG);

            // private hash
            if (privateHash != null) {
                serializer.startTag("", PRIVATE_HASH_TAG);
                serializer.text(privateHash);
                serializer.endTag("", PRIVATE_HASH_TAG);
            }

            serializer.endTag("", MOBILE_DEV_INFO_TAG);

            serializer.endTag("", ADDITIONAL_INFO_TAG);

            // platformInfo
            serializer.endTag("", PLATFORM_INFO_TAG);

            serializer.endTag("", PLATFORMS_INFO_TAG);
            // platforms info

            serializer.startTag("", AV_PRODUCTS_TAG);
            serializer.startTag("", AV_PRODUCT_TAG);

            // AVID is a container element here, holding the product name and the app's version
            // name.
            serializer.startTag("", AV_ID_TAG);

            serializer.startTag("", AV_NAME_TAG);
            serializer.text("WAC");
            serializer.endTag("", AV_NAME_TAG);

            serializer.startTag("", AV_VERSION_TAG);
            serializer.text(CommonUtils.getAppVersionName(App.getAppContext()));
            serializer.endTag("", AV_VERSION_TAG);

            serializer.endTag("", AV_ID_TAG);

            serializer.startTag("", PENDING_UPGRADE_TAG);
            // PendingUpgrade is always written as false.
            serializer.text("false");
            serializer.endTag("", PENDING_UPGRADE_TAG);

            serializer.startTag("", PAV_SIG_DATE_TAG);
            // A missing date becomes the fixed 1970 text, so this element is never empty; the
            // real-date element below follows the same rule.
            if (pavSigDate != null) {

                serializer.text(PcopUtils.formatUtcDate(pavSigDate));
            } else {
                serializer.text("1970-01-01 12:00:00");
            }
            serializer.endTag("", PAV_SIG_DATE_TAG);

            serializer.startTag("", PAV_SIG_REAL_DATE_TAG);
            if (pavSigRealDate != null) {
                serializer.text(PcopUtils.formatUtcDate(pavSigRealDate));
            } else {
                serializer.text("1970-01-01 12:00:00");
            }
            serializer.endTag("", PAV_SIG_REAL_DATE_TAG);

            serializer.startTag("", MUID_TAG);
            serializer.text(com.syvetra.utils.CommonUtils.getAndroidId(App.getAppContext()));
            serializer.endTag("", MUID_TAG);

            serializer.startTag("", AV_STATUS_INFO_TAG);

            // Each PolicyFlags entry becomes one JobStatusInfo block. scanLevel and actionMode go
            // into JobID and UnitID. enabled, notify, autoRepair, silent and timeout go, in that
            // order, into the five JobStatus children. Each value is turned into text with
            // String.valueOf.
            if (avStatuses != null && avStatuses.size() > 0) {

                for (PolicyFlags policyFlags : avStatuses) {

                    serializer.startTag("", JOB_STATUS_INFO_TAG);

                    serializer.startTag("", JOB_INFO_TAG);

                    serializer.startTag("", JOB_ID_TAG);
                    serializer.text(String.valueOf(policyFlags.scanLevel));
                    serializer.endTag("", JOB_ID_TAG);

                    serializer.startTag("", UNIT_ID_TAG);
                    serializer.text(String.valueOf(policyFlags.actionMode));
                    serializer.endTag("", UNIT_ID_TAG);

                    serializer.endTag("", JOB_INFO_TAG);

                    serializer.startTag("", JOB_STATUS_TAG);
                    serializer.startTag("", IS_INSTALLED_TAG);
                    serializer.text(String.valueOf(policyFlags.enabled));
                    serializer.endTag("", IS_INSTALLED_TAG);

                    serializer.startTag("", IS_STARTED_TAG);
                    serializer.text(String.valueOf(policyFlags.notify));
                    serializer.endTag("", IS_STARTED_TAG);

                    serializer.startTag("", IS_ACTIVATED_TAG);
                    serializer.text(String.valueOf(policyFlags.autoRepair));
                    serializer.endTag("", IS_ACTIVATED_TAG);

                    serializer.startTag("", IS_STATUS_COHERENCE_TAG);
                    serializer.text(String.valueOf(policyFlags.silent));
                    serializer.endTag("", IS_STATUS_COHERENCE_TAG);

                    serializer.startTag("", REQ_CONFORM_TAG);
                    serializer.text(String.valueOf(policyFlags.timeout));
                    serializer.endTag("", REQ_CONFORM_TAG);

                    serializer.endTag("", JOB_STATUS_TAG);

                    serializer.endTag("", JOB_STATUS_INFO_TAG);
                }
            }

            serializer.endTag("", AV_STATUS_INFO_TAG);

            serializer.endTag("", AV_PRODUCT_TAG);
            serializer.endTag("", AV_PRODUCTS_TAG);

            serializer.endTag("", TEST_REPORT_TAG);

            serializer.endDocument();

            // Reached only when no call threw, so xmlString stays null after any failure.
            xmlString = writer.toString();
        } catch (Exception e) {
            Log.exception(e);
        }

        Log.i(LOG_TAG, "Integration XML");
        Log.i(LOG_TAG, xmlString);

        return xmlString;
    }

    /**
     * Always true, so this source is never skipped for being unavailable.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Returns true for any input, including null, without reading the items.
     */
    @Override
    public boolean acceptItems(ArrayList<ServiceBroker.ResponseItem> extraFileRecords) {
        return true;
    }
}
