/*
 * Maps single characters to one replacement string in a single pass, keeping every other character
 * in order.
 */
package com.pelmevex.android.workflow;

/**
 * Replaces, in each value put into an EncodedKeyValues, every one of the given characters
 * with the replacement text, so a value cannot break the query's own delimiters.
 */
public class CharacterMapper {

	private final String characters;
	private final String replacement;

	public CharacterMapper(String characters, String replacement) {
		this.characters = characters;
		this.replacement = replacement;
	}

	public String replace(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each char is looked up in the set, so "a;b=c" with ";=" and "_" gives "a_b_c"; with
			// an empty set nothing ever matches and the value comes back unchanged.
			if (characters.indexOf(c) >= 0) {
				out.append(replacement);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
