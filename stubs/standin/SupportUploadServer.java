// Stand-in for the support upload server, to which com.syvetra.support.SupportManager.uploadFile PUTs each file of a
// support ticket (the "<host|device>_<md5>.7z" pack and its ".dat" ticket) at setting supportUrl + file name, with
// the credentials of settings supportUser / supportData offered to any host (Apache HttpClient: sent only after a
// 401 Basic challenge). It stores the files in memory by name; 201 for a new file, 200 for a replaced one, always with
// a body (the client reads the reply entity). Wrong or missing credentials get 401.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SupportUploadServer extends LocalServer {

    /** The one StandIns.startAll() starts, with the credentials of res/raw/factory_settings.xml. */
    public static final SupportUploadServer INSTANCE =
            new SupportUploadServer("/support/upload/", "support-upload", "syvetra-local-upload");

    private final String prefix;
    private final String user;
    private final String password;
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    public SupportUploadServer(String prefix, String user, String password) {
        this.prefix = prefix;
        this.user = user;
        this.password = password;
    }

    /** Names of the files stored, in upload order. */
    public synchronized List<String> fileNames() {
        return new ArrayList<>(files.keySet());
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "PUT only");
            return;
        }
        String name = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
        if (name.isEmpty() || name.contains("/")) {
            reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"support\"");
            reply(exchange, 401, "text/plain", "Authorization required");
            return;
        }
        boolean replaced = files.put(name, body) != null;
        reply(exchange, replaced ? 200 : 201, "text/plain", "Stored " + name + " (" + body.length + " bytes)");
    }
}
