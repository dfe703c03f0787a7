package com.ixravio.security.smartcard;

import java.util.Arrays;

/**
 * This class provides lightweight Base64
 * encoding and decoding functionality.
 *
 * This component is reusable and thread
 * safe.
 */
public class LightBase64 {

    /**
     * Against a sign-extended byte this mask is nonzero exactly when the byte is negative.
     */
    private static final int BITS_1111_1111_1000_0000 = 0xff80;
    private static final int BITS_1100_0000 = 0x00c0;
    private static final int BITS_1111_0000 = 0x00F0;
    private static final int BITS_1111_1100 = 0x00fc;
    private static final int BITS_0011_1111 = 0x003f;
    private static final int BITS_0000_1111 = 0x000f;
    private static final int BITS_0000_0011 = 0x0003;

    /** 13, 10 is the CR-LF sequence */
    private final static byte[] CRLF = {13, 10};

    /** The number of encoded characters per line. */
    private final static int CHUNK_SIZE   = 76;
    private final static byte PADDING = '=';

    private static final byte[] base64Alphabet        = new byte[64];
    /**
     * Maps a byte value to its 6-bit index, or -1 for anything outside the alphabet, '=' included.
     */
    private static final byte[] reverseBase64Alphabet = new byte[256];

    static {

        // 0-25 characters
        for (int i = 0 ; i < 26; i++) {
            base64Alphabet[i] = (byte)('A' + i);
        }

        // 26-51 characters
        int j = 0;
        for (int i = 26 ; i < 52; i++) {
            base64Alphabet[i] = (byte)('a' + j++);
        }

        // 52-61 characters
        j = 0;
        for (int i = 52 ; i < 62; i++) {
            base64Alphabet[i] = (byte)('0' + j++);
        }

        // 62 and 63
        base64Alphabet[62] = '+';
        base64Alphabet[63] = '/';

        // code to build the reverse alphabet
        Arrays.fill(reverseBase64Alphabet, (byte)-1);
        for (int i = 'Z' ; i >= 'A'  ; i--) {
            reverseBase64Alphabet[i] = (byte)(i - 'A');
        }
        for (int i = 'z' ; i>= 'a'  ; i--) {
            reverseBase64Alphabet[i] = (byte)(i - 'a' + 26);
        }
        for (int i = '9' ; i >= '0' ; i--) {
            reverseBase64Alphabet[i] = (byte)(i - '0' + 52);
        }

        // additional items
        reverseBase64Alphabet['+'] = 62;
        reverseBase64Alphabet['/'] = 63;
    }

    /**
     * Encodes a byte array into base64.
     *
     * @param  data The byte array that should be encoded.  Must not be null.
     * @return The encoded data
     * @throws NullPointerException If <code>data</code> is null.
     */
    public byte[] encode(byte[] data) {
        return encodeImpl(data, false);
    }

    /**
     * Encodes a byte array into base64 with chunking.
     *
     * @param  data The byte array that should be encoded.  Must not be null.
     * @return The encoded data
     * @throws NullPointerException If <code>data</code> is null.
     */
    public byte[] encodeChunked(byte[] data) {
        return encodeImpl(data, true);
    }

    private byte[] encodeImpl(byte[] data, boolean chunked) {
        if (data == null) {
            throw new NullPointerException("The parameter 'data' was null.");
        } else if (data.length == 0) {
            // don't create arrays for no reason
            return data;
        }

        int bits = data.length * 8;
        int triplets = bits / 24;
        int bitsLeft = bits % 24;
        int chunkCount = 0;
        int i = 0;
        // The output position where the next CRLF goes; at -1 for unchunked output, k never
        // reaches it.
        int nextLineBreak = -1;
        byte byte1, byte2, byte3, ebyte1, ebyte2, ebyte3, ebyte4;

        // Four characters per started group of three bytes, e.g. 10 bytes give 3 full groups plus
        // one partial, so 16 characters.
        int encodedDataLength = bitsLeft == 0 ? triplets * 4 : (triplets + 1) * 4;
        if (chunked) {
            // One CRLF follows each full line of 76 characters, e.g. 160 characters give 2 breaks
            // and 164 bytes.
            chunkCount = encodedDataLength / CHUNK_SIZE;
            encodedDataLength += (chunkCount * CRLF.length);
            nextLineBreak = CHUNK_SIZE;
        }
        byte[] encodedData = new byte[encodedDataLength];
        int k = 0;

        for (int j = 0 ; j < triplets ; j++) {
            byte1 = data[i++];
            byte2 = data[i++];
            byte3 = data[i++];

            // convert these into the actual alphabet characters
            ebyte1 = ((byte1 & BITS_1111_1111_1000_0000) == 0) ?
                (byte)(byte1 >> 2) :
                (byte)(byte1 >> 2 ^ BITS_1100_0000);

            // A negative byte sign-extends on >>, and the XOR clears the copied sign bits, e.g.
            // -128 >> 2 is 0xFFFFFFE0, and ^ 0xC0 leaves 0x20 = 32 in the low byte.
            ebyte2 = (byte)((byte1 & BITS_0000_0011) << 4 |
                ((byte2 & BITS_1111_1111_1000_0000) == 0?
                    (byte2 >> 4) :
                    (byte2 >> 4 ^ BITS_1111_0000)));

            ebyte3 = (byte)((byte2 & BITS_0000_1111) << 2 |
                ((byte3 & BITS_1111_1111_1000_0000) == 0?
                    (byte3 >> 6) :
                    (byte3 >> 6 ^ BITS_1111_1100)));

            ebyte4 = (byte)(byte3 & BITS_0011_1111);

            encodedData[k++] = base64Alphabet[ebyte1];
            encodedData[k++] = base64Alphabet[ebyte2];
            encodedData[k++] = base64Alphabet[ebyte3];
            encodedData[k++] = base64Alphabet[ebyte4];

            // insert a line break after each full line
            if (k == nextLineBreak) {
                System.arraycopy(CRLF,0,encodedData, k, CRLF.length);
                k += CRLF.length;
                // The next break lies one line plus the inserted CRLF further on: 76, then 154,
                // then 232.
                nextLineBreak += (CHUNK_SIZE + CRLF.length);
            }
        }
        if (bitsLeft == 8) {
            byte1 = data[i];
            ebyte1 = ((byte1 & BITS_1111_1111_1000_0000) == 0) ?
                (byte)(byte1 >> 2) :
                (byte)(byte1 >> 2 ^ BITS_1100_0000);

            ebyte2 = (byte)((byte1 & BITS_0000_0011) << 4);

            encodedData[k++] = base64Alphabet[ebyte1];
            encodedData[k++] = base64Alphabet[ebyte2];
            encodedData[k++] = PADDING;
            encodedData[k] = PADDING;
        } else if (bitsLeft == 16) {
            byte1 = data[i++];
            byte2 = data[i];
            ebyte1 = ((byte1 & BITS_1111_1111_1000_0000) == 0) ?
                (byte)(byte1 >> 2) :
                (byte)(byte1 >> 2 ^ BITS_1100_0000);

            ebyte2 = (byte)((byte1 & BITS_0000_0011) << 4 |
                ((byte2 & BITS_1111_1111_1000_0000) == 0 ?
                    (byte2 >> 4) :
                    (byte2 >> 4 ^ BITS_1111_0000)));

            ebyte3 = (byte)((byte2 & BITS_0000_1111) << 2);

            encodedData[k++] = base64Alphabet[ebyte1];
            encodedData[k++] = base64Alphabet[ebyte2];
            encodedData[k++] = base64Alphabet[ebyte3];
            encodedData[k] = PADDING;
        }
        // a padded last group that ends a full line gets its line break too
        if (bitsLeft != 0 && k + 1 == nextLineBreak) {
            System.arraycopy(CRLF, 0, encodedData, nextLineBreak, CRLF.length);
        }

        return encodedData;
    }

    private static boolean isInBase64Alphabet(byte value) {
        // Negative bytes are rejected before they could index the table; '=' counts as valid so
        // padding survives the stripping.
        if (value < 0 || (reverseBase64Alphabet[value] == -1 && value != PADDING)) {
            return false;
        } else {
            return true;
        }
    }

    public byte[] decode(byte[] data) {

        if (data == null) {
            throw new NullPointerException("The parameter 'data' was null.");
        } else if (data.length == 0) {
            // don't create arrays for no reason
            return data;
        }

        // strip out anything thats not valid Base64 content
        int j = -1;
        int encodingOffset = 0;
        // Bytes are moved only after the first invalid one is seen, and the input is copied at
        // that point, so the caller's array is never written to; j is the next write position.
        for (int i = 0; i < data.length; i++) {
            if (isInBase64Alphabet(data[i])) {
                if(j != -1) {
                    data[j] = data[i];
                    j++;
                }
            } else {
                encodingOffset++;
                if (j == -1) {
                    j = i;
                    byte[] dataCopy = data;
                    data = new byte[dataCopy.length];
                    System.arraycopy(dataCopy, 0, data, 0, dataCopy.length);
                }
            }
        }

        // calculate the length of the decoded data
        int dataLength = data.length - encodingOffset;
        // Without padding, characters after the last complete group of four are ignored.
        int triplets = dataLength / 4;

        // determine how many bytes of an incomplete group are left over,
        // which is also the length of the incomplete decoded data.
        int bytesLeft;
        // "==" ends a group carrying one byte, a single "=" one carrying two; that group leaves
        // the full-group count, e.g. 8 characters ending in "==" decode to 3 + 1 = 4 bytes.
        if (dataLength > 0 && data[dataLength - 1] == PADDING) {
            if (data[dataLength - 2] == PADDING) {
                bytesLeft = 1;
            } else {
                bytesLeft = 2;
            }
            triplets--;

        } else {
            bytesLeft = 0;
        }

        // create a new array
        int decodedDataLength = triplets * 3 + bytesLeft;
        byte[] decodedData = new byte[decodedDataLength];

        // decode the data
        j = 0;
        int k = 0;
        byte byte1, byte2, byte3, byte4;
        byte dbyte1, dbyte2, dbyte3;
        for (int i = 0; i < triplets; i++) {
            byte1 = reverseBase64Alphabet[data[j++]];
            byte2 = reverseBase64Alphabet[data[j++]];
            byte3 = reverseBase64Alphabet[data[j++]];
            byte4 = reverseBase64Alphabet[data[j++]];

            // Table values here are 0 to 63, so the shifts do not sign-extend, and the byte cast
            // drops bits above the low eight.
            dbyte1 = (byte)(byte1 << 2 | byte2 >> 4);
            dbyte2 = (byte)((byte2 & BITS_0000_1111) << 4 | byte3 >> 2 & BITS_0000_1111);
            dbyte3 = (byte)(byte3 << 6 | byte4);

            decodedData[k++] = dbyte1;
            decodedData[k++] = dbyte2;
            decodedData[k++] = dbyte3;
        }

        if (bytesLeft == 1) {
            byte1 = reverseBase64Alphabet[data[j++]];
            byte2 = reverseBase64Alphabet[data[j]];

            dbyte1 = (byte)(byte1 << 2 | byte2 >> 4);
            decodedData[k] = dbyte1;
        } else if (bytesLeft == 2) {
            byte1 = reverseBase64Alphabet[data[j++]];
            byte2 = reverseBase64Alphabet[data[j++]];
            byte3 = reverseBase64Alphabet[data[j]];

            dbyte1 = (byte)(byte1 << 2 | byte2 >> 4);
            dbyte2 = (byte)((byte2 & BITS_0000_1111) << 4 | byte3 >> 2 & BITS_0000_1111);
            decodedData[k++] = dbyte1;
            decodedData[k] = dbyte2;
        }

        return decodedData;
    }

    /**
     * Reports only the class name.
     */
    public String toString() {
        return this.getClass().getName();
    }

}
