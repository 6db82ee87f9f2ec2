package com.ixlenia.fishvpn.logic;

import java.io.File;
import java.security.Provider;

/**
 * Registers the KeyStore type "LocalCertificateStore": the app's own CA certificates, kept in
 * files under the given directory.
 */
public class LocalCertificateKeyStoreProvider extends Provider {
    public static final String NAME = "LocalCertificateKeyStoreProvider";

    public LocalCertificateKeyStoreProvider(final File dir) {
        super(NAME, 1.0, "The certificates that the app imported");
        putService(new Service(this, "KeyStore", "LocalCertificateStore",
                LocalCertificateKeyStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new LocalCertificateKeyStoreSpi(dir);
            }
        });
    }
}
