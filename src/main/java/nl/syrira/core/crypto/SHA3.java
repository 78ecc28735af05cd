/*
 * Computes SHA3-256 digests through the BC provider. That provider must be registered, or
 * construction throws NoSuchProviderException.
 */
package nl.syrira.core.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA3 {

	private MessageDigest messageDigest;

	public SHA3() throws NoSuchAlgorithmException, NoSuchProviderException {
		messageDigest = MessageDigest.getInstance("SHA3-256", "BC");
	}

	public byte[] hash(byte[] input) {
		messageDigest.update(input);
		// digest() resets the shared MessageDigest, so successive hash calls do not mix their
		// inputs.
		return messageDigest.digest();
	}

}
