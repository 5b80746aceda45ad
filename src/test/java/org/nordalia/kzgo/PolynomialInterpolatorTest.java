package org.nordalia.kzgo;

import org.junit.jupiter.api.Test;

import java.math.BigInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PolynomialInterpolatorTest {

    private static final BigInteger P = BigInteger.valueOf(101);

    @Test
    void interpolateGivesBackTheCoefficientsOfAKnownPolynomial() {
        // p(x) = x^2 - x (mod 101) at x = 0, 1, 2, 3 is 0, 0, 2, 6; one more point than the degree
        // needs gives a zero top coefficient.
        BigInteger[] values = {BigInteger.ZERO, BigInteger.ZERO, BigInteger.TWO, BigInteger.valueOf(6)};
        BigInteger[] expected = {BigInteger.ZERO, BigInteger.valueOf(100), BigInteger.ONE, BigInteger.ZERO};
        assertArrayEquals(expected, PolynomialInterpolator.interpolate(values, P));
        assertEquals(0, PolynomialInterpolator.interpolate(new BigInteger[0], P).length);
    }
}
