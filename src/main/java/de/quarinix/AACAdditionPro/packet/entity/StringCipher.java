/*
 * Builds an S-box, four round tables, a 44-word key schedule and four key words, and stores them
 * as one array through ReflectiveAccess. decryptString then XORs a string's characters with a
 * keystream made by repeatedly encrypting the key words with those tables. Field access,
 * construction and several calls go through ReflectiveAccess with numeric keys, and decryptString
 * calls a static method by key when the stored array is null before reading slots 0 to 6.
 */
package de.quarinix.AACAdditionPro.packet.entity;

public class StringCipher
{
    private static Object[] stateTable;

    private static final int rotateRight(final int value, final int amount)
    {
        // A negative left shift counts as 32 minus the amount, so rotateRight(0x11223344, 8) is
        // 0x44112233, and an amount of 0 returns the value unchanged.
        return value >>> amount | value << -amount;
    }

    /**
     * Substitutes each byte of idx through table, low byte first, and reassembles the word; for a
     * table whose entry 0 is 0x63, idx 0 gives 0x63636363.
     */
    private static final int readWordFromTable(final byte[] table, final int idx)
    {
        // Returned when both lookups below fail.
        final int fallback = table[10] << 16;
        // The fallback is read before this try, so a table shorter than 11 entries throws before
        // any lookup.
        try {
            return table[idx & 0xFF] & 0xFF
                    | (table[idx >> 8 & 0xFF] & 0xFF) << 8
                    | (table[idx >> 16 & 0xFF] & 0xFF) << 16
                    | table[idx >> 24 & 0xFF] << 24;
        }
        catch (Throwable t) {
            try {
                return table[idx & 0x7F] >> 8;
            }
            catch (Throwable ignored) {
                return fallback;
            }
        }
    }

    private static final byte[] emptyByteArray(long candidate)
    {
        // candidate is ignored; each call returns a new zero-length array.
        return new byte[0];
    }

    private static final long mixLong(long value)
    {
        long result = 246320723549091915L;
        try {
            // The divisor is always zero.
            final long pivot = value / (value - value);
        }
        catch (Exception fallback) {
            // Long division by zero throws ArithmeticException, so this line always runs and every
            // input returns 246320723549091915 + (-4759170354132844847) = -4512849630583752932.
            result += -4759170354132844847L;
        }
        return result;
    }

    private static final long constantLong()
    {
        return -6613454751054533282L;
    }

    private static final void initTables() throws Throwable
    {
        final int[] expv = new int[256];
        final byte[] sbox = new byte[256];
        final int[] sb0 = new int[256];
        final int[] sb1 = new int[256];
        final int[] sb2 = new int[256];
        final int[] sb3 = new int[256];
        final int[] rcon = new int[30];
        final long maxValue = Long.MAX_VALUE;

        int x = 1;
        for (int idx = 0; idx < 256; idx++) {
            expv[idx] = x;
            // 283 is 0x11B, so this is the same multiply-by-3 step as in CipherTableBuilder: 1, 3,
            // 5, 15, 17 and on.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }

        // Entry 0 gets the affine constant; the loop fills the other 255 using expv[255 - index]
        // as the inverse of expv[index].
        sbox[0] = 0x63;
        try {
            for (int index = 0; index < 255; index++) {
                final int inverse = expv[255 - index];
                final int rotated = inverse | (inverse << 8);
                sbox[expv[index]] = (byte) (rotated ^ ((rotated >> 4) ^ (rotated >> 5) ^ (rotated >> 6) ^ (rotated >> 7)) ^ 0x63);
            }

            for (int i = 0; i < 256; i++) {
                final int s = sbox[i] & 0xFF;
                final int s2 = (s << 1) ^ ((s >>> 7) * 0x11B);

                // A column word with coefficients 2, 1, 1, 3, low byte first, where s ^ s2 is the
                // byte times 3.
                final int word = ((s ^ s2) << 24 ^ (s << 16) ^ (s << 8) ^ s2) & ~0;

                sb0[i] = word;
                // >>> -8, -16 and -24 are shifts by 24, 16 and 8, so sb1 to sb3 are word rotated
                // left by 8, 16 and 24 bits.
                sb1[i] = (word << 8) | (word >>> -8);
                sb2[i] = (word << 16) | (word >>> -16);
                sb3[i] = (word << 24) | (word >>> -24);
            }

            int r = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = r;
                // Doubling in GF(2^8): rcon[7] is 0x80 and rcon[8] wraps to 0x1B.
                r = (r << 1) ^ ((r >>> 7) * 0x11B);
            }
        }
        catch (Exception ignored) {
        }

        final byte[] input = new byte[16];

        try {
            final long seed = (Long) ReflectiveAccess.invokeStatic(1203449387, null);
            final long temp = (Long) ReflectiveAccess.invokeStatic(-1615647188, new Object[]{seed})
                    ^ maxValue - (Long) ReflectiveAccess.invokeStatic(-900125151, null) >> 63 & 1L;
            final byte[] str = (byte[]) ReflectiveAccess.invokeStatic(1422667298, new Object[]{temp});
            ReflectiveAccess.invokeStatic(-1976291809, new Object[]{str, 0, input, 0, 8});
            input[16] = 0x5E;
        }
        catch (Exception padding) {
            input[8] = 0;
            input[9] = 0;
            input[10] = 0;
            input[11] = 0;
        }
        finally {
            // Bytes 12 to 15 are zeroed on both paths; the catch path also zeroes 8 to 11.
            input[12] = 0;
            input[13] = 0;
            input[14] = 0;
            input[15] = 0;
        }

        int cycles = 4;
        int schedules = cycles + 6;
        // Four key words and 10 rounds give (10 + 1) * 4 = 44 words, the count decryptString's
        // rounds read.
        final int[] w = new int[(schedules + 1) * 4];
        try {
            try {
                int word = 0;
                int key = 0;
                while (key < 16) {
                    // Precedence makes the index ((word >> 2) * 4 + word) & 3, which equals word
                    // for words 0 to 3; bytes are packed low first.
                    w[(word >> 2) * 4 + word & 3] = input[key] & 0xFF | (input[key + 1] & 0xFF) << 8
                            | (input[key + 2] & 0xFF) << 16 | input[key + 3] << 24;
                    key += 4;
                    word++;
                }
            }
            catch (Exception ignored) {
            }

            // Shift binds looser than +, so this is (10 + 1) << 2 = 44.
            final int totalWords = schedules + 1 << 2;
            for (int index = cycles; index < totalWords; index++) {
                int temp = w[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                // With cycles at 4, every fourth word passes through two reflective calls, the
                // second given the S-box, and is XORed with rcon[index / 4 - 1]; index 4 uses
                // rcon[0] = 1.
                if (index % cycles == 0) {
                    final int rotated = (Integer) ReflectiveAccess.invokeStatic(-1704317408, new Object[]{temp, 8});
                    temp = (Integer) ReflectiveAccess.invokeStatic(-1174131163, new Object[]{sbox, rotated}) ^ rcon[index / cycles - 1];
                }
                else if (cycles > 6 && index % cycles == 4) {
                    temp = (Integer) ReflectiveAccess.invokeStatic(-1174131163, new Object[]{sbox, temp});
                }
                // Each word is the word four back XORed with temp; both index expressions reduce
                // to index and index - cycles.
                w[(index >> 2) * 4 + (index & 3)] = w[(index - cycles >> 2) * 4 + (index - cycles & 3)] ^ temp;
            }
        }
        catch (Exception ignored) {
        }

        int[] readKey = new int[4];
        readKey[0] = 0;
        readKey[1] = 0;
        readKey[2] = 0;
        readKey[3] = 0;

        // The order matters: decryptString reads slot 0 as the S-box, 1 to 4 as the round tables,
        // 5 as the schedule and 6 as the key words.
        ReflectiveAccess.setStaticFieldValue(1005006374, new Object[]{sbox, sb0, sb1, sb2, sb3, w, readKey});
    }

    static final String decryptString(Object obj)
    {
        // The keyed static call runs only when the stored array is null; the array is then fetched
        // again for each slot below.
        if ((Object[]) ReflectiveAccess.getStaticFieldValue(1005006374) == null) {
            ReflectiveAccess.invokeStatic(-405524909, null);
        }

        // The key words are copied into locals, so decryption never changes the stored array.
        final int[] cachedKey = (int[]) ((Object[]) ReflectiveAccess.getStaticFieldValue(1005006374))[6];
        int cachedKeyA = cachedKey[0];
        int cachedKeyB = cachedKey[1];
        int cachedKeyC = cachedKey[2];
        int cachedKeyD = cachedKey[3];
        final int[] w = (int[]) ((Object[]) ReflectiveAccess.getStaticFieldValue(1005006374))[5];
        final int[] sb0 = (int[]) ((Object[]) ReflectiveAccess.getStaticFieldValue(1005006374))[1];
        final int[] sb1 = (int[]) ((Object[]) ReflectiveAccess.getStaticFieldValue(1005006374))[2];
        final int[] sb2 = (int[]) ((Object[]) ReflectiveAccess.getStaticFieldValue(1005006374))[3];
        final int[] sb3 = (int[]) ((Object[]) ReflectiveAccess.getStaticFieldValue(1005006374))[4];
        final byte[] sbox = (byte[]) ((Object[]) ReflectiveAccess.getStaticFieldValue(1005006374))[0];

        // The char array comes from a virtual call on obj chosen by numeric key; its elements are
        // overwritten in place.
        final char[] str = (char[]) ReflectiveAccess.invokeVirtual(obj, 848637524, null);

        try {
            final int length = str.length;
            for (int i = 0; i < length; i++) {
                // Every eight characters the running state is encrypted again and its words become the new mask.
                if (i % 8 == 0) {
                    // The first block runs at i = 0, before any character is XORed.
                    int t0 = cachedKeyA ^ w[0];
                    int t1 = cachedKeyB ^ w[1];
                    int t2 = cachedKeyC ^ w[2];
                    int t3 = cachedKeyD ^ w[3];
                    int round;
                    int next;
                    // round takes 4, 12, 20 and 28, with two rounds per pass, for eight rounds
                    // through w[35]; it is 36 after the loop.
                    for (round = 4; round < 36; round = next + 4) {
                        final int a0 = sb0[t0 & 0xFF] ^ sb1[t1 >> 8 & 0xFF] ^ sb2[t2 >> 16 & 0xFF]
                                ^ sb3[t3 >>> 24] ^ w[round];
                        final int a1 = sb0[t1 & 0xFF] ^ sb1[t2 >> 8 & 0xFF] ^ sb2[t3 >> 16 & 0xFF]
                                ^ sb3[t0 >>> 24] ^ w[round + 1];
                        final int a2 = sb0[t2 & 0xFF] ^ sb1[t3 >> 8 & 0xFF] ^ sb2[t0 >> 16 & 0xFF]
                                ^ sb3[t1 >>> 24] ^ w[round + 2];
                        final int a3 = sb0[t3 & 0xFF] ^ sb1[t0 >> 8 & 0xFF] ^ sb2[t1 >> 16 & 0xFF]
                                ^ sb3[t2 >>> 24] ^ w[round + 3];
                        next = round + 4;
                        t0 = sb0[a0 & 0xFF] ^ sb1[a1 >> 8 & 0xFF] ^ sb2[a2 >> 16 & 0xFF] ^ sb3[a3 >>> 24]
                                ^ w[next];
                        t1 = sb0[a1 & 0xFF] ^ sb1[a2 >> 8 & 0xFF] ^ sb2[a3 >> 16 & 0xFF] ^ sb3[a0 >>> 24]
                                ^ w[next + 1];
                        t2 = sb0[a2 & 0xFF] ^ sb1[a3 >> 8 & 0xFF] ^ sb2[a0 >> 16 & 0xFF] ^ sb3[a1 >>> 24]
                                ^ w[next + 2];
                        t3 = sb0[a3 & 0xFF] ^ sb1[a0 >> 8 & 0xFF] ^ sb2[a1 >> 16 & 0xFF] ^ sb3[a2 >>> 24]
                                ^ w[next + 3];
                    }
                    // Ninth table round, with w[36..39].
                    final int a0 = sb0[t0 & 0xFF] ^ sb1[t1 >> 8 & 0xFF] ^ sb2[t2 >> 16 & 0xFF] ^ sb3[t3 >>> 24]
                            ^ w[round];
                    final int a1 = sb0[t1 & 0xFF] ^ sb1[t2 >> 8 & 0xFF] ^ sb2[t3 >> 16 & 0xFF] ^ sb3[t0 >>> 24]
                            ^ w[round + 1];
                    final int a2 = sb0[t2 & 0xFF] ^ sb1[t3 >> 8 & 0xFF] ^ sb2[t0 >> 16 & 0xFF] ^ sb3[t1 >>> 24]
                            ^ w[round + 2];
                    final int a3 = sb0[t3 & 0xFF] ^ sb1[t0 >> 8 & 0xFF] ^ sb2[t1 >> 16 & 0xFF] ^ sb3[t2 >>> 24]
                            ^ w[round + 3];
                    final int last = round + 4;
                    // The final round uses S-box bytes only and w[40..43]; the outputs are the
                    // keystream for the next eight characters and the next block's input.
                    cachedKeyA = sbox[a0 & 0xFF] & 0xFF ^ (sbox[a1 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[a2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a3 >>> 24] << 24 ^ w[last + 0];
                    cachedKeyB = sbox[a1 & 0xFF] & 0xFF ^ (sbox[a2 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[a3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a0 >>> 24] << 24 ^ w[last + 1];
                    cachedKeyC = sbox[a2 & 0xFF] & 0xFF ^ (sbox[a3 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[a0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a1 >>> 24] << 24 ^ w[last + 2];
                    cachedKeyD = sbox[a3 & 0xFF] & 0xFF ^ (sbox[a0 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[a1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a2 >>> 24] << 24 ^ w[last + 3];
                }

                try {
                    // For example, i = 5 uses the low 16 bits of cachedKeyC and i = 6 the high 16
                    // bits of cachedKeyD.
                    switch (i % 8) {
                        case 0:
                            str[i] = (char) (cachedKeyA >> 16 ^ str[i]);
                            break;
                        case 1:
                            str[i] = (char) (cachedKeyA ^ str[i]);
                            break;
                        case 2:
                            str[i] = (char) (cachedKeyB >> 16 ^ str[i]);
                            break;
                        case 3:
                            str[i] = (char) (cachedKeyB ^ str[i]);
                            break;
                        case 4:
                            str[i] = (char) (cachedKeyC >> 16 ^ str[i]);
                            break;
                        case 5:
                            str[i] = (char) (cachedKeyC ^ str[i]);
                            break;
                        case 6:
                            str[i] = (char) (cachedKeyD >> 16 ^ str[i]);
                            break;
                        case 7:
                            str[i] = (char) (cachedKeyD ^ str[i]);
                            break;
                        default:
                            break;
                    }
                }
                catch (Exception ignored) {
                }
            }
        }
        catch (Exception executeCipher) {
        }

        // The result is built from the modified array through a constructor chosen by numeric key.
        return (String) ReflectiveAccess.newInstance(-820040151, new Object[]{str});
    }
}
