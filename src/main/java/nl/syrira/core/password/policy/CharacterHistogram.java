/*
 * Counts how often each character occurs in a password. The constructor fills the histogram once
 * and getHistogram reads it back; analyze keeps no state and returns a fresh map on every call.
 */
package nl.syrira.core.password.policy;

import java.util.HashMap;
import java.util.Map;

public class CharacterHistogram {
	protected Map<Character, Integer> histogram = new HashMap<Character, Integer>();

	public CharacterHistogram() {
	}

	public CharacterHistogram(String password) {
		histogram = analyze(password);
	}

	/**
	 * A null password yields an empty map; for "aab" the result is {a=2, b=1}.
	 */
	public Map<Character, Integer> analyze(String password) {
		Map<Character, Integer> counts = new HashMap<Character, Integer>();
		if (password != null) {
			for (char c : password.toCharArray()) {
				if (counts.containsKey(c))
					counts.put(c, counts.get(c) + 1);
				else
					counts.put(c, 1);
			}
		}
		return counts;
	}

	public Map<Character, Integer> getHistogram() {
		return histogram;
	}

}
