package nl.syrira.core.routing;

/**
 *
 * Representation of a routing signature
 *
 */
public interface RoutingSignature {

	/**
	 * Compute signature for values specified and configured on this instance
	 * 
	 * @param baseValues
	 * @return
	 */
	public abstract String computeSignature(String baseValues);

	/**
	 * Check supplied signature matches base values
	 * 
	 * @param baseValues
	 * @param baseRoutingSignature
	 * @return
	 */
	public abstract boolean verifySignature(String baseValues,
			final String baseRoutingSignature);

}
