package com.syvetra.pandaavapi.commons;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

/*
    Crypto services handed to the engine.
 */
public interface ICrypto {

    String CreateDoubleMD5(String aInput);

    String CreateMD5String(String aInput);

    String CreateMD5Base64(String aInput);

    byte[] CalcSign(byte[] aData, String aAlgorithm);

    byte[] CalcSign(InputStream aStream, String aAlgorithm);

    String CCryptoEnconded(String aContent, String aKey);

    String CreateHMACSHA1(String encrypt, String key) throws InvalidKeyException, NoSuchAlgorithmException;

    String encryptData(String aValue, String aKey);

    String decryptData(String aEncoded, String aKey);

    String encodeWithRSAPublicKey(RSAPublicKey aKey, byte[] aValue);

    String encodeWithRSAPublicKey(RSAPublicKey aKey, String aValue);

    RSAPublicKey getRSAPublicKeyFromCert(int aCertResource);

    String encodeBase64(byte[] aValue);

    byte[] decodeBase64(String aValue);
}
