/*
 * Wraps a raw stream and a keystore into a readable stream that decrypts the data and can report
 * its signer.
 */
package nl.syrira.core.crypto;

import java.io.IOException;
import java.io.InputStream;

import nl.syrira.core.crypto.impl.SignedSecuredInputStream;

public interface DecryptingInputStreamFactory {

	SignedSecuredInputStream openStream(InputStream wrappedStream, Keystore keystore) throws IOException;

}
