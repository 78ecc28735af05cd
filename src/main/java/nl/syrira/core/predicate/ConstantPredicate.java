package nl.syrira.core.predicate;

/**
 * Simply respond with a constant. Used mostly in cases where we don't really care while we only need a valid predicate;
 *
 */
public class ConstantPredicate<T> implements IPredicate<T>{
	public static final IPredicate<Object> TRUE = new ConstantPredicate<>(true);
	public static final IPredicate<Object> FALSE = new ConstantPredicate<>(false);

	/**
	 * clazz only fixes the type parameter; its value is unused.
	 */
	public static <T> IPredicate<T> create(boolean result, Class<T> clazz) {
		return new ConstantPredicate<>(result);
	}

	private boolean accept = true;

	private ConstantPredicate(boolean result) {
		accept = result;
	}

	@Override
	public final boolean accept(T item) {
		return accept;
	}

}
