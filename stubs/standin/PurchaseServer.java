// Stand-in for the purchase-confirmation server (setting inAppPandaServerUrl), as com.syvetra.inappg.PandaPurchaseBroker
// calls it: POST, Content-Type application/json, body Base64(IV + AES-128/CBC/PKCS5 cipher text) of
// {"ActivationData":{Email,MUID,Language,Country,Discount,ProductReference},"PurchaseData":"<store purchase JSON>",
//  "PurchaseSignature":"..."}, the key being the MD5 of the shared string (setting inAppPandaServerData). The reply,
// encrypted the same way, is {"ResultCode":n[,"PurchaseReturn":{"ActivationCode":...}]}. No payment reaches this
// machine, so no purchase is ever confirmed: the answer is a non-zero ResultCode and no activation code.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PurchaseServer extends LocalServer {

    /** The string shared with the app: factory setting com.syvetra.inappg.pandaserverdata. */
    static final String SHARED_KEY = "bcc1c34f742a654001b2cc269c59896a";
    /** ResultCode: the request lacks the activation data or the store purchase. */
    public static final int RESULT_INCOMPLETE_REQUEST = 100;
    /** ResultCode: the store has no payment for this purchase, so it is not confirmed. */
    public static final int RESULT_NOT_PAID = 200;

    private static final int IV_LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    /** The one StandIns.startAll() starts. */
    public static final PurchaseServer INSTANCE = new PurchaseServer();

    /** Every confirmation request received, decrypted, in order. */
    private final List<JSONObject> requests = new ArrayList<>();

    public List<JSONObject> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    protected void handle(HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "text/plain", "POST only");
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(decrypt(new String(body, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", "Request cannot be read");
            return;
        }
        synchronized (requests) {
            requests.add(request);
        }

        int resultCode = RESULT_NOT_PAID;
        JSONObject activationData = request.optJSONObject("ActivationData");
        String purchaseData = request.optString("PurchaseData", "");
        if (activationData == null || activationData.optString("MUID", "").isEmpty() || purchaseData.isEmpty()
                || !isJsonObject(purchaseData)) {
            resultCode = RESULT_INCOMPLETE_REQUEST;
        }
        try {
            String answer = new JSONObject().put("ResultCode", resultCode).toString();
            reply(exchange, 200, "application/json", encrypt(answer));
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static boolean isJsonObject(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static SecretKeySpec key() throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(SHARED_KEY.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(md5, "AES");
    }

    static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, all, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(all);
    }

    static String decrypt(String encoded) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(encoded.trim());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
