package de.quarinix.AACAdditionPro.events;

public class PlayerAdditionViolationEvent$HeuristicsAdditionViolationEvent {

    /** S-box, T-tables, expanded round keys and initial state, built lazily. */
    private static Object[] data;

    /**
     * Rotates the word rightwards by the given number of bits.
     *
     * @param  w  the input word.
     * @param  n  the number of bits.
     * @return the rotated input.
     */
    private static final int rotateRight(final int w, final int n) {
        // A negative shift count is taken mod 32, so w << -n equals w << (32 - n).
        return w << -n | w >>> n;
    }

    /**
     * Substitutes each of the 4 bytes of a word through the given S-box.
     *
     * @return the substituted word.
     */
    private static final int bytesToIntLE (final byte[] in, final int offset) {
        // Each byte of the offset word is an sbox index; only the top byte skips the 0xFF mask,
        // since << 24 drops its sign bits.
        return  in[offset & 0xFF] & 0xFF |
                (in[offset >> 8 & 0xFF] & 0xFF) << 8 |
                (in[offset >> 16 & 0xFF] & 0xFF) << 16 |
                in[offset >> 24 & 0xFF] << 24;
    }

    /**
     * Returns a byte array containing the two's-complement representation of
     * the long (big-endian), most significant byte first.
     */
    private static final byte[] longToBytesBE(final long l) {
        return new byte[]{
                (byte)((l >> 56) & 0xFF),
                (byte)((l >> 48) & 0xFF),
                (byte)((l >> 40) & 0xFF),
                (byte)((l >> 32) & 0xFF),
                (byte)((l >> 24) & 0xFF),
                (byte)((l >> 16) & 0xFF),
                (byte)((l >>  8) & 0xFF),
                (byte)( l        & 0xFF) };
    }

    /**
     * Returns a fixed key part; the division by zero always throws, so the offset is always added.
     */
    @SuppressWarnings("SameParameterValue")
    private static long scramble(final long keyModifier) {
        long result = -6663061461795043284L;
        try {
            // The divisor is always zero and long division by zero throws ArithmeticException.
            long quotient = keyModifier / (keyModifier - keyModifier);
        } catch (Exception e) {
            result += -241909248020446083L;
        }
        return result;
    }

    private static long key() {
        return 3384715639000372552L;
    }

    /** Builds the S-box, the T-tables and the expanded key. */
    private static final void initTables() {
        final int[]  p = new int[256],
                Ti0 = new int[256], Ti1 = new int[256], Ti2 = new int[256], Ti3 = new int[256];
        int     i = 0, x = 1;
        // powers of the generator 3 in GF(2^8)
        while (i < 256) {
            p[i] = x;
            // Multiplies x by 3; XOR with 0x11B clears bit 8, keeping x in 0..255, and p[255]
            // wraps back to 1.
            x = x ^ (x << 1) ^ (((x >>> 7)&0x01)  * 0x011B);
            i++;
        }
        x = 0;
        byte[]  sbox = new byte[256];   // the Rijndael S-box.
        // Zero has no inverse, so its entry is set directly; the loop covers the 255 nonzero
        // values.
        sbox[x] = (byte) 0x63;
        // multiplicative inverse followed by the affine transform
        while (x < 255) {
            // p has period 255, so the inverse of p[x] is p[255 - x].
            int qi = p[255 - x];
            // Doubling the byte into 16 bits makes the right shifts act as 8-bit rotations.
            int q = qi | (qi << 8);
            sbox[p[x]] = (byte)((q ^ (q >> 4) ^ (q >> 5) ^ (q >> 6) ^ (q >> 7)) ^ 0x63);
            x++;
        }
        // T-tables: Ti0[x] = (3 * S(x), S(x), S(x), 2 * S(x)), the others are its rotations
        for (i=0; i<256; i++) {
            // S1 is 2 * S in GF(2^8).
            int S = sbox[i]&0xFF, S1 = S<<1^(S>>>7)* 0x11B;
            Ti0[i] = (S ^ S1)<<24 ^ S<<16 ^ S<<8 ^ S1;
            Ti1[i] = Ti0[i]<<8 | Ti0[i]>>>-8;
            Ti2[i] = Ti0[i]<<16 | Ti0[i]>>>-16;
            Ti3[i] = Ti0[i]<<24 | Ti0[i]>>>-24;
        }
        // round constants
        int  r = 1;
        final int[]  rcon = new int[30];
        i = 0;
        while (i < 30) {
            rcon[i] = r;
            r = r<<1 ^ (r>>>7)*0x11B;
            i++;
        }

        // key bytes
        byte[] sentence = new byte[16];
        try {
            // The clock term is (MAX_VALUE - time) >> 63 & 1, which is 0 for any non-negative
            // time, so bytes 0 to 7 hold scramble(key()).
            long longrand = scramble(key()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L;
            final byte[] fox = longToBytesBE(longrand);
            java.lang.System.arraycopy( fox, 0, sentence, 0, 8);
            // always out of range, so the handler below fills bytes 8 to 11
            sentence[16] = 72;
        } catch (Exception ex) {
            sentence[8] = 46;
            sentence[9] = -8;
            sentence[10] = -20;
            sentence[11] = -16;
        } finally {
            // Runs on both paths, so bytes 12 to 15 are always set.
            sentence[12] = -48;
            sentence[13] = 83;
            sentence[14] = -107;
            sentence[15] = 72;
        }

        final int nk = 4;                  // key length in words
        i = nk + 6;                        // number of rounds
        final int[] Kw = new int[4*(i+1)]; // expanded round keys
        x = 0;
        r = 0;
        while (r < 16) {
            // The mask applies after the addition; for x in 0..3 the index is just x.
            Kw[(x >> 2) * 4 + x & 3] = sentence[r] & 0xFF |
                    (sentence[r + 1] & 0xFF) << 8 |
                    (sentence[r + 2] & 0xFF) << 16 |
                    sentence[r + 3] << 24;
            r += 4;
            x++;
        }
        // 11 round keys of 4 words give 44 words.
        x = i + 1 << 2;
        for (i = nk; i < x; i++) {

            // The index works out to i - 1.
            r = Kw[((i-1)>> 2)*4 + ((i-1)&3)];
            if ( i % nk == 0) {
                // Every fourth word is rotated, passed through the S-box and XORed with rcon; i =
                // 40 uses rcon[9].
                r = bytesToIntLE(sbox, rotateRight(r, 8)) ^ rcon[i/nk-1];
            } else if (nk > 6 && i % nk == 4) {
                r = bytesToIntLE(sbox, r);
            }
            Kw[(i >> 2)*4 + (i&3)] = Kw[(i-nk>> 2)*4 + (i-nk&3)]^r;
        }
        // Every call restarts from this state, so the same input always gives the same output, and
        // applying decrypt twice returns the input.
        final int[] kw = new int[4];             // initial cipher state
        kw[0] = -294357123;
        kw[1] = 439394404;
        kw[2] = 1170738902;
        kw[3] = 1885383770;
        data = new Object[] { sbox, Ti0, Ti1, Ti2, Ti3,
                Kw, kw };
    }

    /**
     * Decodes the given string by XORing its chars with an AES keystream.
     * The state is encrypted again every 8 chars.
     * @param ciphertext the encoded string.
     * @return the decoded string.
     */
    static final String decrypt(Object ciphertext) {
        if(data == null) {
            initTables();
        }
        // index of the last round key
        int t = 4 * 10;
        final int[] kw = (int[]) data[6];
        int        s0 = kw[0], s1 = kw[1], s2 = kw[2], s3 = kw[3];
        final int[] Kw = (int[]) data[5];
        int[] Ti0 = (int[]) data[1];
        int[] Ti1 = (int[]) data[2];
        int[] Ti2 = (int[]) data[3];
        int[] Ti3 = (int[]) data[4];
        final byte[] sbox = (byte[]) data[0];
        
        // A non-String or null argument throws here, outside the try.
        char[]      c = ((String) ciphertext).toCharArray();
        try{
            for (int i = 0; i < c.length; i++) {
                if (i % 8 == 0) {
                    int
                            s4 = 0, s5 = 0, s6 = 0, s7 = 0;
                    s4 = (s0 ^ Kw[0]);
                    s5 = (s1 ^ Kw[1]);
                    s6 = (s2 ^ Kw[2]);
                    s7 = (s3 ^ Kw[3]);
                    // Nine table rounds using Kw[4..39]; the last round below uses only the S-box
                    // and Kw[40..43].
                    for (int k = 4;  k < 4 * 10; k += 4) {
                        int[] tmp = new int[4];
                        tmp[0] = Ti0[(s4)     &0xFF] ^ (Ti1[(s5>>8)&0xFF] ^ Ti2[(s6>>16)&0xFF] ^ Ti3[(s7>>>24)] ^ Kw[k]);
                        tmp[1] = Ti0[(s5)     &0xFF] ^ (Ti1[(s6>>8)&0xFF] ^ Ti2[(s7>>16)&0xFF] ^ Ti3[(s4>>>24)] ^ Kw[k+1]);
                        tmp[2] = Ti0[(s6)     &0xFF] ^ (Ti1[(s7>>8)&0xFF] ^ Ti2[(s4>>16)&0xFF] ^ Ti3[(s5>>>24)] ^ Kw[k+2]);
                        tmp[3] = Ti0[(s7)     &0xFF] ^ (Ti1[(s4>>8)&0xFF] ^ Ti2[(s5>>16)&0xFF] ^ Ti3[(s6>>>24)] ^ Kw[k+3]);
                        s7 = tmp[3];
                        s6 = tmp[2];
                        s5 = tmp[1];
                        s4 = tmp[0];
                    }
                    s0 =
                            (sbox[(s4)     &0xFF]&0xFF) ^
                                    ((sbox[(s5>>8)&0xFF]&0xFF)<<8) ^
                                    ((sbox[(s6>>16)&0xFF]&0xFF)<<16) ^
                                    (sbox[s7>>>24]<<24) ^ Kw[t];
                    s1 =
                            (sbox[(s5)     &0xFF]&0xFF) ^
                                    ((sbox[(s6>>8)&0xFF]&0xFF)<<8) ^
                                    ((sbox[(s7>>16)&0xFF]&0xFF)<<16) ^
                                    (sbox[s4>>>24]<<24) ^ Kw[t+1];
                    s2 =
                            (sbox[(s6)     &0xFF]&0xFF) ^
                                    ((sbox[(s7>>8)&0xFF]&0xFF)<<8) ^
                                    ((sbox[(s4>>16)&0xFF]&0xFF)<<16) ^
                                    (sbox[s5>>>24]<<24) ^ Kw[t+2];
                    s3 =
                            (sbox[(s7)     &0xFF]&0xFF) ^
                                    ((sbox[(s4>>8)&0xFF]&0xFF)<<8) ^
                                    ((sbox[(s5>>16)&0xFF]&0xFF)<<16) ^
                                    (sbox[s6>>>24]<<24) ^ Kw[t+3];
                }
                // Each char takes 16 bits, high half then low half of each word, so 8 chars use
                // one whole block; index 5 uses the low half of s2.
                switch (i % 8) {
                    case 0 : c[i] = (char)((s0>>>16) ^ c[i]); break;
                    case 1 : c[i] = (char)(s0 ^ c[i]); break;
                    case 2 : c[i] = (char)((s1>>>16) ^ c[i]); break;
                    case 3 : c[i] = (char)(s1 ^ c[i]); break;
                    case 4 : c[i] = (char)((s2>>>16) ^ c[i]); break;
                    case 5 : c[i] = (char)(s2 ^ c[i]); break;
                    case 6 : c[i] = (char)((s3>>>16) ^ c[i]); break;
                    case 7 : c[i] = (char)(s3 ^ c[i]); break;
                }
            }
        } catch (Exception e) {
            // the chars decoded so far are returned
        }
        return new String(c);
    }
}
