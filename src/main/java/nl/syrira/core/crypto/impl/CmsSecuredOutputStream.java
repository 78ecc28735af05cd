/*
 * Writes data so that it is gzip-compressed, then optionally encrypted as CMS enveloped data for
 * every recipient certificate, then signed as CMS signed data with the signer keystore, before it
 * reaches the wrapped stream. The constructor builds this stack from the bottom up. Each write
 * enters at the gzip layer, and flush and close walk the stack from top to bottom. The output is
 * only complete after close, because the gzip trailer, the envelope and the signature are written
 * as the layers finish. A null encryption algorithm leaves out the encryption layer.
 */
package nl.syrira.core.crypto.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import nl.syrira.core.crypto.Keystore;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmsSecuredOutputStream extends OutputStream {

	private static final Logger LOGGER = LoggerFactory.getLogger(CmsSecuredOutputStream.class);

	private static final String PROVIDER_NAME = "BC";
	private static final String DEFAULT_SIGNATURE_ALGORITHM = "SHA256withRSA";
	/**
	 * Object identifier of the default content cipher, turned into an ASN1ObjectIdentifier when
	 * the encryption layer is built.
	 */
	private static final String DEFAULT_ENCRYPTION_ALGORITHM = "2.16.840.1.101.3.4.1.46";

	private final OutputStream wrappedStream;

	private final OutputStream signingStream;
	private final OutputStream encryptingStream;
	private final OutputStream actualStream;

	/**
	 * Set by createGzipCompressingStream during construction, so it is true for every built
	 * instance. close uses it to skip the encrypting layer, because closing the GZIPOutputStream
	 * already closes the stream beneath it.
	 */
	private boolean actualClosesUnderlyingStream;

	public CmsSecuredOutputStream(OutputStream wrappedStream, Keystore signerKeystore, Certificate[] recipients) {
		this(wrappedStream, signerKeystore, recipients, DEFAULT_ENCRYPTION_ALGORITHM);
	}

	public CmsSecuredOutputStream(OutputStream wrappedStream, Keystore signerKeystore, Certificate[] recipients,
			String encryptionAlgorithm) {
		this(wrappedStream, signerKeystore, recipients, encryptionAlgorithm, DEFAULT_SIGNATURE_ALGORITHM);
	}

	public CmsSecuredOutputStream(OutputStream wrappedStream, Keystore signerKeystore, Certificate[] recipients,
			String encryptionAlgorithm, String signatureAlgorithm) {
		LOGGER.debug("Creating CmsSecuredOutputStream with encryption algorithm " + encryptionAlgorithm
				+ " and signature algorithm " + signatureAlgorithm);
		// Recipients are only checked when encrypting. With a null algorithm the array is ignored;
		// an empty array would otherwise produce an envelope with no recipient information.
		if (encryptionAlgorithm != null && recipients.length == 0) {
			throw new IllegalArgumentException("At least one recipient certificate is required");
		}
		try {
			this.wrappedStream = wrappedStream;
			// Layers are built innermost first because each generator needs the stream it writes
			// into: signing wraps the raw stream, encryption wraps signing, and gzip wraps
			// encryption.
			signingStream = createSigningStream(wrappedStream, signerKeystore.getPrivateKey(),
					signerKeystore.getCertificate(), signerKeystore.getTrustChain(), signatureAlgorithm);
			// With a null algorithm both fields point at the same signing stream, and close relies
			// on that identity to avoid closing it twice.
			encryptingStream = encryptionAlgorithm == null ? signingStream
					: createEncryptingStream(signingStream, recipients, new ASN1ObjectIdentifier(encryptionAlgorithm));
			actualStream = createGzipCompressingStream(encryptingStream);
		} catch (OperatorCreationException | CertificateEncodingException | CMSException | IOException
				| InvalidAlgorithmParameterException e) {
			final String message = createConstructionErrorMessage(e);
			LOGGER.error(message, e);
			throw new CmsSecuredStreamException(message, e);
		}
	}

	@Override
	public void write(int b) throws IOException {
		actualStream.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		actualStream.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		actualStream.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		// Layers are flushed top to bottom, so bytes handed on by gzip reach the encryption and
		// signing layers before the raw stream is flushed. By default GZIPOutputStream does not
		// flush pending deflater data, so flushing alone does not push every written byte out.
		actualStream.flush();
		encryptingStream.flush();
		signingStream.flush();
		wrappedStream.flush();
	}

	@Override
	public void close() throws IOException {
		// Closing gzip writes its trailer and closes the layer beneath it. When encryption is
		// present, the signing layer is then closed separately so the signed structure is finished
		// after the envelope. The raw stream is closed last.
		actualStream.close();
		if (!actualClosesUnderlyingStream) {
			encryptingStream.close();
		}
		if (encryptingStream != signingStream) {
			signingStream.close();
		}
		wrappedStream.close();
	}

	private OutputStream createSigningStream(OutputStream out, PrivateKey privateKey, Certificate certificate,
			Certificate[] trustChain, String signatureAlgorithm)
			throws OperatorCreationException, CertificateEncodingException, CMSException, IOException {
		ContentSigner contentSigner = createContentSigner(privateKey, signatureAlgorithm);
		DigestCalculatorProvider digestProvider = createDigestProvider();
		SignerInfoGenerator generator = createSignerInfoGenerator(contentSigner, digestProvider, certificate);

		// Every trust-chain certificate is embedded in the signed data. The true flag puts the
		// content inside the structure instead of producing a detached signature.
		JcaCertStore store = new JcaCertStore(Arrays.asList(trustChain));
		CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
		gen.addSignerInfoGenerator(generator);
		gen.addCertificates(store);

		return gen.open(out, true);
	}

	private SignerInfoGenerator createSignerInfoGenerator(ContentSigner contentSigner,
			DigestCalculatorProvider digestProvider, Certificate certificate)
			throws OperatorCreationException, CertificateEncodingException {
		// Only an X.509 certificate can identify the signer. Any other type fails with
		// CmsSecuredStreamException, which the constructor's catch does not intercept or log.
		if (!(certificate instanceof X509Certificate)) {
			throw new CmsSecuredStreamException("Certificate not an instance of " + X509Certificate.class.getName());
		}
		JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digestProvider);
		return signerInfoGeneratorBuilder.build(contentSigner, (X509Certificate)certificate);
	}

	private ContentSigner createContentSigner(PrivateKey signingPrivateKey, String signatureAlgorithm)
			throws OperatorCreationException {
		JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(signatureAlgorithm);
		signerBuilder.setProvider(PROVIDER_NAME);
		return signerBuilder.build(signingPrivateKey);
	}

	private DigestCalculatorProvider createDigestProvider() throws OperatorCreationException {
		JcaDigestCalculatorProviderBuilder calculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder();
		calculatorProviderBuilder.setProvider(PROVIDER_NAME);
		return calculatorProviderBuilder.build();
	}

	private OutputStream createEncryptingStream(OutputStream out, Certificate[] recipients,
			ASN1ObjectIdentifier encryptionAlgorithm)
			throws CertificateEncodingException, CMSException, IOException, InvalidAlgorithmParameterException {

		CMSEnvelopedDataStreamGenerator edGen = new CMSEnvelopedDataStreamGenerator();

		// Each recipient certificate gets its own key-transport entry, so any one recipient's
		// private key can open the content. The reading side looks up these entries by
		// certificate.
		for (final Certificate recipient : recipients) {
			edGen.addRecipientInfoGenerator(createRecipientGenerator(recipient));
		}

		return edGen.open(out, createOutputEncryptor(encryptionAlgorithm));
	}

	private OutputEncryptor createOutputEncryptor(ASN1ObjectIdentifier encryptionAlgorithm) throws CMSException {
		JceCMSContentEncryptorBuilder builder = new JceCMSContentEncryptorBuilder(encryptionAlgorithm);
		builder.setProvider(PROVIDER_NAME);
		return builder.build();
	}

	private AlgorithmIdentifier createAsymmetricAlgorithmIdentifier() throws InvalidAlgorithmParameterException {
		// Key transport uses RSA-OAEP with SHA-256 for both the hash and MGF1, and the default
		// empty label.
		final OAEPParameterSpec oaepSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
				PSource.PSpecified.DEFAULT);
		final JcaAlgorithmParametersConverter paramsConverter = new JcaAlgorithmParametersConverter();
		return paramsConverter.getAlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, oaepSpec);
	}

	private JceKeyTransRecipientInfoGenerator createRecipientGenerator(Certificate certificate)
			throws CertificateEncodingException, InvalidAlgorithmParameterException {
		if (!(certificate instanceof X509Certificate)) {
			throw new CmsSecuredStreamException("Certificate not an instance of " + X509Certificate.class.getName());
		}
		JceKeyTransRecipientInfoGenerator recipientGenerator = new JceKeyTransRecipientInfoGenerator(
				(X509Certificate)certificate, createAsymmetricAlgorithmIdentifier());
		recipientGenerator.setProvider(PROVIDER_NAME);
		return recipientGenerator;
	}

	private OutputStream createGzipCompressingStream(OutputStream out) throws IOException {
		actualClosesUnderlyingStream = true;
		return new GZIPOutputStream(out);
	}

	private String createConstructionErrorMessage(Exception e) {
		return "Could not create a CmsSecuredOutputStream: " + e.getMessage();
	}
}
