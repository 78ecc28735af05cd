package nl.syrira.core.util;

import java.util.Properties;
import java.util.Set;

/**
 * Properties support that allow a set of key names to be ignored.
 * <p>
 * Should be used when a default set of properties should not contain values for certain keys. When key names are
 * on the ignore list, they will not be set in the default properties instance created.
 */
public class FilterableProperties extends Properties {

    /**
     * Kept by reference, not copied; later changes to the set affect which keys setProperty
     * accepts.
     */
    private Set<String> propertiesToFilter;

    public FilterableProperties(Properties properties, Set<String> propertiesToFilter) {
        // The filter set must be stored before the copy loop, since setProperty consults it.
        this(propertiesToFilter);
        for (String name : properties.stringPropertyNames()) {
            if (propertiesToFilter.contains(name)) {
                continue;
            }
            setProperty(name, properties.getProperty(name));
        }
    }

    public FilterableProperties(Set<String> propertiesToFilter) {
        this.propertiesToFilter = propertiesToFilter;
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        // A filtered key is dropped without error and null is returned, as if no previous value
        // existed.
        if (propertiesToFilter.contains(key)) {
            return null;
        }
        return super.setProperty(key, value);
    }
}
