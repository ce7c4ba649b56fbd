package b;

/**
 * Assembles the unsigned little-endian values that StreamCodec reads: bytes[0] is the least
 * significant byte, as in the codec's varint.
 */
final class a_2 {
    private a_2() {
    }

    /** The unsigned 16-bit value of two bytes, each 0..255. */
    static long a(int[] bytes) {
        return (long) bytes[0] | (long) bytes[1] << 8;
    }

    /** The unsigned 32-bit value of four bytes, each 0..255. */
    static long b(int[] bytes) {
        return a(bytes) | (long) bytes[2] << 16 | (long) bytes[3] << 24;
    }
}
