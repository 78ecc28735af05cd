package nl.syrira.core.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.dorvolio.syrira.pvm.service.config.TwoWayCrypto;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for a properties file, that contains all parameters that are used and/or needed to get a new selfsigned or CA-signed certificate.
 * Some of these fields are not needed for selfsigned certificates. These properties will be ignored by the certificate factories.
 * <p>
 * Note that this class can operate in two modes:
 * <ul>
 * <li>ad hoc: a caller can use the object to create a new properties with certificate parameters; this needs the non-parameterized constructor.
 * A File can be specified for saving sample properties {@link #storeSample(File, Properties)}</li>
 * <li>Input mode: here, the constructor is fed with an input file. The file is not allowed to contain a 'result' property with value 'success'. After successul
 * creation of a certificate, the flag is set to 'success' so an interface can handle the creation in batch (or through repeated retries).</li>
 * </ul>
 * This duality is implemented through the subclasses: the adhoc version should be used in programs where a user provides input, such as Command Line
 * or some GUI; and the 'inputfile' version should be done for programs that run more-or-less without user interactionwhere such a non-interactive
 * program workflow might be: <ol>
 * <li>(optionally: create a config file if it does not exist using the #ad-hoc mode)</li>
 * <li>read the configuration file, complete the input. Each field must be explicitly set, where some fields may be set to null or to the empty string</li>
 * <li>These input properties are then fed into an implementation of the CertificateFactory interface, and a certificate is generated</li>
 * <li>If the certificate is created successfully, a 'success' tag is added to the config file, otherwise, a 'fail' tag is added</li>
 * </ol>
 */
public abstract class CertificateParameterProperties {
	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateParameterProperties.class);

	/**
	 * Activation Code property key for {@link #getProperty(String) getProperty}<br>
	 * May be blank, as this is handled and created by the Certificate Factory.
	 */
	public static final String ACTIVATION_CODE_KEY = "activationcode";
	/**
	 * Address property key for {@link #getProperty(String) getProperty}<br>
	 * May be blank.
	 */
	public static final String ADDRESS_KEY = "address";
	/**
	 * City property key for {@link #getProperty(String) getProperty}<br>
	 * May be blank.
	 */
	public static final String CITY_KEY = "city";
	/**
	 * Zip property key for {@link #getProperty(String) getProperty}<br>
	 * May be blank.
	 */
	public static final String ZIP_KEY = "postalcode";
	/**
	 * Country property key for {@link #getProperty(String) getProperty}<br>
	 * May be blank.
	 */
	public static final String COUNTRY_KEY = "country";
	/**
	 * Email property key for {@link #getProperty(String) getProperty}.<br>
	 * May be blank.
	 */
	public static final String EMAIL_KEY = "email";
	/**
	 * Name property key for {@link #getProperty(String) getProperty}.
	 * May be blank.
	 */
	public static final String NAME_KEY = "name";
	/**
	 * Department property key for {@link #getProperty(String) getProperty}
	 * May be blank.
	 */
	public static final String DEPARTMENT_KEY = "department";

	public static final String PASSWORD_KEY = "password";

	/**
	 * Management key for {@link #getProperty(String) getProperty}.
	 */
	public static final String RESULT_KEY = "result";

	private File inputFile = null;
	private Properties properties = new Properties();
	private String encryptedPassword = null;

	private TwoWayCrypto crypto;

	/**
	 * Default constructor, so this class may be used in a ad-hoc way, without needing an existing File for input
	 */
	public CertificateParameterProperties() {
	}

	/**
	 * Constructor that uses the supplied File for input.
	 *
	 * @param file where to read properties from
	 */
	public CertificateParameterProperties(File file) throws IOException {
		// Reading happens during construction, so a missing or already processed file makes
		// construction fail.
		inputFile = file;
		readUserInput();
	}

	/**
	 * The file to be used when no input file was supplied.
	 *
	 * @return file to use
	 */
	protected abstract File canonicalInputFile();

	/**
	 * Method that can be implemented to populate route-specific fields.
	 * This method is called last, so it might override.
	 *
	 * @param parameters
	 * @param properties
	 */
	protected void addRouteSpecificFields(CertificateParameters parameters, Properties properties) {
	}



	public CertificateParameters createParametersObject() {
		// Keys absent from the file leave the matching parameter null.
		CertificateParameters parameters = new CertificateParameters();
		parameters.setActivationCode(properties.getProperty(ACTIVATION_CODE_KEY));
		parameters.setAddress(properties.getProperty(ADDRESS_KEY));
		parameters.setCity(properties.getProperty(CITY_KEY));
		parameters.setDepartment(properties.getProperty(DEPARTMENT_KEY));
		parameters.setEmailAddress(properties.getProperty(EMAIL_KEY));
		parameters.setName(properties.getProperty(NAME_KEY));
		parameters.setZipcode(properties.getProperty(ZIP_KEY));
		addRouteSpecificFields(parameters, properties);
		return parameters;
	}

	/**
	 * Read (again) the properties from the file.
	 *
	 * @return properties from the existing file
	 * @throws IOException
	 */
	public Properties readUserInput() throws IOException {
		File file = getFile();
		if(!file.exists()){
			// FileNotFoundException is also thrown below for an already processed file, so callers
			// can treat both cases as nothing to do.
			throw new FileNotFoundException("Not starting to generate certificate, " + file.getPath());
		}
		try (FileInputStream is = new FileInputStream(file)) {
			// The previous properties are discarded before loading. If loading fails, this object
			// holds an empty set.
			properties = new Properties();
			properties.load(is);
			// Only an exact "success" skips the file. "fail" or any other value is processed
			// again, which allows retries.
			if ("success".equals(properties.getProperty(RESULT_KEY))) {
				// File was already identified as processed, skip.
				LOGGER.debug("Ignoring successfully processed properties");
				throw new FileNotFoundException("Already successfully created certificate for " + file);
			}
			String p12password = properties.getProperty(PASSWORD_KEY);
			// The password is taken out of the property set so it is never written back in plain
			// form; it is kept only in encryptedPassword.
			properties.remove(PASSWORD_KEY);
			setP12password(p12password);
			return properties;
		}
	}

	/**
	 * Get the property with the supplied key.
	 *
	 * @param key is the unique identifier in the Properties file
	 * @return Property or null if not found
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Get the property with the supplied key.
	 *
	 * @param key             is the unique identifier in the Properties file
	 * @param defaultProperty
	 * @return Property or the supplied default if not found
	 */
	public String getProperty(String key, String defaultProperty) {
		return properties.getProperty(key, defaultProperty);
	}

	/**
	 * Store a marker that this file has been processed and failed.
	 */
	public void storeFailure(String cause) {
		properties.setProperty(RESULT_KEY, "fail");
		properties.setProperty(RESULT_KEY + ".message", cause);
		if (encryptedPassword != null) {
			// The password goes back into the file only in its stored form, so a retry can read it
			// again. storeSuccess does not restore it, so a successfully processed file loses its
			// password entry.
			properties.setProperty(PASSWORD_KEY, encryptedPassword);
		}
		try (FileOutputStream w = new FileOutputStream(getFile())) {
			properties.store(w, null);
		} catch (IOException e) {
			// Write failures are only logged; the caller gets no signal.
			LOGGER.info("Could not store certificate creation failure ({}) due to: {}", cause, e.getMessage());
		}
	}

	/**
	 * Store a marker that this file has been processed and was successful.
	 */
	public void storeSuccess() {
		properties.setProperty(RESULT_KEY, "success");
		// A message left by an earlier failure is removed, so a successful file carries no stale
		// cause.
		properties.remove(RESULT_KEY + ".message");
		try (FileOutputStream w = new FileOutputStream(getFile())) {
			properties.store(w, null);
		} catch (IOException e) {
			LOGGER.info("Successfully created certificate, failed to update properties file due to: {}", e.getMessage());
		}
	}

	/**
	 * Get the password for this File, as read from the properties file or as seen when running in ad-hoc mode from the properties.
	 *
	 * @return the password needed to protect the P12 (Keystore) file. Note that if the password is not set, this String may be null or blank.
	 */
	public String getPassword() {
		return decryptedPassword(encryptedPassword);
	}

	public void setP12password(String p12password) {
		// Non-blank plain text is encrypted and prefixed with "encrypted:". A value that already
		// has the prefix is kept as is, so re-reading a file never encrypts twice. Null and blank
		// values stay unchanged.
		encryptedPassword = isPlain(p12password) && !StringUtils.isBlank(p12password) ? getEncryptedPassword(p12password) : p12password;
	}
	protected File getFile() {
		// A file given to the constructor takes precedence over the subclass default.
		return inputFile == null ? canonicalInputFile() : inputFile;
	}

	/**
	 * Create a properties file that can be used as starting point to create a certificate.
	 *
	 * @param file   File to write
	 * @param sample Properties to be written
	 */
	public static void storeSample(File file, Properties sample) {
		try (FileOutputStream w = new FileOutputStream(file)) {
			sample.store(w, null);
		} catch (IOException e) {
			LOGGER.info("Could not store sample file {} due to: {}", file, e.getMessage());
		}
	}

	/**
	 * Create a unique lower-case property key from an field name by replacing spaces and non-word characters with underscores
	 *
	 * @param fieldName for which the property key must be created
	 * @return the unique property key
	 */
	public static String toPropertyKey(String fieldName) {
		// Each run of non-word characters becomes one underscore. For example, "Postal Code" gives
		// "postal_code" and "E-mail  address" gives "e_mail_address". Names that differ only in
		// case or punctuation map to the same key.
		return fieldName.toLowerCase().replaceAll("\\W+", "_");
	}

	private TwoWayCrypto getCrypto() {
		// Created on first use, so no crypto setup happens unless a password is encrypted or
		// decrypted.
		if (crypto == null) {
			crypto = new PasswordDecryptingPropertyPlaceholderConfigurer().getCrypto();
		}
		return crypto;
	}

	private String getEncryptedPassword(String p12password) {
		return "encrypted:" + getCrypto().encrypt(p12password);
	}

	private String decryptedPassword(String input) {
		if (isPlain(input)) {
			return input;
		}
		// Strips the "encrypted:" prefix before decrypting. Blank or unprefixed input was already
		// returned unchanged above.
		return getCrypto().decrypt(StringUtils.substringAfter(input, "encrypted:"));
	}

	private boolean isPlain(String input) {
		// Null, blank, or anything without the "encrypted:" prefix counts as plain.
		return StringUtils.isBlank(input) || !input.startsWith("encrypted:");
	}
}
