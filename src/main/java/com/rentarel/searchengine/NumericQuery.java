/*
 * Builds Lucene queries that match one exact int or long value in a numeric field, as a range with
 * equal, inclusive bounds; the default precision step must match the one the field was indexed
 * with.
 */
package com.rentarel.searchengine;

import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.NumericUtils;

public class NumericQuery {

	public static Query newIntQuery(String field, int value) {
		return NumericRangeQuery.newIntRange(field, NumericUtils.PRECISION_STEP_DEFAULT, value, value, true, true);

	}

	public static Query newLongQuery(String field, long value) {
		return NumericRangeQuery.newLongRange(field, NumericUtils.PRECISION_STEP_DEFAULT, value, value, true, true);
	}

}
