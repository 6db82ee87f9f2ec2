package com.ixlenia.fishvpn.logic;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The CA certificates that the VPN trusts: those of the app's "LocalCertificateStore", loaded when
 * first used and again after reset().
 */
public class TrustedCertificateManager {
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();
    private Map<String, X509Certificate> mCACerts;

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the loaded certificates, so that the next use loads the store again.
     */
    public synchronized TrustedCertificateManager reset() {
        mCACerts = null;
        return this;
    }

    /**
     * By alias. Empty when the store can't be read.
     */
    public synchronized Map<String, X509Certificate> getAllCACertificates() {
        if (mCACerts == null) {
            mCACerts = new HashMap<>();
            try {
                KeyStore store = KeyStore.getInstance("LocalCertificateStore");
                store.load(null, null);
                Enumeration<String> aliases = store.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Certificate cert = store.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        mCACerts.put(alias, (X509Certificate) cert);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Collections.unmodifiableMap(mCACerts);
    }
}
