// Stand-in for the My Account service (setting urlMyAccount), as com.syvetra.myaccount.MyAccountWs calls it:
// POST {url}/AssociateAccount and POST {url}/ReserveAccount with a JSON body (ActivationCode, Email, ComputerId,
// Country, Culture[, Password]), GET {url}/GetAccountData?Token=&MUID=&AC=. Every reply is JSON with "ResultCode"
// (a MyAccountWs.ResultCode name) and, where it applies, "Email", "Token" and "Registered". Accounts are kept in
// memory: an association reserves an account for the email and would mail a validation link; validateAccount stands
// in for that link being followed (the account becomes activated with the password chosen there).
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MyAccountServer extends LocalServer {

    private static final class Account {
        final String email;
        final String token = UUID.randomUUID().toString();
        /** Set when the validation link is followed; until then the account is only reserved. */
        String password;
        /** The activation code that reserved the account (the latest one). */
        String reservedBy;

        Account(String email) {
            this.email = email;
        }

        boolean isActivated() {
            return password != null;
        }
    }

    /** The one StandIns.startAll() starts. */
    public static final MyAccountServer INSTANCE = new MyAccountServer();

    /** Accounts by lower-case email. */
    private final Map<String, Account> accounts = new HashMap<>();
    /** The account each activation code is linked or reserved to, by activation code. */
    private final Map<String, Account> accountsByCode = new HashMap<>();

    /**
     * What following the validation link mailed after a reservation does: activates the reserved account of this
     * email with the password chosen. False when no account is reserved for the email or it is already activated.
     */
    public boolean validateAccount(String email, String password) {
        synchronized (accounts) {
            Account account = (email == null) ? null : accounts.get(email.toLowerCase(Locale.ROOT));
            if (account == null || account.isActivated() || password == null || password.isEmpty()) return false;
            account.password = password;
            return true;
        }
    }

    @Override
    protected void handle(HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        JSONObject answer;
        synchronized (accounts) {
            try {
                if (path.endsWith("/AssociateAccount") && method.equals("POST")) {
                    answer = associateAccount(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else if (path.endsWith("/ReserveAccount") && method.equals("POST")) {
                    answer = reserveAccount(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else if (path.endsWith("/GetAccountData") && method.equals("GET")) {
                    answer = getAccountData(LicenceServer.parseQuery(query));
                } else {
                    reply(exchange, 404, "text/plain", "Not found");
                    return;
                }
            } catch (JSONException e) {
                answer = result("ERROR_GENERIC");
            }
        }
        reply(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    /**
     * Links the licence to an email without a password: an activated account of that email has to be logged into
     * instead; otherwise the account is reserved (again, or moved from another email) for the licence's code.
     */
    private JSONObject associateAccount(JSONObject request) throws JSONException {
        String email = request.optString("Email", "").trim();
        String code = request.optString("ActivationCode", "");
        if (email.isEmpty() || code.isEmpty()) return result("ERROR_GENERIC");

        String key = email.toLowerCase(Locale.ROOT);
        Account account = accounts.get(key);
        if (account != null && account.isActivated()) return result("RESERVE_MYACCOUNT_ACTIVATEDACCOUNTEXISTS");
        if (account != null && account.reservedBy != null && !account.reservedBy.equals(code)) {
            return result("RESERVE_MYACCOUNT_OTHERRESERVATIONEXISTS").put("Email", account.email);
        }

        String resultCode = "RESERVE_MYACCOUNT_RESERVED";
        Account previous = accountsByCode.get(code);
        if (previous == account && account != null) {
            resultCode = "RESERVE_MYACCOUNT_RESERVEDAGAIN";
        } else if (previous != null) {
            // The licence's earlier reservation moves to this email
            if (!previous.isActivated()) accounts.remove(previous.email.toLowerCase(Locale.ROOT));
            resultCode = "RESERVE_MYACCOUNT_RESERVATIONCHANGED";
        }
        if (account == null) {
            account = new Account(email);
            accounts.put(key, account);
        }
        account.reservedBy = code;
        accountsByCode.put(code, account);
        return result(resultCode).put("Email", account.email).put("Registered", false);
    }

    /** Logs into an activated account with its password and links the licence's code to it. */
    private JSONObject reserveAccount(JSONObject request) throws JSONException {
        String email = request.optString("Email", "").trim();
        String code = request.optString("ActivationCode", "");
        String password = request.optString("Password", "");
        if (email.isEmpty() || code.isEmpty()) return result("ERROR_GENERIC");

        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null || !account.isActivated() || !account.password.equals(password)) {
            return result("ACTIVATE_MYACCOUNT_LOGINFAILED");
        }
        accountsByCode.put(code, account);
        return result("ACTIVATE_MYACCOUNT_OK").put("Email", account.email).put("Token", account.token)
                .put("Registered", true);
    }

    /** The email of the account holding this token, and whether it is activated. */
    private JSONObject getAccountData(Map<String, String> params) throws JSONException {
        String token = params.get("Token");
        if (token == null || token.isEmpty()) return result("ERROR_GENERIC");
        for (Account account : accounts.values()) {
            if (account.token.equals(token)) {
                return result("NO_ERROR").put("Email", account.email).put("Registered", account.isActivated());
            }
        }
        return result("ERROR_GENERIC");
    }

    private static JSONObject result(String resultCode) {
        return new JSONObject(Collections.singletonMap("ResultCode", resultCode));
    }
}
