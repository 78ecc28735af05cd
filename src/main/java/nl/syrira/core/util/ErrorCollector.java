package nl.syrira.core.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * utility class to be used with SAXParser.
 * Whenever parsing an XML document fails, collected information in this class
 * can be used to create useful metadata that can be send back to a user.
 */
public class ErrorCollector implements ErrorHandler {
	private final List<SAXParseException> exceptionList = new ArrayList<SAXParseException>();
	
	@Override
	public void warning(SAXParseException exception) {

	}

	@Override
	public void error(SAXParseException exception) {
		// Collecting instead of throwing lets parsing continue, so later errors are reported too.
		exceptionList.add(exception);
	}

	@Override
	public void fatalError(SAXParseException exception) {
		exceptionList.add(exception);
	}

	public List<SAXParseException> getExceptionList() {
		return exceptionList;
	}

	/**
	 * Nothing happens when the list is empty; one error is rethrown as is, several are wrapped
	 * together.
	 */
	public void throwInCaseOfErrors() throws SAXParseException {
		if (!exceptionList.isEmpty()) {
			throw new MultipleSAXParseErrorsException(getExceptionList());
		}

	}
}
