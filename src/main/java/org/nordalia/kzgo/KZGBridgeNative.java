package org.nordalia.kzgo;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * JNA Interface definition for the native KZG FFI library.
 */
public interface KZGBridgeNative extends Library {
    /**
     * Loads the native library named kzgo when this interface is first used; if the library cannot
     * be found, Native.load throws UnsatisfiedLinkError. CBuffer.ByValue parameters are copied
     * into the call, while plain CBuffer parameters are passed as pointers that native code fills
     * and JNA reads back. Buffers returned through those pointers go to free_buffer; JVM-allocated
     * input Memory does not.
     */
    KZGBridgeNative INSTANCE = Native.load("kzgo", KZGBridgeNative.class);

    /**
     * Commit to polynomial coefficients.
     * input_poly_coeffs_bytes: Byte buffer by value.
     * result_commitment_out: Pointer to CBuffer struct.
     * error_code_out: Pointer to int.
     */
    int commit_to_poly(CBuffer.ByValue input, CBuffer result, IntByReference error_code);

    /**
     * Commit from evaluations.
     * Takes input buffer by value, writes result to CBuffer out-pointer, returns status code.
     */
    int commit_from_evaluations(CBuffer.ByValue input_evals_bytes, CBuffer result, IntByReference error_code);

    /**
     * Hash message and domain to Fr element.
     * Takes msg_buffer and domain_buffer by value, writes result to out_fr_buffer.
     */
    int hash_to_fr(CBuffer.ByValue msg_buffer, CBuffer.ByValue domain_buffer, CBuffer out_fr_buffer, IntByReference error_code);

    /**
     * Commit arbitrary node data.
     * Takes input buffer by value, returns CBuffer result out-pointer.
     */
    int commit_node(CBuffer.ByValue input_node_bytes, CBuffer result, IntByReference error_code);

    /**
     * Interpolate node data into polynomial coefficients.
     * Takes input buffer by value, returns CBuffer result out-pointer.
     */
    int interpolate_node(CBuffer.ByValue input_node_vec_bytes, CBuffer result, IntByReference error_code);

    /**
     * Generate opening proof.
     * Takes coeffs and point buffers by value, writes proof and claimed value to CBuffer out-pointers.
     */
    int open_poly(CBuffer.ByValue coeffs, CBuffer.ByValue point, CBuffer proof_h, CBuffer claimed_value, IntByReference error_code);

    /**
     * Verify opening proof.
     * Takes all inputs by value, returns status code.
     */
    int verify_poly_proof(CBuffer.ByValue commitment, CBuffer.ByValue proof_h, CBuffer.ByValue point, CBuffer.ByValue claimed_value);

    /**
     * Verify opening proof with a given verification key.
     * Takes all inputs by value, returns status code.
     */
    int verify_poly_proof_with_vk(CBuffer.ByValue commitment, CBuffer.ByValue proof_h, CBuffer.ByValue point, CBuffer.ByValue claimed_value, CBuffer.ByValue vk_bytes);

    /**
     * Interpolate polynomial coefficients from evaluations.
     * Takes input buffer by value, writes coefficients to CBuffer out-pointer.
     */
    int interpolate_poly(CBuffer.ByValue input_values_bytes, CBuffer result_coeffs, IntByReference error_code);

    /**
     * Free a natively allocated buffer.
     * Takes CBuffer by value, returns void.
     */
    void free_buffer(CBuffer.ByValue buffer);
}
