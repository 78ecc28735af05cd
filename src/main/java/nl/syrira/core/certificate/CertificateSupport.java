package nl.syrira.core.certificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import nl.syrira.core.certificate.casigned.PendingRequestProgress;
import nl.syrira.core.crypto.Keystore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support class to facilitate getting a {@link Keystore} for a given set of {@link CertificateParameters}.
 */
public class CertificateSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateSupport.class);

	/**
	 * 69 symbols: 26 lower-case, 26 upper-case, 10 digits and 7 specials, filled once in the
	 * static block below.
	 */
	private static final char[] PASSWORD_CHARACTERS;

	private static final String RANDOM_ALGORITHM = "SHA1PRNG";

	private static final int DEFAULT_KEY_BITS = 4096;

	private static final String DEFAULT_KEYPAIR_ALGORITHM = "RSA";

	static {
		String s = "abcdefghijklmnopqrstuvwxyz"; // Lower-case alphabet
		s += s.toUpperCase(Locale.ROOT); // Add upper-case alphabet
		s += "0123456789+#%:.-!"; // Add numeric digits, and some special characters
		PASSWORD_CHARACTERS = s.toCharArray();
	}

	private String keyPairAlgorithm = DEFAULT_KEYPAIR_ALGORITHM;

	private int keySize = DEFAULT_KEY_BITS;

	/**
	 * Stays 0 until setSizePassword is called, so generatePassword returns an empty string by
	 * default.
	 */
	private int sizePassword;

	private final SecureRandom random;

	private String keyAlias = "key";

	private Map<CertificateType, CertificateFactory> factories = new HashMap<>();

    public CertificateSupport() {
		try {
			random = SecureRandom.getInstance(RANDOM_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateSupportException(e.getMessage(), e);
		}
    }

    public Date getBaseDate(CertificateType type) {
		Properties properties = getAnyFactoryOrEmptyProperties(type);
        // Both values come from the factory properties, with these defaults when unset. The
        // pattern is parsed in the default locale and time zone, and null is returned when the
        // date does not match the pattern.
        String baseDate = properties.getProperty("basedate", "2025-01-01");
        String pattern = properties.getProperty("basedate.pattern", "yyyy-MM-dd");
        try {
            return new SimpleDateFormat(pattern).parse(baseDate);
        }
        catch (ParseException e) {
            return null;
        }
    }

	/**
	 * A null type means the first factory in HashMap iteration order, which is not a fixed choice.
	 * An unknown type (null factory) or an empty map throws a RuntimeException here, which is
	 * logged. The empty Properties are then returned, so callers fall back to their defaults.
	 */
	private Properties getAnyFactoryOrEmptyProperties(CertificateType type) {
		Properties properties = new Properties();
		try {
			CertificateFactory factory = type != null
					? factories.get(type)
					: factories.values().iterator().next();
			properties = factory.getProperties();
		} catch (RuntimeException rte) {
			LOGGER.warn("Unable to access factory properties: {}", rte.getMessage());
		}
		return properties;
	}

    public boolean isEmailHostCheckEnabled() {
        // Reads from whichever factory comes first, so this flag should agree across all
        // configured factories.
        Properties properties = getAnyFactoryOrEmptyProperties(null);
        return Boolean.parseBoolean(properties.getProperty("emailHostCheck.enabled", "false"));
    }

	public boolean isActivationcodeRequestEnabled() {
		Properties properties = getAnyFactoryOrEmptyProperties(null);
		return Boolean.parseBoolean(properties.getProperty("activationcodeRequest.enabled", "false"));
	}

	/**
	 * Find certificate factories that support long-running certificate generation processing
	 * notify the listener on certificate generation progress.
	 * @param listener Notified on certificate generation progress
	 */
    public void configureListener(PendingRequestProgress listener) {
		for (CertificateFactory certificateFactory : factories.values()) {
			// Factories that are not LongRunningFactory never receive the listener.
			if (certificateFactory instanceof LongRunningFactory longRunningFactory) {
				longRunningFactory.setListener(listener);
			}
		}
    }

    /**
	 * Generate a key-pair using the given size and algorithm.
	 * @return An asymmetric encryption key-pair.
	 */
	public KeyPair generateKeyPair() {
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyPairAlgorithm);
			// keySize must suit keyPairAlgorithm, for example the 4096-bit RSA default. An
			// unsupported size throws the unchecked InvalidParameterException, which is not
			// wrapped.
			keyPairGenerator.initialize(keySize, random);
			return keyPairGenerator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateSupportException("Could not create keypair", e);
		}
	}

	/**
	 * Returns a string of random characters using the given sizePassword.
	 * This method should be used by the client needing a password!
	 * @return String containing a password, empty when sizePassword is not positive.
	 */
	public String generatePassword() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < sizePassword; i++) {
			// Each position is drawn uniformly from the 69 symbols, so a password of length n has
			// 69^n possibilities.
			builder.append(PASSWORD_CHARACTERS[random.nextInt(PASSWORD_CHARACTERS.length)]);
		}
		return builder.toString();
	}

	/**
	 * Create a certificate for the given keyPair using the provided parameters.
	 * @param type Indicates the intended type of certificate
	 * @param keyPair Key-pair to use for the certificate creation
	 * @param parameters Parameters for the certificate
	 * @return A certificate for the given keyPair like constraints.
	 */
	public Certificate createCertificate(CertificateType type, KeyPair keyPair, CertificateParameters parameters) {
		// Checked first so a missing type fails with a clear message instead of a
		// NullPointerException on get.
		if (!factories.containsKey(type)) {
			throw new IllegalArgumentException("No factory configured to create certificates of type: " + type);
		}
		LOGGER.info("Creating certificate of type {}", type);
		CertificateFactory factory = factories.get(type);
		return factory.create(parameters, keyPair);
	}

	/**
	 * Creates a {@link KeyStore} with the given key-pair, certificate and generated (possibly null) password for the keyStore.
	 * @param certificate The certificate that accompanies the {@link KeyStore}
	 * @param privateKey A private key for the given certificate.
	 * @return A #{@link KeyStore} for the given parameters.
	 * @param password Password to use for private key in the certificate.
	 */
    public KeyStore createKeystore(Certificate certificate, PrivateKey privateKey, char[] password) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			return createKeystore(certificate, privateKey, password, keyStore);
		} catch (Exception e) {
			return handleCreateKeystoreError(e);
		}
    }

	/**
	 * Creates a {@link KeyStore} with the given key-pair, certificate and generated (possibly null) password for the keyStore.
	 * @param certificate The certificate that accompanies the {@link KeyStore}
	 * @param privateKey A private key for the given certificate.
	 * @param password Password to use for private key in the certificate
	 * @param provider Provider of the keystore
	 * @return A #{@link KeyStore} for the given parameters.
	 */
	public KeyStore createKeystore(Certificate certificate, PrivateKey privateKey, char[] password, String provider) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12", provider);
			return createKeystore(certificate, privateKey, password, keyStore);
		} catch (Exception e) {
			return handleCreateKeystoreError(e);
		}
	}

	/**
	 * Loads the given keyStore with the given certificate and generated (possibly null) password.
	 * @param certificate The certificate that accompanies the {@link KeyStore}
	 * @param privateKey A private key for the given certificate.
	 * @param password Password to use for private key in the certificate
	 * @param keyStore Keystore to load the private key and certificate into.
	 * @return A #{@link KeyStore} for the given parameters.
	 */
	public KeyStore createKeystore(Certificate certificate, PrivateKey privateKey, char[] password, KeyStore keyStore) {
		try {
			// A KeyStore must be loaded before setKeyEntry. A null stream creates a fresh empty
			// store, which also drops any entries a passed-in store held.
			keyStore.load(null, null);
			// The chain holds only the one certificate, stored under keyAlias ("key" by default).
			keyStore.setKeyEntry(keyAlias, privateKey, password, ArrayUtils.toArray(certificate));
			return keyStore;
		} catch (Exception e) {
			return handleCreateKeystoreError(e);
		}
	}

    /**
     * Creates a SyriRa {@link Keystore} with the given key pair, certificate and trust chain.
     *
     * @param keyPair The key pair for the certificate.
     * @param certificate The certificate that accompanies the {@link Keystore}
     * @param trustChain The certificates that make up the trust chain.
     * @return A SyriRa {@link Keystore} instance.
     */
    public Keystore createSyriRaKeystore(KeyPair keyPair, Certificate certificate, Certificate[] trustChain) {
        // The returned view always reports itself as initialized and refuses init. The trustChain
        // array is handed out as the same instance the caller passed.
        PrivateKey key = keyPair.getPrivate();
        return new Keystore() {
            @Override
            public boolean init(InputStream inputStream, String password) {
                throw new UnsupportedOperationException("Init method not supported");
            }

            @Override
            public PrivateKey getPrivateKey() {
                return key;
            }

            @Override
            public Certificate getCertificate() {
                return certificate;
            }

            @Override
            public Certificate[] getTrustChain() {
                return trustChain;
            }

            @Override
            public boolean isInitialized() {
                return true;
            }
        };

    }

	/**
	 * Writes the given keyStore with provided password to a p12 file in the given directory.
	 * If the directory is not writeable it tries to put the file in the users home directory.
	 * @param keyStore The keystore to write
	 * @param password The password to encrypt the keyStore (p12 filee)
	 * @param directory The directory to write the file to
	 * @param filenamePrefix The prefix for the Key-Store filename which is suffixed with the current data and ".p12".
	 * @return A {@link File} to the written key store.
	 */
    public File writeKeystore(KeyStore keyStore,
							  char[] password,
							  File directory,
							  String filenamePrefix) {
		File file = constructP12File(directory, filenamePrefix);
		// Commons IO creates missing parent directories before opening the stream.
		try (OutputStream out = FileUtils.openOutputStream(file)) {
            keyStore.store(out, password);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            // This always throws, so the return below is reached only after a successful store.
            handleWriteKeyStoreError(file, e);
        }
		return file;
    }

	/**
	 * Declared to return KeyStore so callers can write "return handle..."; it never returns
	 * normally.
	 */
	private KeyStore handleCreateKeystoreError(Exception e) {
		String message = "Could not create key store: " + e.getMessage();
		throw new CertificateSupportException(message, e);
	}

	private KeyStore handleWriteKeyStoreError(File file, Exception e) {
		String message = String.format("Could not write keys store to file [%s]: %s",
				file.getAbsolutePath(), e.getMessage());
		throw new CertificateSupportException(message, e);
	}

	/**
	 * Constructs a File object to point with filename consisting of the prefix
	 * concatenated with the current date and .p12 suffix, e.g. 'filename-20211201.p12'.
	 * This filename is appended with an incrementing number if the file exists until
	 * a unique filename is found. When the directory is not writeable, the user home is used instead.
	 * @param directory The directory where the file should be created.
	 */
	private File constructP12File(File directory, String keyStoreFilenamePrefix) {
		// The time is read once so every candidate name carries the same date.
		LocalDateTime date = LocalDateTime.now();
		try {
			// Writability is tested by actually creating and deleting a temporary file. Any
			// IOException, including one for a missing directory, switches to the user home.
			File probe = File.createTempFile("dummy-", ".tmp", directory);
			FileUtils.touch(probe);
			Files.delete(probe.toPath());
		} catch (IOException e) {
			LOGGER.warn("Could not write in {} using user home instead", directory.getPath());
			directory = new File(System.getProperty("user.home"));
		}
		File file = new File(directory, constructP12Filename(keyStoreFilenamePrefix, date, null));
		int count = 1;
		// Prefix "ks" yields ks<yyyyMMdd>.p12, then ks<yyyyMMdd>-1.p12, ks<yyyyMMdd>-2.p12, until
		// a name is free in the directory the file is written to.
		while (file.exists()) {
			file = new File(directory, constructP12Filename(keyStoreFilenamePrefix, date, count++));
		}
		return file;
	}

	private String constructP12Filename(String prefix, LocalDateTime date, Integer count) {
		DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyyMMdd");
		StringBuilder filename = new StringBuilder(prefix);
		filename.append(df.format(date));
		// A null count means the first, unsuffixed candidate.
		if (count != null) {
			filename.append('-').append(count);
		}
		filename.append(".p12");
		return filename.toString();
	}

	/**
	 * The map is kept by reference, so later changes by the caller affect lookups here.
	 */
	public void setFactories(Map<CertificateType, CertificateFactory> factories) {
		this.factories = factories;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public void setKeyPairAlgorithm(String keyPairAlgorithm) {
		this.keyPairAlgorithm = keyPairAlgorithm;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public void setSizePassword(int sizePassword) {
		this.sizePassword = sizePassword;
	}

	/**
	 * Returns whether the requested certificate factory is ready of use.
	 * @param type Type of certificate factory
	 * @return Readiness status of the certificate factory. True means that is is ready for use.
	 */
	public boolean isReady(CertificateType type) {
		// Same factory choice as getAnyFactoryOrEmptyProperties. Any RuntimeException, or a
		// missing "ready" property, counts as not ready.
		try {
			CertificateFactory factory = type != null
					? factories.get(type)
					: factories.values().iterator().next();
			Properties properties = factory.getProperties();
			return Boolean.parseBoolean(properties.getProperty("ready", "false"));
		} catch (RuntimeException rte) {
			return false;
		}
	}

	/** Looks up the mail hosts of the given domain, ordered by MX priority. */
	public static String[] lookupMailHosts(String domainName) throws NamingException {
		// Perform a DNS lookup for MX records in the domain
		InitialDirContext dirContext = new InitialDirContext();
		// Uses the JNDI DNS provider. Lookup failures surface as NamingException to the caller.
		Attributes attributes = dirContext.getAttributes("dns:/" + domainName, new String[]{"MX"});
		Attribute attributeMX = attributes.get("MX");

		// Report when no MX attribute is available
		if (attributeMX == null) {
			// Attempt to resolve the domain name as A record
			try {
				InetAddress address = InetAddress.getByName(domainName);
				if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
					throw new NamingException("Local domain " + domainName);
				}
				if (address.getAddress() == null) {
					throw new NamingException("Unresolved domain " + domainName);
				}
			} catch (UnknownHostException e) {
				NamingException ne = new NamingException("Mweh, domain " + domainName + " doesn't resolve...");
				ne.setRootCause(e);
				throw ne;
			}
			return new String[]{domainName};
		}

		// Split up attribute into its single lookup results
		String[][] mxRecords = new String[attributeMX.size()][2];
		for (int i = 0; i < attributeMX.size(); i++) {
			// Each MX value is "priority host", e.g. "10 mx1.example.com." becomes ["10",
			// "mx1.example.com."].
			mxRecords[i] = ("" + attributeMX.get(i)).split("\\s+");
		}

		// Sort the MX records on priority
		Arrays.sort(mxRecords, Comparator.comparingInt(o -> Integer.parseInt(o[0])));

		// Put sorted host names in an array, get rid of any trailing '.' and return array
		String[] sortedHostNames = new String[mxRecords.length];
		for (int i = 0; i < mxRecords.length; i++) {
			// Removes a single trailing dot, e.g. "mx1.example.com." becomes "mx1.example.com".
			sortedHostNames[i] = mxRecords[i][1].replaceFirst("\\.$", "");
		}
		return sortedHostNames;
	}

	/**
	 * Requests an activation-code from the CA-signed certificate factory.
	 * @param acr Request parameters for the activation-code.
	 * @return Properties returned by the factory for the request
	 */
	public Properties requestActivationcode(ActivationcodeRequest acr) {
		// Requires a CASIGNED factory in the map; there is no fallback to other types.
		CertificateFactory factory = factories.get(CertificateType.CASIGNED);
		return factory.requestActivationcode(acr);
	}

}
