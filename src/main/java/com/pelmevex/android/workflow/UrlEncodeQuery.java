/*
 * Configures EncodedKeyValues with "?", "&" and "=" and a mapper with an empty set, which never
 * changes a value.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;

/**
 * A url query: url?name=value&name=value. Values are url-encoded by EncodedKeyValues, so
 * nothing needs mapping.
 */
public class UrlEncodeQuery extends EncodedKeyValues {

	public UrlEncodeQuery() {
		super("?", "&", "=", new CharacterMapper("", ""));
	}
}
