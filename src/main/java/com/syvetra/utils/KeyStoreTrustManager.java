package com.syvetra.utils;

import com.syvetra.pandaavapi.utils.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts server chains anchored in the given key store's certificates as well as the chains the
 * system trusts, since it serves as the default for every HTTPS connection of the process.
 */
public class KeyStoreTrustManager implements X509TrustManager {

    private static final String TAG = "KeyStoreTrustManager";

    private final List<X509TrustManager> trustManagers = new ArrayList<>();

    public KeyStoreTrustManager(KeyStore keyStore) {
        // The key store's own anchors first, then the system's
        addTrustManagers(keyStore);
        addTrustManagers(null);
    }

    private void addTrustManagers(KeyStore keyStore) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager) tm);
                }
            }
        } catch (NoSuchAlgorithmException ex) {
            Log.exception(ex);
        } catch (KeyStoreException ex) {
            Log.exception(ex);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = new CertificateException("No trust manager available");
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException ex) {
                last = ex;
            }
        }
        throw last;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = new CertificateException("No trust manager available");
        for (X509TrustManager tm : trustManagers) {
            try {
                tm.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException ex) {
                last = ex;
            }
        }
        Log.e(TAG, "checkServerTrusted: chain not trusted");
        throw last;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager tm : trustManagers) {
            issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[issuers.size()]);
    }
}
