/*
 * Wraps a byte array with equals and hashCode based on its contents, and treats a null array as a
 * separate null value. The array passed in is kept and returned by bytes() without copying, so
 * later changes to it show through.
 */
package de.selnenia.ewms.core.primitivetypes;

import java.util.Arrays;

public final class ByteString {

    /**
     * Shared instance whose array is null, so isNull is true and length is 0.
     */
    public static final ByteString NULL_VALUE = new ByteString((byte[]) null);

    private final byte[] bytes;

    public ByteString(byte[] bytes) {
        this.bytes = bytes;
    }
    public ByteString(String string){
        // String.getBytes uses the platform default charset, so the same text can give different
        // bytes on different machines.
        this.bytes = string.getBytes();
    }

    public int length() {
        // Null and empty both report 0 but are not equal, because Arrays.equals(null, new byte[0])
        // is false.
        return bytes != null ? bytes.length : 0;
    }

    public boolean isNull() {
        if(bytes == null) return true;
        return false;
    }
    public boolean isNotNull(){
        if(bytes != null) return true;
        return false;
    }

    public byte[] bytes() {
        return bytes;
    }

    /**
     * @param index must be from `range(0, length()-1)`
     */
    public byte byteAt(int index) {
        // A null array throws the same exception type that an out-of-range index on a real array
        // does.
        if(bytes == null) throw new IndexOutOfBoundsException("index=" + index);
        return bytes[index];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ByteString that = (ByteString) o;
        return Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        return bytes != null ? Arrays.hashCode(bytes) : 0;
    }

    public static ByteString of(byte[] bytes) {
        return new ByteString(bytes);
    }

    @Override
    public String toString() {
        return Arrays.toString(bytes);
    }
}
