// Stand-in for the anti-theft servers (port 18083 in res/raw/factory_settings.xml), which are not rebuilt:
// the identity provider's login (urlidpserver: GET /idp/login?realm=..&credentials=..), the device-management
// REST service (antitheft.dmpserverurl + dmpserverapitype: /dmp/api/v1/api/accounts, .../devices/{id}/bind,
// .../devices/{id}, .../tasks, .../tasks/{taskId}, .../atur), the photo-alert config service
// (antitheft.pacserviceurl + pacservicename: GET /pac/v2/photoalertconfig/{product}/{version}?deviceid=..) and
// the photo upload target it hands out (/upload/{id}). Clients: com.syvetra.antitheft.LoginManager,
// ServiceBrokerClient + JsonHelper, PhotoAlertConfigClient + PhotoAlertManager, com.syvetra.pcop.DmpManager.
// It keeps in memory the IdP users, accounts, device authorizations, devices and the tasks a test queues for
// them (the phone fetches them after a push), and records what the phone sends back: receipts, results,
// device info, atur reports and uploaded photos. Requests are checked as the client signs them
// (com.syvetra.utils.DigestHeaderBuilder: "PWS <authId> : Base64(HMAC-SHA1(secret, text))"); a stale
// timestamp gets the 403 ExpiredTimestampException reply with the server time the client retries with.
// The IdP key pair was made for the project (its private half is below): the client encrypts
// "email=..;password=.." with the public half (factory setting idpsig); here the private half decrypts it
// and signs the token (RS256 JWT) that the account service later checks.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AntitheftDmpServer extends LocalServer {

    // Values the factory settings give the client (urlidprealm, dmpserverapitype, pacservicename,
    // pacauthid, paccommkey).
    public static final String IDP_REALM = "syvetra-local";
    public static final String DMP_ROOT = "/dmp";
    public static final String API_PREFIX = "/api/v1";
    public static final String PAC_ROOT = "/pac";
    public static final String PAC_SERVICE_NAME = "photoalertconfig";
    public static final String PAC_AUTH_ID = "syvetra-local-pac";
    public static final String PAC_COMM_KEY = "60eb1cf8e7e09c9b72a0ef04956c991b";

    // Command types JsonHelper.parseTasks knows; status and result codes of CommandStatus / ResultCode.
    public static final String TYPE_LOCATE = "Locate";
    public static final String TYPE_LOCK = "Lock";
    public static final String TYPE_WIPE = "Wipe";
    public static final String TYPE_INFO = "Info";
    public static final String TYPE_PHOTO = "AntiTheftUpload";
    public static final String TYPE_ALARM = "Alarm";
    public static final int STATUS_NOT_REQUESTED = 1;
    public static final int STATUS_RECEIVED = 2;
    public static final int STATUS_EXECUTED = 3;
    public static final int RESULT_CODE_OK = 1001;
    public static final String NULL_UUID = "00000000-0000-0000-0000-000000000000";

    /** Allowed distance between the signed date and the server clock. */
    public static final long MAX_CLOCK_SKEW_SECONDS = 15 * 60;
    /** How long a token from the IdP and an upload slot from the config service stay valid. */
    public static final long TOKEN_LIFETIME_SECONDS = 60 * 60;
    public static final long UPLOAD_LIFETIME_SECONDS = 15 * 60;

    /** The IdP private key (PKCS#8), whose public half is factory setting idpsig. */
    private static final String IDP_PRIVATE_KEY_PKCS8 = ""
            + "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCM/vuvGaG+KR3L"
            + "PxKKwXwpWZHpmKrBXGge1h0UMxCuUre8PsF/tGlE8J8MPTB3TNdi2B7UdOT17B+/"
            + "vl62ISheXKJZc2lI0CMobExQUESwTA04JvvCWa5MPqSKA+WyMzm7HaxaGxn4ruqr"
            + "wo6CKpeM18+EC9yWnirYxMa0oUDqosb/dPgdlNSldm3u8my3nhJDG9bUSBgS1gSE"
            + "NFd+auGD/fun0UN8/LD1RK8soP1asVgDZSgIkp0nWFFrrEhpaBd1lun4jV7x0akC"
            + "CSmtI7YyYKszgiVXPVd4aNLAMDxrHV/zvpEpnotHkCh3EiUz4El1/5eMMl+m0sMi"
            + "sXn0T1plAgMBAAECggEANaTb0EKByc5t8gLUxKsZ2Mel3skBiqDkUnsnRCSrn4+E"
            + "LWB5EWPsO1kLQkZTlshLGGXe0PmKlVBZwgOlmEjkSYaYFE13TMc34SzXGiV4BNVi"
            + "oC8g0VB6orKguowCC/s2Z01CYmP2TSoLyf6zZq3azDDd2MEEk9+osKGpclb50ms8"
            + "h/nEtxqwOZwaMDszIdRaqtEt//tvIaPscujBtwSNjbelFlOU3IE7ZEI8Jg60nDFl"
            + "Wj47V3S0LqeSaOBQ5IqjUe+3Bhr8FPSDpAumcJBqp1ZFkUCSuQQvhq3d3nd0R4rI"
            + "fey0BKeROhMTyRqO4mQqOgJMMrQzoF4FhhM+jd8pTwKBgQDDag06hP3CM2YbopoA"
            + "GXYWJw+0GZ/7NByoTvzvyA0HdPj7NLZ29m49Q26WMzI8P7PCqrORXFQ3/M76BVma"
            + "azGSEJW6YvMm+aFNcPO4X/r/5lS2pr3PdRQ8/KIL1iBDcIJi9+v5ZpnWX1J39rrl"
            + "EyotzywBuWugggevSToIvXkACwKBgQC4tcdhRGMbnwD1idsFSUpGukWsWaFKDHpZ"
            + "73tF78QeoOZeCbAEIAe9stYG0ciKsSDlWt/i4yFOwUXCRgVfTcf38Qt2pLhoEg4s"
            + "TW1Sf53/uStRBgnBYIA2Z91rj6dlg/czNMgIrblVXKob/nDDjLvpqQyN3IFZayfs"
            + "FwTeEVxlTwKBgQCQoduspmYS6Gv4pD6LOE0YVEzhJd4s1QMo5116M3zBOihV9Uvf"
            + "fMFXAqPE85uI0DVCLYm+WrHSxoCCuJb7Hb+Qtkm7rCT/gd+LK8CXhCKIaHfmwD7Y"
            + "X3VdNjbRv+gdQhafHZRAAVp3OhIVzD3D8o1TXnTZyd0I7XS2neIgOexmxQKBgHoh"
            + "T3yj4DgSMWsoxJXBOQh8/7aO6RNyHrA6pbK/b1ilIM0K8MQ5fYTTq6qEqWny5oJg"
            + "TOrTLWHKb1qeO80hO9hYHDFNhtThI1ftthw3X3wHrnl7WZXwPbY7hO8q5A8+a4QD"
            + "IUSDwaiMhbnOyjayZkmASlm+dBRwwsvbCI/gwMwHAoGAOjodn31JbRcqPNJoHLST"
            + "0TfIN5sE73AYsWM726MfjBucT33Wgsq5gBKPWjax2lKwwPWBryYjnhEGbaBA79vq"
            + "wtiW/PUdeVXpbqehV+jCosZtknCr3erkOFjJrk2HQNU2nxPotezonogOnAsinrmN"
            + "poU5zk9ZaDY3hDo+kVaLd8Y=";

    private static final PrivateKey IDP_PRIVATE_KEY;
    private static final PublicKey IDP_PUBLIC_KEY;

    static {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) factory.generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(IDP_PRIVATE_KEY_PKCS8)));
            IDP_PRIVATE_KEY = key;
            IDP_PUBLIC_KEY = factory.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one instance StandIns starts; tests reach its state through it. */
    public static final AntitheftDmpServer INSTANCE = new AntitheftDmpServer();

    private static final Pattern DEVICE_PATH = Pattern.compile("/api/devices/([^/]+)(/bind|/tasks|/tasks/([^/]+)|/atur)?");
    private static final Pattern PAC_PATH = Pattern.compile("/v2/([^/]+)/([^/]+)/([^/]+)");
    private static final Pattern AUTHORIZATION = Pattern.compile("PWS (\\S+) : (\\S+)");

    /** An account of the device-management service: one per IdP e-mail, or per corporate enrolment token. */
    public static final class Account {
        public final String id;
        public final String login;
        public final int tokenInputType;

        Account(String id, String login, int tokenInputType) {
            this.id = id;
            this.login = login;
            this.tokenInputType = tokenInputType;
        }
    }

    /** The AuthorizationId and Secret handed out by PUT /api/accounts, which the phone signs with. */
    public static final class Authorization {
        public final String id;
        public final String secret;
        public final String accountId;

        Authorization(String id, String secret, String accountId) {
            this.id = id;
            this.secret = secret;
            this.accountId = accountId;
        }
    }

    /** A phone, by its Android id, with what it sent and the tasks queued for it. */
    public static final class Device {
        public final String id;
        public String authorizationId;
        public String accountId;
        public String registrationId;
        public String platform;
        public JsonObject info;
        public final List<JsonObject> infoHistory = new ArrayList<>();
        public final List<Task> tasks = new ArrayList<>();
        public final List<Report> reports = new ArrayList<>();

        Device(String id) {
            this.id = id;
        }
    }

    /** A queued command; status follows what the phone reports (1 not requested, 2 received, 3 executed). */
    public static final class Task {
        public final String id;
        public final String deviceId;
        public final String type;
        public final JsonObject parameters;
        public final String creationTime;
        public int status = STATUS_NOT_REQUESTED;
        public JsonObject results;
        public Report report;
        public final List<JsonObject> updates = new ArrayList<>();

        Task(String id, String deviceId, String type, JsonObject parameters, String creationTime) {
            this.id = id;
            this.deviceId = deviceId;
            this.type = type;
            this.parameters = parameters;
            this.creationTime = creationTime;
        }
    }

    /** An atur report (photo alert or photo task), with the upload its Url names when that is one of ours. */
    public static final class Report {
        public final JsonObject body;
        public final Upload upload;

        Report(JsonObject body, Upload upload) {
            this.body = body;
            this.upload = upload;
        }
    }

    /** An upload slot handed out by the photo-alert config service, and the photo put there. */
    public static final class Upload {
        public final String id;
        public final String token;
        public final String deviceId;
        public final String productId;
        public final String appVersion;
        public final long expires;
        public String url;
        public byte[] bytes;
        public String contentType;

        Upload(String id, String token, String deviceId, String productId, String appVersion, long expires) {
            this.id = id;
            this.token = token;
            this.deviceId = deviceId;
            this.productId = productId;
            this.appVersion = appVersion;
            this.expires = expires;
        }
    }

    // The values res/raw/factory_settings.xml gives com.syvetra.pandaav.gcmsenderid (the FCM sender the pushes come
    // from) and com.syvetra.gcmdmpdevicescollapsekey (their collapse key). Made for the project.
    public static final String SENDER_ID = "180830000001";
    public static final String COLLAPSE_KEY = "dmp_devices";

    /** A push the real service would send through FCM to wake the phone; a test delivers it. */
    public static final class Push {
        public final String from = SENDER_ID;
        public final String collapseKey = COLLAPSE_KEY;
        public final String registrationId;
        public final String deviceId;
        public final String taskId;

        Push(String registrationId, String deviceId, String taskId) {
            this.registrationId = registrationId;
            this.deviceId = deviceId;
            this.taskId = taskId;
        }
    }

    private final Map<String, String> idpUsers = new LinkedHashMap<>();
    private final Map<String, Account> accountsByLogin = new LinkedHashMap<>();
    private final Map<String, Authorization> authorizations = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final List<Push> pushes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long clockOffsetSeconds;

    // ---- what a test sets up and reads back ----

    public synchronized void addIdpUser(String email, String password) {
        idpUsers.put(email.toLowerCase(Locale.ROOT), password);
    }

    /**
     * Queues a command for the phone with that Android id (type one of the TYPE_ constants, parameters a JSON
     * object text or null) and records the push that would wake a bound phone.
     */
    public synchronized Task queueTask(String deviceId, String type, String parametersJson) {
        JsonObject parameters = parametersJson == null ? null : JsonParser.parseString(parametersJson).getAsJsonObject();
        Task task = new Task(UUID.randomUUID().toString(), deviceId, type, parameters,
                Instant.ofEpochSecond(now()).toString());
        Device device = deviceFor(deviceId);
        device.tasks.add(task);
        if (device.registrationId != null && !device.registrationId.isEmpty()) {
            pushes.add(new Push(device.registrationId, deviceId, task.id));
        }
        return task;
    }

    public synchronized Device device(String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized List<Task> tasks(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? new ArrayList<>() : new ArrayList<>(device.tasks);
    }

    public synchronized Task task(String taskId) {
        for (Device device : devices.values()) {
            Task task = findTask(device, taskId);
            if (task != null) return task;
        }
        return null;
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accountsByLogin.values());
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads.values());
    }

    public synchronized List<Push> pushes() {
        return new ArrayList<>(pushes);
    }

    /** Moves the server clock, e.g. to make the phone's signed dates stale. */
    public synchronized void setClockOffsetSeconds(long offset) {
        clockOffsetSeconds = offset;
    }

    public synchronized void reset() {
        idpUsers.clear();
        accountsByLogin.clear();
        authorizations.clear();
        devices.clear();
        uploads.clear();
        pushes.clear();
        clockOffsetSeconds = 0;
    }

    /** The public half of the IdP key, as factory setting idpsig holds it. */
    public static String idpPublicKeyBase64() {
        return Base64.getEncoder().encodeToString(IDP_PUBLIC_KEY.getEncoded());
    }

    // ---- the protocol ----

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        if (path.equals("/idp/login")) {
            if (method.equals("GET")) idpLogin(exchange, query);
            else error(exchange, 405, "MethodNotAllowed");
        } else if (path.startsWith(DMP_ROOT + API_PREFIX + "/api/")) {
            deviceManagement(exchange, method, path.substring(DMP_ROOT.length()), body);
        } else if (path.startsWith(PAC_ROOT + "/v2/")) {
            photoAlertConfig(exchange, method, path.substring(PAC_ROOT.length()), query);
        } else if (path.startsWith("/upload/")) {
            upload(exchange, method, path.substring("/upload/".length()), body);
        } else {
            error(exchange, 404, "NotFound");
        }
    }

    /** LoginManager: credentials = Base64(RSA(idpsig, "email=..;password=..")); reply resultCode/result, 403 when wrong. */
    private void idpLogin(HttpExchange exchange, String query) throws IOException {
        Map<String, String> params = parseQuery(query);
        if (!IDP_REALM.equals(params.get("realm"))) {
            idpReply(exchange, 404, null);
            return;
        }
        String credentials = decryptCredentials(params.get("credentials"));
        int separator = credentials == null ? -1 : credentials.indexOf(";password=");
        if (separator < 0 || !credentials.startsWith("email=")) {
            idpReply(exchange, 400, null);
            return;
        }
        String email = credentials.substring("email=".length(), separator);
        String password = credentials.substring(separator + ";password=".length());
        String known = idpUsers.get(email.toLowerCase(Locale.ROOT));
        if (known == null || !known.equals(password)) {
            idpReply(exchange, 403, null);
            return;
        }
        idpReply(exchange, 200, issueToken(email));
    }

    private void deviceManagement(HttpExchange exchange, String method, String signedPath, byte[] body) throws IOException {
        String path = signedPath.substring(API_PREFIX.length());
        if (path.equals("/api/accounts")) {
            if (method.equals("PUT")) createAccount(exchange, parseObject(body));
            else error(exchange, 405, "MethodNotAllowed");
            return;
        }
        Matcher matcher = DEVICE_PATH.matcher(path);
        if (!matcher.matches()) {
            error(exchange, 404, "NotFound");
            return;
        }
        String deviceId = matcher.group(1);
        String sub = matcher.group(2);
        String expected = sub == null || sub.equals("/bind") || sub.startsWith("/tasks/") ? "PUT"
                : sub.equals("/tasks") ? "GET" : "POST";
        if (!expected.equals(method)) {
            error(exchange, 405, "MethodNotAllowed");
            return;
        }
        String[] signature = parseAuthorization(exchange);
        Authorization auth = signature == null ? null : authorizations.get(signature[0]);
        if (auth == null || !signatureMatches(exchange, method, signedPath, body, auth.secret, signature[1])) {
            error(exchange, 401, "InvalidSignatureException");
            return;
        }
        if (!dateIsFresh(exchange)) return;
        JsonObject json = parseObject(body);
        if (body.length > 0 && json == null) {
            error(exchange, 400, "InvalidRequestException");
            return;
        }
        if ("/bind".equals(sub)) {
            bind(exchange, auth, deviceId, json);
            return;
        }
        Device device = devices.get(deviceId);
        if (device == null || !auth.id.equals(device.authorizationId)) {
            error(exchange, 404, "DeviceNotFoundException");
        } else if (sub == null) {
            putDeviceInfo(exchange, device, json);
        } else if (sub.equals("/tasks")) {
            listTasks(exchange, device);
        } else if (sub.equals("/atur")) {
            report(exchange, device, json);
        } else {
            updateTask(exchange, device, matcher.group(3), json);
        }
    }

    /** Body {"Token","TokenInputType":0 IdP token|1 corporate}; reply ResultCode, Secret, MyDevicesAccountId, AuthorizationId. */
    private void createAccount(HttpExchange exchange, JsonObject json) throws IOException {
        String token = string(json, "Token");
        String inputType = string(json, "TokenInputType");
        String login = null;
        if ("0".equals(inputType) && token != null) {
            login = verifyToken(token);
        } else if ("1".equals(inputType) && token != null && !token.isEmpty()) {
            login = token;
        } else {
            error(exchange, 400, "InvalidRequestException");
            return;
        }
        if (login == null) {
            error(exchange, 403, "InvalidTokenException");
            return;
        }
        Account account = accountsByLogin.get(inputType + ":" + login);
        if (account == null) {
            account = new Account(UUID.randomUUID().toString(), login, Integer.parseInt(inputType));
            accountsByLogin.put(inputType + ":" + login, account);
        }
        Authorization auth = new Authorization(UUID.randomUUID().toString(), randomSecret(), account.id);
        authorizations.put(auth.id, auth);
        JsonObject reply = ok();
        reply.addProperty("Secret", auth.secret);
        reply.addProperty("MyDevicesAccountId", account.id);
        reply.addProperty("AuthorizationId", auth.id);
        json(exchange, 200, reply);
    }

    /** Body {"RegistrationId","MyDevicesAccountId","Platform"}: ties the phone to the signer's account. */
    private void bind(HttpExchange exchange, Authorization auth, String deviceId, JsonObject json) throws IOException {
        String registrationId = string(json, "RegistrationId");
        if (registrationId == null) {
            error(exchange, 400, "InvalidRequestException");
            return;
        }
        if (!auth.accountId.equals(string(json, "MyDevicesAccountId"))) {
            error(exchange, 403, "AccountMismatchException");
            return;
        }
        Device device = deviceFor(deviceId);
        device.authorizationId = auth.id;
        device.accountId = auth.accountId;
        device.registrationId = registrationId;
        device.platform = string(json, "Platform");
        for (Task task : device.tasks) {
            if (task.status == STATUS_NOT_REQUESTED && !registrationId.isEmpty()) pushes.add(new Push(registrationId, deviceId, task.id));
        }
        json(exchange, 200, ok());
    }

    /** Body {"MyDevicesAccountId","Battery","FabricName","ProductInfo",["LowBatteryEvent"],["Location"]}. */
    private void putDeviceInfo(HttpExchange exchange, Device device, JsonObject json) throws IOException {
        if (json == null) {
            error(exchange, 400, "InvalidRequestException");
            return;
        }
        String accountId = string(json, "MyDevicesAccountId");
        if (accountId != null && !accountId.equals(device.accountId)) {
            error(exchange, 403, "AccountMismatchException");
            return;
        }
        device.info = json;
        device.infoHistory.add(json);
        json(exchange, 200, ok());
    }

    /** Reply {"ResultCode":1001,"Tasks":[{"TaskId","CreationTime","Command":{"Type","Parameters"}}]}: tasks not yet received. */
    private void listTasks(HttpExchange exchange, Device device) throws IOException {
        JsonArray tasks = new JsonArray();
        for (Task task : device.tasks) {
            if (task.status != STATUS_NOT_REQUESTED) continue;
            JsonObject command = new JsonObject();
            command.addProperty("Type", task.type);
            if (task.parameters != null) command.add("Parameters", task.parameters.deepCopy());
            JsonObject item = new JsonObject();
            item.addProperty("TaskId", task.id);
            item.addProperty("CreationTime", task.creationTime);
            item.add("Command", command);
            tasks.add(item);
        }
        JsonObject reply = ok();
        reply.add("Tasks", tasks);
        json(exchange, 200, reply);
    }

    /** Body {"Status":2} (received) or {"Results":{"Result",...},"Status":3} (executed). */
    private void updateTask(HttpExchange exchange, Device device, String taskId, JsonObject json) throws IOException {
        Task task = findTask(device, taskId);
        String status = string(json, "Status");
        if (task == null) {
            error(exchange, 404, "TaskNotFoundException");
        } else if (!String.valueOf(STATUS_RECEIVED).equals(status) && !String.valueOf(STATUS_EXECUTED).equals(status)) {
            error(exchange, 400, "InvalidRequestException");
        } else {
            task.status = Integer.parseInt(status);
            if (json.get("Results") instanceof JsonObject) task.results = json.getAsJsonObject("Results");
            task.updates.add(json);
            json(exchange, 200, ok());
        }
    }

    /** Body {"DeviceId","TaskId","Email","Culture","Url","Date","Origin",["Location"]}; a photo task ends here. */
    private void report(HttpExchange exchange, Device device, JsonObject json) throws IOException {
        String url = string(json, "Url");
        if (url == null) {
            error(exchange, 400, "InvalidRequestException");
            return;
        }
        int slot = url.lastIndexOf("/upload/");
        Report report = new Report(json, slot < 0 ? null : uploads.get(url.substring(slot + "/upload/".length())));
        device.reports.add(report);
        Task task = findTask(device, string(json, "TaskId"));
        if (task != null) {
            task.report = report;
            task.status = STATUS_EXECUTED;
        }
        json(exchange, 200, ok());
    }

    /** PhotoAlertConfigClient: GET /v2/{service}/{product}/{version}?deviceid=.. signed with pacauthid/paccommkey. */
    private void photoAlertConfig(HttpExchange exchange, String method, String path, String query) throws IOException {
        Matcher matcher = PAC_PATH.matcher(path);
        if (!matcher.matches() || !PAC_SERVICE_NAME.equals(matcher.group(1))) {
            error(exchange, 404, "NotFound");
            return;
        }
        if (!method.equals("GET")) {
            error(exchange, 405, "MethodNotAllowed");
            return;
        }
        String[] signature = parseAuthorization(exchange);
        String signedPath = path + (query == null ? "" : "?" + query);
        if (signature == null || !PAC_AUTH_ID.equals(signature[0])
                || !signatureMatches(exchange, method, signedPath, new byte[0], PAC_COMM_KEY, signature[1])) {
            error(exchange, 401, "InvalidSignatureException");
            return;
        }
        if (!dateIsFresh(exchange)) return;
        String deviceId = parseQuery(query).get("deviceid");
        if (deviceId == null || deviceId.isEmpty()) {
            error(exchange, 400, "InvalidRequestException");
            return;
        }
        Upload upload = new Upload(UUID.randomUUID().toString(), randomSecret(), deviceId, matcher.group(2),
                matcher.group(3), now() + UPLOAD_LIFETIME_SECONDS);
        upload.url = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/upload/" + upload.id;
        uploads.put(upload.id, upload);
        JsonArray headers = new JsonArray();
        headers.add(header("Content-Type", "image/jpeg"));
        headers.add(header("x-upload-token", upload.token));
        JsonObject reply = new JsonObject();
        reply.addProperty("Url", upload.url);
        reply.addProperty("Verb", "PUT");
        reply.add("Headers", headers);
        json(exchange, 200, reply);
    }

    /** PhotoAlertManager.sendAlert puts the photo bytes with the verb, url and headers the template gave. */
    private void upload(HttpExchange exchange, String method, String id, byte[] body) throws IOException {
        Upload upload = uploads.get(id);
        if (upload == null) {
            error(exchange, 404, "NotFound");
        } else if (!method.equals("PUT")) {
            error(exchange, 405, "MethodNotAllowed");
        } else if (!upload.token.equals(exchange.getRequestHeaders().getFirst("x-upload-token")) || now() > upload.expires) {
            error(exchange, 403, "AccessDenied");
        } else if (upload.bytes != null) {
            error(exchange, 409, "AlreadyUploaded");
        } else {
            upload.bytes = body;
            upload.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            reply(exchange, 200, "text/plain", new byte[0]);
        }
    }

    // ---- signing, tokens, helpers ----

    /** {authId, signature} from "Authorization: PWS <authId> : <signature>", or null. */
    private static String[] parseAuthorization(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = value == null ? null : AUTHORIZATION.matcher(value.trim());
        return matcher != null && matcher.matches() ? new String[]{matcher.group(1), matcher.group(2)} : null;
    }

    /** HMAC-SHA1(secret, METHOD\nContent-MD5\nContent-Type\nx-panda-date\nsigned path), as DigestHeaderBuilder signs. */
    private static boolean signatureMatches(HttpExchange exchange, String method, String signedPath, byte[] body,
                                            String secret, String signature) {
        String date = exchange.getRequestHeaders().getFirst("x-panda-date");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (date == null || contentType == null) return false;
        try {
            String bodyMd5 = "";
            if (body.length > 0) {
                bodyMd5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
                if (!bodyMd5.equals(exchange.getRequestHeaders().getFirst("Content-MD5"))) return false;
            }
            String text = method + "\n" + bodyMd5 + "\n" + contentType + "\n" + date + "\n" + signedPath;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** A signed date too far from the server clock gets 403 {"Code":"ExpiredTimestampException","ServerTime"}. */
    private boolean dateIsFresh(HttpExchange exchange) throws IOException {
        long date;
        try {
            date = Long.parseLong(exchange.getRequestHeaders().getFirst("x-panda-date").trim());
        } catch (NumberFormatException e) {
            date = Long.MIN_VALUE / 2;
        }
        long now = now();
        if (Math.abs(date - now) <= MAX_CLOCK_SKEW_SECONDS) return true;
        JsonObject reply = new JsonObject();
        reply.addProperty("Code", "ExpiredTimestampException");
        reply.addProperty("ServerTime", String.valueOf(now));
        json(exchange, 403, reply);
        return false;
    }

    /** An RS256 JWT for that e-mail, signed with the IdP key. */
    private String issueToken(String email) {
        long now = now();
        JsonObject header = new JsonObject();
        header.addProperty("alg", "RS256");
        header.addProperty("typ", "JWT");
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", IDP_REALM);
        claims.addProperty("sub", email);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + TOKEN_LIFETIME_SECONDS);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signed = encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(IDP_PRIVATE_KEY);
            signer.update(signed.getBytes(StandardCharsets.UTF_8));
            return signed + "." + encoder.encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The e-mail of a token the IdP signed that has not expired, else null. */
    private String verifyToken(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(IDP_PUBLIC_KEY);
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) return null;
            JsonObject claims = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!IDP_REALM.equals(string(claims, "iss")) || claims.get("exp").getAsLong() < now()) return null;
            return string(claims, "sub");
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static String decryptCredentials(String base64) {
        if (base64 == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, IDP_PRIVATE_KEY);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private Device deviceFor(String deviceId) {
        return devices.computeIfAbsent(deviceId, Device::new);
    }

    private static Task findTask(Device device, String taskId) {
        for (Task task : device.tasks) {
            if (task.id.equals(taskId)) return task;
        }
        return null;
    }

    private long now() {
        return Instant.now().getEpochSecond() + clockOffsetSeconds;
    }

    private String randomSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JsonObject parseObject(byte[] body) {
        try {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A member as text (numbers and booleans too), or null when absent, null or not a plain value. */
    private static String string(JsonObject json, String name) {
        JsonElement element = json == null ? null : json.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static JsonObject header(String key, String value) {
        JsonObject header = new JsonObject();
        header.addProperty("Key", key);
        header.addProperty("Value", value);
        return header;
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("ResultCode", RESULT_CODE_OK);
        return reply;
    }

    private static void idpReply(HttpExchange exchange, int code, String token) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", code);
        if (token != null) reply.addProperty("result", token);
        json(exchange, code, reply);
    }

    private static void error(HttpExchange exchange, int code, String name) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("Code", name);
        json(exchange, code, reply);
    }

    private static void json(HttpExchange exchange, int code, JsonObject body) throws IOException {
        reply(exchange, code, "application/json; charset=utf-8", body.toString());
    }
}
