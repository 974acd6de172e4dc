package com.startapp.android.publish.h.a.a;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * {@link com.startapp.android.publish.h.a.a.a} computes a signature of string terms from several hash values per term.
 * <p><br/>1. For each term we compute hash functions {@link a#a(java.nio.ByteBuffer, long)}.<br/>
 * Each of them lands in its own segment of the signature range.
 * <br/>
 * 2. Each hash value is added to the signature.
 */

public class a {

        private final int hashCount;
        private final int rowCount;

        public a(int hashCount, int rowCount) {
            this.hashCount = hashCount;
            this.rowCount = rowCount;
        }

        /**
         * Computes the signature vector of {@link java.lang.String} terms
         * @param terms - {@link java.lang.String} vector
         * @return signature {@link c}
         */
        public c a(List<String> terms) {
            // The signature holds hashCount times rowCount slots, so each hash gets a segment of
            // rowCount slots.
            c signature = new c(hashCount * rowCount);
            for (String term: terms) {
                // getBytes() uses the platform default charset, so the same term can give
                // different bytes, and so different hashes, on another charset.
                a(ByteBuffer.wrap(term.getBytes()), signature);
            }
            return signature;
        }

        /**
         * Adds the hash values of a term to the {@link c} signature
         * @param byteBuffer - {@link ByteBuffer} to represent the terms
         * @param signature - the current term {@link c}
         */
        private void a(ByteBuffer byteBuffer, c signature) {
            long[] hashValues = a(byteBuffer, signature.a());
            for (long j:hashValues) {
                signature.a(j);
            }
        }

        /**
         * Computes a <code>long</code> array of hash values. Each hash
         * represents a permutation of that bit to the specified adjusted range.
         * 
         * @param byteBuffer
         *            that represents the item to hash.
         * @param adjustedRange
         *            represents the adjusted range for each hash.
         * @return long[] of each hash.
         */
        private long[] a(ByteBuffer byteBuffer, long adjustedRange) {
            long[] hashes = new long[hashCount];
            // A range smaller than the hash count gives a segment of 0, and the modulo below then
            // throws ArithmeticException.
            long segment = adjustedRange / hashCount;
            // The 2 initial hashes
            long hash1 = b.a(byteBuffer, byteBuffer.position(),
                    byteBuffer.remaining(), 0);
            // Seeding the second hash with the first makes the two values differ for the same
            // bytes.
            long hash2 = b.a(byteBuffer, byteBuffer.position(),
                    byteBuffer.remaining(), hash1);
            // Compute the subsequent hashes. Composures of both hashes, and
            // alter them to land within each segment based on their
            // permutation number.
            for (int n = 0; n < hashCount; n++) {
                // A long remainder keeps the sign of its dividend, and hash1 + n * hash2 may wrap
                // past Long.MAX_VALUE, so the result can be negative.
                long permutationHash = (hash1 + n * hash2) % segment;
                permutationHash = Math.abs(permutationHash);
                // Hash n lands in [segment*n, segment*(n+1)). Example: hash1=10, hash2=7,
                // segment=100, n=2 gives 24 + 200 = 224.
                hashes[n] = permutationHash + (segment * n);
            }
            return hashes;
        }
    }
