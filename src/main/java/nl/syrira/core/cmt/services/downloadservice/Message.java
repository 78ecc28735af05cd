/*
 * Minimal view of a message that exposes only its idzCode.
 */
package nl.syrira.core.cmt.services.downloadservice;

public interface Message {

	String getIdzCode();
}
