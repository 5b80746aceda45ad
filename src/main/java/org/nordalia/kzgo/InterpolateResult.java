package org.nordalia.kzgo;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Structure holding interpolated coefficients and an error code.
 * Map to: struct InterpolateResult { struct CBuffer result_coeffs; int error_code; }
 */
public class InterpolateResult extends Structure {
    public CBuffer.ByValue result_coeffs; // Nested result CBuffer struct
    public int error_code;

    @Override
    protected List<String> getFieldOrder() {
        // Order must follow the C declaration; JNA computes field offsets from this list.
        return Arrays.asList("result_coeffs", "error_code");
    }

    /**
     * These variants select whether the struct crosses the boundary as a pointer or as a copy.
     */
    public static class ByReference extends InterpolateResult implements Structure.ByReference {}
    public static class ByValue extends InterpolateResult implements Structure.ByValue {}
}
