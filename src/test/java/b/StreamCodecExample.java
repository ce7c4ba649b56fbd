/*
 * Writes every encoded argument into one buffer, then reads that buffer twice through fresh
 * streams, since the first pass uses up its stream.
 */
package b;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes the texts given on the command line with encodeString, reads them back with readVarint
 * and readString, and reads the first bytes of the encoded stream as unsigned 8-, 16- and 32-bit
 * values.
 */
public class StreamCodecExample extends StreamCodec {
    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        for (String text : args) {
            encoded.write(encodeString(text));
        }
        byte[] bytes = encoded.toByteArray();

        InputStream in = new ByteArrayInputStream(bytes);
        // Reads exactly args.length prefix-and-text pairs, so the loop ends cleanly at the end of
        // the buffer.
        for (int i = 0; i < args.length; i++) {
            long length = readVarint(in);
            System.out.println("length " + length + ", text \"" + readString(in, (int) length) + "\"");
        }

        in = new ByteArrayInputStream(bytes);
        // The second pass starts again at byte 0, so these read the first length prefix and the
        // text bytes after it as plain numbers; with no arguments all three print 0.
        System.out.println("readUInt8 " + readUInt8(in));
        System.out.println("readUInt16 " + readUInt16(in));
        System.out.println("readUInt32 " + readUInt32(in));
    }
}
