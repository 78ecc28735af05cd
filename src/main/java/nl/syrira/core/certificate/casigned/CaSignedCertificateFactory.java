/*
 * Obtains an X.509 certificate from a CA. It builds and signs a PKCS#10 request from the caller's
 * parameters and key pair, then submits it with a normalized activation code through the inherited
 * delegate. It then polls the delegate at timed intervals until a PEM certificate arrives and
 * converts it. The timing fields are set through the setters, or by getProperties, which applies
 * optional server properties only when they pass a pattern and range check. An optional listener
 * hears progress before the request is sent and before each poll. Checked failures clear the held
 * properties and are rethrown as CertificateSupportException.
 */
package nl.syrira.core.certificate.casigned;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.LongConsumer;

import nl.syrira.core.certificate.AbstractOnlineCertificateFactory;
import nl.syrira.core.certificate.CertificateFactory;
import nl.syrira.core.certificate.CertificateParameters;
import nl.syrira.core.certificate.CertificateSupportException;
import nl.syrira.core.certificate.LongRunningFactory;
import nl.syrira.core.certificate.selfsigned.CertificateBuilder;
import nl.syrira.core.util.securityutil.KeyStrength;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use this class to get a certificate signed by a CA with valid credentials.
 * Also see {@link AbstractOnlineCertificateFactory}.
 * 
 */
public class CaSignedCertificateFactory
        extends AbstractOnlineCertificateFactory
        implements CertificateFactory, LongRunningFactory {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CaSignedCertificateFactory.class);
    private static final String OU_FIELD_CUSTOM_LABEL_CSR = "CSR";
    private static final int ACTIVATION_CODE_LENGTH = 16;

    /**
     * Starts at zero. With zero attempts, create still sends the request but skips the polling
     * loop and returns null.
     */
    private int numberOfAttempts;
    private long millisBetweenAttempts;
    /**
     * -1 means there is no separate initial wait, so the first poll also waits
     * millisBetweenAttempts.
     */
    private long millisInitialWait = -1;
    private PendingRequestProgress listener;

    @Override
    public void setListener(PendingRequestProgress listener) {
        this.listener = listener;
    }

    /**
     * Creates a certificate with the parameters specified.
     * Note that inner workings follow the following pattern:<br/>
     * <ul>
     *  <li>Request signing (create csr, send to CA);</li>
     *  <li>poll the CA for completion;</li>
     *  <li>retrieve the certificate upon completion.</li>
     * </ul>
     * Returns <code>null</code> when no certificate was available within the configured number of attempts,
     * or before them when the thread is interrupted.
     *
     */
    @Override
    public X509Certificate create(CertificateParameters parameters, KeyPair keyPair) {
        String activationCode = normalizeActivationCode(parameters.getActivationCode());
        boolean ready = getReadyPropertyOrDefaultToFalse();
        try {
            // Readiness is checked before any request is built or sent.
            verifyServiceReady(ready, LOGGER);
            // Index zero is reported here and again before the first poll, so listeners see zero
            // twice. Without a listener nothing is reported.
            if (listener != null) {
                listener.notify(numberOfAttempts, 0);
            }
            // The request must be registered under the activation code before the polls below can
            // find a certificate for that code.
            csrDelegate.requestSign(activationCode, createRequest(parameters, keyPair));
            // The first wait is measured from here, so the time spent submitting counts toward it.
            long t0 = System.currentTimeMillis();
            // With the defaults from getProperties (initial -1, interval 2000), the first poll
            // also waits 2000 ms. With an initial wait of 5000, the first poll waits 5000 ms and
            // later ones wait 2000 ms.
            long delay = millisInitialWait < 0 ? millisBetweenAttempts : millisInitialWait;
            // An interrupt during a wait ends the polling after that attempt.
            for (int i = 0; i < numberOfAttempts && !Thread.currentThread().isInterrupted(); i++) {
                if (listener != null) {
                    listener.notify(numberOfAttempts, i);
                }
                // The returned time is the start of the next interval, so the duration of each
                // getCertificate call is subtracted from the following wait.
                t0 = waitFor(t0,delay);
                delay = millisBetweenAttempts;
                // A null PEM means not ready yet; any other value is parsed and returned at once.
                String pem = csrDelegate.getCertificate(activationCode);
                if (pem != null) {
                    return extractCertificate(pem);
                }
            }
            // Reached when every attempt got null or the thread was interrupted.
            return null;
        } catch (OperatorCreationException | CertificateException | IOException ex) {
            handleCreateException(ex);
            return null;
        }        
    }

    /**
     * Returns properties held for this factory. Note that 
     * the factory reads the optional timing properties on every call.
     * 
     * @return properties and field definitions
     */
    @Override
    public synchronized Properties getProperties() {
        // Properties must be loaded first, since the timing reader takes its values from the
        // properties field.
        loadAndCacheProperties();
        readAttemptTimingProperties();
        return properties;
    }

    private void readAttemptTimingProperties() {
        String intervalKey = "tlewsAttemptIntervalMillis";
        String initialKey = "tlewsInitialWaitMillis";
        String maxAttemptsKey = "tlewsMaxAttempts";
        // The pattern needs four or five digits, so only 1000 to 10000 can pass. For example,
        // "12000" matches but is above the limit and is ignored.
        initOptionalValue(this::setMillisInitialWait, initialKey, "\\d{4,5}", 0L, 10_000L, "-1");
        // For example, "800" is ignored even though it is above 500, because it has only three
        // digits.
        initOptionalValue(this::setMillisBetweenAttempts, intervalKey, "\\d{4,5}", 500L, 10_000L, "2000");
        // Accepts 2 to 50. For example, "1" is ignored and "25" sets 25 attempts.
        initOptionalValue(attempts -> this.setNumberOfAttempts((int) attempts), maxAttemptsKey, "\\d{1,2}", 2L, 50L, "20");
    }

    /**
     * Applies a property through the setter only when the key exists, the trimmed value matches
     * the pattern, and the number lies in the inclusive range. Otherwise the field keeps its
     * current value.
     */
    private void initOptionalValue(LongConsumer setter, String propertyKey, String mustMatch, long lowerLimitInclusive,
            long upperLimitInclusive, String defaultValue) {
        if (properties.containsKey(propertyKey)) {
            try {
                // Trimming lets a value such as " 3000 " pass the pattern.
                String value = properties.getProperty(propertyKey, defaultValue).trim();
                if (value.matches(mustMatch)) {
                    long number = Long.parseLong(value);
                    if (number >= lowerLimitInclusive && number <= upperLimitInclusive) {
                        setter.accept(number);
                    }
                }
            } catch (Exception e) {
                // Any failure is only logged, leaving the field unchanged.
                LOGGER.warn("Server setting for {} caused exception {}", propertyKey, e.getMessage());
            }
        } else
            LOGGER.debug("Server setting {} not available", propertyKey);
    }

    /**
     * Drops the held properties, then always throws, so create never returns normally after a
     * checked failure.
     */
    private void handleCreateException(Exception ex) {
        properties = null;
        LOGGER.error("An error occurred while creating a signed certificate: {}", ex.getMessage(), ex);
        throw new CertificateSupportException(ex.getMessage(), ex);
    }

    /**
     * Reads only the first PEM object. If the text holds no object, or something other than a
     * certificate, the IllegalStateException propagates unwrapped, since create does not catch it.
     */
    private X509Certificate extractCertificate(String pem) throws IOException, CertificateException {
        try (PEMParser parser = createParser(pem)) {
            Object object = parser.readObject();
            if (object instanceof X509CertificateHolder holder) {
                JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
                converter.setProvider(new BouncyCastleProvider());
                return converter.getCertificate(holder);
            }
            throw new IllegalStateException("Parsed object expected to be an instance of X509CertificateHolder");
        }
    }

    private PKCS10CertificationRequest createRequest(CertificateParameters parameters, KeyPair keyPair)
            throws OperatorCreationException {
        X500Name subject = createSubject(parameters, keyPair);
        // The request is signed with the private key of the pair whose public key it carries,
        // using the inherited signatureAlgorithm.
        ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
        return builder.build(signer);
    }

    private PEMParser createParser(String pem) {
        // Both getBytes and InputStreamReader use the platform default charset, so the text
        // decodes back unchanged.
        ByteArrayInputStream in = new ByteArrayInputStream(pem.getBytes());
        return new PEMParser(new InputStreamReader(in));
    }

    private long waitFor(long t0, long millis) {
        // For example, with millis 2000 and 300 ms already passed since t0, the method sleeps 1700
        // ms. If more than 2000 ms have passed, it does not sleep.
        long delay = millis - (System.currentTimeMillis() - t0);
        if (delay > 0) {
            waitFor(delay);
        }
        return System.currentTimeMillis();
    }

    private void waitFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOGGER.info("Interrupted", e);
            // Restoring the interrupt flag lets the loop condition in create see it and stop
            // polling.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Strips whitespace and hyphens, lowercases, and keeps at most 16 characters; null becomes "".
     * For example, "ABCD-efgh 1234-5678-9" becomes "abcdefgh12345678".
     */
    private String normalizeActivationCode(String value) {
        return StringUtils.left(Objects.toString(value, "").replaceAll("[\\s\\-]+", "").toLowerCase(),
        		ACTIVATION_CODE_LENGTH);
    }

    private X500Name createSubject(CertificateParameters parameters, KeyPair keyPair) {
        CertificateBuilder builder = new CertificateBuilder();
        // The builder's own validity and algorithm settings are kept when the inherited values are
        // null.
        if (validityPeriodInYears != null) {
            builder.withValidityPeriod(validityPeriodInYears);
        }
        if (signatureAlgorithm != null) {
            builder.withSignatureAlgorithm(signatureAlgorithm);
        }
        builder.withKeyPair(keyPair)
                .withName(parameters.getName())
                .withDepartment(parameters.getDepartment())
                .withZipcode(parameters.getZipcode())
                .withCity(parameters.getCity())
                .withAddress(parameters.getAddress())
                .withCountry(certificateCountry)
                .withEmailAddress(parameters.getEmailAddress())
                .withOuCustomLabel(OU_FIELD_CUSTOM_LABEL_CSR);

        // Each route-specific entry is added to the subject as a custom property.
        Map<String,String> routeSpecificValues = parameters.getRouteSpecificValues();
        for (String field : routeSpecificValues.keySet()) {
            builder.withCustomProperty(field, routeSpecificValues.get(field));
        }
        // A key that is weak by today's date only triggers a warning; the request is still built.
        KeyStrength strength = KeyStrength.of(keyPair.getPublic());
        if (strength.isWeakOnOrAfter(LocalDateTime.now())) {
            LOGGER.warn("This key at {} bits of security strength provides less security than required by NIST", strength.getBitsOfSecurity());
        }
        return builder.createX500Name();
    }

    public void setNumberOfAttempts(int numberOfAttempts) {
        this.numberOfAttempts = numberOfAttempts;
    }

    public void setMillisBetweenAttempts(long millisBetweenAttempts) {
        this.millisBetweenAttempts = millisBetweenAttempts;
    }

    public void setMillisInitialWait(long millisInitialWait) {
        this.millisInitialWait = millisInitialWait;
    }
}
