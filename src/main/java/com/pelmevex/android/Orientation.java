/*
 * Values 0 to 3 follow declaration order, so getValue equals ordinal() for each constant.
 */
package com.pelmevex.android;

/**
 * Screen orientation as reported to the ad page, in the order of the display rotations
 * (0, 90, 180 and 270 degrees).
 */
public enum Orientation {
	PORTRAIT(0),
	LANDSCAPE_LEFT(1),
	PORTRAIT_UPSIDE_DOWN(2),
	LANDSCAPE_RIGHT(3);

	private final int value;

	Orientation(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
