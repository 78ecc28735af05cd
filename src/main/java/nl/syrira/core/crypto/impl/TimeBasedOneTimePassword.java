/*
 * Computes a six-digit time-based one-time password for a secret and one fixed 30-second step.
 * getValue computes it again on each call, and toString returns it.
 */
package nl.syrira.core.crypto.impl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nl.syrira.core.crypto.OTP;

/**
 * Time-based one-time password (RFC 6238): HMAC-SHA1 over the number of 30-second steps since the
 * epoch, keyed with the secret's UTF-8 bytes, truncated to 6 digits.
 */
public class TimeBasedOneTimePassword implements OTP {
	private static final int TIME_STEP_SECONDS = 30;
	private static final int DIGITS = 6;

	private final String secret;
	private final long timeStep;

	public TimeBasedOneTimePassword(String secret) {
		// The step is fixed when the object is made. Example: 1,700,000,000,000 ms becomes
		// 1,700,000,000 s, divided by 30 gives step 56,666,666, even if getValue runs later.
		this(secret, System.currentTimeMillis() / 1000L / TIME_STEP_SECONDS);
	}

	/**
	 * Package-private, so a fixed step can be given.
	 */
	TimeBasedOneTimePassword(String secret, long timeStep) {
		this.secret = secret;
		this.timeStep = timeStep;
	}

	@Override
	public String getValue() {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			// The step becomes an 8-byte big-endian counter, which is the input the MAC runs over.
			byte[] hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(timeStep).array());
			// The low four bits of the last byte choose an offset of 0 to 15. offset + 3 is at
			// most 18, inside the 20-byte SHA-1 result.
			int offset = hash[hash.length - 1] & 0x0f;
			// Masking the top byte with 0x7f clears the sign bit, so the 31-bit number is never
			// negative.
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
					| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			// Takes the number modulo 10^6 and zero-pads it. Example: 2,001,234 gives 1234, which
			// formats as "001234".
			return String.format("%0" + DIGITS + "d", binary % (int) Math.pow(10, DIGITS));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot compute one-time password", e);
		}
	}

	@Override
	public String toString() {
		return getValue();
	}
}
