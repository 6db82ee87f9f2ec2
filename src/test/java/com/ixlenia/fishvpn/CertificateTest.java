/*
 * Checks that MainActivity's first start imports the CA certificate shipped in assets into
 * TrustedCertificateManager and records "isCaImported". It also checks that a later start does not
 * import the certificate again, and that reset makes the manager pick up a certificate added
 * afterwards to the "LocalCertificateStore" key store.
 */
package com.ixlenia.fishvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixlenia.fishvpn.logic.TrustedCertificateManager;
import com.ixlenia.fishvpn.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    /** SHA-1 of assets/ca.cert.pem. */
    static final String CA_ALIAS = "local:d2354f240c1b206f8674fc01c658d620a16af4c1";

    @Test
    public void firstStartImportsShippedCaOnce() throws Exception {
        AndroidHost host = new AndroidHost();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Collections.singleton(CA_ALIAS),
                TrustedCertificateManager.getInstance().getAllCACertificates().keySet());
        assertEquals("yes", host.app.getSharedPreferences("FistVPNPrefs", Context.MODE_PRIVATE)
                .getString("isCaImported", null));

        // Dropping the first six characters, "local:", from the alias gives the file name under
        // certificates/.
        File stored = new File(host.app.getFilesDir(), "certificates/" + CA_ALIAS.substring(6));
        assertTrue(stored.delete());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The file is not recreated on the second start, which shows the import is skipped once
        // "isCaImported" is set.
        assertTrue(!stored.exists());
    }

    @Test
    public void trustedCertificatesReloadAfterReset() throws Exception {
        new AndroidHost();
        Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, ?> before = TrustedCertificateManager.getInstance().getAllCACertificates();
        assertEquals(1, before.size());

        // Any certificate other than the shipped one will do; the JVM's default cacerts supplies
        // one without adding a file to the project.
        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            cacerts.load(in, null);
        }
        Certificate other = cacerts.getCertificate(cacerts.aliases().nextElement());
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        store.load(null, null);
        store.setCertificateEntry("other", other);
        // Writing to the store alone leaves the manager's answer unchanged, so the manager keeps
        // its list until reset.
        assertEquals(1, TrustedCertificateManager.getInstance().getAllCACertificates().size());

        TrustedCertificateManager.getInstance().reset();
        Map<String, ?> after = TrustedCertificateManager.getInstance().getAllCACertificates();
        // After reset the manager holds both certificates, and the new one is found under the
        // alias the store assigned to it.
        assertEquals(2, after.size());
        assertTrue(after.containsKey(store.getCertificateAlias(other)));
    }
}
