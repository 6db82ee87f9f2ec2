/*
 * Implements a KeyStore over one directory: engineSetCertificateEntry writes a certificate's
 * encoding to a file named from its digest, engineAliases lists the files, and
 * engineGetCertificate parses a file back as X.509. Nothing is held in memory, so every call reads
 * the directory, and engineLoad and engineStore have nothing to do.
 */
package com.ixlenia.fishvpn.logic;

import com.ixlenia.fishvpn.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * The "LocalCertificateStore": each certificate in a file of its own, named by the hex SHA-1 of
 * its encoding, under the alias "local:" and that name. Only certificate entries are kept.
 */
public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {
    private static final String ALIAS_PREFIX = "local:";
    private final File dir;

    public LocalCertificateKeyStoreSpi(File dir) {
        this.dir = dir;
    }

    /**
     * Null for a null alias, for one without the "local:" prefix, or for a name with no regular
     * file behind it; engineGetCertificate and engineContainsAlias both build on this.
     */
    private File fileOf(String alias) {
        if (alias == null || !alias.startsWith(ALIAS_PREFIX)) {
            return null;
        }
        File file = new File(dir, alias.substring(ALIAS_PREFIX.length()));
        return file.isFile() ? file : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        File file = fileOf(alias);
        if (file == null) {
            return null;
        }
        try {
            // Reads the whole file and parses it; a missing, unreadable or non-certificate file
            // gives null instead of an exception.
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The given alias is not used: the certificate is stored under its own.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try {
            dir.mkdirs();
            // The same certificate always yields the same digest, so storing it twice rewrites one
            // file rather than adding a second. If the alias cannot be computed, substring fails,
            // and that surfaces as a KeyStoreException.
            Files.write(new File(dir, engineGetCertificateAlias(cert).substring(ALIAS_PREFIX.length()))
                    .toPath(), cert.getEncoded());
        } catch (Exception e) {
            throw new KeyStoreException(e);
        }
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            // SHA-1 over the certificate's encoded form, turned to hex by Utils.bytesToHex; any
            // failure, such as an encoding error, gives null.
            return ALIAS_PREFIX + Utils.bytesToHex(MessageDigest.getInstance("SHA1").digest(cert.getEncoded()));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        List<String> aliases = new ArrayList<>();
        // list() gives null when the directory is missing or unreadable, which yields no aliases
        // rather than an error. Each file becomes an alias, whatever it holds.
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                aliases.add(ALIAS_PREFIX + name);
            }
        }
        return Collections.enumeration(aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return fileOf(alias) != null;
    }

    @Override
    public int engineSize() {
        // Counts by listing the directory again, so the size follows files added since the last
        // call.
        return Collections.list(engineAliases()).size();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        // Every stored entry is a certificate, so this matches engineContainsAlias.
        return engineContainsAlias(alias);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("only certificates are stored");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("only certificates are stored");
    }

    @Override
    public void engineDeleteEntry(String alias) {
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }
}
