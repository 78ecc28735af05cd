package nl.syrira.core.certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

import nl.syrira.core.crypto.Keystore;
import nl.syrira.core.crypto.impl.CmsSecuredInputStream;
import nl.syrira.core.crypto.impl.CmsSecuredInputStreamFactory;
import nl.syrira.core.crypto.impl.CmsSecuredOutputStream;
import nl.syrira.core.crypto.impl.CmsSecuredStreamException;
import nl.syrira.core.crypto.impl.CmsSignedInputStream;
import nl.syrira.core.crypto.impl.CmsSignedOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.RegExUtils;
import org.jspecify.annotations.NonNull;

/**
 * Utility that contains base methods to create a signed (and optionally encrypted) Properties blob that can be POSTed to the portal.
 */
public class AbstractPropertiesBasedPostRequest {
     private static final String SIGNATURE_ALGORITHM = "SHA3-512withRSA";
     /**
      * Object identifier of the CMS content-encryption algorithm. It is used only when a recipient
      * certificate is supplied.
      */
     private static final String ENCRYPTION_ALGORITHM = "2.16.840.1.101.3.4.1.2";
     private final String typeSpecifier;

     protected AbstractPropertiesBasedPostRequest(String type) {
          // The type becomes the PEM label on both sides and is inserted into the stripping regex
          // in loadPropertiesAndReadSigner, so it must not be null. Trimming and upper-casing make
          // " acr" and "ACR" the same label.
          typeSpecifier = type.trim().toUpperCase();
     }

     protected String getTypeSpecifier() {
          return typeSpecifier;
     }

     /**
      * Serialize the properties to a String that is the Properties text, signed and optionally encrypted using CMS and formatted as multi-line Base64 using PEM headers/footers.
      *
      * @param props              Properties to be serialized
      * @param signingKeystore    the Keystore
      * @param recipient          optional: recipient certificate to use for encryption. If not supplied, no encryption is done.
      * @return The serialized form is a Base64 encoded blob with PEM header/footer
      */
     protected @NonNull String asSecuredBase64Text(Properties props, Keystore signingKeystore, X509Certificate recipient) {
          String s;
          try {
               ByteArrayOutputStream bos = new ByteArrayOutputStream();
               final OutputStream w;
               // Without a recipient the blob is only signed. With one, it is signed and also
               // encrypted for that single certificate.
               if (recipient == null) {
                    w = new CmsSignedOutputStream(bos, signingKeystore, SIGNATURE_ALGORITHM);
               } else {
                    w = new CmsSecuredOutputStream(bos, signingKeystore, new Certificate[] {recipient}, ENCRYPTION_ALGORITHM, SIGNATURE_ALGORITHM);
               }
               // Properties.store writes a date comment line even when the comment is null. To a
               // stream it writes ISO-8859-1 with Unicode escapes, which is what load reads back.
               props.store(w, null);
               // Closing the CMS stream writes its last bytes, so bos holds every byte before it
               // is encoded. Reading bos earlier would give partial output.
               w.close();
               s = Base64.encodeBase64String(bos.toByteArray());
               // Breaks the Base64 text after every 64 characters. For example, 150 characters
               // become lines of 64, 64 and 22.
               s = RegExUtils.replacePattern(s, "(.{64})", "$1\n");
          } catch (Exception e) {
               // Any failure, checked or not, comes out as an unchecked exception that names the
               // type.
               throw new RuntimeException("Could not serialize " + typeSpecifier, e);
          }
          return "-----BEGIN " + typeSpecifier + "-----\n" + s + "\n-----END " + typeSpecifier + "-----";
     }

     /**
      * Load and decrypt the properties blob and read the signer, as reported by the CMS streams.
      *
      * @param text           that is the Base64 text as produced by asAsecuredBase64Text
      * @param typeSpecifier  the type specified as part of the PEM header/footer
      * @param keystore       the Keystore to use for decryption of the Properties text
      * @param explodedResult the ValidatingProperties into which the TXT stream is unfolded
      * @return the signer X509
      */
     protected static X509Certificate loadPropertiesAndReadSigner(String text, String typeSpecifier, Keystore keystore, ValidatingProperties explodedResult) {
          // Only the header and footer are removed. The inner line breaks from the 64-column wrap
          // are left for the decoder, which skips characters outside the Base64 alphabet.
          // typeSpecifier must equal the label used when writing.
          byte[] decodedBase64 = Base64.decodeBase64(text.replaceAll("\n?-----(BEGIN|END) " + typeSpecifier + "-----\n?", ""));
          CmsSecuredInputStream cmsSecuredInputStream;
          try {
               ByteArrayInputStream bis = new ByteArrayInputStream(decodedBase64);
               // A null keystore means the text is expected to be signed only.
               if (keystore == null) {
                    cmsSecuredInputStream = new CmsSignedInputStream(bis);
               } else {
                    cmsSecuredInputStream = new CmsSecuredInputStreamFactory().openStream(bis, keystore);
               }
          } catch (CmsSecuredStreamException e) {
               // If the bytes cannot be opened as encrypted content, they are read again as
               // signed-only through a fresh stream over the same array.
               cmsSecuredInputStream = new CmsSignedInputStream(new ByteArrayInputStream(decodedBase64));
          }
          try {
               // The content is consumed before the signer is requested; keep this order.
               explodedResult.load(cmsSecuredInputStream);
               X509Certificate signer = cmsSecuredInputStream.findSigner();
               cmsSecuredInputStream.close();
               return signer;
          } catch (Exception e) {
               throw new RuntimeException(e);
          }
     }

     /**
      * Extension of Properties that reads the properties and performs validation.
      */
     public static class ValidatingProperties extends Properties {
          public ValidatingProperties() {
          }

          /**
           * Get the property. If present, it is trimmed and validated against the supplied regex expression.
           * If there is an error during validation, a runtime exception is thrown.
           *
           * @param key   of the property
           * @param regex expression
           * @return the trimmed String if it is present and passesu validation, null if it is not present
           */
          public String getTrimmedValidatedProperty(String key, String regex) {
               String value = getProperty(key);
               // Absent keys return null without validation. String.matches requires the whole
               // trimmed value to match, not just a substring.
               if (value != null) {
                    value = value.trim();
                    if (!value.matches(regex)) {
                         throw new RuntimeException("Invalid value for " + key + ".");
                    }
               }
               return value;
          }

          /**
           * Get the property. If present, it is validated against the supplied regex expression.
           * If there is an error during validation, a runtime exception is thrown.
           * -- Note that is method does NOT trim the value, if it is present. --
           *
           * @param key   of the property
           * @param regex expression
           * @return the String if it is present and passes validation, null if it is not present
           */
          public String getValidatedProperty(String key, String regex) {
               return getValidatedProperty(key, regex, null);
          }

          /**
           * Get the property. If present, it is validated against the supplied regex expression.
           * If there is an error during validation, a runtime exception is thrown.
           * -- Note that is method does NOT trim the value, if it is present. --
           *
           * @param key          of the property
           * @param regex        expression
           * @param defaultValue optional: a default value (if not specified, it is not used).
           * @return the String if it is present and passes validation, null if it is not present
           */
          public String getValidatedProperty(String key, String regex, String defaultValue) {
               // A supplied default is checked against the same regex as a stored value, so a
               // default that does not match also throws.
               String value = defaultValue == null ? getProperty(key) : getProperty(key, defaultValue);
               if (value != null && !value.matches(regex)) {
                    throw new RuntimeException("Invalid value for " + key + ".");
               }
               return value;
          }
     }
}
