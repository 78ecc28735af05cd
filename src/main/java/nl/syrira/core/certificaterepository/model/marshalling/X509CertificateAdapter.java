/*
 * Converts X.509 certificates to and from text for JAXB. Reading parses the text with the
 * platform's certificate factory, and writing encodes the certificate as a PEM block labelled
 * CERTIFICATE.
 */
package nl.syrira.core.certificaterepository.model.marshalling;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Adapter class for JAXB that makes it possible to marshal and unmarshal X509 certificates.
 */
public class X509CertificateAdapter extends XmlAdapter<String, X509Certificate> {

    @Override
    public X509Certificate unmarshal(String x509CertificateString) throws CertificateException {
        // getBytes uses the platform default charset; the X.509 factory accepts DER bytes or
        // Base64 PEM between BEGIN and END lines and throws CertificateException on anything else.
        return (X509Certificate) CertificateFactory
                .getInstance("X509")
                .generateCertificate(new ByteArrayInputStream(x509CertificateString
                        .getBytes()));
    }

    @Override
    public String marshal(X509Certificate x509Certificate) throws CertificateEncodingException, IOException {
        // The PEM text is collected in memory; the try-with-resources block closes the writer, and
        // with it flushes its buffer, before sw is read.
        StringWriter sw = new StringWriter();
        try (PemWriter pemWriter = new PemWriter(sw)) {
            // getEncoded gives the DER form, which PemWriter Base64-encodes between BEGIN
            // CERTIFICATE and END CERTIFICATE lines.
            pemWriter.writeObject(new PemObject("CERTIFICATE", x509Certificate.getEncoded()));
        }
        return sw.toString();
    }
}
