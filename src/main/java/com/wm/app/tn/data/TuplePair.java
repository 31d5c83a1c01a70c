package com.wm.app.tn.data;

/**
 * Two values kept together.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public class TuplePair<A, B> {

	private final A first;
	private final B second;

	public TuplePair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
