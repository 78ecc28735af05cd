/*
 * Reads signed CMS data that is not encrypted. It passes no keystore to CmsSecuredInputStream, and
 * its createDecryptingStream hook returns the input unchanged, paired with a null certificate.
 */
package nl.syrira.core.crypto.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;

import nl.syrira.core.crypto.Keystore;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.cms.CMSException;

public class CmsSignedInputStream extends CmsSecuredInputStream {

    public CmsSignedInputStream(InputStream wrappedStream) {
        super(wrappedStream, (Keystore) null);
    }

    @Override
    Pair<InputStream, Certificate> createDecryptingStream(InputStream in, Keystore... keystores)
            throws CMSException, IOException {
        return Pair.of(in, null);
    }


}
