/*
 * Opens the range response for a password hash. It tries the proxy URL first and falls back to the
 * public API. If the proxy throws or yields null, useProxy is cleared, so later calls on the same
 * instance go straight to the default URL. Only the hash prefix is sent. The response is
 * decompressed when the server reports gzip.
 */
package nl.syrira.hibp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RESTResponseFactory implements IRESTResponseFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(RESTResponseFactory.class);

	
	String defaultHIBPUrl = "https://api.pwnedpasswords.com/range/";
	String proxyUrl       = "https://proxy.example/hibp/range/";
	String userAgent = "Example Common Client [URLConnection]/1.0";
	
	// default: proxy enabled
	private boolean useProxy = true;
	private int timeoutMs    = 3000;

	
	@Override
	public InputStream create(String passwordSHA1) {

		if ( useProxy ){

			InputStream is = null;
			try {
				// Both MalformedURLException and IOException reach this catch, because the
				// three-argument create wraps them in RuntimeException and UncheckedIOException.
				if ( (is = create( proxyUrl, passwordSHA1, PasswordStatus.DEFAULT_PREFIX_SIZE)) != null ){
					return is;
				}
				// otherwise: use default
				useProxy = false;
			}
			catch ( RuntimeException rte ){
				if ( LOGGER.isDebugEnabled() ){
					LOGGER.debug("Proxy URL {} access raised exception: {}", proxyUrl, rte.getMessage(), rte);
				}
				else {
					LOGGER.info("Proxy URL {} access raised exception: {}", proxyUrl, rte.getMessage());
				}
				useProxy = false;
			}
		}
		return create( defaultHIBPUrl, passwordSHA1, PasswordStatus.DEFAULT_PREFIX_SIZE);
	}

	
	/**
	 * 
	 * @param url url to call
	 * @param passwordSHA1 SHA1 hex of the password
	 * @param prefixSize prefix size; typically 5
	 * @return InputStream with content
	 * @throws UncheckedIOException on I/O issues; for the proxy URL the caller then falls back
	 */
	public InputStream create(String url, String passwordSHA1, int prefixSize){
        try {
            // Only the prefix goes into the path, e.g. base plus "ABCDE" for prefix 5.
            URL hibp = new URL(url + passwordSHA1.substring(0,prefixSize));
            
            URLConnection cnx = hibp.openConnection();
			// The timeout comes from the getter, so a value set through the setter applies.
			cnx.setReadTimeout( getConnectionTimoutMillis() );

			cnx.addRequestProperty("User-Agent", userAgent);
			// Asks for padding entries; these carry a zero count, which PasswordStatus skips by
			// checking ":0".
			cnx.addRequestProperty("Add-Padding", "true");
			cnx.addRequestProperty("accept-encoding", "gzip");
			
			InputStream is = cnx.getInputStream();
			// Any encoding other than gzip returns the raw stream unchanged.
			return (!"gzip".equals(cnx.getContentEncoding()) ? is : new GZIPInputStream( is ));
        } 
        catch (MalformedURLException e) {
        	throw new RuntimeException(e);
        }
        catch (IOException e) {
        	throw new UncheckedIOException(e);
        }
	}
	
	protected void setConnectionTimoutMillis(int millis){
		timeoutMs = millis;
	}
	
	public int getConnectionTimoutMillis() {
		return timeoutMs;
	}

}
