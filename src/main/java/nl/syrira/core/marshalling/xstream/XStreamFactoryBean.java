/*
 * Spring factory bean that builds one configured XStream instance from optional properties
 * supplied through setters. getObject picks a constructor depending on whether a reflection
 * provider and a driver are set, and enables XStream's default security. It then applies each
 * non-null setting in a fixed order: marshalling strategy, aliases, converters, attributes,
 * default implementations and implicit collections. Map entries that name classes may be Class
 * objects or class-name Strings, both resolved through getAsClass. Aliased types, default and
 * implementation types, and implicit-collection owner types are added to the allowed types.
 */
package nl.syrira.core.marshalling.xstream;

import com.thoughtworks.xstream.MarshallingStrategy;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConverterMatcher;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;

import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.propertyeditors.ClassEditor;

@SuppressWarnings({"ALL"})
public class XStreamFactoryBean implements FactoryBean {
    private ReflectionProvider reflectionProvider;
    private MarshallingStrategy marshallingStrategy;
    // Maps an alias name to a Class or a class name.
    private Map aliases;
    private HierarchicalStreamDriver driver;
    // Each element must be a Converter or a SingleValueConverter; any other element makes
    // getObject throw.
    private ConverterMatcher[] converters;
    // Maps a field name to a Class or a class name, and both are passed to useAttributeFor.
    private Map attributes;
    // Maps a declared type to its implementation type, each given as a Class or a class name.
    private Map defaultImplementations;
    // Maps an owner Class or class name to the name of its implicit-collection field.
    private Map implicitCollections;

    public Object getObject() throws Exception {
        final XStream result;

        if (reflectionProvider == null) {
            if (driver == null) {
                result = new XStream();
            } else {
                result = new XStream(driver);
            }
        } else {
            if (driver == null) {
                result = new XStream(reflectionProvider);
            } else {
                result = new XStream(reflectionProvider, driver);
            }
        }

        // Runs before the configure steps, so their allowTypes calls add to the default
        // permissions.
        XStream.setupDefaultSecurity(result);

        if (marshallingStrategy != null)
            result.setMarshallingStrategy(marshallingStrategy);

        if (aliases != null)
            configureAliases(result);

        if (converters != null)
            configureConvertors(result);

        if (attributes != null)
            configureAttributes(result);

        if (defaultImplementations != null)
            configureDefaultImplementations(result);

        if (implicitCollections != null)
            configureImplicitCollections(result);

        return result;
    }

    private void configureConvertors(final XStream result) {
        for (int i = 0; i < converters.length; i++) {
            // Converter is checked first, so an object that implements both interfaces is
            // registered only as a Converter.
            if (converters[i] instanceof Converter) {
                result.registerConverter((Converter) converters[i]);
            } else if (converters[i] instanceof SingleValueConverter) {
                result.registerConverter((SingleValueConverter) converters[i]);
            } else {
                throw new IllegalArgumentException("Not a converter: " + converters[i]);
            }
        }
    }

    private void configureAliases(final XStream result) {
        for (final Iterator i = aliases.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            final Class type = getAsClass(entry.getValue());
            result.alias((String) entry.getKey(), type);
            result.allowTypes(new Class[]{type});
        }
    }

    private void configureAttributes(final XStream result) {
        for (final Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            // Unlike the other configure steps, this one adds nothing to the allowed types.
            result.useAttributeFor((String) entry.getKey(), getAsClass(entry.getValue()));
        }
    }

    private void configureDefaultImplementations(final XStream result) {
        for (final Iterator i = defaultImplementations.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            final Class defaultClass = getAsClass(entry.getKey());
            final Class implementationClass = getAsClass(entry.getValue());
            result.addDefaultImplementation(defaultClass, implementationClass);
            result.allowTypes(new Class[]{defaultClass, implementationClass});
        }
    }

    private void configureImplicitCollections(final XStream result) {
        for (final Iterator i = implicitCollections.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            final Class ownerType = getAsClass(entry.getKey());
            result.addImplicitCollection(ownerType, (String) entry.getValue());
            result.allowTypes(new Class[]{ownerType});
        }
    }

    private Class getAsClass(final Object object) {
        final Class value;
        // A String is resolved to a Class by Spring's ClassEditor; for example
        // "java.util.ArrayList" becomes ArrayList.class.
        if (object instanceof String) {
            final ClassEditor editor = new ClassEditor();
            editor.setAsText((String) object);
            value = (Class) editor.getValue();
        } else if (object instanceof Class) {
            value = (Class) object;
        } else {
            // Any other value, including null, is rejected.
            throw new IllegalArgumentException("Not a class: " + object);
        }
        return value;
    }

    public Class getObjectType() {
        return XStream.class;
    }

    // Declared a singleton, so Spring calls getObject once and shares that XStream.
    public boolean isSingleton() {
        return true;
    }

    public void setReflectionProvider(final ReflectionProvider reflectionProvider) {
        this.reflectionProvider = reflectionProvider;
    }

    public void setMarshallingStrategy(final MarshallingStrategy marshallingStrategy) {
        this.marshallingStrategy = marshallingStrategy;
    }

    public void setAliases(final Map aliases) {
        this.aliases = aliases;
    }

    public void setDriver(final HierarchicalStreamDriver driver) {
        this.driver = driver;
    }

    // The setter is named setConvertors, so the bean property is "convertors" even though the
    // field is named converters.
    public void setConvertors(final ConverterMatcher[] converters) {
        this.converters = converters;
    }

    public void setAttributes(final Map attributes) {
        this.attributes = attributes;
    }

    public void setDefaultImplementations(final Map defaultImplementations) {
        this.defaultImplementations = defaultImplementations;
    }

    public void setImplicitCollections(final Map implicitCollections) {
        this.implicitCollections = implicitCollections;
    }
}
