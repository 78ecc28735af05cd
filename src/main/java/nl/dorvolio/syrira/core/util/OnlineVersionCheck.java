/*
 * Finds out whether the running application version is still the latest one the download service
 * lists, and runs once the Spring context has been refreshed. The listing comes from a short-lived
 * gzipped disk cache, or else from an HTTP GET through the proxy client. Each line of the listing
 * is parsed into a version entry, and index 0 counts as the newest. On failure or a skipped check,
 * the list holds a single sentinel string instead. The query methods read that list and assume
 * `onApplicationEvent` has already filled it.
 */
package nl.dorvolio.syrira.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Check if current version is the latest available (=latest) version.
 */
public class OnlineVersionCheck implements ApplicationListener<ContextRefreshedEvent> {
	private static final Logger LOGGER = LoggerFactory.getLogger(OnlineVersionCheck.class);
	/**
	 * Compared against the configured URL to switch checking off, and also used as the only list
	 * entry when the check is skipped.
	 */
	public static final String NO_VERSION_CHECK = "noVersionCheck";
	/**
	 * Stored as the only list entry after a failed fetch; `isConnectionError` and `getIsChecked`
	 * test for it.
	 */
	public static final String VERSION_CHECK_CONNECTIONERROR = "CONNECTIONERROR";
	public static final String VERSION_CHECK_TLSERROR = "SSLERROR";

	/**
	 * Both cache files are resolved inside `cacheDir`.
	 */
	private static final String VERSION_CHECK_PROPERTIES = ".versioncheck.properties";
	private static final String VERSION_URL_RESPONSE = ".version_response.gz";
	/**
	 * Written with each disk cache and compared on read, so a cache written in a different format
	 * is ignored.
	 */
	private static final String FORMAT_VERSION = "2.2.0";

    /**
     * The interval, in milliseconds, during which the downloaded version information is considered valid.
     */
	private static final Integer FIVE_MINUTES_MILLISECONDS = 5 * 60 * 1000;
	/**
	 * A listing whose only entry equals this value means the application is stopped; `SUSPENDED`
	 * works the same way.
	 */
	private static final String STOPPED = "_stopped";
	private static final String SUSPENDED = "_suspended";

	private String currentAppVersion;
	private String serviceVersionCheckUrl;
	private HttpProxyClient httpProxyClient;
	private String cacheDir;

	private List<String> availableAppVersions;
	/**
	 * Set only by the HTTP path when the fetch throws; a cache hit leaves it untouched.
	 */
	private Throwable versionCheckError;
	private List<VersionAndNotificationLine> availableEntries;

	public boolean isNewVersionAvailable() {
		// The list is sorted newest to oldest.
		return !availableAppVersions.get(0).equals(currentAppVersion);
	}

	/**
	 * Example: with a listing of `[2.1.0, 2.0.0]` and a current version of `1.9.0`, this returns
	 * true.
	 */
	public boolean isNewVersionMandatory() {
		// newer is also mandatory if current version is not available for download
		return !availableAppVersions.contains(currentAppVersion);
	}

	public boolean isStopped() {
		return availableAppVersions.size() == 1 && STOPPED.equals(availableAppVersions.get(0));
	}

	public boolean isSuspended() {
		return availableAppVersions.size() == 1 && SUSPENDED.equals(availableAppVersions.get(0));
	}

	public boolean isVersionCheckSkipped() {
		return NO_VERSION_CHECK.equals(getNewestAvailableAppVersion());
	}

	/**
	 * A TLS failure also counts as a connection error.
	 */
	public boolean isConnectionError() {
		 return VERSION_CHECK_CONNECTIONERROR.equals(getNewestAvailableAppVersion()) ||
				VERSION_CHECK_TLSERROR.equals(getNewestAvailableAppVersion());
	}

	public boolean isTlsError() {
		return VERSION_CHECK_TLSERROR.equals(getNewestAvailableAppVersion());
	}

	public Throwable getError() {
		return versionCheckError;
	}

	public String getErrorMessage() {
		 if (null == versionCheckError) {
			 return null;
		 }
		 return versionCheckError.getMessage();
	}

	public String getCurrentVersion() {
		return currentAppVersion;
	}

	public String getNewestAvailableAppVersion() {
		return availableAppVersions.get(0);
	}

	private boolean fetchVersionFromDiskCache() {
		// The lock is on the class, so reads and writes of the shared cache files by any instance
		// never interleave.
		synchronized (OnlineVersionCheck.class) {
			try {
				PropertyHandler p = new PropertyHandler(cacheDir, VERSION_CHECK_PROPERTIES, new Properties(), "OVC");
				String lastFormatVersion = p.getProperty("formatVersion");
				String appVersion = p.getProperty("appVersion", "0.0.0");
				// The cache is discarded if it was written for another format, another application
				// version or, below, another URL.
				if (!FORMAT_VERSION.equals(lastFormatVersion) || !appVersion.equals(getCurrentVersion())) {
					return false;
				}

				String propertyVersionCheckUrl = p.getProperty("versionCheckUrl");
				if (!serviceVersionCheckUrl.equals(propertyVersionCheckUrl)) {
					return false;
				}

				long now = System.currentTimeMillis();
				// A missing `checkTime` becomes 0, which makes the cache look far older than five
				// minutes.
				String lastCheckTime = p.getProperty("checkTime", "0");

				// Example: with a `checkTime` of 1000 and a current time of 200000, the age is
				// 199000 ms, which is under 300000 ms, so the stored body is reused.
				if (now - Long.parseLong(lastCheckTime) < FIVE_MINUTES_MILLISECONDS) {
					LOGGER.debug("Using version information from disk");
					try (InputStream in = new FileInputStream(new File(cacheDir, VERSION_URL_RESPONSE));
							Reader reader = new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8)) {
						String body = IOUtils.toString(reader);
						handleBody(body);
					}
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				LOGGER.debug("Cannot use .versioncheck.properties and/or .version_response file(s) from disk", e);
				return false;
			}
		}
	}

	private void writeVersionCacheOnDisk(String responseBody) {
		synchronized (OnlineVersionCheck.class) {
			try {
				PropertyHandler p = new PropertyHandler(cacheDir, VERSION_CHECK_PROPERTIES, new Properties(), "OVC");
				long now = System.currentTimeMillis();
				p.setProperty("checkTime", String.valueOf(now));
				p.setProperty("formatVersion", FORMAT_VERSION);
				p.setProperty("appVersion", getCurrentVersion());
				p.setProperty("versionCheckUrl", serviceVersionCheckUrl);

				// The properties are stored before the body, and failures are only logged at debug
				// level.
				p.storeProperties();

				// With a blank `cacheDir`, only the properties are stored and no response body is
				// written.
				if (!StringUtils.isBlank(cacheDir)) {
					try (Writer writer = new OutputStreamWriter(
							new GZIPOutputStream(new FileOutputStream(new File(cacheDir, VERSION_URL_RESPONSE))),
							StandardCharsets.UTF_8)) {
						writer.write(responseBody);
					}
				}
			} catch (Exception e) {
				LOGGER.debug("Cannot write .versioncheck.properties and/or .version_response file(s) to disk", e);
			}
		}
	}

	private void fetchVersion() {
		if (NO_VERSION_CHECK.equals(serviceVersionCheckUrl)) {
			LOGGER.debug("Skip versioncheck.");
			availableAppVersions = Collections.singletonList(NO_VERSION_CHECK);
			return;
		}

		// The disk cache is tried first, so the network is contacted only when it is missing,
		// stale or mismatched.
		if (!fetchVersionFromDiskCache()) {
			LOGGER.debug("Checking versions at {}", serviceVersionCheckUrl);
			final HttpGet method = new HttpGet(serviceVersionCheckUrl);

			try (final CloseableHttpClient httpClient = httpProxyClient.createHttpClient()) {
				httpClient.execute(method, response -> {
				    // A non-200 status becomes an `IOException`, which is reported below as a
				    // connection error.
				    if (response.getCode() != 200) {
						String errorMessage = String.format("Unexpected response code %d during version check: %s",
								response.getCode(), response.getReasonPhrase());
				    	throw new IOException(errorMessage);
				    }

					String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

					handleBody(body);

					LOGGER.debug("Latest version: {}", availableAppVersions.get(0));
					// A suspended answer is never written to disk, so it cannot be reused from the
					// cache.
					if (!isSuspended()) {
						writeVersionCacheOnDisk(body);
					}

					return null;
				});
			} catch (SSLException e) {
				LOGGER.debug(e.getMessage(), e);
				versionCheckError = e;
				availableAppVersions = Collections.singletonList(VERSION_CHECK_TLSERROR);
			} catch (Exception e) {
				LOGGER.debug(e.getMessage(), e);
				versionCheckError = e;
				availableAppVersions = Collections.singletonList(VERSION_CHECK_CONNECTIONERROR);
			}
		}
	}

	/**
	 * Replaces both the entry list and the version list, which keeps them aligned index by index.
	 */
	List<String> handleBody(String body) {
		availableEntries = new ResponseBodyToVersionLinesParser(body).getList();

		availableAppVersions = versionsFromEntries(availableEntries);
		return availableAppVersions;
	}

	private List<String> versionsFromEntries(List<VersionAndNotificationLine> lines) {
		ArrayList<String> versions = new ArrayList<>();
		for (VersionAndNotificationLine versionAndNotificationLine : lines) {
			versions.add(versionAndNotificationLine.getVersion());
		}
		return versions;
	}

	/**
	 * The result is `[message, URL]`. If several entries match the current version and priority,
	 * the last one wins. With no match, both slots stay null.
	 */
	public String[] getMessageAndURLForCurrentVersion(boolean priority) {
		String[] result = new String[2];

		if (availableEntries != null) {
			for (VersionAndNotificationLine v : availableEntries) {
				if (v.getVersion().equals(currentAppVersion)) {
					if (v.isPriority() == priority) {
						result[0] = v.getMessage();
						result[1] = v.getURL();
					}
				}
			}
		}

		return result;
	}

	public String[] getMessageAndURLForStoppedOrSuspended() {
		String[] result = new String[2];

		// Both slots stay null unless the listing is a single stopped or suspended entry.
		if (isSuspended() || isStopped()) {
			VersionAndNotificationLine v = availableEntries.get(0);
			result[0] = v.getMessage();
			result[1] = v.getURL();
		}

		return result;
	}

	public void setCurrentAppVersion(String currentAppVersion) {
		this.currentAppVersion = currentAppVersion;
	}

	public void setServiceVersionCheckUrl(String serviceVersionCheckUrl) {
		this.serviceVersionCheckUrl = serviceVersionCheckUrl;
	}

	public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
		this.httpProxyClient = httpProxyClient;
	}

	public void setCacheDir(String directory) {
		this.cacheDir = directory;
	}

	public String getLatestVersion() {
		return getNewestAvailableAppVersion();
	}

	/**
	 * True only when a real listing was obtained, meaning the check was neither skipped nor
	 * failed.
	 */
	public boolean getIsChecked() {
		return !isVersionCheckSkipped() && !isConnectionError();
	}

	public boolean getIsLatestVersion() {
		return !isNewVersionAvailable();
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {

		// With checking switched off, the only entry is the current version itself. As a result,
		// no fetch happens, no new version is reported, and `isVersionCheckSkipped` stays false.
		if(NO_VERSION_CHECK.equals(serviceVersionCheckUrl)){
			VersionAndNotificationLine versionAndNotificationLine = new VersionAndNotificationLine(this.currentAppVersion);
			this.availableEntries = Collections.singletonList(versionAndNotificationLine);
			this.availableAppVersions = versionsFromEntries(this.availableEntries);
		}

		// The fetch runs only while the list is unset, so later refresh events keep the first
		// result.
		if (availableAppVersions == null) {
			fetchVersion();
		}
	}

}
