/*
 * Reads a message that was signed, encrypted and compressed, removing the layers in reverse order.
 * The raw stream feeds a signer-reading stream, whose content is parsed as CMS enveloped data and
 * decrypted with the private key of the first keystore listed as a recipient; the plaintext is
 * then gunzipped. Every read goes through the gzip layer, findSigner comes from the signing layer,
 * and the matched keystore's certificate is kept for getEncryptionCertificate. The constructor
 * does all of the setup and already consumes the CMS headers and the gzip header from the input.
 */
package nl.syrira.core.crypto.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import nl.syrira.core.crypto.Keystore;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

public class CmsSecuredInputStream extends SignedSecuredInputStream {

	private static final String PROVIDER_NAME = "BC";

	private final CmsSignerReadingInputStream signedStream;
	private final InputStream decryptingStream;
	private final InputStream uncompressedStream;
	private final InputStream wrappedStream;
	private final Certificate encryptedWith;

	public static final String ERR_MSG_NO_MATCH = "Problem decrypting stream. Trusted certificates have no matching recipient information.";

	public CmsSecuredInputStream(InputStream wrappedStream, Keystore... keystores) {
		try {
			this.wrappedStream = wrappedStream;
			signedStream = new CmsSignerReadingInputStream(wrappedStream);
			Pair<InputStream, Certificate> pair = createDecryptingStream(signedStream, keystores);
			decryptingStream = pair.getLeft();
			encryptedWith = pair.getRight();
			uncompressedStream = new GZIPInputStream(decryptingStream);
		} catch (CMSException | IOException e) {
			final String message = createConstructionErrorMessage(e);
			throw new CmsSecuredStreamException(message, e);
		}
	}

	@Override
	public int read() throws IOException {
		return uncompressedStream.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return uncompressedStream.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return uncompressedStream.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// Layers are closed from the outermost reading layer inward to the raw stream, the same
		// order in which they were stacked.
		uncompressedStream.close();
		decryptingStream.close();
		signedStream.close();
		wrappedStream.close();
	}

	@Override
	public int available() throws IOException {
		return uncompressedStream.available();
	}

	private Pair<RecipientInformation, Keystore> findMatchingKeystore(RecipientInformationStore recipients,
			Keystore... keystores) {
		// Keystores are tried in the given order, and the first whose certificate is listed as a
		// recipient wins. A non-X.509 certificate aborts the search even if a later keystore would
		// match. An empty list goes straight to ERR_MSG_NO_MATCH.
		for (final Keystore current : keystores) {
			final Certificate certificate = current.getCertificate();
			if (!(certificate instanceof X509Certificate)) {
				throw new CmsSecuredStreamException(
						"Certificate not an instance of " + X509Certificate.class.getName());
			}
			RecipientId selector = new JceKeyTransRecipientId((X509Certificate)certificate);
			final RecipientInformation recipient = recipients.get(selector);
			if (recipient != null) {
				return new ImmutablePair<RecipientInformation, Keystore>(recipient, current);
			}
		}
		throw new CmsSecuredStreamException(ERR_MSG_NO_MATCH);
	}

	Pair<InputStream, Certificate> createDecryptingStream(InputStream in, Keystore... keystores) throws CMSException,
			IOException {

		CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(in);

		RecipientInformationStore recipients = ep.getRecipientInfos();

		Pair<RecipientInformation, Keystore> pair = findMatchingKeystore(recipients, keystores);

		// The content is decrypted through the BC provider using the matched keystore's private
		// key, so that key must belong to the certificate that matched.
		JceKeyTransRecipient keyTransRecipient = new JceKeyTransEnvelopedRecipient(pair.getRight().getPrivateKey());
		keyTransRecipient.setContentProvider(PROVIDER_NAME);
		CMSTypedStream stream = pair.getLeft().getContentStream(keyTransRecipient);

		return Pair.of(stream.getContentStream(), pair.getRight().getCertificate());
	}

	private String createConstructionErrorMessage(Exception e) {
		return "Could not create a CmsSecuredInputStream: " + e.getMessage();
	}

	@Override
	public X509Certificate findSigner() {
		return signedStream.findSigner();
	}

	public Certificate getEncryptionCertificate() {
		return encryptedWith;
	}
}
