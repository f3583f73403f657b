// Stand-in for the corporate console's update host, which com.syvetra.pcop.PcopCatalogManager and
// SigfileCatalogParser read at the two URLs of policy 3051's <Update> (prefs pcopLastUpdateFileUrl / pcopCatalogUrl):
//   GET /catalog/lastfile.xml   descriptor: <ServerUUID> of the current catalog and its <ServerDateTime> (yyyy-MM-dd
//                               HH:mm:ss, UTC), which names the catalog file the client keeps.
//   GET /catalog/catalog.zip    a zip whose one entry is the catalog XML: SolutionID, UUID (the same), File{Type,
//                               SubType, FileName, URL, DateTime, MD5} for each signature file it redistributes.
//   GET /catalog/files/<name>   the signature file itself.
// Like a console's update proxy it mirrors the AV signature file of the update server stand-in (UpdateServer, whose
// files it fetches over HTTP from upstream): each time that one publishes a new file, the catalog gets a new UUID.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CatalogServer extends LocalServer {

    /** The one StandIns.startAll() starts; ConsoleServer puts its URLs into policy 3051. */
    public static final CatalogServer INSTANCE = new CatalogServer(UpdateServer.INSTANCE, "http://127.0.0.1:18089/updates/files/");

    static final int AV_FILE_TYPE = 0x20000;
    static final int AV_SUBTYPE = 0;
    static final String SOLUTION_ID = "4051";

    private final UpdateServer upstream;
    private final String upstreamFiles;
    private int port = 18092;

    private Date mirrored;
    private String fileName;
    private byte[] file;
    private String uuid = "{" + UUID.randomUUID().toString().toUpperCase(Locale.US) + "}";
    private Date catalogDate = new Date(System.currentTimeMillis() / 1000 * 1000);

    public CatalogServer(UpdateServer upstream, String upstreamFiles) {
        this.upstream = upstream;
        this.upstreamFiles = upstreamFiles;
    }

    @Override
    public synchronized void start(int port) throws IOException {
        this.port = port;
        super.start(port);
    }

    public synchronized String lastFileUrl() {
        return "http://127.0.0.1:" + port + "/catalog/lastfile.xml";
    }

    public synchronized String catalogUrl() {
        return "http://127.0.0.1:" + port + "/catalog/catalog.zip";
    }

    /** UUID of the current catalog. */
    public synchronized String uuid() {
        refresh();
        return uuid;
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "GET only");
            return;
        }
        refresh();
        if (path.equals("/catalog/lastfile.xml")) {
            reply(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><LastFile>"
                    + "<ServerUUID>" + uuid + "</ServerUUID><ServerDateTime>" + ConsoleServer.utc(catalogDate)
                    + "</ServerDateTime></LastFile>");
        } else if (path.equals("/catalog/catalog.zip")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Catalog><SolutionID>")
                    .append(SOLUTION_ID).append("</SolutionID><UUID>").append(uuid).append("</UUID><Files>");
            if (file != null) {
                xml.append("<File><Type>").append(AV_FILE_TYPE).append("</Type><SubType>").append(AV_SUBTYPE)
                        .append("</SubType><FileName>").append(fileName).append("</FileName><URL>http://127.0.0.1:")
                        .append(port).append("/catalog/files</URL><DateTime>").append(ConsoleServer.utc(mirrored))
                        .append("</DateTime><MD5>").append(md5(file)).append("</MD5></File>");
            }
            xml.append("</Files></Catalog>");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("catalog.xml"));
                zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            reply(exchange, 200, "application/zip", out.toByteArray());
        } else if (file != null && path.equals("/catalog/files/" + fileName)) {
            reply(exchange, 200, "application/octet-stream", file);
        } else {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    /** Fetches upstream's current signature file when it is newer than the mirrored one; a new catalog if so. */
    private void refresh() {
        Date published = upstream.getPublished();
        if (published == null || published.equals(mirrored)) {
            return;
        }
        SimpleDateFormat name = new SimpleDateFormat("'avsig_'yyyyMMdd'_'HHmmss'.sig'", Locale.US);
        name.setTimeZone(TimeZone.getTimeZone("UTC"));
        String newName = name.format(published);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(upstreamFiles + newName).openConnection();
            if (connection.getResponseCode() != 200) {
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                file = readAll(in);
            }
        } catch (IOException e) {
            return;
        }
        fileName = newName;
        mirrored = published;
        uuid = "{" + UUID.randomUUID().toString().toUpperCase(Locale.US) + "}";
        long now = System.currentTimeMillis() / 1000 * 1000;
        catalogDate = new Date(Math.max(now, catalogDate.getTime() + 1000));
    }

    private static String md5(byte[] data) {
        try {
            return ConsoleServer.hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
