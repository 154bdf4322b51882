/*
 * Builds AES-128 lookup tables and round keys, then decrypts a character array by XORing it with
 * an output-feedback keystream. buildTables computes a power table, the S-box, four rotated
 * T-boxes and the round constants. It then assembles a 16-byte key through calls routed by numeric
 * id through MemberAccessor, expands the key to 44 round-key words and passes a seven-slot array
 * to MemberAccessor under id 1718678603. decryptString reads that same id back, making an
 * initialisation call by id first when it is null. It uses slot 0 as the S-box, slots 1–4 as the
 * T-boxes, slot 5 as the round keys and slot 6 as the starting block. Before each group of eight
 * characters it encrypts the previous block again and XORs the eight 16-bit halves of the result
 * into those characters.
 */
package de.quarinix.AACAdditionPro.network;

public class CipherTables {

    private static Object[] tables;

    /**
     * Returns value rotated right by shift bits. Java masks int shift counts to their low five
     * bits, so -shift acts as 32 - shift; for shift 8 the result is value >>> 8 | value << 24.
     */
    private static final int rotateRight(final int value, final int shift) {
        int u = value;
        int cond = shift;
        int mixed = cond + u >> 24;
        if (0 == 0) {
            cond = value >>> shift | value << -shift;
        } else {
            cond = u + mixed;
        }
        return cond;
    }

    /**
     * Passes each of the four bytes of offset through table and repacks the results in the same
     * positions, lowest byte first. table[10] is read before the try, so a table of ten or fewer
     * entries throws before any fallback is reached.
     */
    private static final int loadWord(final byte[] table, final int offset) {
        final int fallback = table[10] << 16;
        try {
            // The top byte needs no & 255 because shifting left by 24 discards its sign extension.
            // For example, with the S-box built below as table, offset 1 gives 0x6363637C, since
            // entry 0 is 0x63 and entry 1 is 0x7C.
            return table[offset & 255] & 255 | (table[offset >> 8 & 255] & 255) << 8 | (table[offset >> 16 & 255] & 255) << 16 | table[offset >> 24 & 255] << 24;
        } catch (final Throwable t) {
            try {
                return table[offset & 0x7F] >> 8;
            } catch (final Throwable t2) {
                return fallback;
            }
        }
    }

    /**
     * Ignores its argument and returns a new zero-length array on every call.
     */
    private static final byte[] emptyBytes(final long value) {
        return new byte[]{};
    }

    /**
     * The returned value does not depend on x; every call returns the same sum of the two
     * constants.
     */
    private static final long mixLong(final long x) {
        long result = -455730851533952548L;
        try {
            // the divisor is always zero, so the offset below is always added
            long quotient = x / (x - x);
        } catch (final Exception e) {
            result += 1764902552439196381L;
        }
        return result;
    }

    /**
     * Returns the same fixed constant on every call.
     */
    private static final long seedValue() {
        return -3949117556385895752L;
    }



    /**
     * Fills every table first and builds the seven-slot array for MemberAccessor only at the very
     * end, after key expansion has finished or stopped.
     */
    private static final void buildTables() throws Throwable {
        // Building tables
        final int[] arrLog = new int[256];
        final byte[] arrSbox = new byte[256];
        final int[] arrDt0 = new int[256];
        final int[] arrDt1 = new int[256];
        final int[] arrDt2 = new int[256];
        final int[] arrDt3 = new int[256];

        // Thirty constants are computed, but expanding a 4-word key reads only rCon[0] to rCon[9],
        // for words 4, 8, ..., 40.
        final int[] rCon = new int[30];

        // build the power table
        long i, x = 1, j;
        long maxValue = Long.MAX_VALUE;
        // Entry i is 3 to the power i in GF(2^8), so the entries run through every non-zero byte,
        // and entry 255 comes back to 1.
        for (i = 0; i < 256; i++) {
            arrLog[(int) i] = (int) x;
            // Multiplies x by 3. x ^ (x << 1) is the product before reduction. When bit 7 of x is
            // set, the product has bit 8 set, and XOR with 0x11B clears that bit while reducing.
            // The sequence starts 1, 3, 5, 15.
            x ^= (x << 1) ^ (((x >>> 7) & 0xFF) * 0x11B);
        }
        // Zero has no multiplicative inverse and never appears in the power table, so its S-box
        // entry is set directly.
        arrSbox[0] = (byte) 0x63;

        // Stops before 255 because entry 255 repeats entry 0; the 255 steps reach each non-zero
        // byte exactly once.
        for (i = 0; i < 0xFF; i++) {
            // find the multiplicative inverse using the power table
            j = (arrLog[0xFF - (int) i]);

            // 3^(255-i) is the inverse of 3^i because 3^255 is 1. Copying the byte into bits 8–15
            // lets the plain right shifts below act as rotations of the low byte. For the byte 1:
            // x = 257, 257 ^ 16 ^ 8 ^ 4 ^ 2 = 0x11F, and 0x11F ^ 0x63 masked to 8 bits is 0x7C.
            x = j | (j << 8);

            // affine transformation
            x ^= (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7);
            // The index is the power-table entry, not i, so each non-zero byte receives the affine
            // image of its own inverse.
            arrSbox[arrLog[(int) i]] = (byte) ((x ^ 0x63) & 0xFF);
        }

        // build the T-boxes
        int x1, x2;
        for (i = 0; i < 256; i++) {
            x1 = arrSbox[(int) i] & 0xFF;
            // x2 is x1 doubled in GF(2^8), reduced by 0x11B when bit 7 of x1 was set.
            x2 = x1 << 1 ^ ((x1 >>> 7) & 0xFF) * 0x11B;

            // Packs the column 2·s, s, s, 3·s with the lowest byte first. For s = 0x63: x2 = 0xC6
            // and x1 ^ x2 = 0xA5, which gives 0xA56363C6.
            int w = (x2 ^ x1) << 24 ^ x1 << 16 ^ x1 << 8 ^ x2;
            w &= 0xFFFFFFFF;
            // save the tables
            arrDt0[(int) i] = w;
            // Because shift counts are masked to five bits, w >>> -8 is w >>> 24. Each later table
            // is therefore the previous one rotated left by another 8 bits.
            arrDt1[(int) i] = w << 8 | (w >>> -8);
            arrDt2[(int) i] = w << 16 | (w >>> -16);
            arrDt3[(int) i] = w << 24 | (w >>> -24);
        }

        // round constants
        x = 1;
        // Each step doubles x in GF(2^8): 1, 2, 4, ..., 0x80, then 0x80 << 1 = 0x100, which 0x11B
        // reduces to 0x1B, then 0x36.
        for (i = 0; i < 30; i++) {
            rCon[(int) i] = (int) x;
            x = x << 1 ^ ((x >>> 7) & 0xFF) * 0x11B;
        }

        // Only bytes 0–7 are filled from the chain of calls by id. Bytes 8–15 are assigned in the
        // catch and finally blocks, and the finally block runs whether or not the chain throws.
        final byte[] k = new byte[16];
        try {
            try {
                final long ticks = (Long) MemberAccessor.invokeStatic(-1928203182, null);
                // By Java precedence this is callResult ^ (((maxValue - otherCall) >> 63) & 1L).
                // Subtraction binds tighter than the shift, the shift tighter than &, and &
                // tighter than ^, so at most the lowest bit of the first call's result is changed.
                // A null result fails the Long unboxing and lands in the catch.
                final long mix = (Long) MemberAccessor.invokeStatic(1296757837, new Object[]{ ticks }) ^ maxValue - (Long) MemberAccessor.invokeStatic(-175705004, null) >> 63 & 1L;
                final byte[] seed = (byte[]) MemberAccessor.invokeStatic(1333523527, new Object[]{ mix });
                MemberAccessor.invokeStatic(-1341393850, new Object[]{ seed, 0, k, 0, 8 });
                // index 16 is out of range, so the fixed bytes below are always written
                k[16] = (byte) 184;
            } catch (final Exception e) {
                // fixed key bytes
                k[8] = (byte) 0x00;
                k[9] = (byte) 0x00;
                k[10] = (byte) 0x00;
                k[11] = (byte) 0x00;
            }
        } finally {
            k[12] = (byte) 0x00;
            k[13] = (byte) 0x00;
            k[14] = (byte) 0x00;
            k[15] = (byte) 0x00;
        }

        // A 4-word key gives nr = 10 rounds and (10 + 1) * 4 = 44 round-key words.
        final int keyLen = 4;
        final int nr = keyLen + 6;
        final int nw = 4;
        final int[] w = new int[(nr + 1) * nw];
        try {
            // With nw fixed at 4, (i1 >> 2) * 4 + (i1 & 3) is just i1. Words 0–3 therefore receive
            // key bytes 0–15, packed lowest byte first.
            for (byte i2 = 0, i1 = 0; i2 < 16; i1++, i2 += 4) {
                w[(i1 >> 2) * 4 + (i1 & 3)] = k[i2] & 255 | (k[i2 + 1] & 255) << 8 | (k[i2 + 2] & 255) << 16 | k[i2 + 3] << 24;
            }

            // Each later word is the word keyLen places back XORed with t. At every multiple of
            // keyLen, t is first transformed by two calls by id and then XORed with rCon[j2 /
            // keyLen - 1].
            for (int j2 = keyLen; j2 < (nr + 1) << 2; j2++) {
                int t = w[(j2 - 1 >> 2) * nw + (j2 - 1 & 3)];
                if (j2 % keyLen == 0) {
                    t = (Integer) MemberAccessor.invokeStatic(1764029521, new Object[]{ t, 8 });
                    t = ((Integer) MemberAccessor.invokeStatic(1584067656, new Object[]{ arrSbox, t })) ^ rCon[j2 / keyLen - 1];
                } else if (keyLen > 6 && j2 % keyLen == 4) {
                    t = (Integer) MemberAccessor.invokeStatic(1584067656, new Object[]{ arrSbox, t });
                }
                // With nw = 4 these index expressions reduce to j2 and j2 - keyLen. Words not
                // reached before an exception keep their default 0.
                w[(j2 >> 2) * nw + (j2 & 3)] = w[(j2 - keyLen >> 2) * nw + (j2 - keyLen & 3)] ^ t;
            }
        } catch (final Exception e) {
            // keep the round keys expanded so far
        }

        // Slot layout read by decryptString: 0 the S-box, 1–4 the T-boxes, 5 the 44 round-key
        // words, 6 the four-int starting block.
        MemberAccessor.setStaticField(1718678603, new Object[]{ arrSbox, arrDt0, arrDt1, arrDt2, arrDt3, w, new int[]{ 1506253302, -1959038868, 996820393, 1874623060 } });
    }

    /**
     * Decrypts the characters of data in place with the tables stored under id 1718678603.
     */
    static final String decryptString(final Object data) {
        // All seven slot reads below go back to this same id, so the initialisation call must
        // leave a complete array there.
        if ((Object[]) MemberAccessor.getStaticField(1718678603) == null) {
            MemberAccessor.invokeStatic(2015491146, null);
        }
        final int[] bootWhitening = (int[]) ((Object[]) MemberAccessor.getStaticField(1718678603))[6];
        // The starting block is slot 6 unchanged, because 0 ^ word is the word. The keystream
        // therefore depends only on the stored tables and keys, not on data.
        int T0 = (0 ^ bootWhitening[0]);
        int T1 = (0 ^ bootWhitening[1]);
        int T2 = (0 ^ bootWhitening[2]);
        int T3 = (0 ^ bootWhitening[3]);
        final int[] theKey = (int[]) ((Object[]) MemberAccessor.getStaticField(1718678603))[5];


        final int[] dt0 = (int[]) ((Object[]) MemberAccessor.getStaticField(1718678603))[1];
        final int[] dt1 = (int[]) ((Object[]) MemberAccessor.getStaticField(1718678603))[2];
        final int[] dt2 = (int[]) ((Object[]) MemberAccessor.getStaticField(1718678603))[3];
        final int[] dt3 = (int[]) ((Object[]) MemberAccessor.getStaticField(1718678603))[4];
        final byte[] output = (byte[]) ((Object[]) MemberAccessor.getStaticField(1718678603))[0];

        // The characters come from data through a call by id and are overwritten in place.
        final char[] encChar = (char[]) MemberAccessor.invokeVirtual(data, 679408709, null);

        try {
            final int n = encChar.length;
            int k = 0;

            while (k < n) {
                // A new 128-bit block is produced before characters 0, 8, 16 and so on. Its input
                // is the previous block's output, so blocks chain as in output-feedback mode.
                if (k % 8 == 0) {
                    int r = 4;
                    int m = 0;
                    int count = 0;
                    int p = 0;
                    // Initial round-key addition with words 0–3.
                    int i1 = (T0 ^ theKey[0]);
                    int j1 = (T1 ^ theKey[1]);
                    int z1 = (T2 ^ theKey[2]);
                    int y1 = (T3 ^ theKey[3]);
                    // Each pass runs two full rounds, with key words r..r+3 and r+4..r+7. Starting
                    // at 4 and stepping by 8, it passes r = 4, 12, 20, 28, which covers words 4–35
                    // in eight rounds.
                    while (r < 36) {
                        // Each new word takes one byte from each state word, at successive byte
                        // positions of successive words; this performs the row shift. The T-boxes
                        // apply substitution and column mixing together.
                        count = dt0[i1 & 0xFF] ^ dt1[(j1 >> 8) & 0xFF] ^ dt2[(z1 >> 16) & 0xFF] ^ dt3[y1 >>> 24] ^ theKey[r];
                        m = dt0[j1 & 0xFF] ^ dt1[(z1 >> 8) & 0xFF] ^ dt2[(y1 >> 16) & 0xFF] ^ dt3[i1 >>> 24] ^ theKey[r + 1];
                        p = dt0[z1 & 0xFF] ^ dt1[(y1 >> 8) & 0xFF] ^ dt2[(i1 >> 16) & 0xFF] ^ dt3[j1 >>> 24] ^ theKey[r + 2];
                        y1 = dt0[y1 & 0xFF] ^ dt1[(i1 >> 8) & 0xFF] ^ dt2[(j1 >> 16) & 0xFF] ^ dt3[z1 >>> 24] ^ theKey[r + 3];
                        int l = r + 4;
                        i1 = dt0[count & 0xFF] ^ dt1[(m >> 8) & 0xFF] ^ dt2[(p >> 16) & 0xFF] ^ dt3[y1 >>> 24] ^ theKey[l];
                        j1 = dt0[m & 0xFF] ^ dt1[(p >> 8) & 0xFF] ^ dt2[(y1 >> 16) & 0xFF] ^ dt3[count >>> 24] ^ theKey[l + 1];
                        z1 = dt0[p & 0xFF] ^ dt1[(y1 >> 8) & 0xFF] ^ dt2[(count >> 16) & 0xFF] ^ dt3[m >>> 24] ^ theKey[l + 2];
                        y1 = dt0[y1 & 0xFF] ^ dt1[(count >> 8) & 0xFF] ^ dt2[(m >> 16) & 0xFF] ^ dt3[p >>> 24] ^ theKey[l + 3];
                        r = l + 4;
                    }
                    // Ninth full round, with words 36–39, leaving r at 40 for the final round.
                    count = dt0[i1 & 0xFF] ^ dt1[(j1 >> 8) & 0xFF] ^ dt2[(z1 >> 16) & 0xFF] ^ dt3[y1 >>> 24] ^ theKey[r];
                    m = dt0[j1 & 0xFF] ^ dt1[(z1 >> 8) & 0xFF] ^ dt2[(y1 >> 16) & 0xFF] ^ dt3[i1 >>> 24] ^ theKey[r + 1];
                    p = dt0[z1 & 0xFF] ^ dt1[(y1 >> 8) & 0xFF] ^ dt2[(i1 >> 16) & 0xFF] ^ dt3[j1 >>> 24] ^ theKey[r + 2];
                    y1 = dt0[y1 & 0xFF] ^ dt1[(i1 >> 8) & 0xFF] ^ dt2[(j1 >> 16) & 0xFF] ^ dt3[z1 >>> 24] ^ theKey[r + 3];
                    r += 4;

                    // last round: S-box lookup with shifted rows
                    T0 = output[count & 0xFF] & 0xFF ^ (output[(m >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(p >> 16) & 0xFF] & 0xFF) << 16 ^ output[y1 >>> 24] << 24 ^ theKey[r];
                    T1 = output[m & 0xFF] & 0xFF ^ (output[(p >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(y1 >> 16) & 0xFF] & 0xFF) << 16 ^ output[count >>> 24] << 24 ^ theKey[r + 1];
                    T2 = output[p & 0xFF] & 0xFF ^ (output[(y1 >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(count >> 16) & 0xFF] & 0xFF) << 16 ^ output[m >>> 24] << 24 ^ theKey[r + 2];
                    T3 = output[y1 & 0xFF] & 0xFF ^ (output[(count >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(m >> 16) & 0xFF] & 0xFF) << 16 ^ output[p >>> 24] << 24 ^ theKey[r + 3];
                }

                // Each block covers eight characters. Even positions take the high 16 bits of a
                // word, because the char cast drops the sign bits of the arithmetic shift; odd
                // positions take the low 16 bits. For example, T0 = 0x12345678 XORs 0x1234 into
                // character 0 and 0x5678 into character 1.
                switch (k % 8) {
                    case 0:
                        encChar[k] = (char) (T0 >> 16 ^ encChar[k]);
                        break;
                    case 1:
                        encChar[k] = (char) (T0 ^ encChar[k]);
                        break;
                    case 2:
                        encChar[k] = (char) (T1 >> 16 ^ encChar[k]);
                        break;
                    case 3:
                        encChar[k] = (char) (T1 ^ encChar[k]);
                        break;
                    case 4:
                        encChar[k] = (char) (T2 >> 16 ^ encChar[k]);
                        break;
                    case 5:
                        encChar[k] = (char) (T2 ^ encChar[k]);
                        break;
                    case 6:
                        encChar[k] = (char) (T3 >> 16 ^ encChar[k]);
                        break;
                    case 7:
                        encChar[k] = (char) (T3 ^ encChar[k]);
                        break;
                }
                k++;
            }
        } catch (final Exception e) {
            // characters not reached stay as they are
        }
        final String decStr = (String) MemberAccessor.newInstance(2125788236, new Object[]{});
        return decStr;
    }
}
