/*
 * Lists messages per destination, requests a download by code and confirms its processing
 * afterward.
 */
package nl.syrira.core.cmt.services.downloadservice;

import java.util.List;

public interface DownloadService {

	List getListOfMessages(String destination);

	List getAvailableMessages(String destination);

	String requestDownload(String idzCode);

	void confirmSuccessfullProcessing(String idzCode);

}
