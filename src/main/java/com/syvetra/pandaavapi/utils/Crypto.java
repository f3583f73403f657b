package com.syvetra.pandaavapi.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/*
    Crypto helpers: digests, HMAC, AES, PBKDF2, RSA and Base64 (all from the JDK).
    AES texts are Base64 of IV(16 bytes) followed by AES/CBC/PKCS5Padding cipher text.
    encryptAES/decryptAES use a 256-bit key (SHA-256 of the key string); the ...AES128 forms
    use a 128-bit key (MD5 of the key string). encryptData/decryptData take the key first.
 */
public class Crypto {

    private static final String TAG = "Crypto";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    private static final SecureRandom random = new SecureRandom();

    // Hex MD5 of the UTF-8 bytes of the input
    public static String CreateMD5String(String aInput) {
        if (aInput == null) {
            return null;
        }
        return bytesToHex(CalcSign(aInput.getBytes(UTF8), "MD5"));
    }

    // Hex MD5 of the hex MD5 of the input
    public static String CreateDoubleMD5(String aInput) {
        return CreateMD5String(CreateMD5String(aInput));
    }

    // Base64 of the MD5 of the UTF-8 bytes of the input (Content-MD5 form)
    public static String CreateMD5Base64(String aInput) {
        if (aInput == null) {
            return null;
        }
        return CreateMD5Base64(aInput.getBytes(UTF8));
    }

    public static String CreateMD5Base64(byte[] aInput) {
        byte[] digest = CalcSign(aInput, "MD5");
        return digest != null ? encodeBase64(digest) : null;
    }

    // Message digest of the data with the given algorithm ("MD5", "SHA-1", ...); null on error
    public static byte[] CalcSign(byte[] aData, String aAlgorithm) {
        if (aData == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(aAlgorithm);
            return md.digest(aData);
        } catch (NoSuchAlgorithmException ex) {
            Log.exception(ex);
        }
        return null;
    }

    // Message digest of a whole stream; the stream is read to its end but not closed
    public static byte[] CalcSign(InputStream aStream, String aAlgorithm) {
        if (aStream == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(aAlgorithm);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = aStream.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException ex) {
            Log.exception(ex);
        } catch (IOException ex) {
            Log.exception(ex);
        }
        return null;
    }

    // HMAC of the data with the given key and algorithm ("HmacSHA256", ...); null on error
    public static byte[] CreateHMACByteArray(byte[] aKey, String aHmacAlgorithm, byte[] aData) {
        if (aKey == null || aHmacAlgorithm == null || aData == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance(aHmacAlgorithm);
            mac.init(new SecretKeySpec(aKey, aHmacAlgorithm));
            return mac.doFinal(aData);
        } catch (NoSuchAlgorithmException ex) {
            Log.exception(ex);
        } catch (InvalidKeyException ex) {
            Log.exception(ex);
        } catch (IllegalArgumentException ex) {
            Log.exception(ex);
        }
        return null;
    }

    // Base64 of HMAC-SHA1(key, data)
    public static String CreateHMACSHA1(String aKey, String aData) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(aKey.getBytes(UTF8), "HmacSHA1"));
        return encodeBase64(mac.doFinal(aData.getBytes(UTF8)));
    }

    // Credentials for a URL parameter: AES (key first) and then URL-encoded
    public static String CCryptoEnconded(Context aContext, String aKey, String aContent) {
        String encrypted = encryptAES(aContent, aKey);
        if (encrypted == null) {
            return null;
        }
        try {
            return URLEncoder.encode(encrypted, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.exception(ex);
        }
        return null;
    }

    // Encrypts a stored value or a log line with the given key (key first)
    public static String encryptData(String aKey, String aValue) {
        return encryptAES128(aValue, aKey);
    }

    // Decrypts what encryptData produced (key first); null when it cannot be decrypted
    public static String decryptData(String aKey, String aEncoded) {
        return decryptAES128(aEncoded, aKey);
    }

    public static String encryptAES(String aPlain, String aKey) {
        if (aPlain == null) {
            return null;
        }
        byte[] encrypted = aesEncrypt(aPlain.getBytes(UTF8), key256(aKey));
        return encrypted != null ? encodeBase64(encrypted) : null;
    }

    public static String decryptAES(String aEncoded, String aKey) {
        if (aEncoded == null) {
            return null;
        }
        byte[] data = decodeBase64(aEncoded);
        return data != null ? decryptAES(data, aKey) : null;
    }

    // Decrypts raw IV + cipher text bytes to a UTF-8 string
    public static String decryptAES(byte[] aData, String aKey) {
        byte[] plain = aesDecrypt(aData, key256(aKey));
        return plain != null ? new String(plain, UTF8) : null;
    }

    public static String encryptAES128(String aPlain, String aKey) {
        if (aPlain == null) {
            return null;
        }
        byte[] encrypted = aesEncrypt(aPlain.getBytes(UTF8), key128(aKey));
        return encrypted != null ? encodeBase64(encrypted) : null;
    }

    public static String decryptAES128(String aEncoded, String aKey) {
        if (aEncoded == null) {
            return null;
        }
        byte[] data = decodeBase64(aEncoded);
        byte[] plain = data != null ? aesDecrypt(data, key128(aKey)) : null;
        return plain != null ? new String(plain, UTF8) : null;
    }

    // Raw forms: IV + cipher text, with the 256-bit key
    public static byte[] encryptAESToByteArray(byte[] aPlain, String aKey) {
        return aesEncrypt(aPlain, key256(aKey));
    }

    public static byte[] decryptAESToByteArray(byte[] aData, String aKey) {
        return aesDecrypt(aData, key256(aKey));
    }

    // PBKDF2 (HMAC-SHA1) derives aKeyBits bits from the password and salt: the first 256 bits
    // are the AES key and the next 128 bits the IV (384 bits in all); AES/CBC/PKCS5Padding.
    public static byte[] decryptAESwithSalt(byte[] aData, char[] aPassword, byte[] aSalt, int aIterations, int aKeyBits) {
        if (aData == null || aPassword == null || aSalt == null) {
            return null;
        }
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] derived = factory.generateSecret(new PBEKeySpec(aPassword, aSalt, aIterations, aKeyBits)).getEncoded();
            int keyLength = derived.length - IV_LENGTH;
            byte[] key = Arrays.copyOfRange(derived, 0, keyLength);
            byte[] iv = Arrays.copyOfRange(derived, keyLength, derived.length);
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(aData);
        } catch (Exception ex) {
            Log.exception(ex);
        }
        return null;
    }

    // Base64 of RSA/ECB/PKCS1Padding encryption with the public key
    public static String encodeWithRSAPublicKey(RSAPublicKey aKey, byte[] aValue) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aKey);
        return encodeBase64(cipher.doFinal(aValue));
    }

    public static String encodeWithRSAPublicKey(RSAPublicKey aKey, String aValue) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        return encodeWithRSAPublicKey(aKey, aValue.getBytes(UTF8));
    }

    // Public key of an X.509 certificate (PEM or DER) stored as a raw resource; null on error
    public static RSAPublicKey getRSAPublicKeyFromCert(Context aContext, int aRawId) {
        InputStream is = null;
        try {
            is = aContext.getResources().openRawResource(aRawId);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
            return (RSAPublicKey) cert.getPublicKey();
        } catch (Exception ex) {
            Log.exception(ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Log.exception(ex);
                }
            }
        }
        return null;
    }

    // Public key from the Base64 of its X.509 (SubjectPublicKeyInfo) encoding; null on error
    public static RSAPublicKey getRSAPublicKeyFromBase64(String aBase64) {
        try {
            byte[] encoded = decodeBase64(aBase64);
            if (encoded == null) {
                return null;
            }
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception ex) {
            Log.exception(ex);
        }
        return null;
    }

    public static String encodeBase64(byte[] aValue) {
        if (aValue == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(aValue);
    }

    // Decodes Base64 text (line breaks allowed); null when the text is not Base64
    public static byte[] decodeBase64(String aValue) {
        if (aValue == null) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(aValue.trim());
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "decodeBase64: invalid input");
        }
        return null;
    }

    private static byte[] key256(String aKey) {
        return CalcSign((aKey != null ? aKey : "").getBytes(UTF8), "SHA-256");
    }

    private static byte[] key128(String aKey) {
        return CalcSign((aKey != null ? aKey : "").getBytes(UTF8), "MD5");
    }

    private static byte[] aesEncrypt(byte[] aPlain, byte[] aKey) {
        if (aPlain == null || aKey == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aKey, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(aPlain);
            ByteArrayOutputStream out = new ByteArrayOutputStream(IV_LENGTH + encrypted.length);
            out.write(iv, 0, IV_LENGTH);
            out.write(encrypted, 0, encrypted.length);
            return out.toByteArray();
        } catch (Exception ex) {
            Log.exception(ex);
        }
        return null;
    }

    private static byte[] aesDecrypt(byte[] aData, byte[] aKey) {
        if (aData == null || aKey == null || aData.length < 2 * IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aKey, "AES"),
                    new IvParameterSpec(aData, 0, IV_LENGTH));
            return cipher.doFinal(aData, IV_LENGTH, aData.length - IV_LENGTH);
        } catch (Exception ex) {
            Log.exception(ex);
        }
        return null;
    }

    private static String bytesToHex(byte[] aBytes) {
        if (aBytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(aBytes.length * 2);
        for (byte b : aBytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
