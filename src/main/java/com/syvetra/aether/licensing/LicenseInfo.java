package com.syvetra.aether.licensing;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.JsonWebToken;

public class LicenseInfo {

    private static final String TAG = "LicenseInfo";

    /**
     * JSON Web Token, includes section with information about the license
     */
    @com.google.gson.annotations.SerializedName("LicenseToken")
    public String  licenseToken;


    /**
     * Payload decoded by initialize(); transient, so it is not written back with the token.
     */
    private transient LicensePayload payload = null;

    public LicenseInfo() {}

    /**
     * Decodes licenseToken once when the response is parsed, so later getPayload calls reuse it.
     */
    public void initialize() {
        payload = null;
        payload = getPayload();
    }

    /**
     * Obtains license payload info. Method decodes licenseToken to get info
     *
     * @return LicensePayload with payload information or null if could not be obtained
     */
    public LicensePayload getPayload() {

        // Already decoded by initialize()
        if (this.payload != null) {
            return this.payload;
        }

        LicensePayload payload = null;

        if (licenseToken != null) {

            // A null result is treated as an invalid token and the method returns null.
            String decodedToken = JsonWebToken.decodeToken(licenseToken);
            if (decodedToken != null) {
                Log.i(TAG, "payload " + decodedToken);
                com.google.gson.Gson gson = new com.google.gson.Gson();

                // Malformed payload JSON is logged and leaves payload null, so callers get either
                // null or a parsed object, never an exception.
                try {
                    payload = gson.fromJson(decodedToken, LicensePayload.class);
                }
                catch (Exception e) {
                    Log.exception(e);
                }
            }
            else {
                Log.i(TAG, "invalid license token");
            }
        }
        else {
            // A missing token is not an error here; it returns null like the other failure cases.
            Log.i(TAG, "getLicenseTokenInfo: no token available");
        }
        return payload;
    }
}
