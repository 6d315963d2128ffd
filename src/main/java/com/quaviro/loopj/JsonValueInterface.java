package com.quaviro.loopj;

/**
 * Implementers return bytes that go into JSON output as they are, without escaping.
 */
public interface JsonValueInterface {
    /**
     * @return The value which should not be escaped for json entries
     */
    public byte[] getEscapedJsonValue();
}
