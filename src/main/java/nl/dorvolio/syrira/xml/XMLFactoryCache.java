package nl.dorvolio.syrira.xml;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

/**
 * Holds the W3C XML Schema factory, which is costly to look up, so it is made once.
 */
public final class XMLFactoryCache {
	private static SchemaFactory schemaFactory;

	private XMLFactoryCache() {
	}

	public static synchronized SchemaFactory getSchemaFactory() {
		if (schemaFactory == null) {
			schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		}
		return schemaFactory;
	}
}
