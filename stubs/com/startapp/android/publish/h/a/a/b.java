/*
 * Stand-in for the ad SDK's seeded hash (no registry serves it). It is MurmurHash2 64-bit
 * (MurmurHash64A), written from the algorithm's public description.
 */
package com.startapp.android.publish.h.a.a;

import java.nio.ByteBuffer;

public class b {

	/**
	 * Hashes length bytes of buffer from offset, seeded with seed. Reads are absolute, so the
	 * buffer's position does not move.
	 */
	public static long a(ByteBuffer buffer, int offset, int length, long seed) {
		final long m = 0xc6a4a7935bd1e995L;
		final int r = 47;
		long h = seed ^ (length * m);
		int blocks = length / 8;
		for (int i = 0; i < blocks; i++) {
			int start = offset + i * 8;
			long k = 0;
			for (int j = 7; j >= 0; j--) {
				k = (k << 8) | (buffer.get(start + j) & 0xffL);
			}
			k *= m;
			k ^= k >>> r;
			k *= m;
			h ^= k;
			h *= m;
		}
		int tail = length % 8;
		if (tail > 0) {
			int start = offset + blocks * 8;
			for (int i = 0; i < tail; i++) {
				h ^= (buffer.get(start + i) & 0xffL) << (8 * i);
			}
			h *= m;
		}
		h ^= h >>> r;
		h *= m;
		h ^= h >>> r;
		return h;
	}
}
