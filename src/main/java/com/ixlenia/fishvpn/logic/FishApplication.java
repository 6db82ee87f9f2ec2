/*
 * Installs the certificate store provider over the app's files directory and makes the trusted
 * list reload from it.
 */
package com.ixlenia.fishvpn.logic;

import android.app.Application;

import java.io.File;
import java.security.Security;

/**
 * Registers the app's certificate store before any screen starts.
 */
public class FishApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Security.addProvider ignores a name already present, so any earlier instance is removed
        // first.
        Security.removeProvider(LocalCertificateKeyStoreProvider.NAME);
        Security.addProvider(new LocalCertificateKeyStoreProvider(new File(getFilesDir(), "certificates")));
        TrustedCertificateManager.getInstance().reset();
    }
}
