// Stand-in for the licence server: activation in two steps (settings urlActivationBegin / urlActivationEnd) and the
// expiration control (setting urlExpirationControl), as com.syvetra.license.LicenseUtils calls them and
// ActivationXml / LicenseXmlHandler read the replies. It holds no licence, so it always refuses: every activation
// ends with an error code, every expiration control answers with an error code.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class LicenceServer extends LocalServer {

    /** Version written in every reply's ControlData; the client takes a non-empty one as a well-formed reply. */
    static final String PROTOCOL_VERSION = "1.0";
    /** ErrorCode: the activation code (or the licence asked about) is not valid here. */
    public static final int ERROR_CODE_NOT_VALID = 1;
    /** ErrorCode: no activation was begun under the ID asked for. */
    public static final int ERROR_CODE_UNKNOWN_ACTIVATION = 2;

    /** The one StandIns.startAll() starts. */
    public static final LicenceServer INSTANCE = new LicenceServer();

    /** Activations begun and not yet ended, by the ID the client chose: the CurrentMaintenanceData and UserData sent. */
    private final Map<String, Map<String, String>> pendingActivations =
            Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

    @Override
    protected void handle(HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        Map<String, String> params = parseQuery(query);
        String method = exchange.getRequestMethod();
        if (path.endsWith("/activation/begin") && method.equals("POST")) {
            beginActivation(exchange, params.get("ID"), body);
        } else if (path.endsWith("/activation/end") && method.equals("GET")) {
            endActivation(exchange, params.get("ID"));
        } else if (path.endsWith("/expiration") && method.equals("GET")) {
            expirationControl(exchange, params);
        } else {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    /** Step 1: stores the ActivationSentData posted under its ID; the client only looks at the status. */
    private void beginActivation(HttpExchange exchange, String id, byte[] body) throws IOException {
        Map<String, String> sent;
        try {
            sent = readSentData(body);
        } catch (Exception e) {
            sent = null;
        }
        if (id == null || id.isEmpty() || sent == null) {
            reply(exchange, 400, "text/plain", "Bad activation request");
            return;
        }
        pendingActivations.put(id, sent);
        reply(exchange, 200, "text/plain", "");
    }

    /** Step 2: answers the activation begun under this ID, which is refused, and forgets it. */
    private void endActivation(HttpExchange exchange, String id) throws IOException {
        Map<String, String> sent = (id == null) ? null : pendingActivations.remove(id);
        int errorCode = (sent == null) ? ERROR_CODE_UNKNOWN_ACTIVATION : ERROR_CODE_NOT_VALID;
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<ActivationReceivedData>"
                + "<ValidActivationData><ExpirationControl>" + controlData() + "</ExpirationControl></ValidActivationData>"
                + "<InvalidActivationData><ErrorCode>" + errorCode + "</ErrorCode></InvalidActivationData>"
                + "</ActivationReceivedData>";
        reply(exchange, 200, "text/xml; charset=utf-8", xml);
    }

    /**
     * Asks for Basic credentials first (the client only sends them when challenged); with them, answers that no
     * licence is held for the product, device and code asked about.
     */
    private void expirationControl(HttpExchange exchange, Map<String, String> params) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"expiration\"");
            reply(exchange, 401, "text/plain", "Credentials required");
            return;
        }
        if (params.get("idSolucion") == null || params.get("MUID") == null || params.get("AC") == null) {
            reply(exchange, 400, "text/plain", "Bad expiration request");
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<ExpirationReceivedData>" + controlData()
                + "<ErrorCode>" + ERROR_CODE_NOT_VALID + "</ErrorCode>"
                + "</ExpirationReceivedData>";
        reply(exchange, 200, "text/xml; charset=utf-8", xml);
    }

    private static String controlData() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<ControlData><Version>" + PROTOCOL_VERSION + "</Version>"
                + "<InternetDateTime>" + format.format(new Date()) + "</InternetDateTime></ControlData>";
    }

    /** The leaf elements of UserData and CurrentMaintenanceData of an ActivationSentData document, by name. */
    private static Map<String, String> readSentData(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        Document document = builder.parse(new ByteArrayInputStream(body));
        Element root = document.getDocumentElement();
        if (!root.getTagName().equals("ActivationSentData")) return null;
        Map<String, String> sent = new LinkedHashMap<>();
        for (String section : new String[] {"UserData", "CurrentMaintenanceData"}) {
            NodeList sections = root.getElementsByTagName(section);
            if (sections.getLength() == 0) return null;
            NodeList children = sections.item(0).getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i) instanceof Element) {
                    sent.put(section + "/" + children.item(i).getNodeName(), children.item(i).getTextContent().trim());
                }
            }
        }
        return sent;
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(name, value);
        }
        return params;
    }
}
