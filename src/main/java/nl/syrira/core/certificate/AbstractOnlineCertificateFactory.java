package nl.syrira.core.certificate;

import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

import nl.syrira.core.certificate.casigned.csr.CSRService;

import org.slf4j.Logger;

/**
 * Generic functionality for all Certificate Factories that connect to the on-line portal to receive (signed) certificates.
 */
public abstract class AbstractOnlineCertificateFactory {
   /**
    * Cached portal properties count as fresh for 9.9 seconds. An older copy is fetched again on
    * the next call.
    */
   private static final long HELLO_TTL_MILLIS = 9_900;
   protected Integer validityPeriodInYears;
   protected String certificateCountry;
   protected String signatureAlgorithm;
   protected CSRService csrDelegate;
   protected Properties properties;
   private long lastHello = 0;

   /**
    * Load the properties from the on-line portal (if it has not been done before or if the previously loaded properties are stale).
    *
    * @return properties from the portal
    */
   protected synchronized Properties loadAndCacheProperties() {
      final long now = System.currentTimeMillis();
      // If sayHello returns null, the cache stays empty and the next call asks again. If sayHello
      // throws, the earlier properties and timestamp are kept.
      if (properties == null || now - lastHello > HELLO_TTL_MILLIS) {
         properties = csrDelegate.sayHello();
         // The clock is read again after the call, so the 9.9 s window starts at the reply, not
         // the request. Because the method is synchronized, concurrent callers wait on one fetch.
         lastHello = System.currentTimeMillis();
      }
      return properties;
   }

   public void setCsrDelegate(CSRService csrDelegate) {
      this.csrDelegate = csrDelegate;
   }

   public void setValidityPeriodInYears(Integer validityPeriodInYears) {
      this.validityPeriodInYears = validityPeriodInYears;
   }

   public void setSignatureAlgorithm(String signatureAlgorithm) {
      this.signatureAlgorithm = signatureAlgorithm;
   }

   public void setCertificateCountry(String certificateCountry) {
      this.certificateCountry = certificateCountry;
   }

   protected void verifyServiceReady(boolean ready, Logger logger) throws IOException {
      // Throws before any network call, so callers stop without contacting the server.
      if (!ready) {
         logger.warn("Not trying to contact server, because it reported not to be ready or was found not ready earlier.");
         throw new IOException("Remote service not ready");
      }
   }

   /**
    * Load the properties to discover if the /Hello service reported that it is ready to delegate CSRs.
    * The implementation of this method should make use of the #loadAndCacheProperties() {@link #loadAndCacheProperties()} method.
    *
    * @return properties
    */
   public abstract Properties getProperties();

   /**
    * Load the properties and get the 'ready' property's value. If that property is not present, this method reports "false".
    *
    * @return the 'ready' property, or 'false' if it is not present
    */
   protected boolean getReadyPropertyOrDefaultToFalse() {
      // Null properties count as empty. Only a case-insensitive "true" means ready; a missing or
      // malformed value gives false.
      return Boolean.parseBoolean(Objects.requireNonNullElse(getProperties(), new Properties()).getProperty("ready", String.valueOf(false)));
   }

   public Properties requestActivationcode(ActivationcodeRequest acr) {
      // csrDelegate must be set before this is called.
      return csrDelegate.requestActivationcode(acr);
   }
}
