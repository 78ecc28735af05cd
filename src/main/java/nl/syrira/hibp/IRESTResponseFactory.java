package nl.syrira.hibp;

import java.io.InputStream;

/**
 * Gives the range answer for the first characters of a password's SHA-1.
 */
public interface IRESTResponseFactory {
	InputStream create(String passwordSHA1);
}
