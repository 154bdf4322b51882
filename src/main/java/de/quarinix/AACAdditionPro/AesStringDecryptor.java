package de.quarinix.AACAdditionPro;

/*
AES-128 string decoding.
Each string's chars are XORed with a key stream made by encrypting a fixed start block
again and again (output feedback); every 128-bit block covers 8 chars.
*/

public class AesStringDecryptor {
    private static Object[] cipherState;

    private static final int rotateRight(int x, int c) {
        // For c in 1..31, x << -c equals x << (32 - c).
        return x >>> c | x << -c;
    }

    /** Runs each byte of the word through the S-box; falls back to other values if the table is too short. */
    private static final int readWord(byte[] key, int i) {
        int word = key[10] << 16;
        try {
            word = key[i & 0xff] & 0xff | (key[i >> 8 & 0xff] & 0xff) << 8 | (key[i >> 16 & 0xff] & 0xff) << 16
                    | key[i >> 24 & 0xff] << 24;
            return word;
        } catch (Throwable ex) {
            try {
                return key[i & 0x7f] >> 8;
            } catch (Throwable ex2) {
                return word;
            }
        }
    }

    private static final byte[] longToBytes(long x) {
        byte[] b = new byte[8];
        b[0] = (byte) ((x >> 56) & 0xFF);
        b[1] = (byte) ((x >> 48) & 0xFF);
        b[2] = (byte) ((x >> 40) & 0xFF);
        b[3] = (byte) ((x >> 32) & 0xFF);
        b[4] = (byte) ((x >> 24) & 0xFF);
        b[5] = (byte) ((x >> 16) & 0xFF);
        b[6] = (byte) ((x >> 8)  & 0xFF);
        b[7] = (byte) ( x        & 0xFF);
        return b;
    }

    /** The division always fails, so the offset is always added and the result is constant. */
    private static final long mixLong(long k) {
        long result = 2029553376256920172L;
        try {
            long xx = k / (k - k);
        } catch (Exception ex) {
            result += -8651387725324180166L;
        }
        return result;
    }

    private static final long seed() {
        return 2772502433677681474L;
    }

    /** Run-once initialization of lookup tables and AES key. */
    private static final void initCipherState() throws Throwable {
        int[] ltable = new int[256], log = new int[30];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256], table1 = new int[256], table2 = new int[256], table3 = new int[256];
        int aA, t;

        // Powers of 3 in GF(2^8)
        aA = 1;
        // aA ^= aA·2 multiplies by 3 in GF(2^8). When bit 7 is set, XOR with 283 (0x11B) clears
        // bit 8 and reduces the result. After 255 steps the powers repeat, so ltable[255] equals
        // ltable[0], which is 1.
        for (int i = 0; i < 256; i++) {
            ltable[i] = aA;
            t = aA << 1;
            t ^= (aA >>> 7) * 283;
            aA ^= t;
        }

        // Build S-box
        sbox[0] = 99;
        // ltable[255 - j] is the inverse of ltable[j]. Zero has no inverse, so sbox[0] is set
        // apart from the loop. For j = 0: t = 0x101 becomes 0x11F, then 0x17C after the XOR with
        // 99, so sbox[1] = 0x7C.
        for (int j = 0; j < 255; j++) {
            int l = ltable[255 - j];
            t = l | (l << 8);
            t ^= (t >> 4) ^ (t >> 5) ^ (t >> 6) ^ (t >> 7);
            sbox[ltable[j]] = (byte) (t ^ 99);
        }

        // Forward round tables, each a byte rotation of the first
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            // The word packs 3s, s, s and 2s from the high byte to the low byte. A shift by -8
            // acts as a shift by 24, because Java masks int shift distances to 5 bits.
            int doubled = s << 1 ^ (s >>> 7) * 283;
            int word = (s ^ doubled) << 24 ^ s << 16 ^ s << 8 ^ doubled;
            table0[i] = word;
            table1[i] = word << 8 | word >>> -8;
            table2[i] = word << 16 | word >>> -16;
            table3[i] = word << 24 | word >>> -24;
        }

        // Round constants: 1, 2, 4, 8, ...
        int pow = 1;
        // Only log[0..9] are read by the AES-128 schedule.
        for (int i = 0; i < 30; i++) {
            log[i] = pow;
            pow = (pow << 1) ^ ((pow >>> 7) * 283);
        }

        // Key: first 8 bytes derived at run time, last 8 bytes fixed
        byte[] key = new byte[16];
        try {
            long base = (Long) ReflectionAccess.invokeStatic(1472982087, null);
            long mixed = (Long) ReflectionAccess.invokeStatic(2143087688, new Object[] {base})
                    ^ (((Long.MAX_VALUE - (Long) ReflectionAccess.invokeStatic(-769659835, null)) >> 63) & 1L);
            byte[] within8b = (byte[]) ReflectionAccess.invokeStatic(-174199738, new Object[] {mixed});
            ReflectionAccess.invokeStatic(905636931, new Object[] {within8b, 0, key, 0, 8});
        } catch (Exception ex) {
        }
        key[8] = 38;
        key[9] = 121;
        key[10] = -24;
        key[11] = 70;
        key[12] = (byte) 42;
        key[13] = 67;
        key[14] = -93;
        key[15] = (byte) 66;

        // Key expansion: AES-128 only (k=4, r=10, schedule=44 words)
        int nk = 4;
        int nr = nk + 6;
        int[] roundKeys = new int[4 * (nr + 1)];

        try {
            for (int k = 0, i = 0; k < 16; k++, i++) {
                // k advances by 4 per pass (k++ plus k += 3) while i advances by 1, so key bytes
                // 0..15 become four little-endian words. (i >> 2) * 4 + (i & 3) is just i.
                roundKeys[(i >> 2) * 4 + (i & 3)] = (key[k] & 0xff) | (key[k + 1] & 0xff) << 8 | (key[k + 2] & 0xff) << 16 | key[k + 3] << 24;
                k += 3;
            }

            for (int i = nk; i < 4 * (nr + 1); i++) {
                int prev = roundKeys[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                // Every fourth word gets a rotation, an S-box lookup and a round constant. For i =
                // 4..40, log[i / nk - 1] reads indices 0..9. The nk > 6 branch is never taken
                // while nk is 4.
                if (i % nk == 0) {
                    int rotated = (Integer) ReflectionAccess.invokeStatic(-1282610108, new Object[] {prev, 8});
                    prev = (Integer) ReflectionAccess.invokeStatic(725609537, new Object[] {sbox, rotated})
                            ^ log[i / nk - 1];      // round constant
                } else if (nk > 6 && i % nk == 4) {
                    prev = (Integer) ReflectionAccess.invokeStatic(725609537, new Object[] {sbox, prev});
                }
                roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[((i - nk) >> 2) * 4 + ((i - nk) & 3)] ^ prev;
            }
        } catch (Exception ex) {
        }

        // Fixed start block of the key stream
        int[] whiKey = new int[] {1036160936, -968735169, -1167498381, 94753678};

        // Publish of decryption context
        ReflectionAccess.setStaticField(-1729434558, new Object[] {sbox, table0, table1, table2, table3, roundKeys, whiKey});
    }

    /**
     * Decodes a string by XORing its chars with the AES-128 key stream.
     * On failure the partly decoded chars are returned.
     */
    static final String decryptString(Object oldres) {
        // The state is built on first use. Its slots are: 0 S-box, 1..4 round tables, 5 round
        // keys, 6 start block.
        if ((Object[]) ReflectionAccess.getStaticField(-1729434558) == null) {
            ReflectionAccess.invokeStatic(-1930236865, null);
        }
        Object[] state = (Object[]) ReflectionAccess.getStaticField(-1729434558);

        // Start block of the key stream
        int w0 = ((int[]) state[6])[0],
            w1 = ((int[]) state[6])[1],
            w2 = ((int[]) state[6])[2],
            w3 = ((int[]) state[6])[3];

        int[] rkey = (int[]) state[5]; // [4*(nr+1)]
        // Copy table references to locals
        int[] t0 = (int[]) state[1],
              t1 = (int[]) state[2],
              t2 = (int[]) state[3],
              t3 = (int[]) state[4];
        byte[] sb = (byte[]) state[0];
        char[] res = (char[]) ReflectionAccess.invokeVirtual(oldres, -1822495680, null);

        try {
            int len = res.length;
            for (int i = 0; i < len; i++) {
                // A new 128-bit key stream block is made only when i is a multiple of 8, because
                // each block covers 8 chars (4 ints, 2 chars per int). w0..w3 are overwritten with
                // the output, so each block encrypts the previous one.
                if (i % 8 == 0) {
                    // Encrypt the previous block to get the next 8 chars of key stream
                    int s0 = w0 ^ rkey[0], s1 = w1 ^ rkey[1], s2 = w2 ^ rkey[2], s3 = w3 ^ rkey[3];
                    int r;
                    // r takes the values 4, 12, 20 and 28, with two rounds per pass, giving 8
                    // rounds. One more full round follows at r = 36, and the final round reads
                    // rkey[40..43], so 10 rounds in all. This bound is tied to the 44-word
                    // schedule.
                    for (r = 4; r < 36; r += 8) {
                        int u0 = t0[s0 & 0xff] ^ t1[(s1 >> 8) & 0xff]
                                ^ t2[(s2 >> 16) & 0xff] ^ t3[s3 >>> 24] ^ rkey[r];
                        int u1 = t0[s1 & 0xff] ^ t1[(s2 >> 8) & 0xff]
                                ^ t2[(s3 >> 16) & 0xff] ^ t3[s0 >>> 24] ^ rkey[r + 1];
                        int u2 = t0[s2 & 0xff] ^ t1[(s3 >> 8) & 0xff]
                                ^ t2[(s0 >> 16) & 0xff] ^ t3[s1 >>> 24] ^ rkey[r + 2];
                        int u3 = t0[s3 & 0xff] ^ t1[(s0 >> 8) & 0xff]
                                ^ t2[(s1 >> 16) & 0xff] ^ t3[s2 >>> 24] ^ rkey[r + 3];
                        s0 = t0[u0 & 0xff] ^ t1[(u1 >> 8) & 0xff]
                                ^ t2[(u2 >> 16) & 0xff] ^ t3[u3 >>> 24] ^ rkey[r + 4];
                        s1 = t0[u1 & 0xff] ^ t1[(u2 >> 8) & 0xff]
                                ^ t2[(u3 >> 16) & 0xff] ^ t3[u0 >>> 24] ^ rkey[r + 5];
                        s2 = t0[u2 & 0xff] ^ t1[(u3 >> 8) & 0xff]
                                ^ t2[(u0 >> 16) & 0xff] ^ t3[u1 >>> 24] ^ rkey[r + 6];
                        s3 = t0[u3 & 0xff] ^ t1[(u0 >> 8) & 0xff]
                                ^ t2[(u1 >> 16) & 0xff] ^ t3[u2 >>> 24] ^ rkey[r + 7];
                    }
                    int u0 = t0[s0 & 0xff] ^ t1[(s1 >> 8) & 0xff]
                            ^ t2[(s2 >> 16) & 0xff] ^ t3[s3 >>> 24] ^ rkey[r];
                    int u1 = t0[s1 & 0xff] ^ t1[(s2 >> 8) & 0xff]
                            ^ t2[(s3 >> 16) & 0xff] ^ t3[s0 >>> 24] ^ rkey[r + 1];
                    int u2 = t0[s2 & 0xff] ^ t1[(s3 >> 8) & 0xff]
                            ^ t2[(s0 >> 16) & 0xff] ^ t3[s1 >>> 24] ^ rkey[r + 2];
                    int u3 = t0[s3 & 0xff] ^ t1[(s0 >> 8) & 0xff]
                            ^ t2[(s1 >> 16) & 0xff] ^ t3[s2 >>> 24] ^ rkey[r + 3];
                    //Final round (no MixColumns)
                    int last = r + 4;
                    // The top byte needs no & 0xff: sign-extended bits above bit 31 are shifted
                    // out. The three lower bytes need the mask to stop sign bits from filling the
                    // upper bytes.
                    w0 = (sb[u0 & 0xff] & 0xff)
                            ^ (sb[(u1 >> 8) & 0xff]  & 0xff) << 8
                            ^ (sb[(u2 >> 16) & 0xff] & 0xff) << 16
                            ^ sb[u3 >>> 24] << 24  ^ rkey[last];
                    w1 = (sb[u1 & 0xff] & 0xff)
                            ^ (sb[(u2 >> 8) & 0xff]  & 0xff) << 8
                            ^ (sb[(u3 >> 16) & 0xff] & 0xff) << 16
                            ^ sb[u0 >>> 24] << 24  ^ rkey[last + 1];
                    w2 = (sb[u2 & 0xff] & 0xff)
                            ^ (sb[(u3 >> 8) & 0xff]  & 0xff) << 8
                            ^ (sb[(u0 >> 16) & 0xff] & 0xff) << 16
                            ^ sb[u1 >>> 24] << 24  ^ rkey[last + 2];
                    w3 = (sb[u3 & 0xff] & 0xff)
                            ^ (sb[(u0 >> 8) & 0xff]  & 0xff) << 8
                            ^ (sb[(u1 >> 16) & 0xff] & 0xff) << 16
                            ^ sb[u2 >>> 24] << 24  ^ rkey[last + 3];
                }
                // Even positions take the high 16 bits of a word and odd positions the low 16
                // bits, which the char cast keeps. For example, i = 9 uses the low half of w0 from
                // the second block.
                switch (i % 8) {
                    case 0: res[i] = (char)(res[i] ^ (w0 >> 16)); break;
                    case 1: res[i] = (char)(res[i] ^ w0); break;
                    case 2: res[i] = (char)(res[i] ^ (w1 >> 16)); break;
                    case 3: res[i] = (char)(res[i] ^ w1); break;
                    case 4: res[i] = (char)(res[i] ^ (w2 >> 16)); break;
                    case 5: res[i] = (char)(res[i] ^ w2); break;
                    case 6: res[i] = (char)(res[i] ^ (w3 >> 16)); break;
                    case 7: res[i] = (char)(res[i] ^ w3); break;
                }
            }
        } catch (Exception ex) {
        }
        return (String) ReflectionAccess.newInstance(1472851005, new Object[] {res});
    }
}
