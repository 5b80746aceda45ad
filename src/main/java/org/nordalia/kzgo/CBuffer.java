package org.nordalia.kzgo;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA view of a native struct holding a data pointer and an int length.
 */
public class CBuffer extends Structure {

    public Pointer data;
    public int len;

    public CBuffer() {}

    public CBuffer(Pointer data, int len) {
        this.data = data;
        this.len = len;
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("data", "len");
    }

    /**
     * Represents a CBuffer structure passed by value across the FFI boundary.
     */
    public static class ByValue extends CBuffer implements Structure.ByValue {
    }

    /**
     * Represents a pointer to a CBuffer structure.
     * Use when the C function expects CBuffer* as an out-parameter.
     */
    public static class ByReference extends CBuffer implements Structure.ByReference {
    }

    /**
     * Copies len bytes into a new Java array; a null pointer or non-positive length gives an empty
     * array without touching native memory.
     */
    public byte[] readBytes() {
        if (data == null || len <= 0) {
            return new byte[0];
        }
        return data.getByteArray(0, len);
    }

    /**
     * Creates a ByValue copy of this buffer structure.
     *
     * @return a ByValue CBuffer instance
     */
    public ByValue asByValue() {
        // Copies the pointer, not the bytes, so both structs refer to the same native memory.
        ByValue byValue = new ByValue();
        byValue.data = this.data;
        byValue.len = this.len;
        return byValue;
    }
}
