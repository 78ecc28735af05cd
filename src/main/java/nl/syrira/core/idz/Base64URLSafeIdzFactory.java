/*
 * Generates identifiers by hashing input with SHA3 and keeping the first 27 characters of the
 * URL-safe Base64 form of the digest. The single-argument of mixes in a random number below 10000
 * and the current time, so repeated calls with the same text normally differ. The two-argument
 * form has no random part, so the same idz and content always give the same result.
 */
package nl.syrira.core.idz;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import nl.syrira.core.crypto.SHA3;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Factory met een implementatie van IdzFactory die werkt met een 27 plaatsen
 * lange string bestaande uit [A-Za-z0-9-_]
 */
public class Base64URLSafeIdzFactory implements IdzFactory {

	private static final SimpleDateFormat IDZ_DATE_FORMAT = new SimpleDateFormat("yyyyMMddhhmmss");
	private static final Random RANDOM;
	static {
		try {
			// Created once in the static initializer; if SHA1PRNG is not available, loading the
			// class fails with the wrapped exception.
			RANDOM = SecureRandom.getInstance("SHA1PRNG");
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Algorithm not supported on this cmt.", e);
		}
	}

	public Base64URLSafeIdzFactory() {
	}

	public String of(final String text) {
		// The parts are joined with no separator, so text "a1" with random number 23 gives the
		// same input prefix as text "a" with number 123.
		final String input = StringUtils.join(new String[]{text, getRandomNumber(), getFormattedDate()});
		return createIdz(input);
	}

	public String of(final String idz, final String content) {
		return createIdz(idz + content);
	}

	private String createIdz(final String input) {
		try {
			final SHA3 sha3 = new SHA3();
			final byte[] digest = sha3.hash(input.getBytes());
			// first 27 characters of the URL-safe encoding; a leading '-' becomes 'Z'
			return Base64.encodeBase64URLSafeString(digest).substring(0, 27).replaceFirst("^-", "Z");
		} catch (final NoSuchAlgorithmException|NoSuchProviderException e) {
			throw new IllegalStateException("Could not initialize SHA digest", e);
		}
	}

	private String getFormattedDate() {
		return IDZ_DATE_FORMAT.format(new Date());
	}

	private String getRandomNumber() {
		return String.valueOf(RANDOM.nextInt(10000));
	}

}
