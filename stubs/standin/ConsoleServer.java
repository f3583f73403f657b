// Stand-in for the corporate console's SOAP service, the peer of com.syvetra.pcop.ServiceBroker. The device POSTs
// a SOAP envelope (text/xml; SOAPAction "<UrlMethod><MethodName>") to the method's UrlServer: header AGENTID
// (installation uuid), CUSTOMERGUID, UUID (Android id), Certificate, OST; body <n:MethodName><n:info>PAYLOAD</...>,
// PAYLOAD = Base64([**AES256** + AES]([zip entry "content"](XML))) as the method's EncryptedUp/CompressedUp say.
// The reply is HTTP 200 with <MethodNameResult>TEXT</MethodNameResult>, TEXT = [plain **AES256**]Base64([AES](
// [zip](XML))) as EncryptedDown/CompressedDown say. AES is pandaavapi.utils.Crypto's format (IV16 + AES/CBC/PKCS5,
// key SHA-256 of the key string) with the same key string the client uses (PcopConstants.getEncryptedPayload()).
// Methods (the defaults the client has for 1018/1015 and what policy 3051 gives for the rest):
//   1018 IntegrationMessageInstall (SafeURL /console/SecureMessages): MsgType 3 -> MsgType 4, Result, CodeError,
//        IntegrationDate; the device is recorded under its customer.
//   1015/1000/1019 CheckPolicy*: MsgType 10, PolicyID{GUID,Type} -> a zip of "{GUID}<type>" entries holding each
//        policy of the customer whose GUID the device lacks (3206 also brings its task-id entries); empty = up to date.
//   1017/1004 ValidateUser*: MsgType 6, User/Password -> MsgType 7, IsValid, EndDate, State: always not valid
//        (State 3 for wrong credentials, otherwise 1, no licence; no EndDate).
//   1016/1002 state (MsgType 2), 1010 events (MsgType 11), 1006 reports (MsgType 9): stored per device, empty reply.
// A request with an unknown customer or certificate, a device not integrated, or a method called otherwise than
// its settings say gets a SOAP fault (HTTP 500).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.syvetra.pcop.PcopConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class ConsoleServer extends LocalServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The one StandIns.startAll() starts; IntegrationFileServer serves its customers' integration files. */
    public static final ConsoleServer INSTANCE = new ConsoleServer(CatalogServer.INSTANCE);

    static final String MARKER = "**AES256**";
    static final String SECURE_PATH = "/console/SecureMessages";
    static final String PATH = "/console/Messages";
    static final String SECURE_NAMESPACE = "http://www.vendor.example/AdminIE/Services/Agents/Facade/SecureMessageDispatcher";
    static final String SECURE_ACTION = SECURE_NAMESPACE + "/ISecureMessages/";

    /** Validation State: 0 valid, 1 no licence, 2 licence expired, 3 wrong user or password, 4 no free seat. */
    public static final int STATE_VALID = 0;
    public static final int STATE_NO_LICENCE = 1;
    public static final int STATE_EXPIRED = 2;
    public static final int STATE_BAD_CREDENTIALS = 3;
    public static final int STATE_NO_SEAT = 4;
    /** Integration CodeError when the IntegrationInfo names another customer or container than the header. */
    public static final int CODE_ERROR_WRONG_CUSTOMER = 2;

    /** One message code's transport settings, as policy 3051 gives them. */
    static class Method {
        final String code, name, path, namespace, action;
        final boolean encryptedUp, compressedUp, encryptedDown, compressedDown;
        final int msgType;

        Method(String code, String name, boolean secure, int msgType, boolean encUp, boolean compUp, boolean encDown,
                boolean compDown) {
            this.code = code;
            this.name = name;
            this.path = secure ? SECURE_PATH : PATH;
            this.namespace = secure ? SECURE_NAMESPACE : PcopConstants.getDispatcherUrl();
            this.action = secure ? SECURE_ACTION : PcopConstants.getMessagesUrl();
            this.msgType = msgType;
            this.encryptedUp = encUp;
            this.compressedUp = compUp;
            this.encryptedDown = encDown;
            this.compressedDown = compDown;
        }
    }

    static final List<Method> METHODS = Arrays.asList(
            new Method("1018", "IntegrationMessageInstall", true, 3, true, false, false, false),
            new Method("1015", "CheckPolicyInstall", false, 10, true, false, false, true),
            new Method("1000", "CheckPolicy", false, 10, true, false, false, true),
            new Method("1019", "CheckPolicyNotification", false, 10, true, false, false, true),
            new Method("1016", "StateInfoInstall", false, 2, true, false, false, false),
            new Method("1002", "SendStateInfo", false, 2, true, false, false, false),
            new Method("1017", "ValidateUserInstall", false, 6, true, false, true, false),
            new Method("1004", "ValidateUser", false, 6, true, false, true, false),
            new Method("1010", "SendEventInfo", false, 11, true, false, false, false),
            new Method("1006", "SendReportInfo", false, 9, true, true, false, false));

    /** A policy as the console assigns it: its GUID ("{...}"), its XML, and extra entries sent with it (3206's task configs). */
    public static class Policy {
        public final String guid;
        public final String xml;
        public final Map<String, String> entries;

        Policy(String xml, Map<String, String> entries) {
            this.guid = "{" + UUID.randomUUID().toString().toUpperCase(Locale.US) + "}";
            this.xml = xml;
            this.entries = entries != null ? new LinkedHashMap<>(entries) : Collections.<String, String>emptyMap();
        }
    }

    /** A customer account: what its integration file carries, the validation credentials (policy 101). */
    public static class Customer {
        public final String guid = "{" + UUID.randomUUID().toString().toUpperCase(Locale.US) + "}";
        public final String containerName;
        public final String certificate = Base64.getEncoder().encodeToString(randomBytes(32));
        public final String user = "cust-" + guid.substring(1, 9).toLowerCase(Locale.US);
        public final String password = hex(randomBytes(12));
        final Map<String, Policy> policies = new LinkedHashMap<>();

        Customer(String containerName) {
            this.containerName = containerName;
        }
    }

    /** A device integrated under a customer, with what it has sent (decoded XMLs). */
    public static class Device {
        public final String agentId;
        public final String customerGuid;
        public String uniqueId;
        public String integrationDate;
        public String integrationXml;
        public final List<String> states = new ArrayList<>();
        public final List<String> events = new ArrayList<>();
        public final List<String> reports = new ArrayList<>();
        public final List<String> policyChecks = new ArrayList<>();

        Device(String agentId, String customerGuid) {
            this.agentId = agentId;
            this.customerGuid = customerGuid;
        }
    }

    private final CatalogServer catalog;
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private int port;

    public ConsoleServer(CatalogServer catalog) {
        this.catalog = catalog;
        addCustomer("Default");
    }

    @Override
    public synchronized void start(int port) throws IOException {
        this.port = port;
        super.start(port);
    }

    public synchronized String safeUrl() {
        return "http://127.0.0.1:" + port + SECURE_PATH;
    }

    public synchronized String unsafeUrl() {
        return "http://127.0.0.1:" + port + PATH;
    }

    /** A new customer with its credentials policy (101); the comms policy (3051) is made when first asked for. */
    public synchronized Customer addCustomer(String containerName) {
        Customer customer = new Customer(containerName);
        customers.put(customer.guid, customer);
        setPolicy(customer.guid, "101", "<?xml version=\"1.0\" encoding=\"utf-8\"?><PolicyCustomerCredentialsConfig>"
                + "<AuthInfo><User>" + esc(customer.user) + "</User><Password>" + esc(customer.password)
                + "</Password></AuthInfo></PolicyCustomerCredentialsConfig>", null);
        return customer;
    }

    public synchronized List<Customer> customers() {
        return new ArrayList<>(customers.values());
    }

    public synchronized Customer customer(String guid) {
        return customers.get(guid);
    }

    /** The first customer, made at construction. */
    public synchronized Customer defaultCustomer() {
        return customers.values().iterator().next();
    }

    /** Assigns a (new version of a) policy of the given type; returns its GUID. entries: extra zip entries (task id -> XML). */
    public synchronized String setPolicy(String customerGuid, String type, String xml, Map<String, String> entries) {
        Policy policy = new Policy(xml, entries);
        customers.get(customerGuid).policies.put(type, policy);
        return policy.guid;
    }

    public synchronized Policy policy(String customerGuid, String type) {
        Customer customer = customers.get(customerGuid);
        if (customer != null && type.equals("3051")) {
            commsPolicy(customer);
        }
        return customer != null ? customer.policies.get(type) : null;
    }

    public synchronized Device device(String agentId) {
        return devices.get(agentId);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "POST only");
            return;
        }
        if (!path.equals(PATH) && !path.equals(SECURE_PATH)) {
            reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            envelope = document.getDocumentElement();
        } catch (Exception e) {
            fault(exchange, "Malformed envelope");
            return;
        }
        Element call = firstChildElement(firstByName(envelope, "Body"));
        Method method = call != null ? methodNamed(call.getLocalName()) : null;
        if (method == null) {
            fault(exchange, "Unknown method");
            return;
        }
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        if (!path.equals(method.path) || !method.namespace.equals(call.getNamespaceURI())
                || !("\"" + method.action + method.name + "\"").equals(action)) {
            fault(exchange, "Method " + method.name + " not served at this address, namespace or action");
            return;
        }
        Customer customer = customers.get(text(envelope, "CUSTOMERGUID"));
        if (customer == null || !customer.certificate.equals(text(envelope, "Certificate"))) {
            fault(exchange, "Unknown customer or certificate");
            return;
        }
        String agentId = text(envelope, "AGENTID");
        Device device = devices.get(agentId);
        if (!method.code.equals("1018") && (device == null || !device.customerGuid.equals(customer.guid))) {
            fault(exchange, "Agent not integrated");
            return;
        }
        String xml = decodePayload(text(call, "info"), method);
        Element message = xml != null ? parseXml(xml) : null;
        if (message == null || !String.valueOf(method.msgType).equals(text(message, "MsgType"))) {
            fault(exchange, "Unreadable payload");
            return;
        }

        Map<String, byte[]> entries = new LinkedHashMap<>();
        switch (method.code) {
            case "1018":
                entries.put("content", utf8(integrate(customer, agentId, text(envelope, "UUID"), message, xml)));
                break;
            case "1015":
            case "1000":
            case "1019":
                device.policyChecks.add(xml);
                for (Map.Entry<String, String> e : policiesToSend(customer, message).entrySet()) {
                    entries.put(e.getKey(), utf8(e.getValue()));
                }
                break;
            case "1017":
            case "1004":
                entries.put("content", utf8(validate(customer, device, message)));
                break;
            case "1016":
            case "1002":
                device.states.add(xml);
                break;
            case "1010":
                device.events.add(xml);
                break;
            default:
                device.reports.add(xml);
                break;
        }
        String result = encodeResult(entries, method);
        reply(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method.name + "Response xmlns=\"" + method.namespace + "\">"
                + "<" + method.name + "Result>" + result + "</" + method.name + "Result>"
                + "</" + method.name + "Response></soap:Body></soap:Envelope>");
    }

    /** 1018: records the device when the IntegrationInfo names the customer of the header and its container. */
    private String integrate(Customer customer, String agentId, String uniqueId, Element message, String xml) {
        int result = 1;
        int codeError = 0;
        String date = "";
        if (!customer.guid.equals(text(message, "CustomerGUID"))
                || !customer.containerName.equals(text(message, "ContainerName"))
                || !agentId.equals(text(message, "AgentID"))) {
            result = 0;
            codeError = CODE_ERROR_WRONG_CUSTOMER;
        } else {
            Device device = new Device(agentId, customer.guid);
            device.uniqueId = uniqueId;
            device.integrationDate = date = utc(new Date());
            device.integrationXml = xml;
            devices.put(agentId, device);
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Integration><MsgInfo><MsgType>4</MsgType>"
                + "<MsgVersion>1</MsgVersion></MsgInfo><Result>" + result + "</Result><CodeError>" + codeError
                + "</CodeError><IntegrationDate>" + date + "</IntegrationDate></Integration>";
    }

    /** Policies (and their extra entries) whose GUID differs from the one the device sent for that type. */
    private Map<String, String> policiesToSend(Customer customer, Element message) {
        Map<String, String> known = new HashMap<>();
        NodeList ids = message.getElementsByTagName("PolicyID");
        for (int i = 0; i < ids.getLength(); i++) {
            known.put(text((Element) ids.item(i), "Type"), text((Element) ids.item(i), "GUID"));
        }
        commsPolicy(customer);
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, Policy> e : customer.policies.entrySet()) {
            Policy policy = e.getValue();
            if (!policy.guid.equalsIgnoreCase(known.get(e.getKey()))) {
                out.put(policy.guid + e.getKey(), policy.xml);
                out.putAll(policy.entries);
            }
        }
        return out;
    }

    /** Policy 3051: every method's settings at this console, and the catalog host's two URLs. */
    private void commsPolicy(Customer customer) {
        if (customer.policies.containsKey("3051")) {
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><PolicyCommsConfig>");
        for (Method m : METHODS) {
            xml.append("<MessageSetting><MsgId>").append(m.code).append("</MsgId><Method>").append(m.name)
                    .append("</Method></MessageSetting>");
        }
        for (Method m : METHODS) {
            xml.append("<MethodSetting><Method>").append(m.name).append("</Method><URL_Server>")
                    .append(m.path.equals(SECURE_PATH) ? safeUrl() : unsafeUrl()).append("</URL_Server><URL_Namespace>")
                    .append(m.namespace).append("</URL_Namespace><URL_Method>").append(m.action)
                    .append("</URL_Method><EncryptedUp>").append(m.encryptedUp).append("</EncryptedUp><CompressedUp>")
                    .append(m.compressedUp).append("</CompressedUp><EncryptedDown>").append(m.encryptedDown)
                    .append("</EncryptedDown><CompressedDown>").append(m.compressedDown)
                    .append("</CompressedDown></MethodSetting>");
        }
        xml.append("<Update><LastFile>").append(catalog.lastFileUrl()).append("</LastFile><Catalog>")
                .append(catalog.catalogUrl()).append("</Catalog></Update></PolicyCommsConfig>");
        setPolicy(customer.guid, "3051", xml.toString(), null);
    }

    /** 1017/1004: never valid (no licence, or wrong credentials). */
    private String validate(Customer customer, Device device, Element message) {
        // The console's licence always refuses: never valid, whatever the customer.
        int state = !customer.user.equals(text(message, "User")) || !customer.password.equals(text(message, "Password"))
                ? STATE_BAD_CREDENTIALS : STATE_NO_LICENCE;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Validation><MsgInfo><MsgType>7</MsgType>"
                + "<MsgVersion>1</MsgVersion></MsgInfo><IsValid>false</IsValid><EndDate></EndDate><State>" + state
                + "</State></Validation>";
    }

    /** Base64 payload -> XML, undoing what the method's EncryptedUp / CompressedUp say; null when it does not fit. */
    static String decodePayload(String info, Method method) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(info.trim());
            if (method.encryptedUp) {
                byte[] marker = MARKER.getBytes(StandardCharsets.US_ASCII);
                if (data.length < marker.length || !Arrays.equals(Arrays.copyOf(data, marker.length), marker)) {
                    return null;
                }
                data = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, marker.length, data.length));
            }
            if (method.compressedUp) {
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
                ZipEntry entry = zip.getNextEntry();
                if (entry == null || !entry.getName().equals("content")) {
                    return null;
                }
                data = readAll(zip);
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Result text: no entries gives "" (nothing new); else zipped (each entry) or the one entry, encrypted, Base64. */
    static String encodeResult(Map<String, byte[]> entries, Method method) throws IOException {
        if (entries.isEmpty()) {
            return "";
        }
        byte[] data;
        if (method.compressedDown) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    zip.write(e.getValue());
                    zip.closeEntry();
                }
            }
            data = out.toByteArray();
        } else {
            data = entries.values().iterator().next();
        }
        if (method.encryptedDown) {
            return MARKER + Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, data));
        }
        return Base64.getEncoder().encodeToString(data);
    }

    /** Crypto's AES format with the client's key string: IV16 + AES/CBC/PKCS5Padding, key SHA-256(key string). */
    static byte[] aes(int mode, byte[] data) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(PcopConstants.getEncryptedPayload().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = randomBytes(16);
                cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(data);
                byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
                System.arraycopy(encrypted, 0, out, 16, encrypted.length);
                return out;
            }
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fault(HttpExchange exchange, String reason) throws IOException {
        reply(exchange, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Client</faultcode><faultstring>" + esc(reason) + "</faultstring></soap:Fault>"
                + "</soap:Body></soap:Envelope>");
    }

    private static Method methodNamed(String name) {
        for (Method m : METHODS) {
            if (m.name.equals(name)) {
                return m;
            }
        }
        return null;
    }

    private static Element parseXml(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static Element firstByName(Element root, String localName) {
        NodeList list = root.getElementsByTagNameNS("*", localName);
        if (list.getLength() == 0) {
            list = root.getElementsByTagName(localName);
        }
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static Element firstChildElement(Element parent) {
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    /** Trimmed text of the first element of that (local) name under root, or "" when there is none. */
    private static String text(Element root, String localName) {
        Element e = root != null ? firstByName(root, localName) : null;
        return e != null ? e.getTextContent().trim() : "";
    }

    static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
