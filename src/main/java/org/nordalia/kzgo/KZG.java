package org.nordalia.kzgo;

import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.util.Objects;

/**
 * Provides Java methods to interact with the underlying KZG FFI library.
 * Handles data conversion and basic error checking.
 */
public class KZG {

    // Error codes from C library
    private static final int SUCCESS = 0;
    /**
     * These values must match the codes the native library returns; only SUCCESS,
     * ERR_INVALID_INPUT and ERR_VERIFY_FAILED are tested here, and the rest reach callers only
     * through KZGException.errorCode.
     */
    private static final int ERR_INVALID_INPUT = 1;
    private static final int ERR_COMMIT_FAILED = 2;
    private static final int ERR_OPEN_FAILED = 3;
    private static final int ERR_VERIFY_FAILED = 4; // Note: Verify returning false isn't an error per se
    private static final int ERR_INTERNAL = 5;
    private static final int ERR_DESERIALIZE = 6;
    private static final int ERR_SRS_MISMATCH = 7;
    private static final int ERR_HASH_TO_FIELD_FAILED = 8;


    // --- Helper: Create CBuffer.ByValue from Java byte[] ---

    /**
     * Creates a CBuffer.ByValue containing a copy of the input bytes in a JNA Memory object.
     * Null or empty input yields an empty buffer.
     * DO NOT use this for output buffers allocated by the native side.
     */
    private static CBuffer.ByValue createInputBufferByValue(byte[] data) {
        // Null and empty input both become a struct with a null pointer and zero length, and the
        // native side receives it that way.
        if (data == null || data.length == 0) {
            return new CBuffer.ByValue();
        }
        // This memory belongs to the JVM and is released when the Memory object is collected; it
        // is never passed to free_buffer.
        Memory mem = new Memory(data.length);
        mem.write(0, data, 0, data.length);
        CBuffer.ByValue buf = new CBuffer.ByValue();
        buf.data = mem;
        buf.len = data.length;
        return buf;
    }


    // --- KZG Method Wrappers ---

    /**
     * Calls the FFI function to commit to polynomial coefficients.
     *
     * @param polyCoeffsBytes Byte array containing serialized polynomial coefficients.
     * @return Byte array containing the serialized G1Commitment.
     * @throws KZGException If the FFI call fails.
     */
    public static byte[] commit(byte[] polyCoeffsBytes) throws KZGException {
        CBuffer.ByValue inputBuf = createInputBufferByValue(polyCoeffsBytes);
        // A plain CBuffer is passed as a pointer; JNA reads the data and len fields back after the
        // call, so native writes become visible here.
        CBuffer resultBuf = new CBuffer();
        IntByReference errorCodeRef = new IntByReference();
        // Starts at -1 so that, if the native call throws, the finally block sees a non-success
        // status and frees nothing.
        int overallStatus = -1;
        try {
            overallStatus = KZGBridgeNative.INSTANCE.commit_to_poly(inputBuf, resultBuf, errorCodeRef);
            // Either the return value or the out-parameter can signal failure; the return value's
            // code is reported when both are nonzero.
            if (overallStatus != SUCCESS || errorCodeRef.getValue() != SUCCESS) {
                 int finalErrorCode = (overallStatus != SUCCESS) ? overallStatus : errorCodeRef.getValue();
                 // The failure path frees any buffer the native side allocated, because the
                 // finally block frees only on success; each buffer is freed once.
                 if (resultBuf.data != null) {
                     KZGBridgeNative.INSTANCE.free_buffer(resultBuf.asByValue());
                 }
                 throw new KZGException("commit_to_poly failed", finalErrorCode);
            }
            // The bytes are copied out before the finally block frees the native buffer.
            return resultBuf.readBytes();
        } finally {
            if (overallStatus == SUCCESS && errorCodeRef.getValue() == SUCCESS && resultBuf.data != null) {
                KZGBridgeNative.INSTANCE.free_buffer(resultBuf.asByValue());
            }
        }
    }

    /**
     * Commits from serialized evaluations; input is validated in Java, and buffer handling matches
     * commit.
     */
    public static byte[] commitFromEvaluations(byte[] evaluationsBytes) throws KZGException {
        // Unlike commit, empty input is rejected here instead of being sent as an empty buffer.
        if (evaluationsBytes == null || evaluationsBytes.length == 0) {
            throw new KZGException("Evaluations cannot be null or empty", ERR_INVALID_INPUT);
        }
        // Input must be whole 32-byte chunks and is checked before crossing into native code: 96
        // bytes passes, 100 bytes fails.
        if (evaluationsBytes.length % 32 != 0) {
             throw new KZGException("Evaluations byte length must be multiple of 32", ERR_INVALID_INPUT);
         }

        CBuffer.ByValue inputBuf = createInputBufferByValue(evaluationsBytes);
        CBuffer resultBuf = new CBuffer();
        IntByReference errorCodeRef = new IntByReference();
        int overallStatus = -1;
        try {
            overallStatus = KZGBridgeNative.INSTANCE.commit_from_evaluations(inputBuf, resultBuf, errorCodeRef);
            if (overallStatus != SUCCESS || errorCodeRef.getValue() != SUCCESS) {
                int finalErrorCode = (overallStatus != SUCCESS) ? overallStatus : errorCodeRef.getValue();
                if (resultBuf.data != null) {
                    KZGBridgeNative.INSTANCE.free_buffer(resultBuf.asByValue());
                }
                throw new KZGException("commit_from_evaluations failed", finalErrorCode);
            }
            return resultBuf.readBytes();
        } finally {
            if (overallStatus == SUCCESS && errorCodeRef.getValue() == SUCCESS && resultBuf.data != null) {
                KZGBridgeNative.INSTANCE.free_buffer(resultBuf.asByValue());
            }
        }
    }

    /**
     * Represents the result of an 'open' operation.
     */
    public static class OpenResultData {
        /**
         * Holds the given arrays as they are; final fields do not stop callers from changing their
         * contents.
         */
        public final byte[] proofH;
        public final byte[] claimedValue;

        public OpenResultData(byte[] proofH, byte[] claimedValue) {
            this.proofH = proofH;
            this.claimedValue = claimedValue;
        }
    }

    /**
     * Calls the FFI function to generate an opening proof.
     *
     * @param polyCoeffsBytes Byte array containing serialized polynomial coefficients.
     * @param pointZBytes Byte array containing the serialized Fr evaluation point.
     * @return OpenResultData containing the serialized G1 proof point and claimed value Fr.
     * @throws KZGException If the FFI call fails.
     */
    public static OpenResultData open(byte[] polyCoeffsBytes, byte[] pointZBytes) throws KZGException {
        CBuffer.ByValue coeffsBuf = createInputBufferByValue(polyCoeffsBytes);
        CBuffer.ByValue pointBuf = createInputBufferByValue(pointZBytes);
        CBuffer proofHBuf = new CBuffer();
        CBuffer claimedValueBuf = new CBuffer();
        IntByReference errorCodeRef = new IntByReference();
        int overallStatus = -1;

        try {
            // Two out-buffers are filled; each is checked and freed on its own, so one null buffer
            // does not skip freeing the other.
            overallStatus = KZGBridgeNative.INSTANCE.open_poly(coeffsBuf, pointBuf, proofHBuf, claimedValueBuf, errorCodeRef);
            if (overallStatus != SUCCESS || errorCodeRef.getValue() != SUCCESS) {
                int finalErrorCode = (overallStatus != SUCCESS) ? overallStatus : errorCodeRef.getValue();
                if (proofHBuf.data != null) KZGBridgeNative.INSTANCE.free_buffer(proofHBuf.asByValue());
                if (claimedValueBuf.data != null) KZGBridgeNative.INSTANCE.free_buffer(claimedValueBuf.asByValue());
                throw new KZGException("open_poly failed", finalErrorCode);
            }
            // Both results are copied before the finally block frees the native buffers.
            byte[] proofH = proofHBuf.readBytes();
            byte[] claimedValue = claimedValueBuf.readBytes();
            return new OpenResultData(proofH, claimedValue);
        } finally {
             if (overallStatus == SUCCESS && errorCodeRef.getValue() == SUCCESS) {
                if (proofHBuf.data != null) KZGBridgeNative.INSTANCE.free_buffer(proofHBuf.asByValue());
                if (claimedValueBuf.data != null) KZGBridgeNative.INSTANCE.free_buffer(claimedValueBuf.asByValue());
            }
        }
    }

    /**
     * Calls the FFI function to verify an opening proof.
     *
     * @param commitmentBytes Serialized G1 commitment.
     * @param proofHBytes Serialized G1 proof point.
     * @param pointZBytes Serialized Fr evaluation point.
     * @param claimedValueBytes Serialized Fr claimed value.
     * @return true if the proof is valid, false otherwise.
     * @throws KZGException If the FFI call returns any other error code.
     */
    public static boolean verify(byte[] commitmentBytes, byte[] proofHBytes, byte[] pointZBytes, byte[] claimedValueBytes) throws KZGException {
        CBuffer.ByValue commitmentBuf = createInputBufferByValue(commitmentBytes);
        CBuffer.ByValue proofHBuf = createInputBufferByValue(proofHBytes);
        CBuffer.ByValue pointZBuf = createInputBufferByValue(pointZBytes);
        CBuffer.ByValue claimedValueBuf = createInputBufferByValue(claimedValueBytes);

        // Verification has no out-buffers, so nothing native is freed; the status code alone
        // carries the answer.
        int result = KZGBridgeNative.INSTANCE.verify_poly_proof(commitmentBuf, proofHBuf, pointZBuf, claimedValueBuf);

        // SUCCESS maps to true and ERR_VERIFY_FAILED to false; every other code, including invalid
        // input, throws.
        if (result == SUCCESS) {
            return true;
        } else if (result == ERR_VERIFY_FAILED) {
            return false;
        } else {
            throw new KZGException("verify_poly_proof failed", result);
        }
    }

     /**
      * Calls the FFI function to verify an opening proof using a specific Verification Key.
      *
      * @param commitmentBytes Serialized G1 commitment.
      * @param proofHBytes Serialized G1 proof point.
      * @param pointZBytes Serialized Fr evaluation point.
      * @param claimedValueBytes Serialized Fr claimed value.
      * @param vkBytes Serialized Verification Key.
      * @return true if the proof is valid, false otherwise.
      * @throws KZGException If the FFI call returns any other error code.
      */
     public static boolean verifyWithVk(byte[] commitmentBytes, byte[] proofHBytes, byte[] pointZBytes, byte[] claimedValueBytes, byte[] vkBytes) throws KZGException {
        CBuffer.ByValue commitmentBuf = createInputBufferByValue(commitmentBytes);
        CBuffer.ByValue proofHBuf = createInputBufferByValue(proofHBytes);
        CBuffer.ByValue pointZBuf = createInputBufferByValue(pointZBytes);
        CBuffer.ByValue claimedValueBuf = createInputBufferByValue(claimedValueBytes);
        CBuffer.ByValue vkBuf = createInputBufferByValue(vkBytes);

        // Same status mapping as verify, with the verification key supplied as an extra by-value
        // buffer.
        int result = KZGBridgeNative.INSTANCE.verify_poly_proof_with_vk(commitmentBuf, proofHBuf, pointZBuf, claimedValueBuf, vkBuf);

        if (result == SUCCESS) {
            return true;
        } else if (result == ERR_VERIFY_FAILED) {
            return false;
        } else {
            throw new KZGException("verify_poly_proof_with_vk failed", result);
        }
    }


    /**
     * Calls the FFI function to interpolate a polynomial from evaluations.
     *
     * @param valuesBytes Byte array containing serialized field element values (evaluations).
     * @return Byte array containing the serialized polynomial coefficients.
     * @throws KZGException If the input is null or empty or the FFI call fails.
     */
    public static byte[] interpolate(byte[] valuesBytes) throws KZGException {
        // Empty input is rejected before the native call, whereas commit and hashToFr pass it
        // through as an empty buffer.
        if (valuesBytes == null || valuesBytes.length == 0) {
            throw new KZGException("Interpolation values cannot be null or empty", ERR_INVALID_INPUT);
        }
        CBuffer.ByValue valuesBuf = createInputBufferByValue(valuesBytes);
        CBuffer resultCoeffsBuf = new CBuffer();
        IntByReference errorCodeRef = new IntByReference();
        int overallStatus = -1;

        try {
            overallStatus = KZGBridgeNative.INSTANCE.interpolate_poly(valuesBuf, resultCoeffsBuf, errorCodeRef);
            if (overallStatus != SUCCESS || errorCodeRef.getValue() != SUCCESS) {
                int finalErrorCode = (overallStatus != SUCCESS) ? overallStatus : errorCodeRef.getValue();
                if (resultCoeffsBuf.data != null) {
                    KZGBridgeNative.INSTANCE.free_buffer(resultCoeffsBuf.asByValue());
                }
                throw new KZGException("interpolate_poly failed", finalErrorCode);
            }
            return resultCoeffsBuf.readBytes();
        } finally {
            if (overallStatus == SUCCESS && errorCodeRef.getValue() == SUCCESS && resultCoeffsBuf.data != null) {
                KZGBridgeNative.INSTANCE.free_buffer(resultCoeffsBuf.asByValue());
           }
       }
    }

     /**
      * Calls the FFI function to hash a message and domain to an Fr element.
      *
      * @param msgBytes The raw message to hash.
      * @param domainBytes The domain separation string.
      * @return Byte array containing the serialized Fr element.
      * @throws KZGException If the FFI call fails.
      */
     public static byte[] hashToFr(byte[] msgBytes, byte[] domainBytes) throws KZGException {
        // A null or empty message or domain is sent as an empty buffer rather than rejected.
        CBuffer.ByValue msgBuf = createInputBufferByValue(msgBytes);
        CBuffer.ByValue domainBuf = createInputBufferByValue(domainBytes);
        CBuffer resultBuf = new CBuffer();
        IntByReference errorCodeRef = new IntByReference();
        int overallStatus = -1;
        try {
            overallStatus = KZGBridgeNative.INSTANCE.hash_to_fr(msgBuf, domainBuf, resultBuf, errorCodeRef);
            if (overallStatus != SUCCESS || errorCodeRef.getValue() != SUCCESS) {
                int finalErrorCode = (overallStatus != SUCCESS) ? overallStatus : errorCodeRef.getValue();
                if (resultBuf.data != null) {
                    KZGBridgeNative.INSTANCE.free_buffer(resultBuf.asByValue());
                }
                throw new KZGException("hash_to_fr failed", finalErrorCode);
            }
            return resultBuf.readBytes();
        } finally {
            if (overallStatus == SUCCESS && errorCodeRef.getValue() == SUCCESS && resultBuf.data != null) {
                KZGBridgeNative.INSTANCE.free_buffer(resultBuf.asByValue());
            }
        }
    }


    /**
     * Custom exception for KZG FFI errors.
     */
    public static class KZGException extends Exception {
        /**
         * Holds whichever code the wrapper reported; for example "commit_to_poly failed (code: 2)"
         * carries errorCode 2.
         */
        public final int errorCode;

        public KZGException(String message, int errorCode) {
            super(message + " (code: " + errorCode + ")");
            this.errorCode = errorCode;
        }
    }

    /**
     * Calls the FFI function to commit arbitrary node data.
     *
     * @param nodeDataBytes Byte array containing the serialized node data.
     * @return Byte array containing the serialized G1Commitment.
     * @throws KZGException If the FFI call fails.
     */
    public static byte[] commitNode(byte[] nodeDataBytes) throws KZGException {
        CBuffer.ByValue inputBuf = createInputBufferByValue(nodeDataBytes);
        CBuffer resultBuf = new CBuffer();
        IntByReference errorCodeRef = new IntByReference();
        int overallStatus = -1;
        
        try {
            overallStatus = KZGBridgeNative.INSTANCE.commit_node(inputBuf, resultBuf, errorCodeRef);
            if (overallStatus != SUCCESS || errorCodeRef.getValue() != SUCCESS) {
                int finalErrorCode = (overallStatus != SUCCESS) ? overallStatus : errorCodeRef.getValue();
                if (resultBuf.data != null) {
                    KZGBridgeNative.INSTANCE.free_buffer(resultBuf.asByValue());
                }
                throw new KZGException("commit_node failed", finalErrorCode);
            }
            return resultBuf.readBytes();
        } finally {
            if (overallStatus == SUCCESS && errorCodeRef.getValue() == SUCCESS && resultBuf.data != null) {
                KZGBridgeNative.INSTANCE.free_buffer(resultBuf.asByValue());
            }
        }
    }

    /**
     * Interpolates node data into polynomial coefficients.
     *
     * @param nodeDataBytes The serialized node data.
     * @return Serialized polynomial coefficients.
     * @throws KZGException If interpolation fails.
     */
    public static synchronized byte[] interpolateNode(byte[] nodeDataBytes) throws KZGException {
        // The method is synchronized on the KZG class, so concurrent interpolateNode calls run one
        // at a time, while other wrappers are not serialized. Null throws NullPointerException,
        // but an empty array still reaches native code as an empty buffer.
        Objects.requireNonNull(nodeDataBytes, "Node data bytes cannot be null");

        CBuffer.ByValue inputBuf = createInputBufferByValue(nodeDataBytes);
        CBuffer resultBuf = new CBuffer();
        IntByReference errorCodeRef = new IntByReference();
        int overallStatus = -1;
        
        try {
            overallStatus = KZGBridgeNative.INSTANCE.interpolate_node(inputBuf, resultBuf, errorCodeRef);
            // Unlike the other wrappers, the out-parameter code is checked first, so it is the one
            // reported when both are nonzero.
            int errorCode = errorCodeRef.getValue();
            // As in the other wrappers, a failed call frees any buffer the native side allocated.
            if ((errorCode != SUCCESS || overallStatus != SUCCESS) && resultBuf.data != null) {
                KZGBridgeNative.INSTANCE.free_buffer(resultBuf.asByValue());
            }

            if (errorCode != SUCCESS) {
                throw new KZGException("interpolate_node failed", errorCode);
            }
            if (overallStatus != SUCCESS) {
                throw new KZGException("interpolate_node status check failed", overallStatus);
            }
            return resultBuf.readBytes();
        } finally {
            // Frees only after a fully successful call, once the coefficients have been copied
            // out.
            if (overallStatus == SUCCESS && errorCodeRef.getValue() == SUCCESS && resultBuf.data != null) {
                KZGBridgeNative.INSTANCE.free_buffer(resultBuf.asByValue());
            }
        }
    }
}
