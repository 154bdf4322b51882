/*
 * Turns an encoded character array back into a String with an AES-128-style keystream. initTables
 * builds the S-box, four rotated T-tables, the round constants and a 44-word key schedule, then
 * stores them with an initial block as one seven-element array in a static field addressed by id.
 * decryptString populates that array on first use, and afterwards reads its parts back by
 * position. It encrypts the block once per eight characters, feeding each output into the next
 * encryption, and XORs the output's 16-bit halves into the characters in place.
 */
package de.quarinix.AACAdditionPro.crypto4;

public
class StringDecryptor
{
    private static Object[] tables;

    private static final
    int rotateRight(final int input, final int distance)
    {
        // Relies on Java masking shift counts to five bits. For distance 8, "<< -8" shifts left by
        // 24, so the result is a right rotation by 8.
        return (input << -distance) | (input >>> distance);
    }

    private static final
    int readIntLE(final byte[] data, final int offset)
    {
        final int fallback = data[10] << 16;
        try {
            // Each byte of offset selects one table entry, and the four looked-up bytes are packed
            // little-endian. The top byte is not masked, but its sign bits are shifted out by "<<
            // 24".
            return (data[offset & 255] & 255) | (data[(offset >> 8) & 255] & 255) << 8 | (data[(offset >> 16) & 255] & 255) << 16 | data[(offset >> 24) & 255] << 24;
        } catch (Throwable th) {
            try {
                return data[offset & 127] >> 8;
            } catch (Throwable th2) {
                return fallback;
            }
        }
    }

    private static final
    byte[] longToBytes(final long value)
    {
        // Big-endian: the most significant byte comes first. For example, a value of 0x0102 ends
        // with the bytes 1 and 2.
        return new byte[] {(byte) ((value >> 56) & 255), (byte) ((value >> 48) & 255), (byte) ((value >> 40) & 255), (byte) ((value >> 32) & 255), (byte) ((value >> 24) & 255), (byte) ((value >> 16) & 255), (byte) ((value >> 8) & 255), (byte) (value & 255)};
    }

    private static final
    long mixLong(long value)
    {
        long result = -2253838926424942412L;
        try {
            // value - value is zero, so this division always throws
            long quotient = value / (value - value);
        } catch (Exception e) {
            // Because the division above always throws, this addition always runs, and the result
            // never depends on value.
            result += -1138435043851448406L;
        }
        return result;
    }

    private static final
    long getSeedConstant()
    {
        return -5951826705169769978L;
    }

    private static final
    void initTables() throws Throwable
    {
        int[]  powTable = new int[256];
        byte[] sBox     = new byte[256];
        int[]  te0      = new int[256];
        int[]  te1      = new int[256];
        int[]  te2      = new int[256];
        int[]  te3      = new int[256];
        int[]  rcon     = new int[30];
        long   seedHigh = Long.MAX_VALUE;
        int    powIdx   = 1;
        for (int p = 0; p < 256; p++) {
            // Each step multiplies by 3 in GF(2^8) modulo 283, the AES polynomial. Starting from
            // 1, the sequence begins 1, 3, 5, 15, and it covers all 255 nonzero bytes.
            powTable[p] = powIdx;
            powIdx ^= ((powIdx << 1) ^ ((powIdx >>> 7) * 283));
        }
        // Zero has no multiplicative inverse and never appears in powTable, so its S-box entry is
        // set directly.
        sBox[0] = (byte) 99;
        try {
            for (int p = 0; p < 255; p++) {
                // powTable[255 - p] is the inverse of powTable[p], since the generator's powers
                // repeat after 255 steps.
                int inverse = powTable[255 - p];
                int x = inverse | inverse << 8;
                // Duplicating the byte into bits 8 to 15 makes each right shift act as a rotation
                // within the low byte. The byte cast keeps only those eight bits.
                sBox[powTable[p]] = (byte) (x ^ ((x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 99);
            }
            for (int p = 0; p < 256; p++) {
                int s = sBox[p] & 255;
                int doubled = (s << 1) ^ ((s >>> 7) * 283);
                // Each word packs a column of multiples of the S-box value (3·s, s, s, 2·s) from
                // the top byte down. doubled is s multiplied by 2 modulo 283.
                int word = (((s ^ doubled) << 24) ^ (s << 16) ^ (s << 8) ^ doubled) & -1;
                te0[p] = word;
                // A right shift by -8 is masked to 24, so te1 through te3 are te0 rotated left by
                // 8, 16 and 24 bits.
                te1[p] = (word << 8) | (word >>> -8);
                te2[p] = (word << 16) | (word >>> -16);
                te3[p] = (word << 24) | (word >>> -24);
            }
            int r = 1;
            for (int p = 0; p < 30; p++) {
                // rcon holds the successive powers of 2 in GF(2^8). Key expansion below reads only
                // indexes 0 through 9.
                rcon[p] = r;
                r = ((r << 1) ^ ((r >>> 7) * 283));
            }
        } catch (Exception e) {
        }
        byte[] key = new byte[16];
        try {
            try {
                long seed = ((Long) MemberResolver.invokeStatic(-971910204, null)).longValue();
                // Because "&" binds tighter than "^", only the lowest bit can change here.
                // Long.MAX_VALUE minus the third value overflows to a negative number exactly when
                // that value is negative. For example, with -1 the difference wraps to
                // Long.MIN_VALUE, ">> 63" gives -1, "& 1" gives 1, and the low bit flips.
                long derivedKey = ((Long) MemberResolver.invokeStatic(-1039477829, new Object[] {Long.valueOf(seed)})).longValue() ^ ((seedHigh - ((Long) MemberResolver.invokeStatic(497800166, null)).longValue()) >> 63) & 1L;
                MemberResolver.invokeStatic(979424224, new Object[] {(byte[]) MemberResolver.invokeStatic(-1100753947, new Object[] {Long.valueOf(derivedKey)}), Integer.valueOf(0), key, Integer.valueOf(0), Integer.valueOf(8)});
                // index 16 is past the end of the key, so the catch below always runs
                key[16] = (byte) 6;
            } catch (Exception e) {
                // Together with the finally block, this leaves key bytes 8 through 15 set to zero.
                key[8] = (byte) 0;
                key[9] = (byte) 0;
                key[10] = (byte) 0;
                key[11] = (byte) 0;
            }
        } finally {
            key[12] = (byte) 0;
            key[13] = (byte) 0;
            key[14] = (byte) 0;
            key[15] = (byte) 0;
        }
        int n = 4;
        int numRounds = n + 6;
        int[] roundKeys = new int[((numRounds + 1) * 4)];
        int i = 0;
        int keyIdx = 0;
        try {
            try {
                while (true) {
                    if (i >= 16) {
                        break;
                    }
                    // Packs four key bytes little-endian into one word. i takes the values 0, 4, 8
                    // and 12, filling round-key words 0 to 3.
                    roundKeys[(keyIdx >> 2) * 4 + (keyIdx & 3)] = (key[i] & 255) | ((key[i + 1] & 255) << 8) | ((key[i + 2] & 255) << 16) | (key[i + 3] << 24);
                    i += 4;
                    keyIdx++;
                }
            } catch (Exception e3) {
            }
            int target = (numRounds + 1) << 2;
            int t = n;
            // Expands to (10 + 1) · 4 = 44 words. Every fourth word is rotated, substituted and
            // XORed with rcon[t / 4 - 1], which uses indexes 0 through 9. Every word is then XORed
            // with the word four positions earlier.
            while (t < target) {
                int temp = roundKeys[(((t - 1) >> 2) * 4) + ((t - 1) & 3)];
                if (t % n == 0) {
                    int rotated = ((Integer) MemberResolver.invokeStatic(975557607, new Object[] {Integer.valueOf(temp), Integer.valueOf(8)})).intValue();
                    temp = ((Integer) MemberResolver.invokeStatic(736744418, new Object[] {sBox, Integer.valueOf(rotated)})).intValue() ^ rcon[(t / n) - 1];
                } else if (n > 6 && t % n == 4) {
                    temp = ((Integer) MemberResolver.invokeStatic(736744418, new Object[] {sBox, Integer.valueOf(temp)})).intValue();
                }
                roundKeys[(t >> 2) * 4 + (t & 3)] = roundKeys[(((t - n) >> 2) * 4) + ((t - n) & 3)] ^ temp;
                t++;
            }
        } catch (Exception e4) {
        }
        int[] initialBlock = new int[] {1198028818, 161747058, 1065638409, -134091964};
        // The array order fixes the indexes decryptString reads: 0 is the S-box, 1 to 4 are the
        // T-tables, 5 is the round keys and 6 is the initial block.
        MemberResolver.setStaticFieldValue(-1440885791, new Object[] {sBox, te0, te1, te2, te3, roundKeys, initialBlock});
    }

    static final
    String decryptString(final Object keySchedule)
    {
        // A null field means the tables are not built yet, so a static member is invoked by id to
        // populate them before any index is read.
        if ((Object[]) MemberResolver.getStaticFieldValue(-1440885791) == null) MemberResolver.invokeStatic(274518988, null);

        int[]  xorKey    = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(-1440885791))[6];
        int    xorIndex  = 0;
        // These four words hold the feedback state. Each block output overwrites them, so
        // characters 8 to 15 depend on the output that produced characters 0 to 7.
        int    round0_s0 = xorKey[xorIndex++];
        int    round0_s1 = xorKey[xorIndex++];
        int    round0_s2 = xorKey[xorIndex++];
        int    round0_s3 = xorKey[xorIndex++];
        int[]  roundKeys = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(-1440885791))[5];

        int[]  te0  = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(-1440885791))[1];
        int[]  te1  = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(-1440885791))[2];
        int[]  te2  = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(-1440885791))[3];
        int[]  te3  = (int[]) ((Object[]) MemberResolver.getStaticFieldValue(-1440885791))[4];
        byte[] sBox = (byte[]) ((Object[]) MemberResolver.getStaticFieldValue(-1440885791))[0];

        // The characters are modified in place and then handed to the constructor call at the end.
        // An exception partway through leaves the remaining characters unchanged.
        char[] charArray = (char[]) MemberResolver.invokeInstance(keySchedule, 231199715, null);
        try {
            for (int i = 0; i < charArray.length;) {
                // every 8 characters, encrypt the block again to get a fresh keystream
                if (i % 8 == 0) {
                    int round1_s0 = 0;
                    int round2_s2 = 0;
                    int round3_s1 = 0;
                    int round4_s3 = 0;

                    int k   = 4;
                    int ky0 = round0_s0 ^ roundKeys[0];
                    int ky1 = round0_s1 ^ roundKeys[1];
                    int ky2 = round0_s2 ^ roundKeys[2];
                    int ky3 = round0_s3 ^ roundKeys[3];

                    // Runs four iterations of two rounds each, with k taking the values 4, 12, 20
                    // and 28, consuming round keys 4 through 35.
                    while (true) {
                        if (k >= 36) {
                            break;
                        }
                        // noinspection PointlessBitwiseExpression
                        round1_s0 = te0[ky0 & 0xff] ^ te1[(ky1 >> 8) & 0xff] ^ te2[(ky2 >> 16) & 0xff] ^ te3[ky3 >>> 24] ^ roundKeys[k];
                        round2_s2 = te0[ky1 & 0xff] ^ te1[(ky2 >> 8) & 0xff] ^ te2[(ky3 >> 16) & 0xff] ^ te3[ky0 >>> 24] ^ roundKeys[k + 1];
                        round3_s1 = te0[ky2 & 0xff] ^ te1[(ky3 >> 8) & 0xff] ^ te2[(ky0 >> 16) & 0xff] ^ te3[ky1 >>> 24] ^ roundKeys[k + 2];
                        round4_s3 = te0[ky3 & 0xff] ^ te1[(ky0 >> 8) & 0xff] ^ te2[(ky1 >> 16) & 0xff] ^ te3[ky2 >>> 24] ^ roundKeys[k + 3];

                        k += 4;

                        ky0 = te0[round1_s0 & 0xff] ^ te1[(round2_s2 >> 8) & 0xff] ^ te2[(round3_s1 >> 16) & 0xff] ^ te3[round4_s3 >>> 24] ^ roundKeys[k];
                        ky1 = te0[round2_s2 & 0xff] ^ te1[(round3_s1 >> 8) & 0xff] ^ te2[(round4_s3 >> 16) & 0xff] ^ te3[round1_s0 >>> 24] ^ roundKeys[k + 1];
                        ky2 = te0[round3_s1 & 0xff] ^ te1[(round4_s3 >> 8) & 0xff] ^ te2[(round1_s0 >> 16) & 0xff] ^ te3[round2_s2 >>> 24] ^ roundKeys[k + 2];
                        ky3 = te0[round4_s3 & 0xff] ^ te1[(round1_s0 >> 8) & 0xff] ^ te2[(round2_s2 >> 16) & 0xff] ^ te3[round3_s1 >>> 24] ^ roundKeys[k + 3];

                        k += 4;
                    }
                    // noinspection PointlessBitwiseExpression
                    round1_s0 = te0[ky0 & 0xff] ^ te1[(ky1 >> 8) & 0xff] ^ te2[(ky2 >> 16) & 0xff] ^ te3[ky3 >>> 24] ^ roundKeys[k];
                    round2_s2 = te0[ky1 & 0xff] ^ te1[(ky2 >> 8) & 0xff] ^ te2[(ky3 >> 16) & 0xff] ^ te3[ky0 >>> 24] ^ roundKeys[k + 1];
                    round3_s1 = te0[ky2 & 0xff] ^ te1[(ky3 >> 8) & 0xff] ^ te2[(ky0 >> 16) & 0xff] ^ te3[ky1 >>> 24] ^ roundKeys[k + 2];
                    round4_s3 = te0[ky3 & 0xff] ^ te1[(ky0 >> 8) & 0xff] ^ te2[(ky1 >> 16) & 0xff] ^ te3[ky2 >>> 24] ^ roundKeys[k + 3];

                    k += 4;

                    round0_s0 = (sBox[round1_s0 & 0xff] & 255) ^ ((sBox[(round2_s2 >> 8) & 0xff] & 255) << 8) ^ ((sBox[(round3_s1 >> 16) & 0xff] & 255) << 16) ^
                                (sBox[round4_s3 >>> 24] << 24) ^ roundKeys[k + 0];
                    round0_s1 = (sBox[round2_s2 & 0xff] & 255) ^ ((sBox[(round3_s1 >> 8) & 0xff] & 255) << 8) ^ ((sBox[(round4_s3 >> 16) & 0xff] & 255) << 16) ^
                                (sBox[round1_s0 >>> 24] << 24) ^ roundKeys[k + 1];
                    round0_s2 = (sBox[round3_s1 & 0xff] & 255) ^ ((sBox[(round4_s3 >> 8) & 0xff] & 255) << 8) ^ ((sBox[(round1_s0 >> 16) & 0xff] & 255) << 16) ^
                                (sBox[round2_s2 >>> 24] << 24) ^ roundKeys[k + 2];
                    round0_s3 = (sBox[round4_s3 & 0xff] & 255) ^ ((sBox[(round1_s0 >> 8) & 0xff] & 255) << 8) ^ ((sBox[(round2_s2 >> 16) & 0xff] & 255) << 16) ^
                                (sBox[round3_s1 >>> 24] << 24) ^ roundKeys[k + 3];
                }
                // Even positions take the high 16 bits of a state word, and odd positions take the
                // low 16 bits, because the char cast drops the rest. For example, i = 5 XORs with
                // the low half of round0_s2. XOR undoes itself, so the same pass both encodes and
                // decodes.
                switch (i % 8) {
                    case 0:
                        charArray[i] = (char) ((round0_s0 >> 16) ^ ((int) charArray[i]));
                        break;
                    case 1:
                        charArray[i] = (char) (((int) charArray[i]) ^ round0_s0);
                        break;
                    case 2:
                        charArray[i] = (char) ((round0_s1 >> 16) ^ ((int) charArray[i]));
                        break;
                    case 3:
                        charArray[i] = (char) (((int) charArray[i]) ^ round0_s1);
                        break;
                    case 4:
                        charArray[i] = (char) ((round0_s2 >> 16) ^ ((int) charArray[i]));
                        break;
                    case 5:
                        charArray[i] = (char) (((int) charArray[i]) ^ round0_s2);
                        break;
                    case 6:
                        charArray[i] = (char) ((round0_s3 >> 16) ^ ((int) charArray[i]));
                        break;
                    case 7:
                        charArray[i] = (char) (((int) charArray[i]) ^ round0_s3);
                        break;
                    default:
                        break;
                }
                i++;
            }
        } catch (Exception e) {
        }

        return (String) MemberResolver.newInstance(1784665038, new Object[] {charArray});
    }
}
