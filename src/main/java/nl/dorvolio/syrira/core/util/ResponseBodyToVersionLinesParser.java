package nl.dorvolio.syrira.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

class ResponseBodyToVersionLinesParser {
	private final List<VersionAndNotificationLine> list = new ArrayList<>();

	public ResponseBodyToVersionLinesParser(String responseBody) {
		// StringTokenizer skips empty tokens, so CRLF line ends and blank lines produce no
		// entries.
		StringTokenizer stringTokenizer = new StringTokenizer(responseBody, "\n\r");
		while (stringTokenizer.hasMoreTokens()) {
			String line = stringTokenizer.nextToken();
			if (StringUtils.isNotEmpty(line)) {
				parseSingleLine(line.trim());
			}
		}
	}
	private void parseSingleLine(String line) {
		// Fields are separated by the literal "||".
		List<String> items = Arrays.asList(line.split("\\|\\|"));
		VersionAndNotificationLine versionAndNotificationLine = new VersionAndNotificationLine();

		// strip and trim tokens for further parsing:
		for (int i = 0; i < items.size(); i++) {
			items.set(i, items.get(i).trim());
		}
		
		// process line, only version is provided:
		//  vx.y.z
		if (items.size() < 4) {
			// With fewer than four fields the whole line becomes the version. For example, "1.2.3
			// || url" gives the version "1.2.3 || url".
			versionAndNotificationLine.setVersion(line);
		}
		// version, url, priority and message provided:
		//  vx.y.z || URL || prio || Oplossing truststore
		else { // length >= 4
			versionAndNotificationLine.setVersion(items.get(0));
			versionAndNotificationLine.setURL(items.get(1));

			// FIXME: there might be extra elements because the message contains '||' as part of the text
			versionAndNotificationLine.setPriority(items.get(2).equalsIgnoreCase("prio") || items.get(2).equalsIgnoreCase("priority"));
			versionAndNotificationLine.setMessage(items.get(3));
		}
		
		// Lines keep the response order; OnlineVersionCheck treats the first as newest.
		list.add(versionAndNotificationLine);
	}

	public List<VersionAndNotificationLine> getList() {
		return list;
	}
}
