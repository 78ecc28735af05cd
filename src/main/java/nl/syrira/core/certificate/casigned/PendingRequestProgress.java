package nl.syrira.core.certificate.casigned;

/**
 * Called synchronously on the thread running create, before the signing request and before each
 * wait between polls.
 */
public interface PendingRequestProgress {
	/**
	 * The {@link CaSignedCertificateFactory} calls this method before sending the signing request
	 * and before every attempt to retrieve a pending certificate request.
	 * <ul>
	 *   <li>before the signing request is sent, parameter <code>attempt</code> is zero.</li>
	 *   <li>before each retrieval attempt, parameter <code>attempt</code> is the zero-based index of that attempt.</li>
	 * </ul>
	 * 
	 * @param maxAttempts    the maximum number of attempts
	 * @param attempt        the zero-based attempt being made (indicating a delay before this attempt is made)
	 */
	void notify(int maxAttempts, int attempt);
}
