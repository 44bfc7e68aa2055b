/*
 * A sortable entry ordered by ascending zValue. The order field is not consulted, so entries with
 * equal z compare as equal and their relative order is left to the sort.
 */
package com.quaviza.drawing;

public final class ZOrderItem implements Comparable {
	public float zValue = 0;
	public int order = 0;

	@Override
	public int compareTo(Object other) {
		ZOrderItem o = (ZOrderItem) other;
		if(zValue < o.zValue)
			return -1;
		else if(zValue > o.zValue)
			return 1;
		else
			return 0;
	}
	
	
}
