/*
 * Turns encrypted character strings back into text using table-driven AES-128 as a keystream
 * generator. initTables builds the S-box, four round tables and 44 round-key words from field
 * arithmetic and a 16-byte key. It stores them with a zero counter in one seven-slot array through
 * ReflectionHelper. decryptString reads that array by the same numeric key and invokes a static
 * method through ReflectionHelper while the array is still null. It then XORs each character with
 * 16 bits of cipher output. The other private helpers do small arithmetic or byte work and do not
 * read or write that shared array.
 */
package de.quarinix.AACAdditionPro.commands.inventory;

/**
 * Everything here is static; instances carry no state.
 */
public class AesDecoder
{
    private static Object[] tables;

    /**
     * Rotates value right by distance bits. Java masks int shift counts to five bits, so value <<
     * -distance brings back the bits shifted out: rotateRight(0x00000001, 8) gives 0x01000000.
     */
    private static final int rotateRight(int value, int distance) {
        int spare = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object placeholder = null;
            int marker = 0;
            if (marker == 0) {
                marker++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    private static final int readIntLE(byte[] data, int offset) {
        int spare = 0;
        int result = data[10] << 16;
        int attempts = 0;
        Throwable failure = null;
        while (true) {
            if (attempts != 0) {
                Throwable caught = failure;
                int retries = 0;
                Throwable retryFailure = null;
                while (retries == 0) {
                    try {
                        retries = 2;
                        return data[offset & 0x7f] >> 8;
                    } catch (Throwable e) {
                        retryFailure = e;
                    }
                }
                Throwable lastFailure = retryFailure;
                return result;
            }
            try {
                attempts = 3;
                result = data[offset & 0xff] & 0xff | (data[offset >> 8 & 0xff] & 0xff) << 8 | (data[offset >> 16 & 0xff] & 0xff) << 16
                        | data[offset >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable e) {
                failure = e;
            }
        }
    }

    /**
     * Returns a new zero-length array on each call; seed is not read.
     */
    private static final byte[] emptyByteArray(long seed) {
        return (byte[]) new byte[] {};
    }

    /**
     * original always equals value, so the division in the try block divides by zero and throws
     * ArithmeticException. The loop then re-enters with attempts at 1 and returns the sum of the
     * two long constants, whatever the argument was.
     */
    private static final long mixLong(long value) {
        int spare = 0;
        long original = value;
        long result = -4189112310376700599L;
        long shifted = result + original >> 24;
        int attempts = 0;
        Exception failure = null;
        while (true) {
            if (attempts != 0) {
                Exception caught = failure;
                int marker = 0;
                if (marker == 0) {
                    marker += 3;
                    result += 5653665675231686985L;
                } else {
                    Object placeholder = null;
                }
                return result;
            }
            try {
                attempts++;
                long quotient = value / (value - original);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return result;
        }
    }

    private static final long magicLong() {
        return -4403625699540484618L;
    }

    // Builds the S-box, lookup tables, round keys and initial counter used by decryptString.
    private static final void initTables() throws Throwable {
        int spare = 0;
        int marker = 0;
        // powers holds successive powers of 3 in GF(2^8). Since 3^255 is 1, powers[255 - i] is the
        // multiplicative inverse of powers[i] for i from 0 to 254.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Multiplies power by 3. power << 1 doubles it, and (power >>> 7) * 283 XORs in 0x11B
            // only when bit 7 was set, clearing the overflow bit 8. XOR with the old value adds
            // the single factor. Example: 0x80 becomes 0x80 ^ (0x100 ^ 0x11B) = 0x9B.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to 99 (0x63), which is what the affine
        // step yields for an input of zero.
        sbox[0] = 99;
        int attempts = 0;
        Exception failure = null;
        while (true) {
            if (attempts != 0) {
                Exception caught = failure;
                break;
            }
            try {
                attempts = 1;
                // Powers 0 to 254 of the generator visit each nonzero field element exactly once,
                // so together with index 0 every S-box entry is written.
                for (int index = 0; index < 255; index++) {
                    int inverse = powers[255 - index];
                    // Copying the inverse into bits 8 to 15 makes each right shift by 4, 5, 6 or 7
                    // bring a left-rotated copy of the byte into the low byte. The XOR of those
                    // copies, plus 0x63, is the affine transform, and the byte cast keeps only the
                    // low eight bits.
                    int doubled = inverse | inverse << 8;
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int value = sbox[index] & 0xff;
                    // Doubles the S-box value in the field the same way powers are built, so
                    // times2 stays below 256.
                    int times2 = value << 1 ^ (value >>> 7) * 283;
                    // Packs 3·v in the top byte, v in the two middle bytes and 2·v in the low
                    // byte; & ~0 keeps every bit.
                    int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
                    table0[index] = column;
                    // column >>> -8 is column >>> 24 because of five-bit shift masking. table1 to
                    // table3 are therefore column rotated left by 8, 16 and 24 bits, so each state
                    // byte needs just one lookup per round.
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                int constant = 1;
                // Constants start at 1 and double in the field: 1, 2, 4, ..., 0x80, 0x1B, 0x36.
                // With four key words, expansion reads only indices 0 through 9, for words 4 to
                // 40.
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = constant;
                    constant = constant << 1 ^ (constant >>> 7) * 283;
                }
            } catch (Exception e) {
                failure = e;
                continue;
            }
            break;
        }
        // On every way out of the labelled blocks below (normal exit, fallback break and rethrow)
        // bytes 12 to 15 are set to zero. The fallback path after a caught exception also zeroes
        // bytes 8 to 11.
        byte[] key = new byte[16];
        int keyAttempts = 0;
        Exception keyFailure = null;
        keySetup: {
            keyTail: {
                try {
                    while (true) {
                        if (keyAttempts != 0) {
                            Exception caught = keyFailure;
                            Exception rethrown = caught;
                            key[8] = 0;
                            key[9] = 0;
                            key[10] = 0;
                            key[11] = 0;
                            break keyTail;
                        }
                        try {
                            keyAttempts = 1;
                            // The first key bytes come from values returned by static methods that
                            // ReflectionHelper resolves from these numeric keys.
                            long longValue = (Long) ReflectionHelper.invokeStatic(1699802425, null);
                            long mixed = (Long) ReflectionHelper.invokeStatic(2005069116, new Object[]{longValue})
                                    ^ limit - (Long) ReflectionHelper.invokeStatic(1797909819, null) >> 63 & 1L;
                            byte[] mixedBytes = (byte[]) ReflectionHelper.invokeStatic(1577577782, new Object[]{mixed});
                            Object[] copyArguments = new Object[5];
                            copyArguments[4] = 8;
                            copyArguments[3] = 0;
                            copyArguments[2] = key;
                            copyArguments[1] = 0;
                            copyArguments[0] = mixedBytes;
                            ReflectionHelper.invokeStatic(1323101493, copyArguments);
                            key[16] = -10;
                            break;
                        } catch (Exception e) {
                            keyFailure = e;
                        }
                    }
                } catch (Throwable e) {
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                    throw (Throwable) e;
                }
                key[12] = 0;
                key[13] = 0;
                key[14] = 0;
                key[15] = 0;
                break keySetup;
            }
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // Four 32-bit key words give 4 + 6 = 10 rounds, which need (10 + 1) * 4 = 44 round-key
        // words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandAttempts = 0;
        Exception expandFailure = null;
        expand: while (true) {
            if (expandAttempts != 0) {
                Exception caught = expandFailure;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandAttempts++;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                expandFailure = e;
                continue;
            }
            // Each pass resets its attempt counter. Passes one to four each load one key word and
            // leave through the inner break. The fifth finds byteIndex at 16, falls through to the
            // expansion, and ends the loop with break fill.
            fill: while (true) {
                int fillAttempts = 0;
                Exception fillFailure = null;
                try {
                    while (true) {
                        if (fillAttempts == 0) {
                            try {
                                fillAttempts = 2;
                                if (byteIndex < 16) {
                                    // Words are assembled little-endian, so the byte at byteIndex
                                    // is lowest. The top byte needs no mask because its
                                    // sign-extended bits shift out past bit 31.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception e) {
                                fillFailure = e;
                                continue;
                            }
                        } else {
                            Exception caught = fillFailure;
                        }
                        // total is (rounds + 1) << 2 = 44. Words 4 to 43 are each derived from the
                        // word before and the word four places back.
                        int total = rounds + 1 << 2;
                        for (int index = keyWords; index < total; index++) {
                            // (i >> 2) * 4 + (i & 3) equals i for any non-negative i, so this
                            // reads roundKeys[index - 1].
                            int word = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            // Every fourth word is rotated by 8, then passed with the S-box to a
                            // method resolved through ReflectionHelper. The result is XORed with
                            // roundConstants[index / 4 - 1]: for index 4 that is roundConstants[0]
                            // = 1, and for index 40 it is roundConstants[9].
                            if (index % keyWords == 0) {
                                Object[] rotateArguments = new Object[2];
                                rotateArguments[1] = 8;
                                rotateArguments[0] = word;
                                int rotated = (Integer) ReflectionHelper.invokeStatic(-355275272, rotateArguments);
                                Object[] substituteArguments = new Object[2];
                                substituteArguments[1] = rotated;
                                substituteArguments[0] = sbox;
                                word = ((Integer) ReflectionHelper.invokeStatic(82243063, substituteArguments)).intValue() ^ roundConstants[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                Object[] substituteArguments = new Object[2];
                                substituteArguments[1] = word;
                                substituteArguments[0] = sbox;
                                word = (Integer) ReflectionHelper.invokeStatic(82243063, substituteArguments);
                            }
                            // Computes roundKeys[index] = roundKeys[index - 4] ^ word, using the
                            // same index mapping as above.
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ word;
                        }
                        break fill;
                    }
                } catch (Exception e) {
                    expandFailure = e;
                    continue expand;
                }
            }
            break;
        }
        // decryptString copies these four zero words into locals and never writes them back.
        int[] counter = new int[4];
        counter[0] = 0;
        counter[1] = 0;
        counter[2] = 0;
        counter[3] = 0;
        // decryptString reads these slots by position: 0 is the S-box, 1 to 4 the round tables, 5
        // the round keys and 6 the counter. Reordering here requires the same change there.
        Object[] state = new Object[7];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = counter;
        // Stored under the numeric key decryptString reads, and only after every table and round
        // key has been filled.
        ReflectionHelper.setStaticFieldValue(-635507214, state);
    }

    // XORs the characters with an AES-generated keystream, eight characters per encrypted counter block.
    static final String decryptString(Object string) {
        int spare = 0;
        int marker = 0;
        // A null state triggers the static method invoked here. The reads below index the array
        // with no further check, so that call must leave it filled.
        if ((Object[]) ReflectionHelper.getStaticFieldValue(-635507214) == null) {
            ReflectionHelper.invokeStatic(-230101519, null);
        }
        // The counter is copied into locals and never stored back, so every call starts its
        // keystream from the same counter value. Every string therefore gets the same keystream
        // prefix.
        int[] counter = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(-635507214))[6];
        int block0 = counter[0];
        int block1 = counter[1];
        int block2 = counter[2];
        int block3 = counter[3];
        int[] roundKeys = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(-635507214))[5];
        int[] table0 = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(-635507214))[1];
        int[] table1 = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(-635507214))[2];
        int[] table2 = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(-635507214))[3];
        int[] table3 = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(-635507214))[4];
        byte[] sbox = (byte[]) ((Object[]) ReflectionHelper.getStaticFieldValue(-635507214))[0];
        // The argument becomes a char array through ReflectionHelper. That array is XORed in place
        // and wrapped in a new String at the end.
        char[] chars = (char[]) ReflectionHelper.invokeMethod(string, -1793659404, null);
        int attempts = 0;
        Exception failure = null;
        while (true) {
            if (attempts == 0) {
                try {
                    attempts += 2;
                    int length = chars.length;
                    int index = 0;
                    // XOR with the same keystream twice restores the input, so the same loop
                    // serves either direction.
                    while (index < length) {
                        // One 128-bit block supplies eight 16-bit units, so a block is computed at
                        // indices 0, 8, 16 and so on. A 20-character string needs three blocks.
                        if (index % 8 == 0) {
                            int carry = 0;
                            int spill = 0;
                            int slack = 0;
                            int residue = 0;
                            // Whitening with round-key words 0 to 3. block0 to block3 hold the
                            // previous block's output, so each block encrypts the one before it,
                            // starting from the counter.
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each iteration does two table rounds, with keys round to round+3 and
                            // then next to next+3, and advances round by 8. Starting at 4 and
                            // stopping below 36, it runs for round 4, 12, 20 and 28. That covers
                            // eight rounds over words 4 to 35 and leaves round at 36.
                            for (round = 4; round < 36; round = next + 4) {
                                // Each output word takes byte 0 of one state word, byte 1 of the
                                // next, byte 2 and byte 3 of the following ones; that rotation is
                                // the row shift. The four table lookups apply substitution and
                                // column mixing together.
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[next];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[next + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[next + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // The ninth table round, using words 36 to 39.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int last = round + 4;
                            // The last round skips column mixing, so it uses the plain S-box and
                            // XORs words 40 to 43, the end of the 44-word schedule. The top byte
                            // needs no mask because shifting a sign-extended byte left by 24 drops
                            // its extra bits.
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int step = 0;
                        Exception stepFailure = null;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 2;
                                    // Characters take the high then low 16 bits of block0, then of
                                    // block1, block2 and block3. For example, index 11 gives 11 %
                                    // 8 = 3, the low half of block1 in the second block. index is
                                    // never negative, so default is not reached.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (block0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (block1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (block2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (block3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    stepFailure = e;
                                    continue;
                                }
                            } else {
                                Exception caught = stepFailure;
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                    continue;
                }
            } else {
                Exception caught = failure;
            }
            // The modified char array is passed to a constructor resolved through
            // ReflectionHelper, and the result is cast to String.
            return (String) ReflectionHelper.newInstance(-1366299149, new Object[] {chars});
        }
    }

}
