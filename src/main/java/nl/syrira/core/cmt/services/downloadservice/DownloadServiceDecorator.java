/*
 * Base class for decorators: each method forwards its arguments unchanged to the wrapped
 * DownloadService and returns its result. Subclasses override only the calls they change and
 * inherit plain delegation for the rest.
 */
package nl.syrira.core.cmt.services.downloadservice;

import java.util.List;

public abstract class DownloadServiceDecorator implements DownloadService {

	private DownloadService downloadServiceToBeDecorated;

	public DownloadServiceDecorator(DownloadService downloadServiceToBeDecorated) {
		// A null delegate is rejected here, so bad wiring fails at construction instead of on the
		// first forwarded call.
		if (downloadServiceToBeDecorated == null) {
			throw new IllegalArgumentException("downloadServiceToBeDecorated == null");
		}
		this.downloadServiceToBeDecorated = downloadServiceToBeDecorated;
	}

	@Override
	public List getListOfMessages(String destination) {
		return downloadServiceToBeDecorated.getListOfMessages(destination);
	}

	@Override
	public List getAvailableMessages(String destination) {
		return downloadServiceToBeDecorated.getAvailableMessages(destination);
	}

	@Override
	public String requestDownload(String idzCode) {
		return downloadServiceToBeDecorated.requestDownload(idzCode);
	}

	@Override
	public void confirmSuccessfullProcessing(String idzCode) {
		downloadServiceToBeDecorated.confirmSuccessfullProcessing(idzCode);
	}
}
