package com.syvetra.utils;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.aether.AetherUtils;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;

import java.util.Arrays;

public class JsonWebToken {
    private static final String TAG = "JSONWebToken";

    /**
     * decodeToken
     *
     * Decodes the given JWT, which must be encoded using one of the following algorithms:
     * - None
     * - HMAC SHA
     *
     * @param token JWT to decode
     * @return String Decoded JWT, or null if any error occurs.
     */
    public static String decodeToken( String token )
    {
        String sDecodedTokenPayload = null;

        if ( token != null ) {
            try {
                // Split all the token elements
                String[] arrayTokenElements = token.split("\\.");

                if ( ( arrayTokenElements != null ) &&
                     (arrayTokenElements.length > 0 ) ) {

                    // Extract the header
                    String sDecodedHeader = new String(Base64.decode(arrayTokenElements[0], Base64.URL_SAFE));
                    JsonHeader headerJson = new Gson().fromJson(sDecodedHeader, JsonHeader.class);

                    // Verify the algorithm
                    if ( !isNonEmpty( headerJson.alg ) ) {

                        // Plaintext token, decode the payload
                        sDecodedTokenPayload = new String(Base64.decode(arrayTokenElements[1], Base64.URL_SAFE));

                    } else if ( isHmacAlgorithm(headerJson.alg) &&
                                ( arrayTokenElements.length == 3 ) ) {

                        // HMAC signature. Decode the signature
                        byte[] bDecodedSignature = Base64.decode( arrayTokenElements[2].getBytes(), Base64.URL_SAFE);

                        // Extract the signature payload (head + payload)
                        String sSignedPayload =  arrayTokenElements[0] + "." + arrayTokenElements[1];

                        byte[] bDecodedSignaturePayload = sSignedPayload.getBytes();

                        // Calculate the expected signature
                        byte[] bToken =Crypto.CalcSign((AetherUtils.getLastConfig() + AetherUtils.getServerId()).getBytes(), "MD5");
                        byte[] bCalculatedSignature = Crypto.CreateHMACByteArray(bToken, getHmacAlgorithm(headerJson.alg), bDecodedSignaturePayload);

                        // Verify if the signature is valid
                        if ( Arrays.equals( bCalculatedSignature, bDecodedSignature ) ) {
                            // JWT is valid. Decode the payload.
                            sDecodedTokenPayload = new String(Base64.decode( arrayTokenElements[1].getBytes(), Base64.URL_SAFE));
                        }
                    }
                }

            } catch (Exception e) {
                Log.exception(e);
            }
        }

        return sDecodedTokenPayload;
    }

    // GSON Json response deserializations classes
    private class JsonHeader {

        @SerializedName("typ")
        public String typ;

        @SerializedName("alg")
        public String alg;
    }

    private static boolean isNonEmpty( String s )
    {
        return ( ( s != null ) && ( !s.isEmpty() ) );
    }

    private static boolean isHmacAlgorithm( String algorithm )
    {
        return ( algorithm.toLowerCase().startsWith( "hs" ) );
    }

    private static String getHmacAlgorithm( String algorithm )
    {
        String sHmacAlgorithm = null;

        switch ( Integer.valueOf( algorithm.toLowerCase().substring( 2 ) ) )
        {
            case 128:
                sHmacAlgorithm = "HmacSHA1";
                break;

            case 256:
                sHmacAlgorithm = "HmacSHA256";
                break;

            case 384:
                sHmacAlgorithm = "HmacSHA384";
                break;

            case 512:
                sHmacAlgorithm = "HmacSHA512";
                break;

            default:
                break;
        }

        return sHmacAlgorithm;
    }

}
