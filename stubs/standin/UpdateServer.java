// Stand-in for the update server (signature catalogue and signature files), which is not rebuilt. It speaks what
// updater.CatalogManager / XmlCatalogParser and UpdateManager / utils.SignatureFile / engine.TechEngineLoader read:
//   GET /updates/sfmobile.phtml?idSolucion=<product id>&Version=1&fecha=<yyyyMMdd>&hora=<HHmmss>
//       text: "ErrorCode0000" when fecha+hora name the current catalogue, another "ErrorCode..." on a bad request,
//       else the URL of the current catalogue zip, named sigcat_<id>_<date>_<hour>.zip (the client keeps it as .xml
//       and sends its date and hour back on the next check).
//   GET /updates/sigcat_<id>_<date>_<hour>.zip   a zip of one XML entry: SOLUTION_ID, SIGFILE{FILE_ID 0x20000,
//       SUBTYPE 0, FILENAME, URL, DATE, HOUR, MD5, INTERNAL_ID 0x10000099} (the AV signature file).
//   GET /updates/files/avsig_<date>_<hour>.sig   the AV signature file, built here: header (eof 26, magic 0xBECAFEDA,
//       version 4, date in UTC equal to the catalogue's DATE+HOUR), the sub-signature table with each CRC32, then
//       sub-signature 0x1D000100 (the engine jar that TechEngineLoader.update puts in place of pandaavtech.jar: a jar
//       with only a manifest, like res/raw/pandaavtech, as the detection stand-in comes from the app's class path)
//       and sub-signature 0x1D000200 (the signature list the detection stand-in com.syvetra.avtech reads:
//       "md5;detectionId;name;category;type" a line).
// The signature list is kept in memory; addSignature publishes a new catalogue (a new date) holding it.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer extends LocalServer {

    /** The one instance StandIns starts; tests add signatures through it. */
    public static final UpdateServer INSTANCE = new UpdateServer();

    static final int AV_FILE_ID = 0x20000;
    static final int AV_SUBTYPE = 0;
    static final String AV_INTERNAL_ID = "0x10000099";
    static final int AV_SIG_ID = 0x10000099;
    static final int SUBSIG_ENGINE_JAR = 0x1D000100;
    static final int SUBSIG_SIGNATURE_LIST = 0x1D000200;

    private static final Pattern CATALOG_ZIP = Pattern.compile("/updates/sigcat_(\\d+)_(\\d{8})_(\\d{6})\\.zip");
    private static final Pattern SIGFILE = Pattern.compile("/updates/files/(avsig_\\d{8}_\\d{6}\\.sig)");

    private static class Signature {
        String md5;
        int detectionId;
        String name;
        int category;
        int type;
    }

    private final List<Signature> signatures = new ArrayList<>();
    private Date published;
    private byte[] sigfile;

    public UpdateServer() {
        // The EICAR anti-virus test file, so a fresh stand-in detects something.
        addSignature("44d88612fea8a8f36de82e1278abb02f", "EICAR-Test-File");
    }

    /** Adds a signature (MD5 of a file or APK, detection name); returns its detection id. */
    public int addSignature(String md5, String name) {
        return addSignature(md5, name, 0, 0);
    }

    public synchronized int addSignature(String md5, String name, int category, int type) {
        Signature signature = new Signature();
        signature.md5 = md5.trim().toLowerCase(Locale.US);
        signature.detectionId = signatures.size() + 1;
        signature.name = name;
        signature.category = category;
        signature.type = type;
        signatures.add(signature);
        publish();
        return signature.detectionId;
    }

    /** Date of the current catalogue and signature file (UTC, whole seconds). */
    public synchronized Date getPublished() {
        return published;
    }

    /** A new catalogue: dated now, and always later than the one before, as the client compares by date. */
    private void publish() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        published = new Date((published != null && now <= published.getTime()) ? published.getTime() + 1000 : now);
        sigfile = null;
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "GET only");
            return;
        }
        String date = format("yyyyMMdd");
        String hour = format("HHmmss");
        Matcher zip = CATALOG_ZIP.matcher(path);
        Matcher sig = SIGFILE.matcher(path);

        if (path.equals("/updates/sfmobile.phtml")) {
            String solutionId = param(query, "idSolucion");
            if (solutionId == null || !solutionId.matches("\\d+")) {
                reply(exchange, 200, "text/plain", "ErrorCode0001");
            } else if ((date + hour).equals(param(query, "fecha") + param(query, "hora"))) {
                reply(exchange, 200, "text/plain", "ErrorCode0000");
            } else {
                reply(exchange, 200, "text/plain",
                        base(exchange) + "/updates/sigcat_" + solutionId + "_" + date + "_" + hour + ".zip");
            }
        } else if (zip.matches() && zip.group(2).equals(date) && zip.group(3).equals(hour)) {
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<CATALOG>\n"
                    + "  <SOLUTION_ID>" + zip.group(1) + "</SOLUTION_ID>\n"
                    + "  <SIGFILE>\n"
                    + "    <FILE_ID>" + AV_FILE_ID + "</FILE_ID>\n"
                    + "    <SUBTYPE>" + AV_SUBTYPE + "</SUBTYPE>\n"
                    + "    <FILENAME>" + sigfileName() + "</FILENAME>\n"
                    + "    <URL>" + base(exchange) + "/updates/files</URL>\n"
                    + "    <DATE>" + date + "</DATE>\n"
                    + "    <HOUR>" + hour + "</HOUR>\n"
                    + "    <MD5>" + hex(md5(sigfile())) + "</MD5>\n"
                    + "    <INTERNAL_ID>" + AV_INTERNAL_ID + "</INTERNAL_ID>\n"
                    + "  </SIGFILE>\n"
                    + "</CATALOG>\n";
            String entryName = path.substring(path.lastIndexOf('/') + 1).replace(".zip", ".xml");
            reply(exchange, 200, "application/zip", zip(entryName, xml.getBytes(StandardCharsets.UTF_8)));
        } else if (sig.matches() && sig.group(1).equals(sigfileName())) {
            reply(exchange, 200, "application/octet-stream", sigfile());
        } else {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    private String sigfileName() {
        return "avsig_" + format("yyyyMMdd") + "_" + format("HHmmss") + ".sig";
    }

    /** The AV signature file of the current catalogue, in the layout SignatureFile reads (little-endian). */
    private byte[] sigfile() throws IOException {
        if (sigfile != null) {
            return sigfile;
        }
        StringBuilder list = new StringBuilder();
        for (Signature s : signatures) {
            list.append(s.md5).append(';').append(s.detectionId).append(';').append(s.name)
                    .append(';').append(s.category).append(';').append(s.type).append('\n');
        }
        int[] magics = {SUBSIG_ENGINE_JAR, SUBSIG_SIGNATURE_LIST};
        byte[][] contents = {engineJar(), list.toString().getBytes(StandardCharsets.UTF_8)};

        int headerSize = 80 + 67 + 75 + 4 + 41 * magics.length;
        int size = headerSize;
        for (byte[] content : contents) {
            size += content.length;
        }
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        utc.setTime(published);

        byte[] banner = new byte[80];
        java.util.Arrays.fill(banner, (byte) ' ');
        byte[] text = "Local stand-in AV signature file".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, banner, 0, text.length);
        out.put(banner);
        out.put((byte) 26);                                 // eof
        out.putInt(0xBECAFEDA);                             // magic
        out.put((byte) 4).put((byte) 0);                    // version, subVersion
        out.putInt(size);                                   // pavsigSize
        out.putShort((short) headerSize);                   // pavsigHeaderSize
        out.putInt(crc(contents));                          // crc (of all sub-signature data; the client reads, not checks it)
        out.putInt(signatures.size());                      // virusCount
        out.putShort((short) utc.get(Calendar.YEAR));
        out.put((byte) utc.get(Calendar.DAY_OF_MONTH));
        out.put((byte) (utc.get(Calendar.MONTH) + 1));
        out.put((byte) utc.get(Calendar.HOUR_OF_DAY));
        out.put((byte) utc.get(Calendar.MINUTE));
        out.put((byte) utc.get(Calendar.SECOND));
        out.put((byte) 0);                                  // centisecond
        out.putInt(0);                                      // reserved
        out.putShort((short) 0);                            // updateVersion
        out.putInt(0);                                      // crcUpdate
        out.putShort((short) 0);                            // contentType
        out.put((byte) 0);                                  // encrypted
        out.putShort((short) signatures.size());            // recordCount
        out.put((byte) 1);                                  // masterUpdate
        out.putShort((short) 4);                            // pavsigVersion
        out.putInt(AV_SIG_ID);                              // sigId
        out.putInt(1).putInt(0).putInt(0).putInt(signatures.size()); // major, minor, release, build
        out.put(new byte[75]);                              // tail
        out.putShort((short) magics.length).putShort((short) magics.length);
        int offset = headerSize;
        for (int i = 0; i < magics.length; i++) {
            out.putInt(magics[i]).putInt(offset).putInt(contents[i].length).putInt(crc(contents[i]));
            out.put((byte) 0).put((byte) 0);                // compressed, encrypted (not XORed)
            out.putShort((short) 1);                        // apvirVersion
            out.put(new byte[21]);                          // padding
            offset += contents[i].length;
        }
        for (byte[] content : contents) {
            out.put(content);
        }
        sigfile = out.array();
        return sigfile;
    }

    /** A jar holding only a manifest: what the copy and DexClassLoader steps of TechEngineLoader accept. */
    static byte[] engineJar() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new JarOutputStream(bytes, manifest).close();
        return bytes.toByteArray();
    }

    private static byte[] zip(String entryName, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static int crc(byte[]... parts) {
        CRC32 crc = new CRC32();
        for (byte[] part : parts) {
            crc.update(part, 0, part.length);
        }
        return (int) crc.getValue();
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private String format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(published);
    }

    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
