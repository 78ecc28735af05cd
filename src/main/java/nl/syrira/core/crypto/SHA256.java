/*
 * Computes SHA-256 digests with one reusable MessageDigest; calls on one instance must not overlap
 * because they share that digest.
 */
package nl.syrira.core.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256 {

	private MessageDigest messageDigest;

	public SHA256() throws NoSuchAlgorithmException {
		messageDigest = MessageDigest.getInstance("SHA-256");
	}

	public byte[] hash(byte[] input) {
		messageDigest.update(input);
		// digest() also resets the MessageDigest, so each hash call starts from a clean state.
		return messageDigest.digest();
	}

}
