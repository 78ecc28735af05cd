package nl.syrira.core.certificate.selfsigned;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import nl.syrira.core.certificate.AbstractOnlineCertificateFactory;
import nl.syrira.core.certificate.CertificateFactory;
import nl.syrira.core.certificate.CertificateParameters;
import nl.syrira.core.certificate.CertificateSupport;
import nl.syrira.core.certificate.CertificateSupportException;
import nl.syrira.core.certificate.LongRunningFactory;
import nl.syrira.core.certificate.casigned.PendingRequestProgress;
import nl.syrira.core.certificaterepository.CertificateRepository;
import nl.syrira.core.crypto.Keystore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a self-signed certificate and registers it at the Certificate Signing Server (CSS). On
 * success, returns the generated certificate to the client.
 */
public class SelfSignedCertificateFactory extends AbstractOnlineCertificateFactory implements CertificateFactory, LongRunningFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelfSignedCertificateFactory.class);

    /**
     * Reported total is 10 + 3 * maxDurationSeconds, 280 with the 90-second default.
     */
    private static final int PROGRESS_STEPS_PER_SECOND = 3;

    /**
     * Default maximum number of seconds a self-signed registration is expected to take.
     */
    private static final int MAX_ACCEPTABLE_DURATION_IN_SECONDS = 90;

    private CertificateRepository certificateRepository;

    private CertificateSupport certificateSupport;

    private PendingRequestProgress listener;

    /** Being a reference to the default value, this parameter is never 0. */
    private int maxDurationSeconds = MAX_ACCEPTABLE_DURATION_IN_SECONDS;

    /**
     * @throws CertificateSupportException if the certificate can not be created and/or registered
     */
    @Override
    public X509Certificate create(CertificateParameters parameters, KeyPair keyPair) {
        // Steps 0-3 cover preparation and building. The timer continues from step 4.
        int step = 0;

        reportProgress(step++);

        // Read before building, but a not-ready result only fails below in verifyServiceReady,
        // after the certificate is built.
        boolean ready = getReadyPropertyOrDefaultToFalse();
        CertificateBuilder builder = new CertificateBuilder();

        if (this.validityPeriodInYears != null) {
            builder.withValidityPeriod(this.validityPeriodInYears);
        }
        if (this.signatureAlgorithm != null) {
            builder.withSignatureAlgorithm(this.signatureAlgorithm);
        }
        builder.withKeyPair(keyPair)
                .withName(parameters.getName())
                .withDepartment(parameters.getDepartment())
                .withZipcode(parameters.getZipcode())
                .withCity(parameters.getCity())
                .withAddress(parameters.getAddress())
                .withCountry(this.certificateCountry)
                .withEmailAddress(parameters.getEmailAddress())
                .withActivationCode(parameters.getActivationCode());

        reportProgress(step++);

        Map<String, String> routeSpecificValues = parameters.getRouteSpecificValues();
        for (String field : routeSpecificValues.keySet()) {
            builder.withCustomProperty(field, routeSpecificValues.get(field));
        }

        reportProgress(step++);

        X509Certificate certificate = builder.build();

        reportProgress(step++);

        // Runs only during registration. The finally block cancels it on success and failure
        // alike.
        Timer timer = startTimeAsProgress(step);

        try {
            // Any failure here, a not-ready service included, goes to handleRegistrationException.
            // That drops the cached properties and throws.
            verifyServiceReady(ready, LOGGER);

            /** Synchronous registration call. */
            SelfSignedRegistrationRequest ssrr =
                    createSelfSignedRegistrationRequest(parameters.getActivationCode(), parameters.getEmailAddress(), keyPair, certificate);
            this.csrDelegate.registerSelfsigned(ssrr);
        } catch (Exception ex) {
            handleRegistrationException(ex);
            return certificate;
        } finally {
            timer.cancel();
        }

        // the certificate is properly registered if no exception is thrown.
        return certificate;
    }

    /**
     * Reports progress starting at step 'startStep' and then increases the current step by
     * {@value #PROGRESS_STEPS_PER_SECOND} steps per second until the returned timer is cancelled.
     */
    private Timer startTimeAsProgress(int startStep) {
        TimerTask task = new TimerTask() {

            final int base = startStep;

            final long t0 = System.currentTimeMillis();

            @Override
            public void run() {
                // Long arithmetic, then cast. After 2.5 s the step is base + 3 * 2500 / 1000 =
                // base + 7.
                reportProgress(this.base + (int) ((PROGRESS_STEPS_PER_SECOND * (System.currentTimeMillis() - this.t0) / 1000)));
            }
        };

        // Daemon thread, so a running timer does not keep the JVM alive.
        final Timer t = new Timer("ssrr-timer", true);
        // Five ticks per second against three steps per second. A step may repeat, but none is
        // normally skipped.
        t.schedule(task, 100, 200);
        return t;
    }

    /** The total is 10 steps plus the progress steps for the maximum duration. */
    private void reportProgress(int step) {
        if (this.listener != null) {
            // maxDurationSeconds is the value set by the last getProperties call.
            this.listener.notify(10 + (PROGRESS_STEPS_PER_SECOND * this.maxDurationSeconds), step);
        }
    }

    /**
     * @return 90 if a correct property is not available
     */
    private int readMaxDurationProperty() {
        String maxDurationKey = "selfSignedMaxDurationMillis";
        if (this.properties.containsKey(maxDurationKey)) {
            try {
                String d = this.properties.getProperty(maxDurationKey, String.valueOf(MAX_ACCEPTABLE_DURATION_IN_SECONDS * 1000)).trim();
                // The key says millis. Only 5 or 6 digits pass, so "45500" gives 45 s. Leading
                // zeros count, and "09000" then fails the range check.
                if (!d.matches("\\d{5,6}")) {
                    return MAX_ACCEPTABLE_DURATION_IN_SECONDS;
                }
                int millis = Integer.parseInt(d);
                // Accepts 10 s up to 5 minutes. Anything outside falls back to 90 s.
                if (millis < 10 * 1000 || millis > 5 * 60 * 1000) {
                    return MAX_ACCEPTABLE_DURATION_IN_SECONDS;
                }
                return millis / 1000; // only full seconds
            } catch (Exception e) {
                LOGGER.warn("Server setting for {} caused exception {}", maxDurationKey, e.getMessage());
                return MAX_ACCEPTABLE_DURATION_IN_SECONDS;
            }
        } else {
            LOGGER.debug("Server setting {} not available", maxDurationKey);
            return MAX_ACCEPTABLE_DURATION_IN_SECONDS;
        }
    }

    @Override
    public synchronized Properties getProperties() {
        loadAndCacheProperties();
        // The only place maxDurationSeconds changes, so progress totals follow the last call here.
        this.maxDurationSeconds = readMaxDurationProperty();
        return this.properties;
    }

    /**
     * The keystore's chain is the certificate alone. Activation code and email go in as the caller
     * gave them, not in their normalized form.
     */
    private SelfSignedRegistrationRequest createSelfSignedRegistrationRequest(String activationCode, String emailAddress, KeyPair keyPair,
            X509Certificate certificate) {
        Keystore tempKeystore = this.certificateSupport.createSyriRaKeystore(keyPair, certificate,
                new X509Certificate[] { certificate });
        return new SelfSignedRegistrationRequest(activationCode, emailAddress, tempKeystore);
    }

    /**
     * Resets the property-cache to null and rethrows given exception wrapped in a
     * {@link CertificateSupportException}.
     *
     * @param ex
     * @throws CertificateSupportException (always)
     */
    private void handleRegistrationException(Exception ex) {
        // forces the properties to be loaded again
        this.properties = null;
        String message = "An error occurred while registering a self-signed certificate: " + ex.getMessage();
        LOGGER.error(message, ex);
        // The exception keeps only the original message. The prefixed text goes to the log.
        throw new CertificateSupportException(ex.getMessage(), ex);
    }

    public void setCertificateRepository(CertificateRepository certificateRepository) {
        this.certificateRepository = certificateRepository;
    }

    public void setCertificateSupport(CertificateSupport certificateSupport) {
        this.certificateSupport = certificateSupport;
    }

    @Override
    public void setListener(PendingRequestProgress listener) {
        this.listener = listener;
    }

}
