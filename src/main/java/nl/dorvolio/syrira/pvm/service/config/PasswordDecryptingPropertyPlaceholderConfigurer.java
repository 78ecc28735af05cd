/*
 * Turns configuration values of the form encrypted:<text> back into plain text, but only for keys
 * listed in expectedCryptedKeys; convert passes everything else through unchanged. getCrypto
 * builds the cipher lazily, with a key derived from this class's own name, so every instance and
 * every run reads what an earlier run encrypted.
 */
package nl.dorvolio.syrira.pvm.service.config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts configuration values stored as {@code encrypted:<text>} for the keys that are expected
 * to hold encrypted values. It never throws: a value that does not decrypt is logged and returned
 * as it stands.
 */
public class PasswordDecryptingPropertyPlaceholderConfigurer {
	private static final Logger LOGGER = LoggerFactory.getLogger(PasswordDecryptingPropertyPlaceholderConfigurer.class);
	private static final String ENCRYPTED_PREFIX = "encrypted:";
	private static final String KEY_SOURCE = PasswordDecryptingPropertyPlaceholderConfigurer.class.getName();

	private List<String> expectedCryptedKeys = new ArrayList<>();
	private TwoWayCrypto crypto;

	public void setExpectedCryptedKeys(List<String> expectedCryptedKeys) {
		this.expectedCryptedKeys = expectedCryptedKeys;
	}

	public String convert(String key, String value) {
		// Example: a listed key with value encrypted:abc decrypts abc; an unlisted key, a null
		// value or a value without the prefix returns as given. The list must not be null, since
		// contains runs outside the try.
		if (!expectedCryptedKeys.contains(key) || value == null || !value.startsWith(ENCRYPTED_PREFIX)) {
			return value;
		}
		try {
			// A failure from getCrypto is also a RuntimeException thrown inside this try, so it is
			// caught below too.
			return getCrypto().decrypt(StringUtils.substringAfter(value, ENCRYPTED_PREFIX));
		} catch (RuntimeException e) {
			LOGGER.warn("Value of '{}' cannot be decrypted; it is used as it stands: {}", key, e.getMessage());
			return value;
		}
	}

	public TwoWayCrypto getCrypto() {
		if (crypto == null) {
			try {
				// The key is the first 16 of the 32 SHA-256 bytes of the fully qualified class
				// name, which makes an AES-128 key.
				byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
				crypto = new TwoWayCrypto(new SecretKeySpec(keyBytes, 0, 16, "AES"));
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
		return crypto;
	}
}
