/*
 * Converts bytes to text in base 2^radixExponent and back, using digits and then lowercase letters
 * as symbols, so radixExponent 4 gives hex. Encoding walks the bytes from the last one, loads
 * whole bytes into an int buffer and takes radixExponent bits per symbol, so the string reads most
 * significant first. Decoding collects symbols from the right into bytes.
 */
package nl.syrira.core.crypto.impl;

import nl.syrira.core.crypto.Encoder;

public class BasePowerTwoEncoder implements Encoder {

	private final static int BITS_PER_BYTE = 8;
	private final static int BYTE_MASK = 0xff;

	private final char[] codec;
	private final int radixExponent;
	private final int mask;

	public BasePowerTwoEncoder(int radixExponent) {
		if (radixExponent > BITS_PER_BYTE) {
			throw new IllegalArgumentException("radixExponent too high: " + radixExponent + ".");
		}
		this.radixExponent = radixExponent;
		final int radix = 1 << radixExponent;
		codec = calculateCodec(radix);
		mask = radix - 1;
	}

	private char[] calculateCodec(final int radix) {
		final char[] result = new char[radix];
		for (int i = 0; i < radix; i++) {
			if (i < 10) {
				result[i] = (char)('0' + i);
			} else {
				result[i] = (char)('a' + (i - 10));
			}
		}
		return result;
	}

	@Override
	public String encode(final byte[] bytes) {
		// The symbol count is the bit count divided by radixExponent, rounded up: one byte at
		// exponent 5 needs 8/5 = 1, plus 1 for the remainder, giving 2 symbols.
		final int size = bytes.length * BITS_PER_BYTE / radixExponent + (bytes.length * BITS_PER_BYTE % radixExponent == 0 ? 0 : 1);
		int position = bytes.length;
		final char[] result = new char[size];
		byte bitsLeftToRead = 0;
		int bitBuffer = 0;
		// Example at exponent 4 for byte 0x1f: the last slot gets codec[0xf] = 'f', the buffer
		// shifts to 1, and the first slot gets '1', giving "1f".
		for (int i = size - 1; i > -1; i--) {
			if (bitsLeftToRead < radixExponent && position > 0) {
				position--;
				bitBuffer |= ((BYTE_MASK & bytes[position]) << bitsLeftToRead);
				bitsLeftToRead += BITS_PER_BYTE;
			}
			result[i] = codec[bitBuffer & mask];
			bitBuffer = bitBuffer >> radixExponent;
			bitsLeftToRead -= radixExponent;
		}
		return new String(result);
	}

	@Override
	public byte[] decode(String code) {
		// The output length is the bits of all symbols but the first, divided by 8, plus one: "1f"
		// at exponent 4 gives (1*4)/8 + 1 = 1 byte.
		int position = ((code.length() - 1) * radixExponent) / BITS_PER_BYTE;
		final byte[] result = new byte[position + 1];
		int bitsLeftToWrite = 0;
		int bitBuffer = 0;
		for (int i = code.length() - 1; i > -1; i--) {
			bitBuffer |= ((BYTE_MASK & toByte(code.charAt(i))) << bitsLeftToWrite);
			bitsLeftToWrite += radixExponent;
			if (bitsLeftToWrite >= BITS_PER_BYTE) {
				result[position] = (byte)bitBuffer;
				position--;
				bitBuffer = bitBuffer >> BITS_PER_BYTE;
				bitsLeftToWrite -= BITS_PER_BYTE;
			}
		}
		// High bits still left in the buffer after the loop go into the first byte.
		if (bitsLeftToWrite > 0 && position == 0) { // bitsLeftToWrite >= 0 should hold true if rounding works. ;)
			result[0] = (byte)bitBuffer;
		}
		return result;
	}

	private byte toByte(final char c) {
		if (c >= 'a') {
			return (byte)(c - 'a' + 10);
		} else {
			return (byte)(c - '0');
		}
	}

}
