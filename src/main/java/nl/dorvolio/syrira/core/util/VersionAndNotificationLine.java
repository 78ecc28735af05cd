package nl.dorvolio.syrira.core.util;

/**
 * One line of the version check answer: a version, optionally with a URL, a priority flag and a
 * message.
 */
public class VersionAndNotificationLine {
	private String version;
	private String url;
	private boolean priority;
	private String message;

	public VersionAndNotificationLine() {
	}

	public VersionAndNotificationLine(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public boolean isPriority() {
		return priority;
	}

	public void setPriority(boolean priority) {
		this.priority = priority;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
