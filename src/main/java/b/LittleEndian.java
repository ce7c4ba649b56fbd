/*
 * Builds unsigned integers from byte values given lowest first, with uint32 reusing uint16 for its
 * low half.
 */
package b;

/**
 * Assembles the unsigned little-endian values that StreamCodec reads: bytes[0] is the least
 * significant byte, as in the codec's varint.
 */
final class LittleEndian {
    private LittleEndian() {
    }

    /** The unsigned 16-bit value of two bytes, each 0..255. */
    static long uint16(int[] bytes) {
        return (long) bytes[0] | (long) bytes[1] << 8;
    }

    /** The unsigned 32-bit value of four bytes, each 0..255. */
    static long uint32(int[] bytes) {
        // Each byte is widened to long before the shift, so bytes[3] = 0xFF gives 0xFF000000 =
        // 4278190080 rather than a negative int.
        return uint16(bytes) | (long) bytes[2] << 16 | (long) bytes[3] << 24;
    }
}
