/*
 * Opens a CmsSecuredInputStream over a single keystore. Setup failures surface as the unchecked
 * CmsSecuredStreamException rather than the IOException the interface allows.
 */
package nl.syrira.core.crypto.impl;

import java.io.InputStream;

import nl.syrira.core.crypto.DecryptingInputStreamFactory;
import nl.syrira.core.crypto.Keystore;

public class CmsSecuredInputStreamFactory implements DecryptingInputStreamFactory {

	@Override
	public CmsSecuredInputStream openStream(InputStream wrappedStream, Keystore keystore) {
		return new CmsSecuredInputStream(wrappedStream, keystore);
	}

}
