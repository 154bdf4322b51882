/*
 * Builds AES-128 lookup tables and an expanded key once, then turns a character sequence into a
 * String by XORing each char with a key stream made by repeatedly encrypting a fixed 128-bit
 * block. initTables fills the S-box, four round tables, round constants and 44 round-key words,
 * and stores them as one seven-element array through ReflectionLookup under key -1913612618.
 * decryptString reads that array by index, first invoking ReflectionLookup call 2096994065 when
 * the field is null. Because each decryptString call restarts the key stream from the same stored
 * block, applying it twice to the same chars gives them back.
 */
package de.quarinix.AACAdditionPro.api;

public class AesStringDecryptor
{
    private static Object[] cipherTables;

    /**
     * Only the first branch can run, so the result is value rotated right by distance bits; Java
     * masks int shift counts to five bits, so -distance acts as 32 - distance, e.g.
     * rotateRight(0x12345678, 8) gives 0x78123456.
     */
    private static final int rotateRight(final int value, final int distance) {
        int unusedZero = 0;
        int copyValue = value;
        int copyDistance = distance;
        int carry = copyDistance + copyValue >> 24;
        if (0 == 0) {
            int unusedThree = 3;
            copyDistance = value >>> distance | value << -distance;
        } else {
            Object unusedObj = null;
            int unusedSix = 0;
            if (unusedSix == 0) {
                unusedSix++;
                copyDistance = copyValue + carry;
            } else {
                Object unusedObj1 = null;
            }
        }
        return copyDistance;
    }

    // Substitutes every byte of the word through the given S-box.
    private static final int unpackWord(final byte[] bytes, final int index) {
        int result = 0;
        int word = bytes[10] << 16;
        int stage = 0;
        Throwable error = null;
        while (true) {
            if (stage != 0) {
                Throwable error1 = error;
                int guard = 0;
                Throwable error2 = null;
                while (guard == 0) {
                    try {
                        guard = 2;
                        return bytes[index & 127] >> 8;
                    } catch (Throwable error3) {
                        error2 = error3;
                    }
                }
                Throwable error3 = error2;
                return word;
            }
            try {
                stage = 3;
                // Byte k of the result is bytes[(index >>> 8k) & 255], with the lowest byte of
                // index placed lowest; the top byte needs no mask because the << 24 shifts its
                // sign bits out. Every lookup index is masked to 0..255, so the table needs 256
                // entries.
                word = (bytes[index & 255] & 255)
                    | ((bytes[index >> 8 & 255] & 255) << 8)
                    | ((bytes[index >> 16 & 255] & 255) << 16)
                    | (bytes[index >> 24 & 255] << 24);
                return word;
            } catch (Throwable error1) {
                error = error1;
            }
        }
    }

    private static final byte[] longToBytes(final long value) {
        // Big-endian order: byte 0 holds bits 63..56, so 0x0102030405060708L gives {1, 2, 3, 4, 5,
        // 6, 7, 8}.
        return (byte[]) new byte[]{
                (byte) (int) (value >> 56 & 255L),
                (byte) (int) (value >> 48 & 255L),
                (byte) (int) (value >> 40 & 255L),
                (byte) (int) (value >> 32 & 255L),
                (byte) (int) (value >> 24 & 255L),
                (byte) (int) (value >> 16 & 255L),
                (byte) (int) (value >> 8 & 255L),
                (byte) (int) (value & 255L)
        };
    }

    private static final long mixLong(final long value) {
        int unusedZero = 0;
        long copyValue = value;
        long mixed = -6581957857452978333L;
        long carry = mixed + copyValue >> 24;
        int stage = 0;
        Exception error = null;
        while (true) {
            if (stage != 0) {
                Exception error1 = error;
                int unusedStep = 0;
                if (unusedStep == 0) {
                    unusedStep += 3;
                    // Only this path returns, so the result is the sum of the two constants
                    // whatever value is passed.
                    mixed += 2406873461417744409L;
                } else {
                    Object unusedObj = null;
                }
                return mixed;
            }
            try {
                stage++;
                // Always divides by zero.
                long quotient = value / (value - copyValue);
            } catch (Exception error1) {
                error = error1;
                continue;
            }
            return mixed;
        }
    }

    private static final long constantSeed() {
        return 3528265466053923138L;
    }

    private static final void initTables() throws Throwable {
        int unusedZero = 0;
        int unusedOne = 0;
        // The seven arrays built here are what decryptString later reads back by index from the
        // stored table array.
        final int[] expTable = new int[256];
        final byte[] sBox = new byte[256];
        final int[] te0 = new int[256];
        final int[] te1 = new int[256];
        final int[] te2 = new int[256];
        final int[] te3 = new int[256];
        final int[] rcon = new int[30];
        long maxValue = Long.MAX_VALUE;
        int power = 1;
        // Each step multiplies power by 3 in GF(2^8); 283 (0x11B) clears bit 8 after the shift, so
        // every entry stays in 0..255 and entry 255 - k is the field inverse of entry k.
        for (int idx = 0; idx < 256; idx++) {
            expTable[idx] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its S-box entry is set directly; the loop below fills the other
        // 255 entries.
        sBox[0] = 99;
        int stage = 0;
        Exception error = null;
        while (true) {
            if (stage != 0) {
                Exception error1 = error;
                break;
            }
            try {
                stage = 1;
                for (int idx = 0; idx < 255; ++idx) {
                    // e is the inverse of expTable[idx]; repeating it in the upper byte lets the
                    // right shifts of f act as byte rotations, and XOR with 99 (0x63) finishes the
                    // standard affine step.
                    final int e = expTable[255 - idx];
                    int f = e | e << 8;
                    int h = (f >> 4 ^ f >> 5 ^ f >> 6 ^ f >> 7);
                    f ^= h;
                    sBox[expTable[idx]] = (byte) (f ^ 99);
                }
                for (int idx = 0; idx < 256; ++idx) {
                    final int b = sBox[idx] & 255;
                    final int x = b << 1 ^ (b >>> 7) * 283;
                    // For S-box output b and x = 2b, the word holds 2b, b, b and 3b from low byte
                    // to high; te1 to te3 rotate this word left by 8, 16 and 24 bits so a round
                    // can use one table per state byte.
                    final int w = ((b ^ x) << 24 ^ (b << 16 ^ b << 8 ^ x)) & -1;
                    te0[idx] = w;
                    te1[idx] = w << 8 | w >>> 24;
                    te2[idx] = w << 16 | w >>> 16;
                    te3[idx] = w << 24 | w >>> 8;
                }
                int r = 1;
                // Round constants start at 1 and double in the field: 1, 2, 4, ..., 128, then 27
                // (0x1B) after 283 reduces the overflow.
                for (int idx = 0; idx < 30; ++idx) {
                    rcon[idx] = r;
                    r = r << 1 ^ (r >>> 7) * 283;
                }
            } catch (Exception error1) {
                error = error1;
                continue;
            }
            break;
        }
        // Starts all zero; the shown code writes only bytes 8 to 15 itself, so bytes 0 to 7 hold
        // whatever the ReflectionLookup call at 1913886389 writes into them.
        final byte[] keyBytes = new byte[16];
        int keyStage = 0;
        Exception keyError = null;
        keyDone:
        {
            keyFallback:
            {
                try {
                    while (true) {
                        if (keyStage != 0) {
                            Exception error2 = keyError;
                            Exception error3 = error2;
                            // Reached on the second pass of the loop after any exception in the
                            // try below, which clears bytes 8 to 11 before leaving through
                            // keyFallback.
                            keyBytes[8] = 0;
                            keyBytes[9] = 0;
                            keyBytes[10] = 0;
                            keyBytes[11] = 0;
                            break keyFallback;
                        }
                        try {
                            keyStage = 1;
                            final long baseValue = (Long) ReflectionLookup.invokeStatic(1089640121, null);
                            final long mixed = (Long) ReflectionLookup.invokeStatic(2066585276, new Object[]{baseValue})
                                    ^ maxValue - (Long) ReflectionLookup.invokeStatic(739546815, null) >> 63 & 1L;
                            final byte[] mixedBytes = (byte[]) ReflectionLookup.invokeStatic(-843409734, new Object[]{mixed});
                            Object[] keyArgs = new Object[5];
                            // The argument array passes mixedBytes and keyBytes with the ints 0, 0
                            // and 8 in slots 1, 3 and 4.
                            keyArgs[4] = 8;
                            keyArgs[3] = 0;
                            keyArgs[2] = keyBytes;
                            keyArgs[1] = 0;
                            keyArgs[0] = mixedBytes;
                            ReflectionLookup.invokeStatic(1913886389, keyArgs);
                            // Out of bounds: always leads to the fallback branch above.
                            keyBytes[16] = 66;
                            break;
                        } catch (Exception error2) {
                            keyError = error2;
                        }
                    }
                } catch (Throwable error2) {
                    // Bytes 12 to 15 are cleared on every way out of this block: rethrow here,
                    // normal exit below, and the keyFallback exit at the end.
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                    throw (Throwable) error2;
                }
                keyBytes[12] = 0;
                keyBytes[13] = 0;
                keyBytes[14] = 0;
                keyBytes[15] = 0;
                break keyDone;
            }
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }
        // AES-128 key schedule
        final int size = 4;
        // Ten rounds need 11 round keys of 4 words, so seedWords has 44 entries.
        final int rounds = size + 6;
        final int[] seedWords = new int[(rounds + 1) * 4];
        int expandStage = 0;
        Exception expandError = null;
        expansion:
        while (true) {
            if (expandStage != 0) {
                Exception error3 = expandError;
                break;
            }
            int word;
            int offset;
            try {
                expandStage++;
                word = 0;
                offset = 0;
            } catch (Exception error3) {
                expandError = error3;
                continue;
            }
            load:
            while (true) {
                // Each pass of the load loop copies one little-endian word from keyBytes and
                // breaks back to a new pass; once offset reaches 16 the four key words are in
                // place and control falls to the expansion below.
                int loadStage = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadStage == 0) {
                            try {
                                loadStage = 2;
                                if (offset < 16) {
                                    seedWords[(word >> 2) * 4 + word & 3] = keyBytes[offset] & 0xFF
                                            | (keyBytes[offset + 1] & 0xFF) << 8
                                            | (keyBytes[offset + 2] & 0xFF) << 16
                                            | keyBytes[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception error4) {
                                loadError = error4;
                                continue;
                            }
                        } else {
                            Exception error4 = loadError;
                        }
                        // (rounds + 1) << 2 is 44, so words 4 to 43 are derived from the four key
                        // words.
                        int limit = rounds + 1 << 2;
                        for (int temp = size; temp < limit; temp++) {
                            // The index expression (t >> 2) * 4 + (t & 3) always equals t, so col
                            // is the previous word.
                            int col = seedWords[(temp - 1 >> 2) * 4 + (temp - 1 & 3)];
                            // Every fourth word goes through ReflectionLookup calls 2020447928
                            // with 8 and -613181765 with sBox, then takes a round constant: temp 4
                            // uses rcon[0] = 1, temp 40 uses rcon[9] = 54.
                            if (temp % size == 0) {
                                Object[] rotateArgs = new Object[2];
                                rotateArgs[1] = 8;
                                rotateArgs[0] = col;
                                int rotated = (Integer) ReflectionLookup.invokeStatic(2020447928, rotateArgs);
                                Object[] substituteArgs = new Object[2];
                                substituteArgs[1] = rotated;
                                substituteArgs[0] = sBox;
                                col = ((Integer) ReflectionLookup.invokeStatic(-613181765, substituteArgs)).intValue() ^ rcon[temp / size - 1];
                            } else if (size > 6 && temp % size == 4) {
                                Object[] substituteArgs = new Object[2];
                                substituteArgs[1] = col;
                                substituteArgs[0] = sBox;
                                col = (Integer) ReflectionLookup.invokeStatic(-613181765, substituteArgs);
                            }
                            // Each new word is the word four places back XORed with col.
                            seedWords[(temp >> 2) * 4 + (temp & 3)] = seedWords[(temp - size >> 2) * 4 + (temp - size & 3)] ^ col;
                        }
                        break load;
                    }
                } catch (Exception error4) {
                    expandError = error4;
                    continue expansion;
                }
            }
            break;
        }
        // Starting 128-bit block for the key stream; decryptString copies it into locals, so the
        // stored array is not changed.
        final int[] seedWords2 = new int[4];
        seedWords2[0] = 844828485;
        seedWords2[1] = 453592857;
        seedWords2[2] = -1873552534;
        seedWords2[3] = 1948010716;
        // Fixed layout read by decryptString: 0 S-box, 1 to 4 round tables, 5 expanded key, 6
        // starting block.
        Object[] tables = new Object[7];
        tables[0] = sBox;
        tables[1] = te0;
        tables[2] = te1;
        tables[3] = te2;
        tables[4] = te3;
        tables[5] = seedWords;
        tables[6] = seedWords2;
        ReflectionLookup.setStaticField(-1913612618, tables);
    }

    static final String decryptString(final Object fDust) {
        int unusedZero = 0;
        int unusedOne = 0;
        // When the table field is null, call 2096994065 is invoked; the reads below dereference
        // the field, so that call must leave it set.
        if ((Object[]) ReflectionLookup.getStaticField(-1913612618) == null) {
            ReflectionLookup.invokeStatic(2096994065, null);
        }
        final int[] seedRef = (int[]) ((Object[]) ReflectionLookup.getStaticField(-1913612618))[6];
        int state0 = seedRef[0];
        int state1 = seedRef[1];
        int state2 = seedRef[2];
        int state3 = seedRef[3];
        final int[] Ke = (int[]) ((Object[]) ReflectionLookup.getStaticField(-1913612618))[5];
        final int[] te0 = (int[]) ((Object[]) ReflectionLookup.getStaticField(-1913612618))[1];
        final int[] te1 = (int[]) ((Object[]) ReflectionLookup.getStaticField(-1913612618))[2];
        final int[] te2 = (int[]) ((Object[]) ReflectionLookup.getStaticField(-1913612618))[3];
        final int[] te3 = (int[]) ((Object[]) ReflectionLookup.getStaticField(-1913612618))[4];
        final byte[] sBox = (byte[]) ((Object[]) ReflectionLookup.getStaticField(-1913612618))[0];
        // The chars to transform come from invoking call -1401514220 on fDust and are XORed in
        // place.
        final char[] fChars = (char[]) ReflectionLookup.invokeVirtual(fDust, -1401514220, null);
        int stage = 0;
        Exception error = null;
        while (true) {
            if (stage == 0) {
                try {
                    stage += 2;
                    // With an empty array the loop never runs and no block is encrypted.
                    int length = fChars.length;
                    int i = 0;
                    while (i < length) {
                        // Every 8 chars the state block is encrypted again to give the next key stream block.
                        if (i % 8 == 0) {
                            int t0 = 0;
                            int t1 = 0;
                            int t2 = 0;
                            int t3 = 0;
                            // Initial key addition with round key words 0 to 3.
                            int kBuff0 = state0 ^ Ke[0];
                            int kBuff1 = state1 ^ Ke[1];
                            int kBuff2 = state2 ^ Ke[2];
                            int kBuff3 = state3 ^ Ke[3];
                            int r;
                            int nextRound;
                            // Each pass does two full rounds, so r takes 4, 12, 20 and 28,
                            // covering rounds 1 to 8 with key words 4 to 35.
                            for (r = 4; r < 36; r = nextRound + 4) {
                                t0 = te0[kBuff0 & 0xFF] ^ te1[kBuff1 >> 8 & 0xFF] ^ te2[kBuff2 >> 16 & 0xFF] ^ te3[kBuff3 >>> 24] ^ Ke[r];
                                t1 = te0[kBuff1 & 0xFF] ^ te1[kBuff2 >> 8 & 0xFF] ^ te2[kBuff3 >> 16 & 0xFF] ^ te3[kBuff0 >>> 24] ^ Ke[r + 1];
                                t2 = te0[kBuff2 & 0xFF] ^ te1[kBuff3 >> 8 & 0xFF] ^ te2[kBuff0 >> 16 & 0xFF] ^ te3[kBuff1 >>> 24] ^ Ke[r + 2];
                                t3 = te0[kBuff3 & 0xFF] ^ te1[kBuff0 >> 8 & 0xFF] ^ te2[kBuff1 >> 16 & 0xFF] ^ te3[kBuff2 >>> 24] ^ Ke[r + 3];
                                nextRound = r + 4;
                                kBuff0 = te0[t0 & 0xFF] ^ te1[t1 >> 8 & 0xFF] ^ te2[t2 >> 16 & 0xFF] ^ te3[t3 >>> 24] ^ Ke[nextRound];
                                kBuff1 = te0[t1 & 0xFF] ^ te1[t2 >> 8 & 0xFF] ^ te2[t3 >> 16 & 0xFF] ^ te3[t0 >>> 24] ^ Ke[nextRound + 1];
                                kBuff2 = te0[t2 & 0xFF] ^ te1[t3 >> 8 & 0xFF] ^ te2[t0 >> 16 & 0xFF] ^ te3[t1 >>> 24] ^ Ke[nextRound + 2];
                                kBuff3 = te0[t3 & 0xFF] ^ te1[t0 >> 8 & 0xFF] ^ te2[t1 >> 16 & 0xFF] ^ te3[t2 >>> 24] ^ Ke[nextRound + 3];
                            }
                            // Round 9 with r = 36 uses key words 36 to 39.
                            t0 = te0[kBuff0 & 0xFF] ^ te1[kBuff1 >> 8 & 0xFF] ^ te2[kBuff2 >> 16 & 0xFF] ^ te3[kBuff3 >>> 24] ^ Ke[r];
                            t1 = te0[kBuff1 & 0xFF] ^ te1[kBuff2 >> 8 & 0xFF] ^ te2[kBuff3 >> 16 & 0xFF] ^ te3[kBuff0 >>> 24] ^ Ke[r + 1];
                            t2 = te0[kBuff2 & 0xFF] ^ te1[kBuff3 >> 8 & 0xFF] ^ te2[kBuff0 >> 16 & 0xFF] ^ te3[kBuff1 >>> 24] ^ Ke[r + 2];
                            t3 = te0[kBuff3 & 0xFF] ^ te1[kBuff0 >> 8 & 0xFF] ^ te2[kBuff1 >> 16 & 0xFF] ^ te3[kBuff2 >>> 24] ^ Ke[r + 3];
                            int lastRound = r + 4;
                            // The last round uses the plain S-box without mixing and key words 40
                            // to 43; its output replaces the state, so the next block of 8 chars
                            // uses this block encrypted again.
                            state0 = (sBox[t0 & 0xFF] & 0xFF) ^ ((sBox[t1 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[t2 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[t3 >>> 24] << 24) ^ Ke[lastRound + 0];
                            state1 = (sBox[t1 & 0xFF] & 0xFF) ^ ((sBox[t2 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[t3 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[t0 >>> 24] << 24) ^ Ke[lastRound + 1];
                            state2 = (sBox[t2 & 0xFF] & 0xFF) ^ ((sBox[t3 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[t0 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[t1 >>> 24] << 24) ^ Ke[lastRound + 2];
                            state3 = (sBox[t3 & 0xFF] & 0xFF) ^ ((sBox[t0 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[t1 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[t2 >>> 24] << 24) ^ Ke[lastRound + 3];
                        }
                        int switchStage = 0;
                        Exception switchError = null;
                        while (true) {
                            if (switchStage == 0) {
                                try {
                                    switchStage = 2;
                                    // Position i % 8 picks word (i % 8) / 2; even positions take
                                    // its high 16 bits, odd ones its low 16, and the char compound
                                    // assignment keeps only the low 16 bits. For example i = 10 is
                                    // in the second block and uses state1 >> 16.
                                    switch (i % 8) {
                                        case 0: {
                                            fChars[i] ^= state0 >> 16;
                                            break;
                                        }
                                        case 1: {
                                            fChars[i] ^= state0;
                                            break;
                                        }
                                        case 2: {
                                            fChars[i] ^= state1 >> 16;
                                            break;
                                        }
                                        case 3: {
                                            fChars[i] ^= state1;
                                            break;
                                        }
                                        case 4: {
                                            fChars[i] ^= state2 >> 16;
                                            break;
                                        }
                                        case 5: {
                                            fChars[i] ^= state2;
                                            break;
                                        }
                                        case 6: {
                                            fChars[i] ^= state3 >> 16;
                                            break;
                                        }
                                        case 7: {
                                            fChars[i] ^= state3;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                } catch (Exception error2) {
                                    switchError = error2;
                                    continue;
                                }
                            } else {
                                Exception error2 = switchError;
                            }
                            i++;
                            break;
                        }
                    }
                } catch (Exception error1) {
                    error = error1;
                    continue;
                }
            } else {
                Exception error1 = error;
            }
            // The String is built from the chars after every position has been XORed.
            return (String) ReflectionLookup.newInstance(-2109171945, new Object[]{fChars});
        }
    }
}
