/*
 * Runs the library end to end: CertificateSupport makes an RSA key pair and a self-signed
 * certificate through an offline factory and wraps both in a Keystore. A CMS-secured stream is
 * written with that keystore to the certificate as the only recipient and read back through the
 * input stream factory with the same keystore. run returns the plain text and the signer's
 * subject, or null for the subject when findSigner finds no signer.
 */
package nl.syrira.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import nl.syrira.core.certificate.CertificateParameters;
import nl.syrira.core.certificate.CertificateSupport;
import nl.syrira.core.certificate.CertificateType;
import nl.syrira.core.certificate.selfsigned.OfflineSelfSignedCertificateFactory;
import nl.syrira.core.crypto.Keystore;
import nl.syrira.core.crypto.impl.CmsSecuredInputStream;
import nl.syrira.core.crypto.impl.CmsSecuredInputStreamFactory;
import nl.syrira.core.crypto.impl.CmsSecuredOutputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Makes an offline self-signed certificate, encrypts and signs a text to it and reads it back.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        // run registers no provider itself; both main and ExampleTest add BouncyCastle before
        // calling it.
        Security.addProvider(new BouncyCastleProvider());
        String[] result = run("Hello, secured world");
        System.out.println("Text:   " + result[0]);
        System.out.println("Signer: " + result[1]);
    }

    /**
     * @return the text read back and the subject of its signer
     */
    public static String[] run(String text) throws IOException {
        OfflineSelfSignedCertificateFactory factory = new OfflineSelfSignedCertificateFactory();
        factory.setCertificateCountry("NL");
        CertificateSupport support = new CertificateSupport();
        support.setKeySize(2048);
        // Only the SELFSIGNED type is mapped to a factory, which is the type createCertificate is
        // asked for below.
        support.setFactories(Map.of(CertificateType.SELFSIGNED, factory));

        CertificateParameters parameters = new CertificateParameters();
        parameters.setName("Example Practice");
        parameters.setAddress("Main Street 1");
        parameters.setZipcode("1234 AB");
        parameters.setCity("Utrecht");
        parameters.setEmailAddress("practice@example.org");
        parameters.setActivationCode("0123456789abcdef");

        KeyPair keyPair = support.generateKeyPair();
        Certificate certificate = support.createCertificate(CertificateType.SELFSIGNED, keyPair, parameters);
        Keystore keystore = support.createSyriRaKeystore(keyPair, certificate, new Certificate[] {certificate});

        ByteArrayOutputStream secured = new ByteArrayOutputStream();
        // The try block closes the stream before secured.toByteArray() is read below, so anything
        // the stream writes on close is part of the bytes read back.
        try (OutputStream out = new CmsSecuredOutputStream(secured, keystore, new Certificate[] {certificate})) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }

        try (CmsSecuredInputStream in = new CmsSecuredInputStreamFactory()
                .openStream(new ByteArrayInputStream(secured.toByteArray()), keystore)) {
            String plain = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The signer is asked for only after readAllBytes has taken the whole content.
            X509Certificate signer = in.findSigner();
            return new String[] {plain, signer == null ? null : signer.getSubjectX500Principal().toString()};
        }
    }
}
