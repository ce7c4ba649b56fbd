/*
 * Extends StreamCodec so the tests can call its static readers and encoders directly on in-memory
 * streams. The tests cover the order of fields in a stream, the full unsigned little-endian
 * ranges, varint encoding, UTF-8 length prefixes, streams that return few bytes per read, and the
 * rule that a value cut short reads as zero.
 */
package b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamCodecTest extends StreamCodec {
    /**
     * Narrows each int to a byte, so 172 and 0xFF become negative Java bytes that the readers must
     * still treat as unsigned.
     */
    private static InputStream bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return new ByteArrayInputStream(b);
    }

    @Test
    public void readsTheFormatsFields() throws IOException {
        // The fields in read order: 7; 0x1234 as 34 12; 0x12345678 as 78 56 34 12; 300 as the
        // varint 172 2; then length 3 and "abc".
        InputStream in = bytes(7, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12, 172, 2, 3, 'a', 'b', 'c');
        assertEquals(7, readUInt8(in));
        assertEquals(0x1234, readUInt16(in));
        assertEquals(0x12345678, readUInt32(in));
        // 172 is 0xAC: its low seven bits give 44 and its top bit says another byte follows; that
        // byte, 2, counts 2 × 128 = 256, and 44 + 256 = 300.
        assertEquals(300, readVarint(in));
        assertEquals("abc", readString(in, (int) readVarint(in)));
    }

    @Test
    public void readStringContinuesShortReads() throws IOException {
        // Hands out at most one byte per read call, so readString has to keep reading until it has
        // all 3 bytes; the trailing 7 shows that it took no more.
        InputStream in = new FilterInputStream(bytes('a', 'b', 'c', 7)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals("abc", readString(in, 3));
        assertEquals(7, readUInt8(in));
    }

    @Test
    public void encodesLengthsAndStrings() {
        assertArrayEquals(new byte[] { 5 }, encodeLength(5));
        assertArrayEquals(new byte[] { 2, 'h', 'i' }, encodeString("hi"));
    }

    @Test
    public void unsignedValuesAreLittleEndianAndFull() throws IOException {
        assertEquals(65535, readUInt16(bytes(0xFF, 0xFF)));
        assertEquals(4294967295L, readUInt32(bytes(0xFF, 0xFF, 0xFF, 0xFF)));
        assertEquals(0x0201, readUInt16(bytes(1, 2)));
        assertEquals(255, readUInt8(bytes(0xFF)));
    }

    @Test
    public void endOfStreamGivesZero() throws IOException {
        assertEquals(0, readUInt8(bytes()));
        // One byte of a uint16, three of a uint32, or a varint byte whose top bit promises more
        // each give 0 instead of throwing.
        assertEquals(0, readUInt16(bytes(0xFF)));
        assertEquals(0, readUInt32(bytes(1, 2, 3)));
        assertEquals(0, readVarint(bytes(172)));
        assertEquals("", readString(bytes(), 3));
    }

    @Test
    public void varintRoundTripsAndLengthsBelowOneAreOneZeroByte() throws IOException {
        assertArrayEquals(new byte[] { (byte) 172, 2 }, encodeLength(300));
        assertEquals(300, readVarint(bytes(172, 2)));
        // Integer.MAX_VALUE has 31 bits, which at seven bits per byte takes five varint bytes, and
        // it still decodes exactly.
        assertEquals(Integer.MAX_VALUE, readVarint(new ByteArrayInputStream(encodeLength(Integer.MAX_VALUE))));
        assertArrayEquals(new byte[] { 0 }, encodeLength(0));
        // A negative length encodes the same way as 0, as a single zero byte.
        assertArrayEquals(new byte[] { 0 }, encodeLength(-4));
    }

    @Test
    public void stringPrefixCountsUtf8Bytes() throws IOException {
        byte[] encoded = encodeString("né€");
        // n, é and € take 1, 2 and 3 UTF-8 bytes, so the prefix is 6, not the 3 characters.
        assertEquals(6, encoded[0]);
        InputStream in = new ByteArrayInputStream(encoded);
        assertEquals("né€", readString(in, (int) readVarint(in)));
    }
}
