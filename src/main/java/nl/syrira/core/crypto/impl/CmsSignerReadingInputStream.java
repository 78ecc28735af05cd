/*
 * Reads the content of a CMS signed-data stream and, on request, finds the certificate of the
 * signer whose signature verifies. The constructor builds a Bouncy Castle parser over the wrapped
 * stream at once, so malformed input fails during construction. Every read method reads from the
 * parser's signed-content stream. findSigner drains whatever content is still unread and then
 * checks each signer info against the certificates the data carries. After findSigner has run,
 * reads find the content already used up.
 */
package nl.syrira.core.crypto.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmsSignerReadingInputStream extends InputStream {
    private static final Logger LOGGER = LoggerFactory.getLogger(CmsSecuredOutputStream.class);
    private static final String PROVIDER_NAME = "BC";

    private final InputStream wrappedStream;
    private final CMSTypedStream signedContent;
    /**
     * Kept after construction because the certificates and signer infos are read from it once the
     * content has been consumed.
     */
    private final CMSSignedDataParser signedDataParser;

    /**
     * Initializes the stream using the underlying inputstream representing a PKCS7 CMS signed object.
     *
     * @param wrappedStream
     *            the undecrypted input stream containing CMS signed data
     */
    public CmsSignerReadingInputStream(InputStream wrappedStream) {
        // Both the parser and the content handle are created eagerly. A CMSException or
        // OperatorCreationException becomes a CmsSecuredStreamException that carries the original
        // message.
        try {
            this.wrappedStream = wrappedStream;
            signedDataParser = createSignedDataParser(wrappedStream);
            signedContent = signedDataParser.getSignedContent();
        } catch (OperatorCreationException | CMSException e) {
            String message = createConstructionErrorMessage(e);
            throw new CmsSecuredStreamException(message, e);
        }
    }

    @Override
    public int read() throws IOException {
        return signedContent.getContentStream().read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return signedContent.getContentStream().read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return signedContent.getContentStream().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // The content stream is closed before the wrapped stream it reads from.
        signedContent.getContentStream().close();
        wrappedStream.close();
    }

    /**
     * Returns the Certificate of the signer of this Stream.
     *
     * @return X509Certificate of the signer
     */
    public X509Certificate findSigner() {
        // Checked failures are logged and rethrown unchecked. Null comes back when no signer
        // verifies.
        try {
            return extractSigner();
        } catch (IOException | CMSException | OperatorCreationException | CertificateException e) {
            String message = createMessageForFindingSigner(e);
            LOGGER.error(message, e);
            throw new CmsSecuredStreamException(message, e);
        }
    }

    private X509Certificate extractSigner() throws IOException, CMSException, OperatorCreationException,
            CertificateException {
        // Reads the rest of the content so the digests the parser computes while reading cover all
        // of it, and the certificate and signer sections that follow can be parsed.
        signedContent.drain();
        JcaX509CertificateConverter converter = createConverter();
        JcaSimpleSignerInfoVerifierBuilder verifierBuilder = createVerifierBuilder();
        // Stays null unless some signer verifies. If more than one verifies, the last one in
        // signer-info order is returned.
        X509Certificate signer = null;
        try {
            Store certStore = signedDataParser.getCertificates();
            SignerInformationStore signers = signedDataParser.getSignerInfos();
            for (Object s : signers.getSigners()) {
                SignerInformation signerInformation = (SignerInformation) s;
                // Only the first certificate matching the signer identifier is tried.
                Collection certCollection = certStore.getMatches(signerInformation.getSID());
                Iterator certIt = certCollection.iterator();
                // A signer whose certificate is not in the data cannot be verified and is skipped.
                if (!certIt.hasNext()) {
                    continue;
                }
                X509CertificateHolder cert = (X509CertificateHolder) certIt.next();
                SignerInformationVerifier verifier = verifierBuilder.build(cert);
                try {
                    if (signerInformation.verify(verifier)) {
                        signer = converter.getCertificate(cert);
                    }
                } catch (CMSVerifierCertificateNotValidException ex) {
                    String message = createMessageForInvalidCertificate(cert);
                    LOGGER.error(message, ex);
                    throw new CmsSecuredStreamException(message, ex);
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new CertificateException(ex.getMessage(), ex);
        }
        return signer;
    }

    private JcaSimpleSignerInfoVerifierBuilder createVerifierBuilder() {
        JcaSimpleSignerInfoVerifierBuilder verifierBuilder = new JcaSimpleSignerInfoVerifierBuilder();
        // The provider named "BC" must be registered with java.security.Security, or building a
        // verifier fails.
        verifierBuilder.setProvider(PROVIDER_NAME);
        return verifierBuilder;
    }

    private JcaX509CertificateConverter createConverter() {
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        converter.setProvider(PROVIDER_NAME);
        return converter;
    }

    /**
     * The digest calculators from this provider compute the content digests while the content is
     * read, and signer verification later compares against those digests.
     */
    private CMSSignedDataParser createSignedDataParser(InputStream wrappedStream) throws OperatorCreationException, CMSException {
        JcaDigestCalculatorProviderBuilder providerBuilder = new JcaDigestCalculatorProviderBuilder();
        providerBuilder.setProvider(PROVIDER_NAME);
        DigestCalculatorProvider digestCalculatorProvider = providerBuilder.build();
        return new CMSSignedDataParser(digestCalculatorProvider, wrappedStream);
    }

    private String createConstructionErrorMessage(Exception e) {
        return "Could not create a CmsSignerReadingInputStream: " + e.getMessage();
    }

    /**
     * Formats day-month-year with a 24-hour time; it is used only in the invalid-certificate
     * message.
     */
    private DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    private String createMessageForInvalidCertificate(X509CertificateHolder cert) {
        return "Certificate was not valid at signing time " + formatter.format(new Date()) + ", validity period: "
                + formatter.format(cert.getNotBefore()) + " until " + formatter.format(cert.getNotAfter())
                + ", issued by '" + cert.getIssuer() + "'";
    }

    private String createMessageForFindingSigner(Exception e) {
        return "Unable to extract signer from CmsSignerReadingInputStream: " + e.getMessage();
    }
}
