package com.nortetix.misc.security;

import java.io.IOException;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Signed jars.
 */
public class JarUtils {

    /**
     * Reads the whole jar, which checks every entry against its signature, and returns the
     * certificates of its signers (the first of each signer's chain).
     *
     * @param requireAllSigned true to refuse a jar with an entry (other than the manifest and the
     *                         signature files) that no signer signed
     * @throws GeneralSecurityException if an entry does not match its signature, or with
     *                                  requireAllSigned, an entry is unsigned
     */
    public static Collection<X509Certificate> verifyJar(JarInputStream jar, boolean requireAllSigned) throws GeneralSecurityException {
        Collection<X509Certificate> signers = new LinkedHashSet<>();
        byte[] buffer = new byte[8192];
        try {
            for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
                while (jar.read(buffer) != -1) {
                    // the signature is checked as the entry is read to its end
                }
                String name = entry.getName().toUpperCase();
                if (entry.isDirectory() || name.matches("META-INF/(MANIFEST\\.MF|[^/]*\\.(SF|RSA|DSA|EC)|SIG-.*)")) continue;
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null || codeSigners.length == 0) {
                    if (requireAllSigned) throw new GeneralSecurityException(entry.getName() + " is not signed");
                    continue;
                }
                for (CodeSigner signer : codeSigners) {
                    Certificate certificate = signer.getSignerCertPath().getCertificates().get(0);
                    if (certificate instanceof X509Certificate) signers.add((X509Certificate) certificate);
                }
            }
        } catch (IOException | SecurityException e) {
            throw new GeneralSecurityException("The jar could not be verified: " + e.getMessage(), e);
        }
        return signers;
    }
}
