/*
 * Recovers strings by XORing their characters with a keystream. initTables builds, once and
 * lazily, a substitution box, four column tables, 44 round-key words and a starting block, and
 * stores all seven as one array in a static slot found through an AccessHelper id. decryptString
 * copies the starting block into locals and runs it through ten table rounds every eight
 * characters. Each output block becomes the next input and gives eight 16-bit values. The other
 * helpers feed initTables: bit rotation, byte substitution and seed values.
 */
package de.quarinix.AACAdditionPro.check2;

public class StringCipher {

    /**
     * The tables are read and written through AccessHelper ids in the code below, not by this
     * name.
     */
    private static Object[] tables;

    /**
     * Rotates the bits right. Example: with distance 8, value 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int spare = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            // Java masks int shift distances to five bits, so value << -distance shifts left by 32
            // minus the distance. For distance 8 that is 24.
            result = value >>> distance | value << -distance;
        } else {
            Object placeholder = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Replaces each of the four bytes of word by its entry in box and keeps the byte's position.
     * box must have more than ten entries, because box[10] is read first.
     */
    private static final int subWord(byte[] box, int word) {
        int spare = 0;
        int result = box[10] << 16;
        int state = 0;
        Throwable failure = null;
        while (true) {
            if (state != 0) {
                Throwable previous = failure;
                int retry = 0;
                Throwable retryFailure = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return box[word & 0x7f] >> 8;
                    } catch (Throwable thrown) {
                        retryFailure = thrown;
                    }
                }
                Throwable last = retryFailure;
                return result;
            }
            try {
                state = 3;
                // The lower three bytes are masked to 0 to 255 before shifting. The top byte needs
                // no mask, because shifting left by 24 drops its sign-extension bits.
                result = box[word & 0xff] & 0xff | (box[word >> 8 & 0xff] & 0xff) << 8 | (box[word >> 16 & 0xff] & 0xff) << 16
                        | box[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable thrown) {
                failure = thrown;
            }
        }
    }

    private static final byte[] toBytes(long value) {
        return new byte[]{};
    }

    /**
     * The result never depends on seed. It is the sum of the two negative constants, and that sum
     * lies below Long.MIN_VALUE, so it wraps around in long arithmetic.
     */
    private static final long adjustSeed(long seed) {
        int spare = 0;
        long copy = seed;
        long result = -5527387154510505053L;
        long mixed = result + copy >> 24;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception previous = failure;
                int step = 0;
                if (step == 0) {
                    step += 3;
                    result += -7894183337831994132L;
                } else {
                    Object placeholder = null;
                }
                return result;
            }
            try {
                state++;
                //Divides by zero, so the adjusted value above is returned.
                long quotient = seed / (seed - copy);
            } catch (Exception thrown) {
                failure = thrown;
                continue;
            }
            return result;
        }
    }

    private static final long baseSeed() {
        return -30238011693586096L;
    }

    //Builds the substitution box, the lookup tables, the round keys and the start counter.
    private static final void initTables() throws Throwable {
        int spare = 0;
        int spare2 = 0;
        // A power table. Each entry is the previous one combined with its doubled value, so the
        // step multiplies by 3 under the 283 reduction. The substitution loop uses this table both
        // for indices and for inverses.
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] T4 = new int[256];
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Doubling sets bit 8 only when bit 7 was set, and XORing 283 then clears it, so every
            // entry stays below 256.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // The loop below writes only at indices taken from the power table, so index 0 gets its
        // value here.
        sBox[0] = 99;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception previous = failure;
                break;
            }
            try {
                state = 1;
                for (int index = 0; index < 255; index++) {
                    // The entry at index 255 - index is used as the inverse of powers[index].
                    // Index 0 reads powers[255], which the first loop also filled.
                    int inverse = powers[255 - index];
                    int doubled = inverse | inverse << 8;
                    // Copying the byte into bits 8 to 15 makes each right shift by 4 to 7 act as a
                    // rotation of the low byte. The cast to byte then keeps only the low eight
                    // bits of the XOR result.
                    sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int value = sBox[index] & 0xff;
                    // The doubled value uses the same 283 reduction, so it stays below 256. value
                    // ^ twice is then the value times 3.
                    int twice = value << 1 ^ (value >>> 7) * 283;
                    // Packs 2v, v, v and 3v from the low byte upward. Example: v = 1 gives twice =
                    // 2, so column = 0x03010102.
                    int column = ((value ^ twice) << 24 ^ value << 16 ^ value << 8 ^ twice) & ~0;
                    T1[index] = column;
                    // column >>> -8 shifts by 24, so T2 is T1 rotated left by 8 bits. T3 and T4
                    // rotate by 16 and 24 in the same way.
                    T2[index] = column << 8 | column >>> -8;
                    T3[index] = column << 16 | column >>> -16;
                    T4[index] = column << 24 | column >>> -24;
                }
                int constant = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = constant;
                    // Each constant doubles under the same reduction. Example: after 128, 256 ^
                    // 283 gives 27.
                    constant = constant << 1 ^ (constant >>> 7) * 283;
                }
            } catch (Exception thrown) {
                failure = thrown;
                continue;
            }
            break;
        }
        // Sixteen bytes, loaded below as four little-endian key words.
        byte[] keyBytes = new byte[16];
        int keyState = 0;
        Exception keyFailure = null;
        keyDone: {
            keyFallback: {
                try {
                    while (true) {
                        if (keyState != 0) {
                            Exception previous = keyFailure;
                            Exception copy = previous;
                            // The retry path zeroes bytes 8 to 11 before leaving the block.
                            keyBytes[8] = 0;
                            keyBytes[9] = 0;
                            keyBytes[10] = 0;
                            keyBytes[11] = 0;
                            break keyFallback;
                        }
                        try {
                            keyState = 1;
                            long seed = (Long) AccessHelper.invokeStatic(1304598545, null);
                            // By operator precedence this is first ^ (((limit - second) >> 63) &
                            // 1). limit - second is negative exactly when second is negative,
                            // because of the overflow, so only then is the low bit of the first
                            // value flipped.
                            long mixed = (Long) AccessHelper.invokeStatic(-1277388786, new Object[]{seed})
                                    ^ limit - (Long) AccessHelper.invokeStatic(-228288497, null) >> 63 & 1L;
                            byte[] seedBytes = (byte[]) AccessHelper.invokeStatic(-474310652, new Object[]{mixed});
                            Object[] copyArguments = new Object[5];
                            copyArguments[4] = 8;
                            copyArguments[3] = 0;
                            copyArguments[2] = keyBytes;
                            copyArguments[1] = 0;
                            copyArguments[0] = seedBytes;
                            // The five arguments go in the order seed bytes, 0, keyBytes, 0, 8.
                            AccessHelper.invokeStatic(-1525442555, copyArguments);
                            keyBytes[16] = 0;
                            break;
                        } catch (Exception thrown) {
                            keyFailure = thrown;
                        }
                    }
                } catch (Throwable thrown) {
                    // This path zeroes bytes 12 to 15 before rethrowing.
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                    throw thrown;
                }
                // Each exit from the key block zeroes bytes 12 to 15, including the normal,
                // fallback and exception paths.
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
        // Four key words give rounds = 10 and (10 + 1) * 4 = 44 round-key words, which matches the
        // highest offset 43 read by decryptString.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandFailure = null;
        expand: while (true) {
            if (expandState != 0) {
                Exception previous = expandFailure;
                break;
            }
            int word;
            int offset;
            try {
                expandState++;
                word = 0;
                offset = 0;
            } catch (Exception thrown) {
                expandFailure = thrown;
                continue;
            }
            fill: while (true) {
                int fillState = 0;
                Exception fillFailure = null;
                try {
                    while (true) {
                        if (fillState == 0) {
                            try {
                                fillState = 2;
                                if (offset < 16) {
                                    // Byte offset is the lowest byte of the word and offset + 3
                                    // the highest. offset steps through 0, 4, 8 and 12, so word
                                    // goes from 0 to 3 before the expansion starts.
                                    roundKeys[(word >> 2) * 4 + word & 3] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                                            | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception thrown) {
                                fillFailure = thrown;
                                continue;
                            }
                        } else {
                            Exception previous = fillFailure;
                        }
                        int total = rounds + 1 << 2;
                        // Fills words 4 to 43. With four key words, each word whose index is a
                        // multiple of 4 is rotated, substituted and XORed with a round constant
                        // before use.
                        for (int index = keyWords; index < total; index++) {
                            int previousWord = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                Object[] rotateArguments = new Object[2];
                                rotateArguments[1] = 8;
                                rotateArguments[0] = previousWord;
                                int rotated = (Integer) AccessHelper.invokeStatic(-1459775486, rotateArguments);
                                Object[] substituteArguments = new Object[2];
                                substituteArguments[1] = rotated;
                                substituteArguments[0] = sBox;
                                // The round constant index is index / 4 - 1, so word 4 uses
                                // roundConstants[0], word 8 uses roundConstants[1] and word 40
                                // uses roundConstants[9].
                                previousWord = ((Integer) AccessHelper.invokeStatic(468359171, substituteArguments)).intValue() ^ roundConstants[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                Object[] substituteArguments = new Object[2];
                                substituteArguments[1] = previousWord;
                                substituteArguments[0] = sBox;
                                previousWord = (Integer) AccessHelper.invokeStatic(468359171, substituteArguments);
                            }
                            // Each new word is the word four places back XORed with the word just
                            // prepared.
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ previousWord;
                        }
                        break fill;
                    }
                } catch (Exception thrown) {
                    expandFailure = thrown;
                    continue expand;
                }
            }
            break;
        }
        // decryptString reads these four words as the first block but never writes back to them.
        int[] counter = new int[4];
        counter[0] = 0;
        counter[1] = 0;
        counter[2] = 0;
        counter[3] = 0;
        Object[] tableSet = new Object[7];
        tableSet[0] = sBox;
        tableSet[1] = T1;
        tableSet[2] = T2;
        tableSet[3] = T3;
        tableSet[4] = T4;
        tableSet[5] = roundKeys;
        tableSet[6] = counter;
        // Saving the seven arrays under this id makes the null test in decryptString false, so
        // later calls skip initTables.
        AccessHelper.setStaticField(870160392, tableSet);
    }

    /**
     * Builds the tables on the first call only. Because the starting block is copied into locals
     * and never stored again, every call starts from the same block, so a result never depends on
     * earlier calls. XOR undoes itself, so running the same text through twice returns the input.
     */
    static final String decryptString(Object encrypted) {
        int spare = 0;
        int spare2 = 0;
        if ((Object[]) AccessHelper.getStaticField(870160392) == null) {
            AccessHelper.invokeStatic(2069141513, null);
        }
        // Copies of the four starting words. Each block encryption overwrites these locals only.
        int[] counter = (int[]) ((Object[]) AccessHelper.getStaticField(870160392))[6];
        int word0 = counter[0];
        int word1 = counter[1];
        int word2 = counter[2];
        int word3 = counter[3];
        int[] roundKeys = (int[]) ((Object[]) AccessHelper.getStaticField(870160392))[5];
        int[] T1 = (int[]) ((Object[]) AccessHelper.getStaticField(870160392))[1];
        int[] T2 = (int[]) ((Object[]) AccessHelper.getStaticField(870160392))[2];
        int[] T3 = (int[]) ((Object[]) AccessHelper.getStaticField(870160392))[3];
        int[] T4 = (int[]) ((Object[]) AccessHelper.getStaticField(870160392))[4];
        byte[] sBox = (byte[]) ((Object[]) AccessHelper.getStaticField(870160392))[0];
        // The returned char array is changed in place and then becomes the new String.
        char[] data = (char[]) AccessHelper.invokeInstance(encrypted, 614045702, null);
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state == 0) {
                try {
                    state += 2;
                    int length = data.length;
                    int position = 0;
                    while (position < length) {
                        //Every eight characters the counter block is encrypted again.
                        if (position % 8 == 0) {
                            int pad0 = 0;
                            int pad1 = 0;
                            int pad2 = 0;
                            int pad3 = 0;
                            // Round keys 0 to 3 are XORed in before the table rounds.
                            int s0 = word0 ^ roundKeys[0];
                            int s1 = word1 ^ roundKeys[1];
                            int s2 = word2 ^ roundKeys[2];
                            int s3 = word3 ^ roundKeys[3];
                            int offset;
                            int next;
                            // offset takes the values 4, 12, 20 and 28. Each pass runs two rounds,
                            // using keys offset to offset + 3 and offset + 4 to offset + 7, so
                            // keys 4 to 35 are used.
                            for (offset = 4; offset < 36; offset = next + 4) {
                                int t0 = T1[s0 & 0xff] ^ T2[s1 >> 8 & 0xff] ^ T3[s2 >> 16 & 0xff]
                                        ^ T4[s3 >>> 24] ^ roundKeys[offset];
                                int t1 = T1[s1 & 0xff] ^ T2[s2 >> 8 & 0xff] ^ T3[s3 >> 16 & 0xff]
                                        ^ T4[s0 >>> 24] ^ roundKeys[offset + 1];
                                int t2 = T1[s2 & 0xff] ^ T2[s3 >> 8 & 0xff] ^ T3[s0 >> 16 & 0xff]
                                        ^ T4[s1 >>> 24] ^ roundKeys[offset + 2];
                                int t3 = T1[s3 & 0xff] ^ T2[s0 >> 8 & 0xff] ^ T3[s1 >> 16 & 0xff]
                                        ^ T4[s2 >>> 24] ^ roundKeys[offset + 3];
                                next = offset + 4;
                                s0 = T1[t0 & 0xff] ^ T2[t1 >> 8 & 0xff] ^ T3[t2 >> 16 & 0xff] ^ T4[t3 >>> 24]
                                        ^ roundKeys[next];
                                s1 = T1[t1 & 0xff] ^ T2[t2 >> 8 & 0xff] ^ T3[t3 >> 16 & 0xff] ^ T4[t0 >>> 24]
                                        ^ roundKeys[next + 1];
                                s2 = T1[t2 & 0xff] ^ T2[t3 >> 8 & 0xff] ^ T3[t0 >> 16 & 0xff] ^ T4[t1 >>> 24]
                                        ^ roundKeys[next + 2];
                                s3 = T1[t3 & 0xff] ^ T2[t0 >> 8 & 0xff] ^ T3[t1 >> 16 & 0xff] ^ T4[t2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // After the loop offset is 36, so this ninth table round uses keys 36
                            // to 39.
                            int t0 = T1[s0 & 0xff] ^ T2[s1 >> 8 & 0xff] ^ T3[s2 >> 16 & 0xff] ^ T4[s3 >>> 24]
                                    ^ roundKeys[offset];
                            int t1 = T1[s1 & 0xff] ^ T2[s2 >> 8 & 0xff] ^ T3[s3 >> 16 & 0xff] ^ T4[s0 >>> 24]
                                    ^ roundKeys[offset + 1];
                            int t2 = T1[s2 & 0xff] ^ T2[s3 >> 8 & 0xff] ^ T3[s0 >> 16 & 0xff] ^ T4[s1 >>> 24]
                                    ^ roundKeys[offset + 2];
                            int t3 = T1[s3 & 0xff] ^ T2[s0 >> 8 & 0xff] ^ T3[s1 >> 16 & 0xff] ^ T4[s2 >>> 24]
                                    ^ roundKeys[offset + 3];
                            int lastOffset = offset + 4;
                            // The last round substitutes through sBox without the column tables
                            // and uses keys 40 to 43. The results replace the four words, so they
                            // are the input for the next eight characters.
                            word0 = sBox[t0 & 0xff] & 0xff ^ (sBox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t3 >>> 24] << 24 ^ roundKeys[lastOffset + 0];
                            word1 = sBox[t1 & 0xff] & 0xff ^ (sBox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t0 >>> 24] << 24 ^ roundKeys[lastOffset + 1];
                            word2 = sBox[t2 & 0xff] & 0xff ^ (sBox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t1 >>> 24] << 24 ^ roundKeys[lastOffset + 2];
                            word3 = sBox[t3 & 0xff] & 0xff ^ (sBox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t2 >>> 24] << 24 ^ roundKeys[lastOffset + 3];
                        }
                        int step = 0;
                        Exception stepFailure = null;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 2;
                                    // Even positions take the high 16 bits and odd positions the
                                    // low 16 bits of words 0 to 3 in turn. Example: position 13
                                    // gives 13 % 8 = 5, the low half of word2.
                                    switch (position % 8) {
                                        case 0:
                                            // The cast to char keeps the low 16 bits, so word0 >>
                                            // 16 supplies the upper half of word0.
                                            data[position] = (char) (word0 >> 16 ^ data[position]);
                                            break;
                                        case 1:
                                            data[position] = (char) (word0 ^ data[position]);
                                            break;
                                        case 2:
                                            data[position] = (char) (word1 >> 16 ^ data[position]);
                                            break;
                                        case 3:
                                            data[position] = (char) (word1 ^ data[position]);
                                            break;
                                        case 4:
                                            data[position] = (char) (word2 >> 16 ^ data[position]);
                                            break;
                                        case 5:
                                            data[position] = (char) (word2 ^ data[position]);
                                            break;
                                        case 6:
                                            data[position] = (char) (word3 >> 16 ^ data[position]);
                                            break;
                                        case 7:
                                            data[position] = (char) (word3 ^ data[position]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception thrown) {
                                    stepFailure = thrown;
                                    continue;
                                }
                            } else {
                                Exception previous = stepFailure;
                            }
                            position++;
                            break;
                        }
                    }
                } catch (Exception thrown) {
                    failure = thrown;
                    continue;
                }
            } else {
                Exception previous = failure;
            }
            // The same char array, now XORed, goes to the AccessHelper constructor call.
            return (String) AccessHelper.newInstance(44275719, new Object[]{data});
        }
    }
}
