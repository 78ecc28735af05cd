package nl.syrira.core.certificate;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Properties;

import nl.syrira.core.certificate.selfsigned.CertificateBuilder;
import nl.syrira.core.crypto.Keystore;
import nl.syrira.core.util.securityutil.CertificateUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Signed, and optionally encrypted, PEM-style text labelled "ACR" asking the portal to send an
 * activation code to the given email address.
 */
public class ActivationcodeRequest extends AbstractPropertiesBasedPostRequest {
     private static final String FORMAT_VERSION_PROPERTY_KEY = "formatVersion";
     private static final String TIMESTAMP_PROPERTY_KEY = "timestamp";
     private static final String FINGERPRINT_PROPERTY_KEY = "fingerprint";
     private static final String EMAIL_PROPERTY_KEY = "email";
     private static final String LANGUAGE_PROPERTY_KEY = "language";

     public static final String TYPE_SPEC = "ACR";

     private final String emailAddress;
     private final long timestamp;
     private final String formatVersion = "0.1.0";
     private final String fingerprint;
     private final X509Certificate expiringCertificate;
     private final String postData;
     private final String language;

     /**
      * Constructor to report on a Certificate expiration.
      * Supply the email address and the expiring certificate and the recipient's certificate from which an encryption wrapper will be created.
      *
      * @param emailAddress        of the user
      * @param expiringKeystore    the keystore holding the certificate that can be described as expiring
      * @param recipient           the certificate from which the encryption wrapper will be created
      */
  public ActivationcodeRequest(String emailAddress, Keystore expiringKeystore, X509Certificate recipient) {
          super(TYPE_SPEC);
          this.timestamp = System.currentTimeMillis();
          // Throws ClassCastException when the keystore's certificate is not X.509.
          this.expiringCertificate = (X509Certificate) expiringKeystore.getCertificate();
          this.fingerprint = fingerprintSHA256(this.expiringCertificate);
          this.emailAddress = emailAddress;
          this.language = "NL";
          // Must run last, because asPostParameter reads timestamp, fingerprint, language and
          // email from the fields set above. The text is signed with the expiring certificate's
          // own keystore, which parse relies on when it compares fingerprints.
          postData = asPostParameter(expiringKeystore, recipient);
     }

     /**
      * Constructor intended to be invoked from the static parse(String, Keystore) {@link #parse(String, Keystore)} method to parse an on-the-wire ACR (JUST activation code request by the user).
      * @param incoming The source text
      * @param emailAddress the (optional) email address
      * @param certificate the certificate that have signed the ACR text
      * @param timestamp the timestamp
      * @param language the language preference
      */
     ActivationcodeRequest(String incoming, String emailAddress,  X509Certificate certificate, long timestamp, String fingerprint, String language) {
          super(TYPE_SPEC);
          this.postData = incoming;
          this.timestamp = timestamp;
          this.fingerprint = fingerprint;
          this.expiringCertificate = certificate;
          this.emailAddress = emailAddress;
          this.language = language;
     }


     private String asPostParameter(Keystore signingKeystore, X509Certificate recipient) {
          Properties props = new Properties();
          props.setProperty(FORMAT_VERSION_PROPERTY_KEY, formatVersion);
          props.setProperty(TIMESTAMP_PROPERTY_KEY, String.valueOf(timestamp));
          props.setProperty(FINGERPRINT_PROPERTY_KEY, fingerprint);
          props.setProperty(LANGUAGE_PROPERTY_KEY, language);
          // Blank addresses are left out entirely, so parse then reports a null email.
          if (!StringUtils.isBlank(emailAddress)) {
               props.setProperty(EMAIL_PROPERTY_KEY, CertificateBuilder.trimAndNormalizeAdjacentSpaces(emailAddress));
          }
          return asSecuredBase64Text(props, signingKeystore, recipient);
     }

     public String getPostData() {
          return postData;
     }

     public long getTimestamp() {
          return timestamp;
     }

     public X509Certificate getExpiringCertificate() {
          return expiringCertificate;
     }

     public String getEmailAddress() {
          return emailAddress;
     }

     public String getLanguage() {
          return language;
     }

     public String getFingerprint() {
          return fingerprint;
     }

     private static String fingerprintSHA256(X509Certificate certificate) {
          try {
               return CertificateUtil.fingerprint(certificate, MessageDigest.getInstance("SHA256"));
          } catch (Exception e) {
               // Any failure yields "n/a". That can never equal a parsed fingerprint, so parse
               // then fails with a mismatch.
               return "n/a";
          }
     }

     public static ActivationcodeRequest parse(String text, Keystore keystore) {
          // Accepts 32 to 25000 characters of Base64, PEM-label letters, spaces and newlines,
          // checked before any decoding.
          if (!text.matches("[a-zA-Z0-9\\- =+/\n]{32,25000}")) {
               throw new RuntimeException("Invalid input");
          }
          ValidatingProperties exploded = new ValidatingProperties();
          X509Certificate signer = loadPropertiesAndReadSigner(text, TYPE_SPEC, keystore, exploded);
          String fingerprint = fingerprintSHA256(signer);
          // The signed fingerprint must equal the signer's SHA-256 fingerprint. The pattern allows
          // 10 to 32 colon-separated hex bytes; a SHA-256 value is 32 bytes, which is 95
          // characters.
          if (!fingerprint.equals(exploded.getValidatedProperty(FINGERPRINT_PROPERTY_KEY, "[A-F0-9]{2}(:[A-F0-9]{2}){9,31}"))) {
               throw new RuntimeException("Fingerprint mismatch");
          }
          // The "0" timestamp default fails the 13-15 digit pattern, so a missing timestamp is
          // rejected too. Language, when present, must be two capital letters.
          return new ActivationcodeRequest(text, exploded.getValidatedProperty(EMAIL_PROPERTY_KEY, "[\\w\\._%+-]+@\\w[\\w\\.-]*\\.\\w\\w+"), signer,
                  Long.parseLong(exploded.getValidatedProperty(TIMESTAMP_PROPERTY_KEY, "\\d{13,15}", "0")),
                  fingerprint, exploded.getValidatedProperty(LANGUAGE_PROPERTY_KEY, "[A-Z]{2}"));
     }
}
