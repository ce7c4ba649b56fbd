package b;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Performs various conversion tasks for use in reading and writing the file
 * format
 */
public abstract class StreamCodec {
    /**
     * One charset serves reading and encoding, so written byte lengths match what readString
     * consumes.
     */
    private static Charset charset = Charset.forName("UTF-8");

    /**
     * Read a 16-bit unsigned integer from the input stream.
     * 
     * @param stream
     *            the data source
     * @return the value read, in the range of long to handle ushort values
     * @throws IOException
     */
    protected static long readUInt16(InputStream stream) throws IOException {
        int[] bytes = new int[2];
        bytes[0] = stream.read();
        bytes[1] = stream.read();
        // A missing byte yields 0, the same as a stored zero.
        if (bytes[0] == -1 || bytes[1] == -1) {
            return 0;
        }
        return LittleEndian.uint16(bytes);
    }

    /**
     * Read a 32-bit unsigned integer from the input stream.
     * 
     * @param stream
     *            the data source
     * @return the value read, in the range of long to handle uint values
     * @throws IOException
     */
    protected static long readUInt32(InputStream stream) throws IOException {
        int[] bytes = new int[4];
        bytes[0] = stream.read();
        bytes[1] = stream.read();
        bytes[2] = stream.read();
        bytes[3] = stream.read();
        if (bytes[0] == -1 || bytes[1] == -1 || bytes[2] == -1 || bytes[3] == -1) {
            return 0;
        }
        return LittleEndian.uint32(bytes);
    }

    /**
     * Read an 8-bit unsigned integer from the input stream.
     * 
     * @param stream
     *            the data source
     * @return the value read, or 0 at the end of the stream
     * @throws IOException
     */
    protected static long readUInt8(InputStream stream) throws IOException {
        int i = stream.read();
        if (i == -1) {
            return 0;
        }

        return i;
    }

    /**
     * Reads a varint encoded unsigned integer from the input stream. Each byte
     * carries 7 bits of the value, least significant group first; a byte with
     * the high bit set means more bytes follow.
     * 
     * @param stream
     *            the data source
     * @return the decoded value, or 0 if the stream ends early
     * @throws IOException
     */
    protected static long readVarint(InputStream stream) throws IOException {
        long value = 0;
        long scalar = 0;
        int i;
        while ((i = stream.read()) != -1) {
            if (i > 127) {
                // Subtracting 128 drops the continuation flag, and each 7-bit group is weighted by
                // 128 to the power of its position. The bytes 172, 2 decode as 44 + 2 * 128 = 300.
                value += (i - 128) * (long) Math.pow(128, scalar++);

            } else {
                // just add on the last bit, no scaling required
                value += i * (long) Math.pow(128, scalar);
                break;
            }
        }

        // The loop ends with -1 only when no byte below 128 arrived. A cut-off varint returns 0
        // and discards the partial value, which looks the same as an encoded 0.
        if (i == -1) {
            return 0;
        }

        return value;
    }

    /**
     * Reads a string of arbitrary length from the stream using the specified
     * encoding. The length must be known in advance.
     * 
     * @param stream
     *            the data source
     * @param length
     *            the length to read in advance
     * @return the read string in parsed form
     * @throws IOException
     */
    protected static String readString(InputStream stream, int length) throws IOException {
        byte[] bytes = new byte[length];
        // Only a stream already at its end gives an empty string. Short reads are continued until
        // the length is filled or the stream ends, and a negative length throws.
        int read = stream.read(bytes, 0, length);
        if (read == -1) {
            return "";
        }
        for (int n; read < length && (n = stream.read(bytes, read, length - read)) != -1; read += n) {
        }

        return new String(bytes, 0, read, charset);
    }

    /**
     * Encodes an integer of arbitrary size into a series of bytes (essentially
     * varint encoding) such that small integers are stored using as little
     * space as possible.
     * 
     * @param length
     *            the length to store
     * @return the encoded bytes for that length
     */
    protected static byte[] encodeLength(int length) {
        // defend against invalid lengths
        if (length < 1) {
            // Zero and negative lengths both become the single byte 0, which readVarint decodes as
            // 0.
            return new byte[1];
        }

        // determine how much space we'll need to store all the bits
        int bits = 0;
        int l = length;
        while (l > 0) {
            l = l >>> 1; // zero-filled right shift to extract just the left bits
            bits++;
        }

        // to determine the number of bytes to use, just divide the number of
        // bits by 7 (the space available in a byte after 1 is reserved for a
        // continuation flag) and round up (so that we have no leftover bits)
        int bytes = (int) Math.ceil(bits / 7.0);
        byte[] encoded = new byte[bytes];

        // encode the bits
        int i = 0;
        // Groups are written least significant first, to match readVarint. For 300: 44 plus 128
        // gives 172 (stored as byte -84, same bits), then 300 / 128 = 2, so the bytes are 172, 2.
        while (length > 127) {

            // the mod 128 will return the 0-127 value of the current byte
            encoded[i] = (byte) (length % 128);

            // adding 128 to it sets the high bit, marking that more bytes follow
            encoded[i] += 128;

            // int div by 128 will remove that value from the int, so just
            // continue until value is less than 128
            length /= 128;

            // on to the next byte
            i++;
        }

        // we are guaranteed that this will be a value less than 128
        encoded[i] = (byte) length;

        return encoded;
    }

    /**
     * Encodes a string in the file format.
     * 
     * @param key
     *            the string to encode
     * @return an array of all the bytes used to store the value, which includes
     *         the length of the string at the beginning
     */
    protected static byte[] encodeString(String key) {
        // get the byte length, encoded as a series of bytes
        byte[] length = encodeLength(key.getBytes(charset).length);

        // encode the actual string
        byte[] string = key.getBytes(charset);

        // concatenate them
        byte[] encoded = new byte[length.length + string.length];
        // The prefix counts UTF-8 bytes, not characters, so it can be passed to readString as the
        // length.
        System.arraycopy(length, 0, encoded, 0, length.length);
        System.arraycopy(string, 0, encoded, length.length, string.length);

        return encoded;
    }
}
