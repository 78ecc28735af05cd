package nl.syrira.core.predicate;

/**
 * A predicate takes an item and determines if it {@linkplain #accept(Object)} the item or not.
 *
 */
public interface IPredicate<T> {

	/**
	 * @param item to check against the {@link IPredicate implementation}.
	 * @return true if the item is accepted */
	boolean accept(T item);

}
