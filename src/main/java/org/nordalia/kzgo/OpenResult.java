package org.nordalia.kzgo;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Structure holding an opening proof, claimed value and error code (passed by value).
 * Map to: struct OpenResult { struct CBuffer proof_h; struct CBuffer claimed_value; int error_code; }
 */
public class OpenResult extends Structure implements Structure.ByValue {
    public CBuffer proof_h; // Nested structure, passed by value implicitly
    public CBuffer claimed_value; // Nested structure, passed by value implicitly
    public int error_code;

    @Override
    protected List<String> getFieldOrder() {
        // JNA lays out fields in this order, so it must match the C struct; both buffers are
        // embedded inline.
        return Arrays.asList("proof_h", "claimed_value", "error_code");
    }
}
