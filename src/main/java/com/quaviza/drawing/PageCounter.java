/*
 * Holds three counters per instance and three static counterparts shared by all instances.
 */
package com.quaviza.drawing;

public final class PageCounter {
	public int sequence = 0;
	public int depth = 0;
	public int order = 0;

	public static int sharedSequence = 0;
	public static int sharedDepth = 0;
	public static int sharedOrder = 0;
}
