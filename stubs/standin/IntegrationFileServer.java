// Stand-in for the corporate console's integration-file host, from which com.syvetra.pcop.IntegrationFileManager
// (LinkHandler.handleLink) downloads the file a QR code or link names (panda://<URL-encoded URL of the file>):
//   GET /integration/<CustomerGUID, no braces>   the file as the console hands it out: Base64("**AES256**" + AES(JSON)),
//                                                 AES in pandaavapi.utils.Crypto's format with PcopConstants' key string.
//   GET /integration/<...>.json                   the same file in plain JSON.
// JSON {CustomerGUID, ContainerName, SafeURL, UnsafeURL, Certificate} of a customer of the console stand-in
// (ConsoleServer); the URLs are that console's, the Certificate the token it checks in every SOAP header
// (the client does not verify it, it only sends it back).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

public class IntegrationFileServer extends LocalServer {

    /** The one StandIns.startAll() starts. */
    public static final IntegrationFileServer INSTANCE = new IntegrationFileServer(ConsoleServer.INSTANCE);

    private final ConsoleServer console;
    private int port = 18091;

    public IntegrationFileServer(ConsoleServer console) {
        this.console = console;
    }

    @Override
    public synchronized void start(int port) throws IOException {
        this.port = port;
        super.start(port);
    }

    /** The URL of a customer's (encrypted) integration file. */
    public synchronized String fileUrl(ConsoleServer.Customer customer) {
        return "http://127.0.0.1:" + port + "/integration/" + customer.guid.substring(1, customer.guid.length() - 1);
    }

    /** The link a QR code carries for it: panda://<URL-encoded file URL>. */
    public String link(ConsoleServer.Customer customer) {
        return "panda://" + URLEncoder.encode(fileUrl(customer), StandardCharsets.UTF_8);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "GET only");
            return;
        }
        boolean plain = path.endsWith(".json");
        String guid = path.startsWith("/integration/")
                ? path.substring("/integration/".length(), path.length() - (plain ? 5 : 0)) : "";
        ConsoleServer.Customer customer = console.customer("{" + guid + "}");
        if (customer == null) {
            reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        String json = new StringBuilder("{")
                .append(quote("CustomerGUID")).append(':').append(quote(customer.guid)).append(',')
                .append(quote("ContainerName")).append(':').append(quote(customer.containerName)).append(',')
                .append(quote("SafeURL")).append(':').append(quote(console.safeUrl())).append(',')
                .append(quote("UnsafeURL")).append(':').append(quote(console.unsafeUrl())).append(',')
                .append(quote("Certificate")).append(':').append(quote(customer.certificate))
                .append('}').toString();
        if (plain) {
            reply(exchange, 200, "application/json", json);
            return;
        }
        byte[] marker = ConsoleServer.MARKER.getBytes(StandardCharsets.US_ASCII);
        byte[] encrypted = ConsoleServer.aes(Cipher.ENCRYPT_MODE, json.getBytes(StandardCharsets.UTF_8));
        byte[] file = Arrays.copyOf(marker, marker.length + encrypted.length);
        System.arraycopy(encrypted, 0, file, marker.length, encrypted.length);
        reply(exchange, 200, "text/plain", Base64.getEncoder().encodeToString(file));
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
