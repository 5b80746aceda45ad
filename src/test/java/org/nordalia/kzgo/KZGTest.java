/*
 * Checks the KZG calls against each other and against PolynomialInterpolator, with values passed
 * as 32-byte big-endian field elements. The fr, frs and unfrs helpers turn BigIntegers into those
 * bytes and back, so tests can compute expected results in Java arithmetic modulo R and compare
 * bytes. Commitments and proofs are checked for length, determinism and agreement between the
 * different ways of reaching the same polynomial, and error cases are checked by their errorCode.
 */
package org.nordalia.kzgo;

import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs KZG's calls against the native stand-in that the Maven build makes in target/native. */
class KZGTest {

    /**
     * Modulus that the expected values are reduced by; hashToFr outputs must lie below it, and R-1
     * serves as the largest canonical element.
     */
    static final BigInteger R =
            new BigInteger("73eda753299d7d483339d80809a1d80553bda402fffe5bfeffffffff00000001", 16);

    /**
     * toByteArray is big-endian and may be shorter than 32 bytes, or carry a leading sign byte, so
     * only the last min(length, 32) bytes are copied, right-aligned into a zero-filled array; 255
     * gives [0x00, 0xff] and lands in out[30..31].
     */
    static byte[] fr(BigInteger v) {
        byte[] out = new byte[32];
        byte[] raw = v.toByteArray();
        int len = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - len, out, 32 - len, len);
        return out;
    }

    /**
     * Concatenates the encodings, element i occupying bytes 32*i to 32*i+31.
     */
    static byte[] frs(BigInteger... values) {
        byte[] out = new byte[32 * values.length];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(fr(values[i]), 0, out, 32 * i, 32);
        }
        return out;
    }

    /**
     * Reads each 32-byte slot as an unsigned number; bytes past the last full slot are ignored.
     */
    static BigInteger[] unfrs(byte[] bytes) {
        BigInteger[] out = new BigInteger[bytes.length / 32];
        for (int i = 0; i < out.length; i++) {
            out[i] = new BigInteger(1, Arrays.copyOfRange(bytes, 32 * i, 32 * i + 32));
        }
        return out;
    }

    static BigInteger big(long v) {
        return BigInteger.valueOf(v);
    }

    /**
     * Four coefficients ending in R-1, so the highest canonical value passes through commit and
     * open.
     */
    static final byte[] COEFFS = frs(big(3), big(1), big(4), R.subtract(BigInteger.ONE));

    @Test
    void commitIsDeterministicAndDependsOnTheCoefficients() throws Exception {
        byte[] c = KZG.commit(COEFFS);
        assertEquals(48, c.length);
        assertArrayEquals(c, KZG.commit(COEFFS));
        assertFalse(Arrays.equals(c, KZG.commit(frs(big(3), big(1), big(5)))));
    }

    @Test
    void commitFromEvaluationsCommitsToTheInterpolatedPolynomial() throws Exception {
        byte[] values = frs(big(7), big(0), big(9));
        assertArrayEquals(KZG.commit(KZG.interpolate(values)), KZG.commitFromEvaluations(values));
        // Both an empty input and a length that is not a multiple of 32 must fail with code 1.
        assertEquals(1, assertThrows(KZG.KZGException.class, () -> KZG.commitFromEvaluations(new byte[0])).errorCode);
        assertEquals(1, assertThrows(KZG.KZGException.class, () -> KZG.commitFromEvaluations(new byte[100])).errorCode);
    }

    @Test
    void interpolateMatchesPolynomialInterpolator() throws Exception {
        BigInteger[] values = {big(5), R.subtract(big(2)), big(0), big(11), big(1)};
        assertArrayEquals(PolynomialInterpolator.interpolate(values, R), unfrs(KZG.interpolate(frs(values))));
    }

    @Test
    void openClaimsTheValueAtThePointAndVerifies() throws Exception {
        BigInteger z = big(9);
        KZG.OpenResultData opened = KZG.open(COEFFS, fr(z));
        BigInteger expected = BigInteger.ZERO;
        BigInteger[] c = unfrs(COEFFS);
        // Horner's rule from the top coefficient down; for z = 9 this gives 3 + 9 + 324 +
        // (R-1)*729, which is R-393 mod R.
        for (int i = c.length - 1; i >= 0; i--) {
            expected = expected.multiply(z).add(c[i]).mod(R);
        }
        assertArrayEquals(fr(expected), opened.claimedValue);

        byte[] commitment = KZG.commit(COEFFS);
        assertTrue(KZG.verify(commitment, opened.proofH, fr(z), opened.claimedValue));
        // A claimed value one more than the true one must not verify.
        assertFalse(KZG.verify(commitment, opened.proofH, fr(z), fr(expected.add(BigInteger.ONE))));
        // Forty-eight bytes all 0x8f must make verify throw with code 6 rather than return false.
        byte[] malformed = new byte[48];
        Arrays.fill(malformed, (byte) 0x8f);
        assertEquals(6, assertThrows(KZG.KZGException.class,
                () -> KZG.verify(malformed, opened.proofH, fr(z), opened.claimedValue)).errorCode);
    }

    @Test
    void verifyWithVkChecksAgainstTheGivenKey() throws Exception {
        byte[] vk = Files.readAllBytes(Path.of("target/native/kzgo.vk"));
        byte[] z = fr(big(2));
        KZG.OpenResultData opened = KZG.open(COEFFS, z);
        byte[] commitment = KZG.commit(COEFFS);
        assertTrue(KZG.verifyWithVk(commitment, opened.proofH, z, opened.claimedValue, vk));
        byte[] negatedVk = vk.clone();
        negatedVk[0] ^= 0x20; // the sign flag: -vk is another valid G2 point
        assertFalse(KZG.verifyWithVk(commitment, opened.proofH, z, opened.claimedValue, negatedVk));
    }

    @Test
    void hashToFrGivesAFieldElementPerMessageAndDomain() throws Exception {
        byte[] msg = "message".getBytes();
        byte[] h = KZG.hashToFr(msg, "domain-A".getBytes());
        assertEquals(32, h.length);
        // The hash must be a canonical element, strictly below R.
        assertTrue(new BigInteger(1, h).compareTo(R) < 0);
        assertArrayEquals(h, KZG.hashToFr(msg, "domain-A".getBytes()));
        assertFalse(Arrays.equals(h, KZG.hashToFr(msg, "domain-B".getBytes())));
        assertEquals(8, assertThrows(KZG.KZGException.class, () -> KZG.hashToFr(msg, new byte[0])).errorCode);
    }

    @Test
    void commitNodeCommitsToTheInterpolatedNode() throws Exception {
        byte[] node = new byte[70];
        Arrays.fill(node, (byte) 0xff); // chunks above r are reduced, not rejected
        // Committing to a node directly must equal committing to its interpolated coefficients.
        assertArrayEquals(KZG.commit(KZG.interpolateNode(node)), KZG.commitNode(node));
    }

    @Test
    void interpolateNodeOfCanonicalChunksMatchesInterpolate() throws Exception {
        byte[] values = frs(big(4), big(8), big(15), big(16));
        // When every chunk is already below R, no reduction happens, so both interpolations must
        // agree byte for byte.
        assertArrayEquals(KZG.interpolate(values), KZG.interpolateNode(values));
    }
}
