/*
 * Decides whether a password hash appears in a range response and how many breaches it has. The
 * main constructor reads the response line by line, looking for an entry whose hash suffix matches
 * and whose count is not zero. If it finds none, the status becomes not pwned with zero breaches.
 * The one-argument constructor fetches the response through a shared factory. Static helpers turn
 * a password into its SHA1 hex.
 */
package nl.syrira.hibp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class PasswordStatus {

	public static int DEFAULT_PREFIX_SIZE = 5;
	private static IRESTResponseFactory RESPONSE_FACTORY;
	
	private boolean status = true;
	private int breaches = 1;
	

	/**
	 * Looks up the number of breaches for this password
	 * @param passwordSHA1 the SHA1 hex of the password
	 */
	public PasswordStatus(String passwordSHA1){
		// The shared factory is created on the first call and reused by every later call.
		this(passwordSHA1, (RESPONSE_FACTORY == null ?
							(RESPONSE_FACTORY=new RESTResponseFactory()) :
							RESPONSE_FACTORY ).create(passwordSHA1));
	}
	
	public PasswordStatus(String passwordSHA1, InputStream response){
		this( passwordSHA1, response, DEFAULT_PREFIX_SIZE);
	}

	public PasswordStatus(String passwordSHA1, InputStream response, int prefixSize){
		// Drops the first prefixSize hex characters and uppercases the rest for a case-sensitive
		// prefix match; with 40 hex characters and prefix 5, a 35-character suffix remains.
		String mySuffix = passwordSHA1.substring(prefixSize).toUpperCase();
		String line = null;

		try (BufferedReader reader =  new BufferedReader(new InputStreamReader(response))){
			// The loop stops at the first matching line that does not end in ":0" and whose parsed
			// count is positive. Otherwise it runs to the end of the stream and leaves line null.
			while ( ((line=reader.readLine()) != null) && 
					(!(line.startsWith(mySuffix) && !line.endsWith(":0") && registerBreach(line) )) )
			{}
			
			if ( line == null ){
				this.status  = false;
				this.breaches=0;
			}
		}
		catch(IOException ioe) {
			throw new RuntimeException(ioe);
		}

	}

	public PasswordStatus(boolean status, int breaches){
		this.status = status;
		this.breaches = breaches;
	}

	public boolean isPowned(){
		return status;
	}
	
	public int getBreaches(){
		return breaches;
	}
	
	private boolean registerBreach(String responseLine){
		// Takes the count after the colon, so "SUFFIX:3" gives 3 breaches and a pwned status.
		this.breaches = Integer.parseInt(responseLine.split(":")[1]);
		return ((status = breaches>0));
	}

	public static String stringToSHA1(String password){
		return toSHA1(password.getBytes(StandardCharsets.UTF_8));
	}
	
	public static String toSHA1(byte[] utf8Password){
		return DigestUtils.sha1Hex(utf8Password);
	}
}
