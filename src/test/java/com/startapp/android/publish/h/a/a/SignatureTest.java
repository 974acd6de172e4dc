/*
 * Checks the c signature that a(3, 10) builds from a list of terms. It must have 3 × 10 = 30
 * slots, with one or two bits set in each 10-slot segment for two terms. Equal terms must give
 * equal signatures and different terms different ones, and a second argument of 0 must throw
 * ArithmeticException.
 */
package com.startapp.android.publish.h.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * The term signature: hashCount values per term, one in each segment of rowCount slots.
 */
public class SignatureTest {

	@Test
	public void eachTermSetsOneSlotPerSegment() {
		c signature = new a(3, 10).a(Arrays.asList("alpha", "beta"));
		assertEquals(30, signature.a());
		for (int segment = 0; segment < 3; segment++) {
			int set = signature.get(segment * 10, segment * 10 + 10).cardinality();
			// Two terms may set the same slot, so a segment can hold one bit instead of two.
			assertTrue("segment " + segment + " has " + set, set >= 1 && set <= 2);
		}
		assertEquals(signature, new a(3, 10).a(Arrays.asList("alpha", "beta")));
		assertNotEquals(new a(3, 10).a(Collections.singletonList("alpha")),
				new a(3, 10).a(Collections.singletonList("gamma")));
	}

	@Test(expected = ArithmeticException.class)
	public void rangeSmallerThanHashCountFails() {
		new a(3, 0).a(Collections.singletonList("alpha"));
	}
}
