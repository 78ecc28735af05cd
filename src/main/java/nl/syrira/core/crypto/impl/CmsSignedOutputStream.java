/*
 * Signs output through CmsSecuredOutputStream with the given signer keystore and signature
 * algorithm. The algorithm is SHA256withRSA unless one is given, and the other two superclass
 * arguments are always null.
 */
package nl.syrira.core.crypto.impl;

import java.io.OutputStream;

import nl.syrira.core.crypto.Keystore;

public class CmsSignedOutputStream extends CmsSecuredOutputStream {

    private static final String DEFAULT_SIGNATURE_ALGORITHM = "SHA256withRSA";

    public CmsSignedOutputStream(OutputStream wrappedStream, Keystore signerKeystore) {
        this(wrappedStream, signerKeystore, DEFAULT_SIGNATURE_ALGORITHM);
    }

    public CmsSignedOutputStream(OutputStream wrappedStream, Keystore signerKeystore, String signatureAlgorithm) {
        super(wrappedStream, signerKeystore, null, null, signatureAlgorithm);
    }

}
