/*
 * Stand-in for the ad SDK's term signature (no registry serves it): a bit set of a fixed number
 * of slots.
 */
package com.startapp.android.publish.h.a.a;

import java.util.BitSet;

public class c extends BitSet {

	private final int n;

	/** Makes an empty signature of n slots. */
	public c(int n) {
		super(n);
		this.n = n;
	}

	/** Gives the number of slots. */
	public long a() {
		return n;
	}

	/** Sets the slot at index. */
	public void a(long index) {
		set((int) index);
	}
}
