package org.nordalia.kzgo;

import java.math.BigInteger;

/**
 * Utility class for interpolating polynomial coefficients from evaluations.
 * Uses the Lagrange interpolation formula principle with BigInteger for coefficients.
 */
public class PolynomialInterpolator {

    /**
     * Computes the coefficients of the j-th Lagrange basis polynomial L_j(x)
     * for nodes 0, 1, ..., n.
     * L_j(x) = product_{i=0, i!=j}^{n} (x - i) / (j - i)
     * Coefficients are returned in increasing order of x (c_0, c_1, ...).
     * All calculations are done modulo the given modulus.
     */
    private static BigInteger[] computeLagrangeBasisCoeffs(int j, int degree, BigInteger modulus) {
        if (j < 0 || j > degree) {
            throw new IllegalArgumentException("j out of range");
        }

        // Calculate denominator: product_{i=0, i!=j}^{degree} (j - i) mod modulus
        BigInteger denominator = BigInteger.ONE;
        BigInteger bigJ = BigInteger.valueOf(j);
        for (int i = 0; i <= degree; i++) {
            if (i == j) continue;
            // BigInteger.mod always returns a non-negative result, so a negative difference such
            // as 1 - 2 becomes modulus - 1.
            denominator = denominator.multiply(bigJ.subtract(BigInteger.valueOf(i)))
                                     .mod(modulus);
        }
        // With a prime modulus greater than degree the product is always invertible; otherwise
        // modInverse may throw ArithmeticException.
        BigInteger invDenominator = denominator.modInverse(modulus);

        // Calculate numerator coefficients: product_{i=0, i!=j}^{degree} (x - i)
        BigInteger[] numeratorCoeffs = new BigInteger[degree + 1];
        for(int i=0; i<= degree; ++i) numeratorCoeffs[i] = BigInteger.ZERO;
        numeratorCoeffs[0] = BigInteger.ONE; // Start with poly P(x) = 1

        int currentDegree = 0;
        for (int i = 0; i <= degree; i++) {
            if (i == j) continue;

            // Multiply P(x) by (x - i)
            // P_new(x) = P(x) * (x - i) = P(x)*x - P(x)*i
            // New coefficient d_k = c_{k-1} - c_k * i
            BigInteger bigI = BigInteger.valueOf(i);
            BigInteger prevCoeff = BigInteger.ZERO; // Old coefficient c_{k-1}, shifted up by the multiplication with x

            // Runs upward so that prevCoeff still holds the old c_{k-1} after numeratorCoeffs[k]
            // is overwritten.
            for (int k = 0; k <= currentDegree; k++) {
                BigInteger currentCoeff = numeratorCoeffs[k];
                numeratorCoeffs[k] = prevCoeff.subtract(currentCoeff.multiply(bigI)).mod(modulus);
                prevCoeff = currentCoeff;
            }
            // The leading coefficient stays 1 on every step because each factor (x - i) is monic.
            numeratorCoeffs[currentDegree + 1] = prevCoeff; // The new leading coefficient
            currentDegree++;
        }

        // Scale numerator by 1/denominator: L_j(x) = numerator(x) * invDenominator
        for (int i = 0; i <= degree; i++) {
            numeratorCoeffs[i] = numeratorCoeffs[i].multiply(invDenominator).mod(modulus);
        }

        // Example with degree 1 and j 0: the numerator is x - 1 and the denominator is -1, giving
        // L_0 = [1, modulus - 1], which is 1 - x.
        return numeratorCoeffs; // Returns standard coefficients [c0, c1, c2, ...]
    }

    /**
     * Interpolates a polynomial P(x) from values y_i = P(i) for i = 0..n.
     * Uses the Lagrange interpolation formula:
     * P(x) = sum_{j=0}^{n} y_j * L_j(x)
     * Returns the coefficients in standard form (c_0, c_1, ...).
     * An empty input yields an empty array.
     */
    public static BigInteger[] interpolate(BigInteger[] evaluations, BigInteger modulus) {
        // A null array or a null element throws NullPointerException.
        int n = evaluations.length;
        if (n == 0) {
            return new BigInteger[0]; // Zero polynomial
        }
        int degree = n - 1;

        // Initialize result accumulator
        BigInteger[] resultCoeffs = new BigInteger[n];
        for(int i=0; i<n; ++i) resultCoeffs[i] = BigInteger.ZERO;

        for (int j = 0; j < n; j++) {
            if (evaluations[j].equals(BigInteger.ZERO)) continue; // Skip term if y_j is zero

            BigInteger[] ljCoeffs = computeLagrangeBasisCoeffs(j, degree, modulus);

            // Add y_j * L_j(x) to the result
            // y_j * [lj_c0, lj_c1, ...] = [y_j*lj_c0, y_j*lj_c1, ...]
            for (int i = 0; i < n; i++) {
                // Each basis costs O(n^2) to build, so the whole interpolation is O(n^3) in the
                // number of evaluations.
                resultCoeffs[i] = resultCoeffs[i].add(evaluations[j].multiply(ljCoeffs[i])).mod(modulus);
            }
        }

        return resultCoeffs;
    }
}
