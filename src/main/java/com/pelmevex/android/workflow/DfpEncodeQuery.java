/*
 * Passes ";" twice, "=" and a mapper for ";=" to EncodedKeyValues; that mapper turns "a=b" into
 * "a_b".
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;

/**
 * DoubleClick's ";"-separated name=value pairs. Values put in without url encoding get their
 * ";" and "=" mapped to "_" so they stay one pair.
 */
public class DfpEncodeQuery extends EncodedKeyValues {

	public DfpEncodeQuery() {
		super(";", ";", "=", new CharacterMapper(";=", "_"));
	}
}
