/*
 * Exposes the Crypto utility functions through the ICrypto interface, adding the application
 * context where the utility needs it. Most methods forward straight through. The RSA methods
 * instead turn checked encryption exceptions into a logged null result.
 */
package com.syvetra.commons;

import com.syvetra.pandaavapi.commons.ICrypto;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CryptoImpl implements ICrypto {

    @Override
    public String CreateDoubleMD5(String aInput) {
        return Crypto.CreateDoubleMD5(aInput);
    }

    @Override
    public String CreateMD5String(String aInput) {
        return Crypto.CreateMD5String(aInput);
    }

    @Override
    public String CreateMD5Base64(String aInput) {
        return Crypto.CreateMD5Base64(aInput);
    }

    @Override
    public byte[] CalcSign(byte[] aKey, String aMessage) {
        return Crypto.CalcSign(aKey, aMessage);
    }

    @Override
    public byte[] CalcSign(InputStream aKey, String aMessage) {
        return Crypto.CalcSign(aKey, aMessage);
    }

    @Override
    public String CCryptoEnconded(String aContent, String aKey) {
        // Crypto.CCryptoEnconded takes the context, then the key, then the content, which reverses
        // this method's own parameter order.
        return Crypto.CCryptoEnconded(App.getAppContext(), aKey, aContent);
    }

    @Override
    public String CreateHMACSHA1(String encrypt, String key) throws InvalidKeyException, NoSuchAlgorithmException {
        // Arguments are swapped here because the utility takes the key first and the message
        // second.
        return Crypto.CreateHMACSHA1(key, encrypt);
    }
    
    @Override
    public String encryptData(String aValue, String aKey) {
        // The key comes first in Crypto's signature, so aKey and aValue are passed in reverse
        // order.
        return Crypto.encryptData(aKey, aValue);
    }

    @Override
    public String decryptData(String aEncoded, String aKey) {
        // As in encryptData, the key is passed before the encoded text.
        return Crypto.decryptData(aKey, aEncoded);
    }

    @Override
    public String encodeWithRSAPublicKey(RSAPublicKey aKey, byte[] aValue) {
        String encoded = null;
        // Each of the five listed encryption exceptions is logged and the method returns null.
        // Callers must therefore check for null rather than catch anything.
        try {
            encoded = Crypto.encodeWithRSAPublicKey(aKey, aValue);
        } catch (InvalidKeyException ex) {
            Log.exception(ex);
        } catch (NoSuchAlgorithmException ex) {
            Log.exception(ex);
        } catch (NoSuchPaddingException ex) {
            Log.exception(ex);
        } catch (IllegalBlockSizeException ex) {
            Log.exception(ex);
        } catch (BadPaddingException ex) {
            Log.exception(ex);
        }
        return encoded;
    }

    @Override
    public String encodeWithRSAPublicKey(RSAPublicKey aKey, String aValue) {
        String encoded = null;

        // Failures are handled as in the byte array overload: the exception is logged and null is
        // returned.
        try {
            encoded = Crypto.encodeWithRSAPublicKey(aKey, aValue);
        } catch (InvalidKeyException ex) {
            Log.exception(ex);
        } catch (NoSuchAlgorithmException ex) {
            Log.exception(ex);
        } catch (NoSuchPaddingException ex) {
            Log.exception(ex);
        } catch (IllegalBlockSizeException ex) {
            Log.exception(ex);
        } catch (BadPaddingException ex) {
            Log.exception(ex);
        }
        return encoded;
    }

    @Override
    public RSAPublicKey getRSAPublicKeyFromCert(int aCertResource) {
        // The certificate is read through the app context, and the int is passed on unchanged.
        return Crypto.getRSAPublicKeyFromCert(App.getAppContext(), aCertResource);
    }

    @Override
    public String encodeBase64(byte[] aValue) {
        return Crypto.encodeBase64(aValue);
    }

    @Override
    public byte[] decodeBase64(String aValue) {
        return Crypto.decodeBase64(aValue);
    }

}
