/*
 * Read-only view of one message's metadata, with every field, size and timestamp included, exposed
 * as a String.
 */
package nl.syrira.core.cmt.services.downloadservice;

public interface ExtendedMessage {

	String getIdzCode();

	String getDestination();

	String getFilename();

	String getSize();

	String getPseudonyms();

	String getIntakeTimestamp();

	String getSender();

	String getFingerprint();

	String getState();

	String getLabel();

}
