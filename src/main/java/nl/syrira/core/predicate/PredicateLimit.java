package nl.syrira.core.predicate;

/**
 * Accept only the first {@literal <limit> } items.
 *
 * @param <T>
 */
public class PredicateLimit<T> implements IPredicate<T> {
	private int count = 0;
	private int max;

	/**
	 * Create a new Predicate limiting the number of calls of {@link #accept(Object) accept(T)} to <code>limit</code>
	 */
	public PredicateLimit(int limit) {
		max = limit;
	}

	/**
	 * count grows on every call, rejected ones included. Example: with limit 3, calls 1 to 3
	 * return true and later calls return false. A limit of 0 or less never accepts.
	 */
	@Override
	public boolean accept(T item) {
		boolean result;

		result = count < max;
		count++;
		return result;
	}

	/**
	 * Set the new upper limit of calls to the {@link #accept(Object) accept(T)}. Setting this value too
	 * low may result in a immediate failure of the predicate. This function also does not reset the counter of calls
	 * used internally.
	 *
	 * @param max
	 */
	public void setMax(int max) {
		this.max = max;
	}

	/**
	 * Reset count of calls used internally
	 */
	public void reset() {
		this.count = 0;
	}


}
