/*
 * Builds AES-128 encryption tables and a round-key schedule, keeps them with a fixed four-word
 * starting state in one shared static slot, and uses them to turn a char sequence into a String.
 * initTables makes the field powers, S-box, four rotated lookup tables and round constants. It
 * then fills a 16-byte key from values got through MemberResolver calls keyed by numeric ids,
 * expands it to 44 words and stores everything as a seven-element array. decrypt makes a resolved
 * static call when that slot reads null, encrypts the state once per eight chars, each block
 * starting from the previous output, and XORs every char with one 16-bit half of the current
 * state.
 */
package de.quarinix.AACAdditionPro.commands.toggle;

public class AesCipher {
    private static Object[] tables;

    /**
     * n << -d shifts by 32 - d for d in 1..31, so the two halves join into a rotation;
     * rotateRight(1, 8) gives 0x01000000.
     */
    private static final int rotateRight(int n, int d) {
        return n >>> d | n << -d;
    }

    // Substitutes every byte of the word through the given table.
    private static final int readIntLE(byte[] arr, int off) {
        // Each of the four bytes of off picks an entry of arr, and the picks are packed little
        // endian into one int. arr[10] is read before the try, so an array shorter than 11 throws
        // here instead of reaching the fallbacks.
        int fallback = arr[10] << 16;
        try {
            return arr[off & 0xff] & 0xff | (arr[off >> 8 & 0xff] & 0xff) << 8 | (arr[off >> 16 & 0xff] & 0xff) << 16
                    | arr[off >> 24 & 0xff] << 24;
        } catch (Throwable e) {
            try {
                return arr[off & 0x7f] >> 8;
            } catch (Throwable e2) {
                return fallback;
            }
        }
    }

    /**
     * Big endian: x = 0x0102 gives {0, 0, 0, 0, 0, 0, 1, 2}.
     */
    private static final byte[] longToBytes(long x) {
        return new byte[]{(byte) (x >> 56 & 0xFF), (byte) (x >> 48 & 0xFF), (byte) (x >> 40 & 0xFF),
                (byte) (x >> 32 & 0xFF), (byte) (x >> 24 & 0xFF), (byte) (x >> 16 & 0xFF), (byte) (x >> 8 & 0xFF),
                (byte) (x & 0xFF)};
    }

    private static final long scramble(long n) {
        long result = 6218911786940445041L;
        try {
            // n - n is zero for every n, so the long division throws ArithmeticException and n
            // never affects the result.
            long quotient = n / (n - n);
        } catch (Exception e) {
            // the division above always fails
            result += -9205873986278018279L;
        }
        return result;
    }

    private static final long getMagic() {
        return -7011555589268646205L;
    }

    private static final void initTables() throws Throwable {
        int[] exp = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        long maxValue = Long.MAX_VALUE;

        // powers of 3 in GF(2^8)
        int power = 1;
        for (int i = 0; i < 256; i++) {
            exp[i] = power;
            // 283 is 0x11B, the AES field polynomial, so each step multiplies power by 3 with
            // reduction and exp[i] holds 3^i.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly instead of by the loop.
        sbox[0] = 0x63;
        try {
            for (int i = 0; i < 255; i++) {
                // exp[255 - i] is the inverse of exp[i], because 3^255 is 1 in this field.
                int inverse = exp[255 - i];
                // Doubling the byte into 16 bits lets the right shifts by 4 to 7 act as byte
                // rotations for the affine step.
                int s = inverse | inverse << 8;
                sbox[exp[i]] = (byte) (s ^ (s >> 4 ^ s >> 5 ^ s >> 6 ^ s >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int value = sbox[i] & 255;
                int doubled = value << 1 ^ (value >>> 7) * 283;
                // Column layout (3v, v, v, 2v) from the top byte down, read little endian by
                // decrypt.
                int T0 = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
                te0[i] = T0;
                // T0 >>> -8 shifts by 24, so te1 to te3 are T0 rotated left by 8, 16 and 24 bits.
                te1[i] = T0 << 8 | T0 >>> -8;
                te2[i] = T0 << 16 | T0 >>> -16;
                te3[i] = T0 << 24 | T0 >>> -24;
            }
            int r = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = r;
                r = r << 1 ^ (r >>> 7) * 283;
            }
        } catch (Exception e) {
            // the tables keep what was filled so far
        }

        byte[] key = new byte[16];
        try {
            try {
                long magic = (Long) MemberResolver.invokeStatic(-166494808, null);
                long seed = (Long) MemberResolver.invokeStatic(427261351, new Object[]{magic})
                        ^ maxValue - (Long) MemberResolver.invokeStatic(-1016431194, null) >> 63 & 1L;
                byte[] seedBytes = (byte[]) MemberResolver.invokeStatic(1981644197, new Object[]{seed});
                MemberResolver.invokeStatic(1469873572, new Object[]{seedBytes, 0, key, 0, 8});
                key[16] = -61;
            } catch (Exception e) {
                key[8] = 0;
                key[9] = 0;
                key[10] = 0;
                key[11] = 0;
            }
        } finally {
            // The finally block zeroes bytes 12 to 15 on every path, whether the block above
            // completed or threw.
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }

        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] w = new int[(rounds + 1) * 4];
        try {
            // unpack the key little endian
            int word = 0;
            for (int offset = 0; offset < 16; offset += 4) {
                // + binds tighter than &, so the index reduces to word & 3, that is 0 to 3 for the
                // four key words.
                w[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                        | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                word++;
            }
            // (10 + 1) << 2 is 44, one four-word key for the initial xor and one for each of ten
            // rounds.
            int total = rounds + 1 << 2;
            for (int i1 = keyWords; i1 < total; i1++) {
                int rot = w[(i1 - 1 >> 2) * 4 + (i1 - 1 & 3)];
                // Every fourth word goes through the two resolved calls with sbox and then takes a
                // round constant: word 4 uses rcon[0] and word 40 uses rcon[9].
                if (i1 % keyWords == 0) {
                    int rotated = (Integer) MemberResolver.invokeStatic(1080262051, new Object[]{rot, 8});
                    rot = (Integer) MemberResolver.invokeStatic(-1331135070, new Object[]{sbox, rotated})
                            ^ rcon[i1 / keyWords - 1];
                } else if (keyWords > 6 && i1 % keyWords == 4) {
                    rot = (Integer) MemberResolver.invokeStatic(-1331135070, new Object[]{sbox, rot});
                }
                // (i1 >> 2) * 4 + (i1 & 3) equals i1, so this is w[i1] = w[i1 - 4] ^ rot, e.g.
                // w[5] = w[1] ^ w[4].
                w[(i1 >> 2) * 4 + (i1 & 3)] = w[(i1 - keyWords >> 2) * 4 + (i1 - keyWords & 3)] ^ rot;
            }
        } catch (Exception e) {
            // the schedule keeps what was expanded so far
        }

        int[] v = new int[4];
        v[0] = 1776568414;
        v[1] = -1584383140;
        v[2] = 1846619632;
        v[3] = 727010;

        // Slot order is what decrypt reads by index: 0 sbox, 1 to 4 the T-tables, 5 the schedule,
        // 6 the starting state.
        MemberResolver.setStaticFieldValue(1753972129, new Object[]{sbox, te0, te1, te2, te3, w, v});
    }

    static final String decrypt(Object cipherText) {
        if (MemberResolver.getStaticFieldValue(1753972129) == null) {
            MemberResolver.invokeStatic(-2083881568, null);
        }

        // The starting state is copied into locals, so the stored array is never advanced and each
        // call starts its stream from the same point.
        int[] sz = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(1753972129))[6];
        int s0 = sz[0];
        int s1 = sz[1];
        int s2 = sz[2];
        int s3 = sz[3];

        int[] kf = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(1753972129))[5];
        int[] te0 = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(1753972129))[1];
        int[] te1 = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(1753972129))[2];
        int[] te2 = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(1753972129))[3];
        int[] te3 = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(1753972129))[4];
        byte[] sbox = (byte[]) ((Object[]) MemberResolver.getStaticFieldValue(1753972129))[0];

        char[] array = (char[]) MemberResolver.invokeMethod(cipherText, -828736097, null);
        try {
            int length = array.length;
            for (int i1 = 0; i1 < length; i1++) {
                // the state is encrypted again every 8 chars
                if (i1 % 8 == 0) {
                    int t0 = s0 ^ kf[0];
                    int t1 = s1 ^ kf[1];
                    int t2 = s2 ^ kf[2];
                    int t3 = s3 ^ kf[3];

                    // The loop body adds 4 twice, so it runs at 4, 12, 20 and 28: eight rounds on
                    // kf[4] to kf[35], leaving kf_idx at 36.
                    int kf_idx;
                    // two rounds per iteration
                    for (kf_idx = 4; kf_idx < 36; kf_idx += 4) {
                        int T0 = te0[t0 & 255] ^ te1[t1 >> 8 & 255] ^ te2[t2 >> 16 & 255] ^ te3[t3 >>> 24] ^ kf[kf_idx];
                        int T1 = te0[t1 & 255] ^ te1[t2 >> 8 & 255] ^ te2[t3 >> 16 & 255] ^ te3[t0 >>> 24] ^ kf[kf_idx + 1];
                        int T2 = te0[t2 & 255] ^ te1[t3 >> 8 & 255] ^ te2[t0 >> 16 & 255] ^ te3[t1 >>> 24] ^ kf[kf_idx + 2];
                        int T3 = te0[t3 & 255] ^ te1[t0 >> 8 & 255] ^ te2[t1 >> 16 & 255] ^ te3[t2 >>> 24] ^ kf[kf_idx + 3];
                        kf_idx += 4;
                        t0 = te0[T0 & 255] ^ te1[T1 >> 8 & 255] ^ te2[T2 >> 16 & 255] ^ te3[T3 >>> 24] ^ kf[kf_idx];
                        t1 = te0[T1 & 255] ^ te1[T2 >> 8 & 255] ^ te2[T3 >> 16 & 255] ^ te3[T0 >>> 24] ^ kf[kf_idx + 1];
                        t2 = te0[T2 & 255] ^ te1[T3 >> 8 & 255] ^ te2[T0 >> 16 & 255] ^ te3[T1 >>> 24] ^ kf[kf_idx + 2];
                        t3 = te0[T3 & 255] ^ te1[T0 >> 8 & 255] ^ te2[T1 >> 16 & 255] ^ te3[T2 >>> 24] ^ kf[kf_idx + 3];
                    }

                    int T0 = te0[t0 & 255] ^ te1[t1 >> 8 & 255] ^ te2[t2 >> 16 & 255] ^ te3[t3 >>> 24] ^ kf[kf_idx];
                    int T1 = te0[t1 & 255] ^ te1[t2 >> 8 & 255] ^ te2[t3 >> 16 & 255] ^ te3[t0 >>> 24] ^ kf[kf_idx + 1];
                    int T2 = te0[t2 & 255] ^ te1[t3 >> 8 & 255] ^ te2[t0 >> 16 & 255] ^ te3[t1 >>> 24] ^ kf[kf_idx + 2];
                    int T3 = te0[t3 & 255] ^ te1[t0 >> 8 & 255] ^ te2[t1 >> 16 & 255] ^ te3[t2 >>> 24] ^ kf[kf_idx + 3];
                    // kf_idx becomes 40, so the closing round uses words 40 to 43, the last of the
                    // 44.
                    kf_idx += 4;

                    // last round: note shiftrows is incorporated into the mapping
                    s0 = sbox[T0 & 255] & 255 ^
                            (sbox[T1 >> 8 & 255] & 255) << 8 ^
                            (sbox[T2 >> 16 & 255] & 255) << 16 ^
                            sbox[T3 >>> 24] << 24 ^ kf[kf_idx + 0];
                    s1 = sbox[T1 & 255] & 255 ^
                            (sbox[T2 >> 8 & 255] & 255) << 8 ^
                            (sbox[T3 >> 16 & 255] & 255) << 16 ^
                            sbox[T0 >>> 24] << 24 ^ kf[kf_idx + 1];
                    s2 = sbox[T2 & 255] & 255 ^
                            (sbox[T3 >> 8 & 255] & 255) << 8 ^
                            (sbox[T0 >> 16 & 255] & 255) << 16 ^
                            sbox[T1 >>> 24] << 24 ^ kf[kf_idx + 2];
                    s3 = sbox[T3 & 255] & 255 ^
                            (sbox[T0 >> 8 & 255] & 255) << 8 ^
                            (sbox[T1 >> 16 & 255] & 255) << 16 ^
                            sbox[T2 >>> 24] << 24 ^ kf[kf_idx + 3];
                }

                // xors each char with one 16 bit half of a state word, chosen by its index
                switch (i1 % 8) {
                    // Even indexes take the high half of a word and odd indexes the low half,
                    // since the char cast keeps only 16 bits; char 3 XORs with the low half of s1.
                    case 0:
                        array[i1] = (char) (s0 >> 16 ^ array[i1]);
                        break;
                    case 1:
                        array[i1] = (char) (s0 ^ array[i1]);
                        break;
                    case 2:
                        array[i1] = (char) (s1 >> 16 ^ array[i1]);
                        break;
                    case 3:
                        array[i1] = (char) (s1 ^ array[i1]);
                        break;
                    case 4:
                        array[i1] = (char) (s2 >> 16 ^ array[i1]);
                        break;
                    case 5:
                        array[i1] = (char) (s2 ^ array[i1]);
                        break;
                    case 6:
                        array[i1] = (char) (s3 >> 16 ^ array[i1]);
                        break;
                    case 7:
                        array[i1] = (char) (s3 ^ array[i1]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // the chars keep what was decrypted so far
        }

        // The String is built from the XORed array, including partly processed chars when the loop
        // stopped early.
        return (String) MemberResolver.newInstance(-1418297954, new Object[]{array});
    }
}
