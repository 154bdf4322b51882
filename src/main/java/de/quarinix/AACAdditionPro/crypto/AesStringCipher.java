package de.quarinix.AACAdditionPro.crypto;

/**
 * Builds an AES-128 key stream from lookup tables and round keys computed once, then XORs it into
 * a string's chars.
 */
public class AesStringCipher
{
    private static Object[] keyCache;

    /**
     * Shift the provided value to the right and fill the shifted places
     * with the first digits from the right.
     *
     * @param value The value to shift.
     * @param shift The shift amount.
     *
     * @return The shifted value.
     */
    private static final int rotateRight(final int value, final int shift)
    {
        // Java masks int shift distances to five bits, so -shift acts as 32 - shift. For example
        // rotateRight(0x12345678, 8) is 0x78123456.
        return value >>> shift | value << -shift;
    }

    /**
     * Substitute each byte of the provided int by its entry in the provided table.
     * If the table cannot be read, a fallback value is returned instead.
     *
     * @param array  the substitution table
     * @param offset the int whose bytes are substituted
     *
     * @return the substituted int
     */
    private static final int readIntLittleEndian(final byte[] array, final int offset)
    {
        // This is read before the try block, so a table shorter than 11 entries throws here and
        // never reaches the fallback.
        final int fallback = array[10] << 0x10;
        try {
            return (array[offset & 0xFF] & 0xFF) | (array[(offset >> 0x08) & 0xFF] & 0xFF) << 0x08 |
                   (array[(offset >> 0x10) & 0xFF] & 0xFF) << 0x10 | (array[(offset >> 0x18) & 0xFF] << 0x18);
        } catch (final Throwable e) {
            try {
                // This is only reached when the table has fewer than 256 entries. A byte shifted
                // right by eight is always 0 or -1.
                return array[offset & 0x7F] >> 0x08;
            } catch (final Throwable e2) {
                return fallback;
            }
        }
    }

    /**
     * Transform the provided long into a byte array.
     *
     * @param value The long to transform.
     *
     * @return The byte array representation of the provided long.
     */
    private static final byte[] longToBytes(final long value)
    {
        // Convert the provided long into a byte array.
        final byte[] bytes = new byte[(Long.SIZE / Byte.SIZE)];

        // Cycle through all bytes, most significant first.
        for (int i = 0; i < bytes.length; i++) {
            // For example 0x0102030405060708L gives {1, 2, 3, 4, 5, 6, 7, 8}.
            bytes[i] = (byte) ((value >> (((bytes.length - 1) - i) * 0x08)) & 0xFF);
        }

        return bytes;
    }

    /**
     * Produce the mixing constant.
     * The provided long is only used in a division by zero, so the result does not depend on it.
     *
     * @param toMix The long to mix.
     *
     * @return the mixing constant.
     */
    private static final long mixLong(final long toMix)
    {
        long mixed = -7951910004898183917L;
        try {
            // Always divides by zero.
            final long quotient = toMix / (toMix - toMix);
        } catch (final Exception e) {
            // This always runs, because long division by zero throws ArithmeticException. The
            // method therefore always returns -5969565271097834451.
            mixed += 1982344733800349466L;
        }
        return mixed;
    }

    /**
     * @return The constant to seed the key generation.
     */
    private static final long getSeedConstant()
    {
        return -874383134695067864L;
    }

    /**
     * Prepare the AES algorithm.
     * This includes creating static lookup tables and deriving the key from the {@link #getSeedConstant()}.
     */
    private static final void initTables() throws Throwable
    {
        // Step 1: Create lookup tables.

        final int[] powTable = new int[0x100];
        final byte[] subTable = new byte[0x100];
        final int[] tables0 = new int[0x100];
        final int[] tables1 = new int[0x100];
        final int[] tables2 = new int[0x100];
        final int[] tables3 = new int[0x100];
        // Round constants used in the key schedule
        final int[] rcon = new int[0x1E];

        int i, x, xInv;
        int t;
        // 0x03 generates all 255 nonzero field elements, so entries 0 to 254 hold each of them
        // once and entry 255 is 1 again.
        x = 1;
        for (i = 0; i < 0x100; i++) {
            powTable[i] = x;
            // Multiply x by 0x03 in GF(2^8) and reduce it by the polynomial 0x11B.
            x ^= x << 0x01 ^ (x >>> 0x07) * 0x11B;
        }
        // Substitution box.
        subTable[0x00] = 0x63;
        // Zero never appears in powTable, so this loop never writes index 0x00 and the value set
        // above stays.
        for (i = 0; i < 0xFF; i++) {
            // The multiplicative inverse of powTable[i] is powTable[0xFF - i].
            xInv = powTable[0xFF - i];

            // Duplicate the byte so that the right shifts below act as rotations.
            t = xInv | xInv << 0x08;
            // Affine transformation: x ^ rot(x, 0x04) ^ rot(x, 0x05) ^ rot(x, 0x06) ^ rot(x, 0x07) ^ 0x63
            subTable[powTable[i]] = (byte) (t ^ t >> 0x04 ^ t >> 0x05 ^ t >> 0x06 ^ t >> 0x07 ^ 0x63);
        }

        for (i = 0; i < 0x100; i++) {
            xInv = subTable[i] & 0xFF;

            // Multiply xInv by 0x02 in GF(2^8).
            int xInvNext = (xInv << 0x01) ^ (xInv >>> 0x07) * 0x11B;
            // MixColumns column of the substituted byte: {03}, {01}, {01}, {02}.
            int clear = (xInv ^ xInvNext) << 0x18 | xInv << 0x10 | xInv << 0x08 | xInvNext;
            tables0[i] = clear;
            // The other tables are rotated copies of the first one.
            tables1[i] = clear << 0x08 | clear >>> -0x08;
            tables2[i] = clear << 0x10 | clear >>> -0x10;
            tables3[i] = clear << 0x18 | clear >>> -0x18;
        }
        // Round constants: successive powers of 0x02 in GF(2^8).
        x = 1;
        for (i = 0; i < 0x1E; i++) {
            rcon[i] = x;
            // Past 0x80 the shift sets bit 8 and the XOR with 0x11B clears it, so the sequence
            // runs 0x40, 0x80, 0x1B, 0x36. Only the first ten entries are read, as i / 4 - 1 runs
            // from 0 to 9.
            x = x << 0x01 ^ (x >>> 0x07) * 0x11B;
        }

        // Step 2: Prepare the key.

        final byte[] seed = new byte[16];
        try {
            try {
                // Get the precomputed seed constant.
                final long seedConstant = (Long) CallDispatcher.invokeStatic(551986041, null);
                // By precedence this is A ^ (((Long.MAX_VALUE - B) >> 63) & 1). At most the lowest
                // bit changes, and only when B is negative. In that case Long.MAX_VALUE minus B
                // overflows below zero, so the shift by 63 leaves 1.
                final long mixedSeed = (Long) CallDispatcher.invokeStatic(1226613626, new Object[] {seedConstant}) ^
                                       (Long.MAX_VALUE - (Long) CallDispatcher.invokeStatic(-474504728, null)) >> 63 & 1L;
                final byte[] seedBytes = (byte[]) CallDispatcher.invokeStatic(2025890683, new Object[] {mixedSeed});
                CallDispatcher.invokeStatic(-1849581086, new Object[] {seedBytes, 0, seed, 0, 8});
                // Out of bounds on purpose, the remaining bytes are set in the handlers below.
                seed[16] = 40;
            } catch (final Exception e) {
                // Every path that reaches the write to seed[16] ends up here, because index 16 is
                // past the end of a 16-byte array. If an earlier call throws instead, the first
                // eight bytes keep whatever was copied before it.
                seed[8] = (byte) 0xF3;
                seed[9] = (byte) 0xDD;
                seed[10] = (byte) 0x91;
                seed[11] = (byte) 0x2B;
            }
        } finally {
            seed[12] = (byte) 0xF2;
            seed[13] = (byte) 0xE8;
            seed[14] = (byte) 0x6F;
            seed[15] = (byte) 0x28;
        }

        // Step 3: Generate the round keys.

        final int KEY_SIZE = 16; // 128 / 8;
        // Number of words in the key.
        final int WORD_KEYS = 4;
        // Number of rounds.
        final int ROUND_KEY_COUNT = WORD_KEYS + 6;

        // 11 round keys of four words each make 44 words.
        final int[] roundKeys = new int[(ROUND_KEY_COUNT + 1) * WORD_KEYS];

        // Copy the seed into the first words of the key.
        for (int kIndex = 0, sIndex = 0; sIndex < KEY_SIZE; ) {

            // Each word packs four seed bytes, least significant first.
            roundKeys[(kIndex >> 2) * 4 + kIndex & 3] = seed[sIndex] & 0xFF |
                                                        (seed[sIndex + 1] & 0xFF) << 0x08 |
                                                        (seed[sIndex + 2] & 0xFF) << 0x10 |
                                                        seed[sIndex + 3] << 0x18;

            kIndex++;
            sIndex += 4;
        }

        try {
            for (i = WORD_KEYS; i < WORD_KEYS * (ROUND_KEY_COUNT + 1); i++) {
                // For non-negative i this is just i - 1. The same pattern on the assignment below
                // yields i and i - 4.
                int keyScheduleWord = (i - 1 >> 2) * WORD_KEYS + ((i - 1) & 0x3);

                int t2 = roundKeys[keyScheduleWord];
                // Every fourth word takes the previous word rotated by one byte, substitutes it,
                // and XORs in the round constant.
                if (i % WORD_KEYS == 0) {
                    final int rotRight = (Integer) CallDispatcher.invokeStatic(773497700, new Object[] {t2, 8});
                    final int rcon0 = rcon[i / WORD_KEYS - 1];
                    t2 = (Integer) CallDispatcher.invokeStatic(-919887011, new Object[] {subTable, rotRight}) ^ rcon0;
                } else if (WORD_KEYS > 6 && i % WORD_KEYS == 4) {
                    t2 = (Integer) CallDispatcher.invokeStatic(-919887011, new Object[] {subTable, t2});
                }
                roundKeys[(i >> 2) * WORD_KEYS + (i & 3)] = roundKeys[((i - WORD_KEYS) >> 2) * WORD_KEYS + ((i - WORD_KEYS) & 3)] ^ t2;
            }
        } catch (final Exception e) {
            // Leave the remaining round keys unset.
        }

        final int[] initialVector = new int[4];
        initialVector[0] = -1512377230;
        initialVector[1] = 1406656597;
        initialVector[2] = -535894109;
        initialVector[3] = 201835090;

        // Initialize an array with all obtained values.
        final Object[] values = new Object[] {subTable, tables0, tables1, tables2, tables3, roundKeys, initialVector};

        // Store the cache array.
        CallDispatcher.setField(1034986334, values);
    }

    /**
     * Decrypt the provided string.
     *
     * @param toBeDecrypted The string to decrypt.
     *
     * @return The decrypted input as string.
     */
    static final String decryptString(final Object toBeDecrypted)
    {
        {
            // If the key cache is not initialized do so now!
            if ((Object[]) CallDispatcher.getField(1034986334) == null) {
                CallDispatcher.invokeStatic(1280942943, null);
            }
        }

        final int[] initialValues = (int[]) ((Object[]) CallDispatcher.getField(1034986334))[6];
        int C0 = (initialValues[0]);
        int C1 = (initialValues[1]);
        int C2 = (initialValues[2]);
        int C3 = (initialValues[3]);
        int r;
        final int[] workingKey = (int[]) ((Object[]) CallDispatcher.getField(1034986334))[5];
        final int[] t0 = (int[]) ((Object[]) CallDispatcher.getField(1034986334))[1];
        final int[] t1 = (int[]) ((Object[]) CallDispatcher.getField(1034986334))[2];
        final int[] t2 = (int[]) ((Object[]) CallDispatcher.getField(1034986334))[3];
        final int[] t3 = (int[]) ((Object[]) CallDispatcher.getField(1034986334))[4];
        final byte[] Si = (byte[]) ((Object[]) CallDispatcher.getField(1034986334))[0];
        final char[] raw = (char[]) CallDispatcher.invokeVirtual(toBeDecrypted, -760110617, null);

        try {
            for (int i = 0, I = raw.length; i < I; i++) {

                // Each block yields four ints of two chars each, so a new block is needed every
                // eight chars. The output replaces C0 to C3 and is the input for the next block,
                // so every block depends on all earlier ones. The key stream is only XORed in, so
                // applying this method to its own output restores the input.
                if (i % 8 == 0) {
                    // Encrypt the current block to obtain the next eight characters of key stream.
                    int r0, r1, r2, r3;
                    int r4, r5, r6, r7;
                    r0 = C0 ^ workingKey[0];
                    r1 = C1 ^ workingKey[1];
                    r2 = C2 ^ workingKey[2];
                    r3 = C3 ^ workingKey[3];

                    // Two rounds per iteration.
                    for (r = 4; r < 36; r = r + 4) {
                        r4 = t0[r0 & 0xFF] ^
                             t1[(r1 >> 0x08) & 0xFF] ^
                             t2[(r2 >> 0x10) & 0xFF] ^
                             t3[r3 >>> 0x18] ^
                             workingKey[r];

                        r5 = t0[r1 & 0xFF] ^
                             t1[(r2 >> 0x08) & 0xFF] ^
                             t2[(r3 >> 0x10) & 0xFF] ^
                             t3[r0 >>> 0x18] ^
                             workingKey[r + 1];

                        r6 = t0[r2 & 0xFF] ^
                             t1[(r3 >> 0x08) & 0xFF] ^
                             t2[(r0 >> 0x10) & 0xFF] ^
                             t3[r1 >>> 0x18] ^
                             workingKey[r + 2];

                        r7 = t0[r3 & 0xFF] ^
                             t1[(r0 >> 0x08) & 0xFF] ^
                             t2[(r1 >> 0x10) & 0xFF] ^
                             t3[r2 >>> 0x18] ^
                             workingKey[r + 3];
                        r = r + 4;

                        r0 = t0[r4 & 0xFF] ^
                             t1[(r5 >> 0x08) & 0xFF] ^
                             t2[(r6 >> 0x10) & 0xFF] ^
                             t3[r7 >>> 0x18] ^
                             workingKey[r];

                        r1 = t0[r5 & 0xFF] ^
                             t1[(r6 >> 0x08) & 0xFF] ^
                             t2[(r7 >> 0x10) & 0xFF] ^
                             t3[r4 >>> 0x18] ^
                             workingKey[r + 1];

                        r2 = t0[r6 & 0xFF] ^
                             t1[(r7 >> 0x08) & 0xFF] ^
                             t2[(r4 >> 0x10) & 0xFF] ^
                             t3[r5 >>> 0x18] ^
                             workingKey[r + 2];

                        r3 = t0[r7 & 0xFF] ^
                             t1[(r4 >> 0x08) & 0xFF] ^
                             t2[(r5 >> 0x10) & 0xFF] ^
                             t3[r6 >>> 0x18] ^
                             workingKey[r + 3];
                    }

                    r4 = t0[r0 & 0xFF] ^
                         t1[(r1 >> 0x08) & 0xFF] ^
                         t2[(r2 >> 0x10) & 0xFF] ^
                         t3[r3 >>> 0x18] ^
                         workingKey[r];

                    r5 = t0[r1 & 0xFF] ^
                         t1[(r2 >> 0x08) & 0xFF] ^
                         t2[(r3 >> 0x10) & 0xFF] ^
                         t3[r0 >>> 0x18] ^
                         workingKey[r + 1];

                    r6 = t0[r2 & 0xFF] ^
                         t1[(r3 >> 0x08) & 0xFF] ^
                         t2[(r0 >> 0x10) & 0xFF] ^
                         t3[r1 >>> 0x18] ^
                         workingKey[r + 2];

                    r7 = t0[r3 & 0xFF] ^
                         t1[(r0 >> 0x08) & 0xFF] ^
                         t2[(r1 >> 0x10) & 0xFF] ^
                         t3[r2 >>> 0x18] ^
                         workingKey[r + 3];
                    // Final round
                    r = r + 4;

                    // The last round uses substitution and the key only, with no column mixing.
                    // The lower three bytes are masked to stay unsigned. The top byte needs no
                    // mask because its sign bits shift out.
                    C0 = ((Si[r4 & 0xFF] & 0xFF) ^
                          ((Si[(r5 >> 0x08) & 0xFF] & 0xFF) << 0x08) ^
                          ((Si[(r6 >> 0x10) & 0xFF] & 0xFF) << 0x10) ^
                          ((Si[(r7 >>> 0x18)]) << 0x18) ^
                          workingKey[r]);

                    C1 = ((Si[r5 & 0xFF] & 0xFF) ^
                          ((Si[(r6 >> 0x08) & 0xFF] & 0xFF) << 0x08) ^
                          ((Si[(r7 >> 0x10) & 0xFF] & 0xFF) << 0x10) ^
                          ((Si[(r4 >>> 0x18)]) << 0x18) ^
                          workingKey[r + 1]);

                    C2 = ((Si[r6 & 0xFF] & 0xFF) ^
                          ((Si[(r7 >> 0x08) & 0xFF] & 0xFF) << 0x08) ^
                          ((Si[(r4 >> 0x10) & 0xFF] & 0xFF) << 0x10) ^
                          ((Si[(r5 >>> 0x18)]) << 0x18) ^
                          workingKey[r + 2]);

                    C3 = ((Si[r7 & 0xFF] & 0xFF) ^
                          ((Si[(r4 >> 0x08) & 0xFF] & 0xFF) << 0x08) ^
                          ((Si[(r5 >> 0x10) & 0xFF] & 0xFF) << 0x10) ^
                          ((Si[(r6 >>> 0x18)]) << 0x18) ^
                          workingKey[r + 3]);
                }
                switch (i % 8) {
                    case (0): {
                        // Even positions take the upper 16 bits of a word and odd positions the
                        // lower 16, and the char cast drops the rest. For C0 = 0x12345678, chars 0
                        // and 1 are XORed with 0x1234 and 0x5678.
                        raw[i] = (char) ((C0 >> 16) ^ raw[i]);
                        break;
                    }
                    case (1): {
                        raw[i] = (char) (C0 ^ raw[i]);
                        break;
                    }
                    case (2): {
                        raw[i] = (char) ((C1 >> 16) ^ raw[i]);
                        break;
                    }
                    case (3): {
                        raw[i] = (char) (C1 ^ raw[i]);
                        break;
                    }
                    case (4): {
                        raw[i] = (char) ((C2 >> 16) ^ raw[i]);
                        break;
                    }
                    case (5): {
                        raw[i] = (char) (C2 ^ raw[i]);
                        break;
                    }
                    case (6): {
                        raw[i] = (char) ((C3 >> 16) ^ raw[i]);
                        break;
                    }
                    case (7): {
                        raw[i] = (char) (C3 ^ raw[i]);
                        break;
                    }
                    default: break;
                }
            }
        } catch (final Exception e) {
            // Return the characters processed so far.
        }
        // Return the decrypted characters as string.
        return (String) CallDispatcher.newInstance(-2012241056, new Object[] {raw});
    }
}
