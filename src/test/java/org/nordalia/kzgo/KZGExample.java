package org.nordalia.kzgo;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Example caller of KZG: commits to a polynomial, opens it at a point and verifies the opening.
 * Takes decimal coefficients (c0 first) and the point, for example {@code 3 1 4 1 5 at 9}.
 */
public class KZGExample {

    /** Encodes a decimal number as a 32-byte big-endian field element. */
    private static byte[] fieldElement(String decimal) {
        return HexFormat.of().parseHex(String.format("%064x", new BigInteger(decimal)));
    }

    public static void main(String[] args) throws Exception {
        List<String> words = Arrays.asList(args);
        int at = words.indexOf("at");
        if (at < 0 || at != words.size() - 2) {
            System.err.println("usage: <coefficient>... at <point>");
            System.exit(2);
        }
        ByteArrayOutputStream coeffsOut = new ByteArrayOutputStream();
        for (String coefficient : words.subList(0, at)) {
            coeffsOut.writeBytes(fieldElement(coefficient));
        }
        byte[] coeffs = coeffsOut.toByteArray();
        byte[] z = fieldElement(words.get(at + 1));
        try {
            byte[] commitment = KZG.commit(coeffs);
            KZG.OpenResultData opened = KZG.open(coeffs, z);
            byte[] vk = Files.readAllBytes(Path.of("target/native/kzgo.vk"));
            HexFormat hex = HexFormat.of();
            System.out.println("commitment: " + hex.formatHex(commitment));
            System.out.println("proof: " + hex.formatHex(opened.proofH));
            System.out.println("claimed value: " + new BigInteger(1, opened.claimedValue));
            System.out.println("verify: " + KZG.verify(commitment, opened.proofH, z, opened.claimedValue));
            System.out.println("verifyWithVk: "
                    + KZG.verifyWithVk(commitment, opened.proofH, z, opened.claimedValue, vk));
        } catch (KZG.KZGException e) {
            System.out.println("KZG error: " + e.getMessage()); // the message carries the code
            System.exit(1);
        }
    }
}
