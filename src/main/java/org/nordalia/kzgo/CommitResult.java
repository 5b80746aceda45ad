package org.nordalia.kzgo;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Structure holding a commitment result buffer and an error code (passed by value).
 * Map to: struct CommitResult { struct CBuffer result; int error_code; }
 */
public class CommitResult extends Structure implements Structure.ByValue {
    /**
     * A plain Structure field is laid out inline, matching the nested C struct rather than a
     * pointer to it.
     */
    public CBuffer result; // Nested structure, passed by value implicitly
    public int error_code;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("result", "error_code");
    }
}
