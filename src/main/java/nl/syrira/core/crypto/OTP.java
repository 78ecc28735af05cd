/*
 * One-time-password abstraction that exposes its value as a string and also declares toString.
 */
package nl.syrira.core.crypto;

public interface OTP {

	@Override
	String toString();

	String getValue();

}
