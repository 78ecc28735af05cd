/*
 * Checks that PasswordManagement packs a password with its user and matches it only for that
 * password and user. It also checks that two older stored formats still match, and that a value
 * without the packed layout is refused.
 */
package nl.syrira.core.password;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class PasswordManagementTest {

    @Test
    void packedPasswordMatchesOnlyItsOwnPasswordAndUser() {
        String packed = PasswordManagement.getPackedPassword("alice", "s3cret-pw");
        assertTrue(PasswordManagement.passwordMatch("alice", packed, "s3cret-pw"));
        // A null user still matches, while a different user does not.
        assertTrue(PasswordManagement.passwordMatch(null, packed, "s3cret-pw"));
        assertFalse(PasswordManagement.passwordMatch("alice", packed, "other-pw"));
        assertFalse(PasswordManagement.passwordMatch("bob", packed, "s3cret-pw"));
    }

    @Test
    void legacyStoredFormsStillMatch() throws Exception {
        // Builds a PBKDF2-SHA1 stored value with 1000 iterations and a 512-bit key, salted with
        // the user name followed by the salt, here alice plus saltsalt.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("s3cret-pw".toCharArray(), "alicesaltsalt".getBytes(), 1000, 512))
                .getEncoded();
        String pbkdf2Sha1 = "hash:[PBKDF21000/" + HexFormat.of().formatHex(key) + "];salt:[saltsalt];user:[alice]";
        assertTrue(PasswordManagement.passwordMatch("alice", pbkdf2Sha1, "s3cret-pw"));

        // The older SHA-256 form hashes password, salt and user joined in that order. Each byte is
        // hex-encoded without zero padding, so bytes below 16 give a single digit. This stored
        // value has no user field.
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("s3cret-pwsaltalice".getBytes())) {
            sha256.append(Integer.toHexString(b & 0xFF));
        }
        String legacy = "hash:[" + sha256 + "];salt:[salt]";
        assertTrue(PasswordManagement.passwordMatch("alice", legacy, "s3cret-pw"));
        assertFalse(PasswordManagement.passwordMatch("alice", legacy, "s3cret-px"));
    }

    @Test
    void unparseableStoredValueIsRefused() {
        // A plain password lacks the hash and salt fields, so it cannot be unpacked and
        // UnpackedPasswordException is thrown.
        assertThrows(PasswordManagement.UnpackedPasswordException.class,
                () -> PasswordManagement.passwordMatch("alice", "s3cret-pw", "s3cret-pw"));
    }
}
