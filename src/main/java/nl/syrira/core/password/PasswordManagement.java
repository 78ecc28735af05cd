package nl.syrira.core.password;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and checks packed password strings of the form hash:[...];salt:[...];user:[...].
 */
public class PasswordManagement {

   private static final Logger LOGGER = LoggerFactory.getLogger(PasswordManagement.class);


   public static class PasswordHashingException extends RuntimeException {
      static final long serialVersionUID = 31235149149L;
      public PasswordHashingException(final String msg) {
         super(msg);
      }
   }
   public static class UnpackedPasswordException extends PasswordHashingException {
      static final long serialVersionUID = 31235149148L;
      public UnpackedPasswordException() {
         super("Unpacked password in user record");
      }
   }
   private interface Verifier {
      boolean verifyPassword(String username, String password);
   }

   /**
    * Vergelijk het opgegeven wachtwoord 'plainPassword' met de in database opgeslagen verpakte versie 'hash'.
    * Gebruik daarbij het opgegeven 'userName'.
    */
   public static boolean passwordMatch(final String userName, final String hash, final String plainPassword) {
      // A missing stored value never matches.
      if (hash == null) {
         return false;
      }
      // Throws UnpackedPasswordException when the stored value lacks the hash and salt parts.
      final PackedSaltedHash pack = new PackedSaltedHash(hash);
      return pack.verify(userName, plainPassword);
   }

   /**
    * Geef een verpakte string met een PBKDF2-hash van het gegeven wachtwoord en gebruikersnaam,
    * samen met de willekeurige salt en de gebruikersnaam.
    */
   public static String getPackedPassword(final String userName, final String plainPassword) {
      // Uses a 56-character salt. The 302500 iterations end up in the hash prefix as
      // "PBKDF2302500/", where verification reads them back.
      final String salt = getRandomSalt(56);
      final String hash = PasswordManagement.pbkdf2(userName, plainPassword, salt, 302500);
      final PackedSaltedHash pack = new PackedSaltedHash(hash, salt, userName);
      return pack.toString();
   }

   /**
    * Returns SHA-256 hash for plain password concatenated with a salt and the user name.
    * The platform default encoding is used.
    *
    * @param userName
    * @param plainPassword
    * @param salt
    * @return the hex encoded hash, or null if SHA-256 is not available
    */
   private static String sha256(final String userName, final String plainPassword, final String salt) {
      // Legacy verification requires a non-empty user, a password of at least 5 characters and a
      // salt of 4 to 64000 characters. Otherwise it throws.
      if (userName == null || userName.length() <= 0) {
         throw new PasswordHashingException("Gebruikersnaam leeg of te kort");
      }
      if (plainPassword == null || plainPassword.length() < 5) {
         throw new PasswordHashingException("Wachtwoord leeg of te kort (minimaal 5)");
      }
      if (salt == null || salt.length() > 64000 || salt.length() < 4) {
         throw new PasswordHashingException("'salt' leeg, te lang of te kort");
      }
      final String digest = "SHA-256";
      String hash = null;
      try {
         final MessageDigest messageDigest = MessageDigest.getInstance(digest);
         // Input order is password, salt, user name, in the platform default encoding. Changing
         // either stops stored legacy hashes from matching.
         final byte[] passBytes = (plainPassword + salt + userName).getBytes();

         final byte[] hashBytes = messageDigest.digest(passBytes);
         final StringBuilder builder = new StringBuilder();
         for (final byte hashByte : hashBytes) {
            builder.append(Integer.toHexString(hashByte & 0xFF));
         }
         hash = builder.toString();
      } catch (final NoSuchAlgorithmException nsa) {
         // The null result never equals a stored hash, so verification fails.
         LOGGER.debug("Ignoring exception", nsa); //Not continuing, nothing to work with
      }
      return hash;
   }
   /**
    * Generates a random salt consisting of Base64 characters.
    * @param length How many characters
    * @return
    *         A random salt
    */
   public static  String getRandomSalt(final int length) {
      StringBuilder salt = new StringBuilder();
      // Each round adds 684 Base64 characters from 512 random bytes, so one round covers any
      // length up to 684.
      while(salt.length()<length) {
         try {
            final SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            final byte[] bytes = new byte[512];
            secureRandom.nextBytes(bytes);
            salt.append(new String(Base64.encodeBase64(bytes)));
         } catch (final NoSuchAlgorithmException nsa) {
            LOGGER.warn("Ignoring exception", nsa);
            // The fallback adds 48 characters per round, taken from the 36-character text of a
            // random UUID, until the salt is long enough.
            salt.append(new String(Base64.encodeBase64(UUID.randomUUID().toString().getBytes()))); //At least we try
         }
      }
      // A length of zero yields an empty salt; a negative length throws.
      return salt.substring(0, length);

   }


   /**
    * Generate a hash using the KDF (Key derivation function) PBKDF2 (Password based key derivation function 2 )
    * @param username  Do not use GENERAL username, must be specific for current customer/project/system
    * @param password
    * @param salt
    * @param iterations
    * @return the iteration prefixed hex encoded hash
    */

   public static String pbkdf2(final String username, final String password, final String salt, final int iterations) {
      return pbkdf2(username, password, salt , iterations, createPBKDF2());
   }

   private static String pbkdf2(final String username, final String password, final String salt, final int iterations, final SecretKeyFactory skf) {
      final char[] chars =  password.toCharArray();
      // The user name is prepended to the salt, so the same password and salt hash differently per
      // user.
      final byte[] saltbytes = (username + salt).getBytes();
      // A 512-bit key is 64 bytes, which gives 128 hex characters after the prefix.
      final PBEKeySpec spec = new PBEKeySpec(chars, saltbytes, iterations, 512); //64 bytes
      try {
         final byte[] hash = skf.generateSecret(spec).getEncoded();
         return "PBKDF2" + iterations+ "/" + toHex(hash);
      } catch (final InvalidKeySpecException e) {
         LOGGER.debug(e.getMessage(), e);
         return e.getMessage();
      }
   }

   private static String toHex(final byte[] bytes) {
      return String.copyValueOf(Hex.encodeHex(bytes));
   }


   /**
    * Only the verification fallback uses this. New hashes always use HMAC-SHA256.
    */
   private static SecretKeyFactory createPBKDF2withSHA1() {
      try {
         return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      } catch (final NoSuchAlgorithmException nsae) {
         throw new RuntimeException(nsae);
      }
   }

   private static SecretKeyFactory createPBKDF2() {
      try {
         return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
      } catch (final NoSuchAlgorithmException nsae) {
         throw new RuntimeException(nsae);
      }
   }

   /**
    *  Dit is de klasse om een wachtwoord-hash samen met salt en gebruiker te 'verpakken'.
    *
    */

   public static class PackedSaltedHash {
      private final String hash;
      private final String salt;
      private String user;
      private int iterations;
      private Verifier verifier;


      /**
       * detectPBKDF reads only hash here. The verifiers read salt when they run, so salt may be
       * assigned after it.
       */
      public PackedSaltedHash(final String hash, final String salt, final String user) {
         this.hash = hash;
         detectPBKDF();
         this.salt = salt;
         this.user = user;
      }

      /**
       * A null user name falls back to the user stored in the pack.
       */
      public boolean verify(final String userName, final String plainPassword) {
         if (userName == null) {
            return verifier.verifyPassword(user, plainPassword);
         } else {
            return verifier.verifyPassword(userName, plainPassword);
         }
      }

      public PackedSaltedHash(final String pack) {
         try {
            // The hash group is greedy and may contain ']'; the salt may not. The user part is
            // optional.
            final Matcher m = Pattern.compile("hash:\\[(.*)];salt:\\[([^]]*)](;user:\\[(.*)])?").matcher(pack);
            // Without a match, group() throws IllegalStateException, which is turned into
            // UnpackedPasswordException below.
            m.find();
            this.hash = m.group(1);
            detectPBKDF();
            this.salt = m.group(2);
            try {
               // When the optional user part is absent, group(4) returns null.
               this.user = m.group(4);
            } catch (final IllegalStateException exc) {
               this.user = "";
            }
         } catch (final IllegalStateException ise) {
            LOGGER.debug("Could not extract parts from PackedSaltedHash", ise);
            throw new UnpackedPasswordException();
         }
      }

      private void detectPBKDF() {
         // "PBKDF2" followed by four or more digits and a slash marks a PBKDF2 hash. Anything else
         // is checked as legacy SHA-256.
         if (!hash.matches("PBKDF2\\d{4,}/.+")) {
            verifier = (final String username, final String password) -> {
               final String typedHash = sha256(username, password, salt);
               return hash.equals(typedHash);
            };
         } else {
            // "PBKDF2302500/..." gives 302500. A digit run beyond int range makes parseInt throw.
            iterations = Integer.parseInt(hash.replaceAll("PBKDF2(\\d+)/.*", "$1"));
            verifier = (final String username, final String password) -> {
               final String typedHash = pbkdf2(username, password, salt, iterations);
               //check against the SHA256 based variant
               if (hash.equals(typedHash)) { return true; }
               //fall back to the SHA1 based variant
               return hash.equals(pbkdf2(username, password, salt, iterations, createPBKDF2withSHA1()));
            };
         }
      }

      @Override
      public String toString() {
         // The user part is always written, so the parsing constructor can read it back. A null
         // user is written as "null".
         return String.format("hash:[%s];salt:[%s];user:[%s]", hash, salt, user);
      }

      public String getHash() {
         return hash;
      }


   }

}
