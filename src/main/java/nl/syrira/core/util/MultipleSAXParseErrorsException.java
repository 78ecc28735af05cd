package nl.syrira.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * Utility class to be used with SAXParser and ErrorCollector.
 * Can be used to wrap the collected errors of the ErrorCollector.
 * Can be used to generate useful metadata that an send back to a user.
 */
public class MultipleSAXParseErrorsException extends SAXParseException {
	private final List<SAXParseException> saxParseExceptionList = new ArrayList<>();

	private MultipleSAXParseErrorsException(SAXParseException spe, int count) {
		// Position is the first error's; three errors add "There are 3 errors." to its message.
		super(spe.getMessage() + " There are " + count + " errors.", spe.getPublicId(), spe.getSystemId(),
				spe.getLineNumber(), spe.getColumnNumber());
	}

	
	/**
	 * An empty list fails in getFirst; a single error is thrown as itself, so only two or more get
	 * wrapped.
	 */
	public MultipleSAXParseErrorsException(List<SAXParseException> list) throws SAXParseException {
		this(list.getFirst(), list.size());
		this.saxParseExceptionList.addAll(list);
		if (list.size() == 1) {
			throw list.getFirst();
		}
	}


	public List<SAXParseException> getListOfSaxParseExceptions() {
		return Collections.unmodifiableList(this.saxParseExceptionList);
	}

}
