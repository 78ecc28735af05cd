/*
 * Converts byte arrays to strings with encode, and strings back to bytes with decode.
 */
package nl.syrira.core.crypto;

public interface Encoder {

	String encode(byte[] bytes);

	byte[] decode(String code);

}
