package com.mimetra.ibs.util;

/**
 * Days of the week numbered as Date.getDay() numbers them: Sunday is 0, Saturday is 6.
 */
public enum DayOfWeek {
	Sunday(0), Monday(1), Tuesday(2), Wednesday(3), Thursday(4), Friday(5), Saturday(6);

	private final int value;

	DayOfWeek(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
