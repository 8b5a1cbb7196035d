package com.mimetra.ibs.util;

/**
 * Holder for a value that a method hands back through a parameter, as C#'s out parameters do.
 * The value starts as null; toString gives the value's text.
 */
public class CSharpOutObjWrapper<T> {
	private T value = null;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
