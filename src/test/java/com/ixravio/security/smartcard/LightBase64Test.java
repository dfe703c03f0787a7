/*
 * Tests LightBase64 encoding and decoding for each input length modulo 3, the skipping of
 * characters outside the alphabet, and chunked output that ends each line with CRLF.
 */
package com.ixravio.security.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LightBase64Test {

    private final LightBase64 base64 = new LightBase64();

    /**
     * The cast wraps values above 127 to negative bytes; e.g. bytes(0xff, 1) gives the single byte
     * -1.
     */
    private static byte[] bytes(int from, int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = (byte) (from + i);
        }
        return data;
    }

    @Test
    public void encodesAndDecodesEachRemainder() {
        String[] expected = {"//79", "//79gA==", "//79gIE="};
        byte[] data = {(byte) 0xff, (byte) 0xfe, (byte) 0xfd, (byte) 0x80, (byte) 0x81};
        // Lengths 3, 4 and 5 leave remainders 0, 1 and 2, which give no padding, "==" and "=".
        for (int length = 3; length <= 5; length++) {
            byte[] input = new byte[length];
            System.arraycopy(data, 0, input, 0, length);
            assertEquals(expected[length - 3], new String(base64.encode(input)));
            assertArrayEquals(input, base64.decode(expected[length - 3].getBytes()));
        }
    }

    @Test
    public void decodeSkipsCharactersOutsideTheAlphabet() {
        // CR, LF and the stray '=' are skipped, and the test expects the remaining "/w==" to give
        // the single byte 0xff.
        assertArrayEquals(bytes(0xff, 1), base64.decode("/\r\nw=\n=".getBytes()));
    }

    @Test
    public void encodeChunkedEndsEachFullLineWithCrLf() {
        String line55 = "yMnKy8zNzs/Q0dLT1NXW19jZ2tvc3d7f4OHi4+Tl5ufo6err7O3u7/Dx8vP09fb3+Pn6+/z9/g==";
        // 55 bytes make 19 groups and 76 characters, with "==" padding, and even this line gets a
        // CRLF.
        assertEquals(line55 + "\r\n", new String(base64.encodeChunked(bytes(200, 55))));

        byte[] chunked57 = base64.encodeChunked(bytes(0, 57));
        // 57 bytes encode to exactly 76 characters, plus CRLF, so 78.
        assertEquals(78, chunked57.length);
        assertEquals(new String(base64.encode(bytes(0, 57))) + "\r\n", new String(chunked57));
    }
}
