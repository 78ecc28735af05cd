/*
 * Converts between bytes and text with a named character set: encode builds a String from bytes,
 * and decode gets a String's bytes. An unsupported charset name only shows up when a call is made,
 * as a RuntimeException.
 */
package nl.syrira.core.crypto.impl;

import java.io.UnsupportedEncodingException;

import nl.syrira.core.crypto.Encoder;

public record CharacterSetEncoder(String charSet) implements Encoder {

	@Override
	public byte[] decode(String code) {
		try {
			return code.getBytes(charSet);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Could not decode.", e);
		}
	}

	@Override
	public String encode(byte[] bytes) {
		try {
			return new String(bytes, charSet);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Could not encode.", e);
		}
	}

}
