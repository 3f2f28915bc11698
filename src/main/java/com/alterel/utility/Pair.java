/*
 * Holds two values, set once in the constructor, for returning them together.
 */
package com.alterel.utility;

/**
 * Immutable pair of two values.
 */
public class Pair<F, S> {
	private final F mFirst;
	private final S mSecond;

	public Pair(F first, S second) {
		mFirst = first;
		mSecond = second;
	}

	public F getFirst() {
		return mFirst;
	}

	public S getSecond() {
		return mSecond;
	}
}
