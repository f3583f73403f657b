// Stand-in for the management cloud that com.syvetra.aether talks to (port 18095; reached through the integration
// file's SCHEME, HOSTNAMECOMMUNICATIONS and PATHPREFIX, so there is no factory setting for it). The client is
// aether.ServiceBroker with the Request classes AccessRequest, DeviceRegistration, ConfigMessage, BindMessage,
// StatusReport, SecurityEventReport, Software/HardwareInventoryReport, AetherEventReport, TaskMessage,
// MessageRequest and UpdateMessage; URLs are Scheme://Hostname + Path from aether.CommsManager, where only Access,
// Register, Config and Bind have default paths and the Core feature's "Communications" container of the Config
// reply gives the others (built here from METHODS, so they point at this stand-in):
//   GET  {prefix}/sites/{site}/access                       -> {AuthorizationId, Secret}
//   POST {prefix}/sites/{site}/devices                      Register -> {DeviceId} (same MachineInfo.Uuid, same id)
//   PUT  {prefix}/sites/{site}/devices/{dev}?reason=N       RegisterUpdate -> {DeviceId}
//   POST {prefix}/sites/{site}/devices/{dev}/configlic/status   [{Feature, Contents:[{ContentName, ContentTag}]}]
//        -> {LicenseInfo:{LicenseToken: HS256 JWT {exp, Features[]}, key MD5(jwtdata + DeviceId)},
//            FeatureContents:[{Feature, Contents:[{ContentName, ContentTag, Content:[{Name, Value, ValueType, Type}]}]}]}
//        (only the containers whose tag the client does not hold: Core/Communications, Core/GroupConfig value "200").
//        The licence always refuses: the token grants no features and is expired (exp 0), so no licensed
//        feature's container (Security, Antitheft) is ever sent.
//   PUT  .../devices/{dev}/bind                             {NotificationProvider, RecipientId} -> {}
//   POST .../devices/{dev}/status                           (zipped) status -> {}
//   POST .../devices/{dev}/features/{feature}/data/{stream} (zipped) Security/Events, *Inventory/Data -> {ReceivedLength}
//   POST .../devices/{dev}/features/{feature}/events/{stream} (zipped) Security/TaskStatus -> {}
//   POST .../devices/{dev}/tasks                            [{Feature, TaskId, ETag}] -> [{Feature, Tasks:[TaskInfo]}]
//   GET  .../devices/{dev}/actions   If-None-Match          -> 304 | [{Feature:"Core", Etag, Actions:[...]}]
//   GET  {prefix}/sites/{site}/catalog/{apiVersion}  If-None-Match -> 304 | catalogue JSON + ETag header (the
//        signature file of the update server stand-in, UpdateServer, at its own URL)
//   GET  /integration/{site}                                 the site's integration file (no signature)
// Every signed request carries "Authorization: PWS <token> : Base64(HMAC-SHA1(key, VERB\nContent-MD5\nContent-Type\n
// x-panda-date\npath?query))" (com.syvetra.utils.DigestHeaderBuilder), Content-MD5 (when there is a body),
// x-panda-date (Unix seconds), x-panda-messageId (a UUID, used once) and x-panda-messageDate (ISO UTC with millis).
// Access is signed with the site's initial token and key "<init secret>-<site id>", everything else with the
// AuthorizationId/Secret that Access handed out. A date more than 15 minutes off the server clock gets
// 403 {"Code":"ExpiredTimestampException","ServerTime":"<secs>"}, with which the client retries.
// Zipped bodies (Content-Type application/octect-stream, as the client spells it) are a zip of one entry "content".
// State is kept in memory: sites (the console's side: schedule periods and update policy), devices, what they
// send, and the tasks and actions a test queues for them. No site holds a licence. Pushes the console would send through FCM are kept per bound device
// (takePushes) for a test to hand to FireBaseNotificationsService (data "message", from SENDER_ID).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ManagementCloudServer extends LocalServer {

    /** The one StandIns.startAll() starts. */
    public static final ManagementCloudServer INSTANCE =
            new ManagementCloudServer(UpdateServer.INSTANCE, "http://127.0.0.1:18089/updates/files/");

    // The values res/raw/factory_settings.xml gives com.syvetra.aether.integrationfileprocessdata (AES password of
    // the integration file), .integrationfileinit (its PBKDF2 salt), .jwtdata (first half of the licence token's
    // HMAC key material) and .gcmsenderid (the FCM sender the console pushes from). Made for the project.
    public static final String INTEGRATION_FILE_PASSWORD = "syvetra-aether-local-file-key";
    public static final String INTEGRATION_FILE_SALT = "syvetra-aether-local-salt";
    public static final String JWT_DATA = "syvetra-aether-local-jwt";
    public static final String SENDER_ID = "180950000001";

    public static final String PATH_PREFIX = "/api/v1";
    /** The API version the client puts into the catalogue path (CommsManager.API_VERSION). */
    public static final String CATALOG_API_VERSION = "2";
    public static final long TIMESTAMP_WINDOW_SECONDS = 15 * 60;
    /** The catalogue's solution: the product id of the factory settings (com.syvetra.pandaav.productid). */
    static final int SOLUTION_ID = 4051;

    /** Feature names as the client's AetherFeature spells them. */
    public static final String CORE = "Core";
    public static final String SECURITY = "Security";
    public static final String ANTITHEFT = "Antitheft";
    public static final String SOFTWARE_INVENTORY = "SoftwareInventory";
    public static final String HARDWARE_INVENTORY = "HardwareInventory";
    public static final String ADAPTIVE_DEFENSE = "AdaptiveDefense";

    /** Schedule types and delivery reasons as aether.tasks.ScheduleInfo.ScheduleType / TaskInfo.DeliveryReason. */
    public static final int SCHEDULE_NOW = 1, SCHEDULE_ONCE = 2, SCHEDULE_RECURRING = 3;
    static final int REASON_CREATE = 1, REASON_UPDATE = 2, REASON_DELETE = 3, REASON_CANCEL = 4;
    /** ActionInfo.ActionType the client runs (open a support ticket). */
    public static final int ACTION_SUPPORT = 3;

    private static final String PREFIX_PH = "%Communications.Defaults.PathPrefix%";
    private static final String SITE_PH = "%Register.Register.SiteId%";
    private static final String DEVICE_PH = "%Register.Register.DeviceId%";
    private static final String DEVICE_PATH = PREFIX_PH + "/sites/" + SITE_PH + "/devices/" + DEVICE_PH;

    /** Communications.Method_X Verb and Path this cloud hands out in the Core/Communications container. */
    static final String[][] METHODS = {
            {"Status", "POST", DEVICE_PATH + "/status"},
            {"Feature_SendData", "POST", DEVICE_PATH + "/features/{featureId}/data/{streamId}"},
            {"Feature_SendEvent", "POST", DEVICE_PATH + "/features/{featureId}/events/{streamId}"},
            {"Task", "POST", DEVICE_PATH + "/tasks"},
            {"Action", "GET", DEVICE_PATH + "/actions"},
            {"Update", "GET", PREFIX_PH + "/sites/" + SITE_PH + "/catalog/{knowledgeID}"},
            {"RegisterUpdate", "PUT", DEVICE_PATH},
    };

    private static final String ZIP_TYPE = "application/octect-stream";
    private static final String JSON_TYPE = "application/json";

    private static final Pattern AUTHORIZATION = Pattern.compile("^PWS (\\S+) : (\\S+)$");
    private static final Pattern SITE_ROUTE = Pattern.compile("^" + PATH_PREFIX + "/sites/([^/]+)(/.*)?$");
    private static final Pattern DEVICE_ROUTE = Pattern.compile("^/devices/([^/]+)(/.*)?$");
    private static final Pattern FEATURE_ROUTE = Pattern.compile("^/features/([^/]+)/(data|events)/([^/]+)$");
    private static final Pattern UUID_TEXT = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /** A customer's site in the console. */
    public static class Site {
        public final String id;
        public final String initToken;
        public final String initSecret;
        public final String groupId;
        /** GroupConfig "200" periods in minutes, by the PolicyConfig section names. */
        final Map<String, Long> periods = new LinkedHashMap<>();
        boolean autoUpdate = true;
        boolean updateOnlyWifi = false;
        final Map<String, Device> devices = new LinkedHashMap<>();

        Site(String id, String initToken, String initSecret, String groupId) {
            this.id = id;
            this.initToken = initToken;
            this.initSecret = initSecret;
            this.groupId = groupId;
            for (String name : new String[]{"CheckPolicies", "State", "Report", "Update", "Scheduler",
                    "SoftwareInventory", "HardwareInventory", "Tasks", "Actions"}) {
                periods.put(name, 60L);
            }
            periods.put("Scheduler", 15L);
            periods.put("SoftwareInventory", 1440L);
            periods.put("HardwareInventory", 1440L);
        }
    }

    /** A device registered in a site, with what it sent. */
    public static class Device {
        public final String id;
        public final String siteId;
        JsonObject registration;
        int lastRegisterReason;
        String recipientId;
        final List<JsonObject> statuses = new ArrayList<>();
        /** Bodies of SendData/SendEvent by "feature/data|events/stream", in arrival order. */
        final Map<String, List<JsonObject>> uploads = new LinkedHashMap<>();
        final Map<String, Task> tasks = new LinkedHashMap<>();
        final List<JsonObject> pendingActions = new ArrayList<>();
        int actionsVersion;
        final List<String> pushes = new ArrayList<>();

        Device(String id, String siteId) {
            this.id = id;
            this.siteId = siteId;
        }
    }

    /** A scheduled task (scan) of a device. */
    static class Task {
        String feature;
        String id;
        String etag;
        boolean cancelled;
        JsonObject scheduleInfo;
        int lastJobStatus = -1;
    }

    private static class Credential {
        final String siteId;
        final String secret;

        Credential(String siteId, String secret) {
            this.siteId = siteId;
            this.secret = secret;
        }
    }

    private final UpdateServer upstream;
    private final String upstreamFiles;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Site> sites = new LinkedHashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Credential> credentials = new HashMap<>();
    private final Set<String> messageIds = new HashSet<>();
    private int port = 18095;
    private long clockOffsetSeconds;
    private String jwtData = JWT_DATA;
    private Date catalogPublished;
    private String catalogJson;
    private String catalogEtag;

    public ManagementCloudServer(UpdateServer upstream, String upstreamFiles) {
        this.upstream = upstream;
        this.upstreamFiles = upstreamFiles;
    }

    @Override
    public synchronized void start(int port) throws IOException {
        this.port = port;
        super.start(port);
    }

    // ---------------------------------------------------------------- the console's side, for tests

    /** A new site with fresh ids and initial credentials (what an integration file carries). */
    public synchronized Site createSite() {
        Site site = new Site(UUID.randomUUID().toString(), UUID.randomUUID().toString(), randomSecret(),
                UUID.randomUUID().toString());
        sites.put(site.id, site);
        return site;
    }

    public synchronized Site site(String siteId) {
        return sites.get(siteId);
    }

    public synchronized Device device(String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized List<Device> devices(String siteId) {
        Site site = sites.get(siteId);
        return site == null ? new ArrayList<>() : new ArrayList<>(site.devices.values());
    }

    /** A GroupConfig period in minutes, by PolicyConfig section: CheckPolicies, State, Report, Update, Scheduler, ... */
    public synchronized void setPeriod(String siteId, String section, long minutes) {
        Site site = requireSite(siteId);
        if (!site.periods.containsKey(section)) throw new IllegalArgumentException(section);
        site.periods.put(section, minutes);
        pushToSite(site, "CheckConfig", "{\"Force\":false}");
    }

    public synchronized void setUpdatePolicy(String siteId, boolean autoUpdate, boolean onlyWithWifi) {
        Site site = requireSite(siteId);
        site.autoUpdate = autoUpdate;
        site.updateOnlyWifi = onlyWithWifi;
        pushToSite(site, "CheckConfig", "{\"Force\":false}");
    }

    /** Shifts this server's clock (to exercise the client's ExpiredTimestampException retry). */
    public synchronized void setClockOffsetSeconds(long offset) {
        clockOffsetSeconds = offset;
    }

    /** The jwtdata the licence token is keyed with, if a test gives the client another one. */
    public synchronized void setJwtData(String jwtData) {
        this.jwtData = jwtData;
    }

    /**
     * Queues a scan task for the device: type SCHEDULE_NOW / ONCE / RECURRING, startTime "yyyy-MM-ddTHH:mm:ssZ"
     * (null for Now), every in seconds (Recurring). Returns the task id; the device gets a CheckScheduledTasks push.
     */
    public synchronized String queueTask(String deviceId, int type, String startTime, int everySeconds,
                                         boolean isLocalTime, int executionTimeout, int executionWindowExpiration) {
        Device device = requireDevice(deviceId);
        Task task = new Task();
        task.feature = SECURITY;
        task.id = UUID.randomUUID().toString();
        task.etag = newEtag();
        task.scheduleInfo = scheduleInfo(type, startTime, everySeconds, isLocalTime, executionTimeout,
                executionWindowExpiration);
        device.tasks.put(task.id, task);
        push(device, "CheckScheduledTasks", "{\"Force\":false}");
        return task.id;
    }

    /** Changes a task's schedule (delivered with reason Update). */
    public synchronized void updateTask(String deviceId, String taskId, int type, String startTime, int everySeconds,
                                        boolean isLocalTime, int executionTimeout, int executionWindowExpiration) {
        Task task = requireTask(deviceId, taskId);
        task.scheduleInfo = scheduleInfo(type, startTime, everySeconds, isLocalTime, executionTimeout,
                executionWindowExpiration);
        task.etag = newEtag();
        push(requireDevice(deviceId), "CheckScheduledTasks", "{\"Force\":false}");
    }

    /** Cancels a task (delivered with reason Cancel; the client keeps it and unschedules the scan). */
    public synchronized void cancelTask(String deviceId, String taskId) {
        Task task = requireTask(deviceId, taskId);
        task.cancelled = true;
        task.etag = newEtag();
        push(requireDevice(deviceId), "CheckScheduledTasks", "{\"Force\":false}");
    }

    /** Deletes a task (delivered with reason Delete to a device that holds it). */
    public synchronized void deleteTask(String deviceId, String taskId) {
        requireTask(deviceId, taskId);
        requireDevice(deviceId).tasks.remove(taskId);
        push(requireDevice(deviceId), "CheckScheduledTasks", "{\"Force\":false}");
    }

    /** The last TaskStatus code (JobStatus) the device reported for a task, -1 if none. */
    public synchronized int taskJobStatus(String deviceId, String taskId) {
        return requireTask(deviceId, taskId).lastJobStatus;
    }

    /**
     * Queues a user action (feature Core) for the device: actionType and its ActionDescriptor JSON; the client
     * runs type ACTION_SUPPORT. It stays pending until delivered or its window (seconds) has passed.
     */
    public synchronized String queueAction(String deviceId, int actionType, String descriptorJson,
                                           long executionWindowSeconds) {
        Device device = requireDevice(deviceId);
        JsonObject action = new JsonObject();
        action.addProperty("ActionType", actionType);
        action.add("ActionDescriptor", JsonParser.parseString(descriptorJson));
        JsonObject entry = new JsonObject();
        String id = UUID.randomUUID().toString();
        entry.addProperty("ActionId", id);
        entry.addProperty("CreatedTime", isoDate(new Date(now() * 1000L)));
        entry.addProperty("Action", action.toString());
        entry.addProperty("ExecutionWindowExpiration", executionWindowSeconds);
        device.pendingActions.add(entry);
        device.actionsVersion++;
        push(device, "CheckActions", "{\"Force\":false}");
        return id;
    }

    /** A support-ticket action (type 3) with the descriptor fields UserActionsManager reads. */
    public synchronized String queueSupportAction(String deviceId, String issueDescription, String contactEmail,
                                                  String customerId, String globalCustomerId,
                                                  String nationalOrganizationId) {
        JsonObject descriptor = new JsonObject();
        descriptor.addProperty("DeviceId", deviceId);
        descriptor.addProperty("IssueDescription", issueDescription);
        descriptor.addProperty("ContactEmail", contactEmail);
        descriptor.addProperty("CustomerId", customerId);
        descriptor.addProperty("GlobalCustomerId", globalCustomerId);
        descriptor.addProperty("NationalOrganizationId", nationalOrganizationId);
        return queueAction(deviceId, ACTION_SUPPORT, descriptor.toString(), 24 * 60 * 60);
    }

    /** Queues a push for a bound device: {"Actions":{name: argumentsJson}} (e.g. "StatusSend", "{\"Force\":true}"). */
    public synchronized void push(String deviceId, String name, String argumentsJson) {
        push(requireDevice(deviceId), name, argumentsJson);
    }

    /** The pushes (data field "message") queued for the device since the last call. */
    public synchronized List<String> takePushes(String deviceId) {
        Device device = requireDevice(deviceId);
        List<String> result = new ArrayList<>(device.pushes);
        device.pushes.clear();
        return result;
    }

    public synchronized JsonObject registration(String deviceId) {
        JsonObject registration = requireDevice(deviceId).registration;
        return registration == null ? null : registration.deepCopy();
    }

    public synchronized int lastRegisterReason(String deviceId) {
        return requireDevice(deviceId).lastRegisterReason;
    }

    /** The FCM token the device bound with (Bind RecipientId), or null. */
    public synchronized String recipientId(String deviceId) {
        return requireDevice(deviceId).recipientId;
    }

    public synchronized List<JsonObject> statuses(String deviceId) {
        return copies(requireDevice(deviceId).statuses);
    }

    /** Bodies sent to Feature_SendData ("data") or Feature_SendEvent ("events"), e.g. ("Security","events","TaskStatus"). */
    public synchronized List<JsonObject> uploads(String deviceId, String feature, String kind, String stream) {
        List<JsonObject> list = requireDevice(deviceId).uploads.get(feature + "/" + kind + "/" + stream);
        return list == null ? new ArrayList<>() : copies(list);
    }

    /** Every security event (Security/Events entries) the device sent, in order. */
    public synchronized List<JsonObject> securityEvents(String deviceId) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject body : uploads(deviceId, SECURITY, "data", "Events")) {
            if (body.has("Events") && body.get("Events").isJsonArray()) {
                for (JsonElement event : body.getAsJsonArray("Events")) {
                    events.add(event.getAsJsonObject());
                }
            }
        }
        return events;
    }

    // ---------------------------------------------------------------- integration file

    /** The IntegrationConfig JSON that aether.IntegrationFileManager imports, pointing the client here. */
    public synchronized String integrationJson(Site site) {
        JsonObject json = new JsonObject();
        json.addProperty("SITEID", site.id);
        json.addProperty("AUTHORIZATIONID", site.initToken);
        json.addProperty("SECRET", site.initSecret);
        json.addProperty("SCHEME", "http");
        json.addProperty("HOSTNAMECOMMUNICATIONS", "127.0.0.1:" + port);
        json.addProperty("PATHPREFIX", PATH_PREFIX);
        json.addProperty("GROUPID", site.groupId);
        return json.toString();
    }

    /** Where the site's encrypted integration file is served (IntegrationFileManager.handleLink downloads it). */
    public synchronized String integrationFileUrl(Site site) {
        return "http://127.0.0.1:" + port + "/integration/" + site.id;
    }

    /**
     * The integration file as the client decrypts it (Crypto.decryptAESwithSalt(bytes, password, salt bytes,
     * 1000, 384)): AES/CBC/PKCS5Padding over the UTF-8 JSON, key and IV the first 256 and next 128 bits of
     * PBKDF2WithHmacSHA1(password, salt, 1000 iterations). The raw cipher bytes are the file.
     */
    public static byte[] encryptIntegrationFile(String json, String password, String salt) {
        try {
            byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                            1000, 384)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(derived, 0, 32), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(derived, 32, 48)));
            return cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The site's integration file encrypted with the factory-setting password and salt. */
    public byte[] integrationFile(Site site) {
        return encryptIntegrationFile(integrationJson(site), INTEGRATION_FILE_PASSWORD, INTEGRATION_FILE_SALT);
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        String verb = exchange.getRequestMethod();
        if (path.startsWith("/integration/")) {
            Site site = sites.get(path.substring("/integration/".length()));
            if (!"GET".equals(verb)) {
                error(exchange, 405, "MethodNotAllowed", "GET only");
            } else if (site == null) {
                error(exchange, 404, "SiteNotFoundException", "No such site");
            } else {
                reply(exchange, 200, "application/octet-stream", integrationFile(site));
            }
            return;
        }
        Matcher siteRoute = SITE_ROUTE.matcher(path);
        if (!siteRoute.matches()) {
            error(exchange, 404, "ResourceNotFoundException", "Not found");
            return;
        }
        Site site = sites.get(siteRoute.group(1));
        if (site == null) {
            error(exchange, 404, "SiteNotFoundException", "No such site");
            return;
        }
        String rest = siteRoute.group(2) == null ? "" : siteRoute.group(2);

        if (rest.equals("/access")) {
            if (expect(exchange, verb, "GET") && authenticate(exchange, site, true, body)) {
                String token = UUID.randomUUID().toString();
                String secret = randomSecret();
                credentials.put(token, new Credential(site.id, secret));
                JsonObject reply = new JsonObject();
                reply.addProperty("AuthorizationId", token);
                reply.addProperty("Secret", secret);
                json(exchange, 200, reply);
            }
            return;
        }
        if (rest.startsWith("/catalog/")) {
            if (expect(exchange, verb, "GET") && authenticate(exchange, site, false, body)) {
                catalog(exchange, rest.substring("/catalog/".length()));
            }
            return;
        }
        if (rest.equals("/devices")) {
            if (expect(exchange, verb, "POST") && authenticate(exchange, site, false, body)) {
                JsonObject request = jsonBody(exchange, body);
                if (request != null) {
                    register(exchange, site, request);
                }
            }
            return;
        }
        Matcher deviceRoute = DEVICE_ROUTE.matcher(rest);
        if (!deviceRoute.matches()) {
            error(exchange, 404, "ResourceNotFoundException", "Not found");
            return;
        }
        Device device = site.devices.get(deviceRoute.group(1));
        if (device == null) {
            error(exchange, 404, "DeviceNotFoundException", "No such device");
            return;
        }
        String call = deviceRoute.group(2) == null ? "" : deviceRoute.group(2);
        Matcher feature = FEATURE_ROUTE.matcher(call);
        String wanted = call.isEmpty() || call.equals("/bind") ? "PUT" : call.equals("/actions") ? "GET" : "POST";
        if (!call.isEmpty() && !call.equals("/bind") && !call.equals("/actions") && !call.equals("/status")
                && !call.equals("/tasks") && !call.equals("/configlic/status") && !feature.matches()) {
            error(exchange, 404, "ResourceNotFoundException", "Not found");
            return;
        }
        if (!expect(exchange, verb, wanted) || !authenticate(exchange, site, false, body)) {
            return;
        }
        if (call.equals("/actions")) {
            actions(exchange, device);
            return;
        }
        JsonElement request = jsonElement(exchange, body);
        if (request == null) {
            return;
        }
        if (call.isEmpty()) {
            registerUpdate(exchange, device, request, query);
        } else if (call.equals("/configlic/status")) {
            config(exchange, site, device, request);
        } else if (call.equals("/bind")) {
            bind(exchange, device, request);
        } else if (call.equals("/status")) {
            if (!request.isJsonObject() || !device.id.equals(string(request.getAsJsonObject(), "DeviceId"))) {
                error(exchange, 400, "InvalidRequestException", "DeviceId does not match");
                return;
            }
            device.statuses.add(request.getAsJsonObject());
            json(exchange, 200, new JsonObject());
        } else if (call.equals("/tasks")) {
            tasks(exchange, device, request);
        } else {
            upload(exchange, device, feature.group(1), feature.group(2), feature.group(3), request, body);
        }
    }

    private void register(HttpExchange exchange, Site site, JsonObject request) throws IOException {
        JsonObject machine = request.has("MachineInfo") && request.get("MachineInfo").isJsonObject()
                ? request.getAsJsonObject("MachineInfo") : null;
        String uuid = machine == null ? null : string(machine, "Uuid");
        if (uuid == null || uuid.isEmpty()) {
            error(exchange, 400, "InvalidRequestException", "MachineInfo.Uuid missing");
            return;
        }
        Device device = null;
        for (Device known : site.devices.values()) {
            JsonObject knownMachine = known.registration.getAsJsonObject("MachineInfo");
            if (uuid.equals(string(knownMachine, "Uuid"))) {
                device = known;
            }
        }
        if (device == null) {
            device = new Device(UUID.randomUUID().toString(), site.id);
            site.devices.put(device.id, device);
            devices.put(device.id, device);
        }
        device.registration = request;
        device.lastRegisterReason = 0;
        JsonObject reply = new JsonObject();
        reply.addProperty("DeviceId", device.id);
        json(exchange, 200, reply);
    }

    private void registerUpdate(HttpExchange exchange, Device device, JsonElement request, String query)
            throws IOException {
        String reason = param(query, "reason");
        if (!request.isJsonObject() || reason == null || !reason.matches("\\d+")) {
            error(exchange, 400, "InvalidRequestException", "Registration body and reason expected");
            return;
        }
        device.registration = request.getAsJsonObject();
        device.lastRegisterReason = Integer.parseInt(reason);
        JsonObject reply = new JsonObject();
        reply.addProperty("DeviceId", device.id);
        json(exchange, 200, reply);
    }

    private void bind(HttpExchange exchange, Device device, JsonElement request) throws IOException {
        String recipient = request.isJsonObject() ? string(request.getAsJsonObject(), "RecipientId") : null;
        if (recipient == null || recipient.isEmpty()) {
            error(exchange, 400, "InvalidRequestException", "RecipientId missing");
            return;
        }
        device.recipientId = recipient;
        json(exchange, 200, new JsonObject());
    }

    /** Config/licence: the licence token, and the containers whose tag differs from the one the client holds. */
    private void config(HttpExchange exchange, Site site, Device device, JsonElement request) throws IOException {
        if (!request.isJsonArray()) {
            error(exchange, 400, "InvalidRequestException", "Array of features expected");
            return;
        }
        Map<String, String> held = new HashMap<>();
        for (JsonElement feature : request.getAsJsonArray()) {
            JsonObject f = feature.getAsJsonObject();
            if (f.has("Contents") && f.get("Contents").isJsonArray()) {
                for (JsonElement content : f.getAsJsonArray("Contents")) {
                    JsonObject c = content.getAsJsonObject();
                    held.put(string(f, "Feature") + "/" + string(c, "ContentName"), string(c, "ContentTag"));
                }
            }
        }
        JsonArray communications = new JsonArray();
        for (String[] method : METHODS) {
            communications.add(value("Communications.Method_" + method[0] + ".Verb", method[1]));
            communications.add(value("Communications.Method_" + method[0] + ".Path", method[2]));
        }
        JsonObject policy = new JsonObject();
        for (Map.Entry<String, Long> period : site.periods.entrySet()) {
            JsonObject section = new JsonObject();
            section.addProperty("Periodicity", period.getValue());
            if (period.getKey().equals("Update")) {
                JsonObject updateConfig = new JsonObject();
                updateConfig.addProperty("Active", site.autoUpdate);
                updateConfig.addProperty("OnlyWithWiFi", site.updateOnlyWifi);
                section.add("Config", updateConfig);
            }
            policy.add(period.getKey(), section);
        }
        JsonArray groupConfig = new JsonArray();
        groupConfig.add(value("200", policy.toString()));

        JsonArray featureContents = new JsonArray();
        addFeature(featureContents, held, CORE, new String[]{"Communications", "GroupConfig"},
                new JsonArray[]{communications, groupConfig});

        JsonObject licenceInfo = new JsonObject();
        licenceInfo.addProperty("LicenseToken", licenceToken(device));
        JsonObject reply = new JsonObject();
        reply.add("LicenseInfo", licenceInfo);
        reply.add("FeatureContents", featureContents);
        json(exchange, 200, reply);
    }

    /** HS256 JWT {exp, Features}, keyed as utils.JsonWebToken checks it: MD5(jwtdata + DeviceId); always refusing. */
    private String licenceToken(Device device) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject payload = new JsonObject();
        payload.addProperty("exp", 0L);
        payload.add("Features", new JsonArray());
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String signed = url.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(md5((jwtData + device.id).getBytes(StandardCharsets.UTF_8)), "HmacSHA256"));
            return signed + "." + url.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFeature(JsonArray featureContents, Map<String, String> held, String feature,
                                   String[] names, JsonArray[] values) {
        JsonArray contents = new JsonArray();
        for (int i = 0; i < names.length; i++) {
            String tag = hex(md5(values[i].toString().getBytes(StandardCharsets.UTF_8)));
            if (tag.equals(held.get(feature + "/" + names[i]))) continue;
            JsonObject container = new JsonObject();
            container.addProperty("ContentName", names[i]);
            container.addProperty("ContentTag", tag);
            container.add("Content", values[i]);
            contents.add(container);
        }
        if (contents.size() > 0) {
            JsonObject entry = new JsonObject();
            entry.addProperty("Feature", feature);
            entry.add("Contents", contents);
            featureContents.add(entry);
        }
    }

    private static JsonObject value(String name, String value) {
        JsonObject v = new JsonObject();
        v.addProperty("Name", name);
        v.addProperty("Value", value);
        v.addProperty("ValueType", "String");
        v.addProperty("Type", 1);
        return v;
    }

    private void upload(HttpExchange exchange, Device device, String feature, String kind, String stream,
                        JsonElement request, byte[] body) throws IOException {
        if (!request.isJsonObject()) {
            error(exchange, 400, "InvalidRequestException", "Object expected");
            return;
        }
        JsonObject object = request.getAsJsonObject();
        String key = feature + "/" + kind + "/" + stream;
        device.uploads.computeIfAbsent(key, k -> new ArrayList<>()).add(object);
        JsonObject reply = new JsonObject();
        if (kind.equals("events")) {
            if (object.has("Events") && object.get("Events").isJsonArray()) {
                for (JsonElement event : object.getAsJsonArray("Events")) {
                    JsonObject execution = event.getAsJsonObject().getAsJsonObject("TaskExecution");
                    Task task = execution == null ? null : device.tasks.get(string(execution, "TaskId"));
                    if (task != null && execution.has("JobStatus")) {
                        task.lastJobStatus = execution.get("JobStatus").getAsInt();
                    }
                }
            }
        } else {
            reply.addProperty("ReceivedLength", unzippedLength(exchange, body));
        }
        json(exchange, 200, reply);
    }

    /** Tasks: what the device lacks or holds in another version (Create/Update/Cancel), and Delete for the rest. */
    private void tasks(HttpExchange exchange, Device device, JsonElement request) throws IOException {
        if (!request.isJsonArray()) {
            error(exchange, 400, "InvalidRequestException", "Array of task references expected");
            return;
        }
        Map<String, JsonObject> held = new LinkedHashMap<>();
        for (JsonElement reference : request.getAsJsonArray()) {
            JsonObject r = reference.getAsJsonObject();
            held.put(string(r, "TaskId"), r);
        }
        Map<String, JsonArray> byFeature = new LinkedHashMap<>();
        for (Task task : device.tasks.values()) {
            JsonObject reference = held.get(task.id);
            if (reference != null && task.etag.equals(string(reference, "ETag"))) continue;
            if (reference == null && task.cancelled) continue;
            int reason = task.cancelled ? REASON_CANCEL : reference == null ? REASON_CREATE : REASON_UPDATE;
            JsonObject info = new JsonObject();
            info.addProperty("TaskId", task.id);
            info.addProperty("ETag", task.etag);
            info.addProperty("Enabled", !task.cancelled);
            info.addProperty("Reason", reason);
            JsonObject schedule = new JsonObject();
            schedule.add("ScheduleInfo", task.scheduleInfo.deepCopy());
            info.add("Schedule", schedule);
            byFeature.computeIfAbsent(task.feature, f -> new JsonArray()).add(info);
        }
        for (Map.Entry<String, JsonObject> reference : held.entrySet()) {
            if (reference.getKey() == null || device.tasks.containsKey(reference.getKey())) continue;
            JsonObject info = new JsonObject();
            info.addProperty("TaskId", reference.getKey());
            info.addProperty("ETag", string(reference.getValue(), "ETag"));
            info.addProperty("Reason", REASON_DELETE);
            String feature = string(reference.getValue(), "Feature");
            byFeature.computeIfAbsent(feature == null ? SECURITY : feature, f -> new JsonArray()).add(info);
        }
        JsonArray reply = new JsonArray();
        for (Map.Entry<String, JsonArray> feature : byFeature.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("Feature", feature.getKey());
            entry.add("Tasks", feature.getValue());
            reply.add(entry);
        }
        json(exchange, 200, reply);
    }

    /** User actions: 304 when the client's etag names the current set; else the pending ones, then delivered. */
    private void actions(HttpExchange exchange, Device device) throws IOException {
        String etag = "actions-" + device.id + "-" + device.actionsVersion;
        if (etag.equals(unquote(exchange.getRequestHeaders().getFirst("If-None-Match")))) {
            exchange.getResponseHeaders().set("ETag", etag);
            reply(exchange, 304, JSON_TYPE, new byte[0]);
            return;
        }
        JsonArray actions = new JsonArray();
        long now = now();
        for (JsonObject action : device.pendingActions) {
            long created = parseIso(string(action, "CreatedTime"));
            long window = action.get("ExecutionWindowExpiration").getAsLong();
            if (window <= 0 || created + window > now) {
                actions.add(action);
            }
        }
        device.pendingActions.clear();
        JsonObject entry = new JsonObject();
        entry.addProperty("Feature", CORE);
        entry.addProperty("Etag", etag);
        entry.add("Actions", actions);
        JsonArray reply = new JsonArray();
        reply.add(entry);
        json(exchange, 200, reply);
    }

    /** The signature catalogue: the update server's current AV signature file, named by its date. */
    private void catalog(HttpExchange exchange, String apiVersion) throws IOException {
        if (!CATALOG_API_VERSION.equals(apiVersion)) {
            error(exchange, 404, "ResourceNotFoundException", "Unknown catalogue version");
            return;
        }
        if (!refreshCatalog()) {
            error(exchange, 503, "ServiceUnavailableException", "No signature file available");
            return;
        }
        exchange.getResponseHeaders().set("ETag", catalogEtag);
        if (catalogEtag.equals(unquote(exchange.getRequestHeaders().getFirst("If-None-Match")))) {
            reply(exchange, 304, JSON_TYPE, new byte[0]);
        } else {
            reply(exchange, 200, JSON_TYPE, catalogJson);
        }
    }

    private boolean refreshCatalog() {
        Date published = upstream.getPublished();
        if (published == null) return false;
        if (published.equals(catalogPublished)) return true;
        String date = format(published, "yyyyMMdd");
        String hour = format(published, "HHmmss");
        String url = upstreamFiles + "avsig_" + date + "_" + hour + ".sig";
        byte[] file;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != 200) return false;
            try (InputStream in = connection.getInputStream()) {
                file = readAll(in);
            }
        } catch (IOException e) {
            return false;
        }
        String iso = isoDate(published);
        JsonObject sigfile = new JsonObject();
        sigfile.addProperty("InternalID", UpdateServer.AV_INTERNAL_ID);
        sigfile.addProperty("FileID", UpdateServer.AV_FILE_ID);
        sigfile.addProperty("SubType", UpdateServer.AV_SUBTYPE);
        sigfile.addProperty("URL", url);
        sigfile.addProperty("MD5", hex(md5(file)));
        sigfile.addProperty("DateTime", iso);
        sigfile.add("Patches", new JsonArray());
        JsonArray sigfiles = new JsonArray();
        sigfiles.add(sigfile);
        JsonObject catalog = new JsonObject();
        catalog.addProperty("UUID", "{" + UUID.randomUUID().toString().toUpperCase(Locale.US) + "}");
        catalog.addProperty("SolutionID", SOLUTION_ID);
        catalog.addProperty("LastModified", iso);
        catalog.add("SigFiles", sigfiles);
        catalogJson = catalog.toString();
        catalogEtag = "sigcat-" + date + hour;
        catalogPublished = published;
        return true;
    }

    // ---------------------------------------------------------------- request checks

    private static boolean expect(HttpExchange exchange, String verb, String wanted) throws IOException {
        if (wanted.equals(verb)) return true;
        exchange.getResponseHeaders().set("Allow", wanted);
        error(exchange, 405, "MethodNotAllowed", wanted + " expected");
        return false;
    }

    /**
     * Checks the signed headers as DigestHeaderBuilder makes them: the token and its key (the site's initial
     * credentials for Access, else credentials Access issued for this site), Content-MD5 against the body, the
     * HMAC-SHA1 over the signed text, the timestamp window, and the message id and date.
     */
    private boolean authenticate(HttpExchange exchange, Site site, boolean access, byte[] body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher auth = authorization == null ? null : AUTHORIZATION.matcher(authorization);
        if (auth == null || !auth.matches()) {
            error(exchange, 401, "MissingAuthenticationTokenException", "PWS authorization expected");
            return false;
        }
        String key;
        if (access) {
            key = auth.group(1).equals(site.initToken) ? site.initSecret + "-" + site.id : null;
        } else {
            Credential credential = credentials.get(auth.group(1));
            key = credential != null && credential.siteId.equals(site.id) ? credential.secret : null;
        }
        if (key == null) {
            error(exchange, 403, "InvalidTokenException", "Unknown token");
            return false;
        }
        String date = exchange.getRequestHeaders().getFirst("x-panda-date");
        String messageId = exchange.getRequestHeaders().getFirst("x-panda-messageId");
        String messageDate = exchange.getRequestHeaders().getFirst("x-panda-messageDate");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        if (date == null || !date.matches("-?\\d{1,18}") || contentType == null || messageId == null
                || !UUID_TEXT.matcher(messageId).matches() || messageDate == null || parseIsoMillis(messageDate) < 0) {
            error(exchange, 400, "InvalidRequestException", "Missing or malformed x-panda headers");
            return false;
        }
        if (contentMd5 != null ? !contentMd5.equals(Base64.getEncoder().encodeToString(md5(body))) : body.length > 0) {
            error(exchange, 400, "BadDigestException", "Content-MD5 does not match the body");
            return false;
        }
        String target = exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
        String toSign = exchange.getRequestMethod() + "\n" + (contentMd5 != null ? contentMd5 : "") + "\n"
                + contentType + "\n" + date + "\n" + target;
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                auth.group(2).getBytes(StandardCharsets.UTF_8))) {
            error(exchange, 403, "SignatureDoesNotMatchException", "Signature does not match");
            return false;
        }
        long now = now();
        if (Math.abs(Long.parseLong(date) - now) > TIMESTAMP_WINDOW_SECONDS) {
            JsonObject reply = new JsonObject();
            reply.addProperty("Code", "ExpiredTimestampException");
            reply.addProperty("Message", "Request timestamp out of range");
            reply.addProperty("ServerTime", String.valueOf(now));
            json(exchange, 403, reply);
            return false;
        }
        if (!messageIds.add(messageId.toLowerCase(Locale.US))) {
            error(exchange, 409, "DuplicateMessageException", "Message id already used");
            return false;
        }
        if (!contentType.equals(JSON_TYPE) && !contentType.equals(ZIP_TYPE)) {
            error(exchange, 415, "UnsupportedMediaTypeException", contentType);
            return false;
        }
        return true;
    }

    /** The JSON of the body: text for application/json, the "content" entry of the zip for octect-stream. */
    private JsonElement jsonElement(HttpExchange exchange, byte[] body) throws IOException {
        byte[] text = ZIP_TYPE.equals(exchange.getRequestHeaders().getFirst("Content-Type")) ? unzip(body) : body;
        if (text == null) {
            error(exchange, 400, "InvalidRequestException", "Zip with one entry \"content\" expected");
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(new String(text, StandardCharsets.UTF_8));
            if (element.isJsonObject() || element.isJsonArray()) return element;
        } catch (RuntimeException e) {
            // answered below
        }
        error(exchange, 400, "InvalidRequestException", "JSON body expected");
        return null;
    }

    private JsonObject jsonBody(HttpExchange exchange, byte[] body) throws IOException {
        JsonElement element = jsonElement(exchange, body);
        if (element != null && !element.isJsonObject()) {
            error(exchange, 400, "InvalidRequestException", "JSON object expected");
            return null;
        }
        return element == null ? null : element.getAsJsonObject();
    }

    private static long unzippedLength(HttpExchange exchange, byte[] body) {
        byte[] text = ZIP_TYPE.equals(exchange.getRequestHeaders().getFirst("Content-Type")) ? unzip(body) : body;
        return text == null ? 0 : text.length;
    }

    /** The one entry "content" of a zip, or null. */
    static byte[] unzip(byte[] zip) {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            if (entry == null || !entry.getName().equals("content")) return null;
            byte[] content = readAll(in);
            return in.getNextEntry() == null ? content : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private void push(Device device, String name, String argumentsJson) {
        if (device.recipientId == null) return;
        JsonObject actions = new JsonObject();
        actions.addProperty(name, argumentsJson);
        JsonObject message = new JsonObject();
        message.add("Actions", actions);
        device.pushes.add(message.toString());
    }

    private void pushToSite(Site site, String name, String argumentsJson) {
        for (Device device : site.devices.values()) {
            push(device, name, argumentsJson);
        }
    }

    private static JsonObject scheduleInfo(int type, String startTime, int everySeconds, boolean isLocalTime,
                                           int executionTimeout, int executionWindowExpiration) {
        if (type < SCHEDULE_NOW || type > SCHEDULE_RECURRING) throw new IllegalArgumentException("type " + type);
        JsonObject info = new JsonObject();
        info.addProperty("Type", type);
        if (startTime != null) info.addProperty("StartTime", startTime);
        info.addProperty("ExecutionTimeout", executionTimeout);
        info.addProperty("ExecutionWindowExpiration", executionWindowExpiration);
        info.addProperty("Every", everySeconds);
        info.addProperty("IsLocalTime", isLocalTime);
        return info;
    }

    private Site requireSite(String siteId) {
        Site site = sites.get(siteId);
        if (site == null) throw new IllegalArgumentException("No site " + siteId);
        return site;
    }

    private Device requireDevice(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) throw new IllegalArgumentException("No device " + deviceId);
        return device;
    }

    private Task requireTask(String deviceId, String taskId) {
        Task task = requireDevice(deviceId).tasks.get(taskId);
        if (task == null) throw new IllegalArgumentException("No task " + taskId);
        return task;
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + clockOffsetSeconds;
    }

    private String newEtag() {
        return Long.toHexString(random.nextLong());
    }

    private String randomSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject object : list) result.add(object.deepCopy());
        return result;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static void json(HttpExchange exchange, int code, JsonElement body) throws IOException {
        reply(exchange, code, JSON_TYPE, new Gson().toJson(body));
    }

    private static void error(HttpExchange exchange, int code, String errorCode, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("Code", errorCode);
        reply.addProperty("Message", message);
        json(exchange, code, reply);
    }

    private static String unquote(String etag) {
        if (etag == null) return null;
        String value = etag.trim();
        if (value.startsWith("W/")) value = value.substring(2);
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return pair.substring(eq + 1);
        }
        return null;
    }

    static String isoDate(Date date) {
        return format(date, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    private static String format(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static long parseIso(String text) {
        long millis = parseIsoMillis(text);
        return millis < 0 ? 0 : millis / 1000;
    }

    /** Milliseconds of "yyyy-MM-ddTHH:mm:ss[.SSS]Z" (UTC), or -1. */
    private static long parseIsoMillis(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text).getTime();
            } catch (ParseException | NullPointerException e) {
                // try the next form
            }
        }
        return -1;
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }
}
