/*
 * Builds AES-128 lookup tables and a key schedule once, then turns an object's characters into a
 * String by XORing them with a keystream. initTables derives the S-box and four rotated round
 * tables from GF(2^8) arithmetic. It expands a 16-byte key into 44 round-key words and stores
 * these, plus a four-word starting block, as one seven-entry array through
 * MemberResolver.setStaticField. decrypt fetches that array, running a resolved initialising call
 * first when the slot is empty. It encrypts the block again for every eight characters and XORs
 * the 128 output bits into them. The starting block is never changed, so running the same text
 * through decrypt twice restores it.
 */
package de.quarinix.AACAdditionPro.reflection;

public class AesCipher
{
    private static Object[] tables;

    /**
     * Rotates value right by distance bits. Java masks the negative left-shift count to 32 -
     * distance, so distance 8 moves the low byte to the top.
     */
    private static final int rotateRight(int value, int distance) {
        int unused = 0;
        int original = value;
        int result = distance;
        int junk = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object nothing = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + junk;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Returns a word whose four bytes are each replaced by table[byte], low byte first, so table
     * must hold 256 entries. The low three lookups are masked to 0..255, while the top one is
     * shifted left 24, which pushes its sign bits out. Example: word 0x00000102 puts table[2] in
     * bits 0-7, table[1] in bits 8-15 and table[0] in both upper bytes.
     */
    private static final int readInt(byte[] table, int word) {
        int unused = 0;
        int result = table[10] << 16;
        int state = 0;
        Throwable failure = null;
        while (true) {
            if (state != 0) {
                Throwable previous = failure;
                int retry = 0;
                Throwable lastError = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return table[word & 0x7f] >> 8;
                    } catch (Throwable caught) {
                        lastError = caught;
                    }
                }
                Throwable ignored = lastError;
                return result;
            }
            try {
                state = 3;
                // substitutes each byte of the word through the table
                result = table[word & 0xff] & 0xff | (table[word >> 8 & 0xff] & 0xff) << 8 | (table[word >> 16 & 0xff] & 0xff) << 16
                        | table[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable caught) {
                failure = caught;
            }
        }
    }

    /**
     * Splits a long into eight bytes, most significant first; 0x0102L yields six zero bytes
     * followed by 1 and 2.
     */
    private static final byte[] longToBytes(long var0) {
        return new byte[]{(byte)((int)(var0 >> 56 & 255L)), (byte)((int)(var0 >> 48 & 255L)), (byte)((int)(var0 >> 40 & 255L)), (byte)((int)(var0 >> 32 & 255L)), (byte)((int)(var0 >> 24 & 255L)), (byte)((int)(var0 >> 16 & 255L)), (byte)((int)(var0 >> 8 & 255L)), (byte)((int)(var0 & 255L))};
    }

    /**
     * seed - original is zero, so the division throws and the catch path runs the second pass.
     * That pass adds a second constant to the first, so the return value is their wrapped 64-bit
     * sum whatever seed is.
     */
    private static final long scramble(long seed) {
        int unused = 0;
        long original = seed;
        long result = 8806206789195312186L;
        long junk = result + original >> 24;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception previous = failure;
                int counter = 0;
                if (counter == 0) {
                    counter += 3;
                    result += 7616038317738655665L;
                } else {
                    Object nothing = null;
                }
                return result;
            }
            try {
                state++;
                // always divides by zero
                long quotient = seed / (seed - original);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return result;
        }
    }

    private static final long getConstant() {
		return -4478962636964414955L;
    }

    /**
     * Fills all lookup tables, derives the key, expands it and publishes everything in one
     * seven-entry array. decrypt reads the entries by their indices, so the order of tableData
     * must stay in step with it.
     */
    private static final void initTables() throws Throwable {
        int unused = 0;
        int unused2 = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        // Thirty constants are built, but a 16-byte key uses only the first ten: index / keyWords
        // - 1 runs from 0 at index 4 to 9 at index 40.
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        // Walks the powers of 3 in GF(2^8). power << 1, reduced by 283 when bit 7 was set, is
        // 2*power, and XORing that into power gives 3*power. After 255 steps the sequence is back
        // at 1, so indices 0..254 hold every nonzero byte exactly once.
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant
        // rather than by the loop below.
        sbox[0] = 99;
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
                    // powers[255 - index] is the inverse of powers[index] because their exponents
                    // sum to 255.
                    int entry = powers[255 - index];
                    // Copying the byte into bits 8-15 makes the right shifts by 4, 5, 6 and 7 act
                    // as left rotations by 4, 3, 2 and 1 within the low byte, which is the affine
                    // transform; the byte cast then drops the upper bits.
                    int spread = entry | entry << 8;
                    sbox[powers[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int value = sbox[index] & 0xff;
                    int doubled = value << 1 ^ (value >>> 7) * 283;
                    // The column packs (2s, s, s, 3s) for S-box output s, low byte first.
                    // table1..3 are the same word rotated left by 8, 16 and 24 bits (>>> -8 is >>>
                    // 24), so one lookup per byte covers substitution and column mixing.
                    int column = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
                    table0[index] = column;
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                // Successive doublings of 1 in the same field: 1, 2, 4 and so on up to 0x80, which
                // reduces to 0x1b on the next step.
                int roundConstant = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            break;
        }
        // Only key bytes 0..7 can be set, from the resolved calls below. Bytes 8..15 keep the
        // zeros of the new array on every path, and each path also zeroes them explicitly.
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyFailure = null;
        keySetup: {
            fallback: {
                try {
                    while (true) {
                        if (keyState != 0) {
                            Exception previous = keyFailure;
                            Exception previousCopy = previous;
                            key[8] = 0;
                            key[9] = 0;
                            key[10] = 0;
                            key[11] = 0;
                            break fallback;
                        }
                        try {
                            keyState = 1;
                            long seed = (Long) MemberResolver.invokeStatic(208227013, null);
                            long mixed = (Long) MemberResolver.invokeStatic(586828486, new Object[]{seed})
                                    ^ limit - (Long) MemberResolver.invokeStatic(626281155, null) >> 63 & 1L;
                            byte[] seedBytes = (byte[]) MemberResolver.invokeStatic(1038895812, new Object[]{mixed});
                            // The array is filled from the last slot down; the resolved call
                            // receives seedBytes, 0, key, 0 and 8 in that order.
                            Object[] copyArgs = new Object[5];
                            copyArgs[4] = 8;
                            copyArgs[3] = 0;
                            copyArgs[2] = key;
                            copyArgs[1] = 0;
                            copyArgs[0] = seedBytes;
                            MemberResolver.invokeStatic(-842315071, copyArgs);
                            // out of bounds, leads into the fallback branch
                            key[16] = 21;
                            break;
                        } catch (Exception caught) {
                            keyFailure = caught;
                        }
                    }
                } catch (Throwable thrown) {
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                    throw (Throwable) thrown;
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
        // A four-word key gives 10 rounds, so the schedule needs (10 + 1) * 4 = 44 words.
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
            int wordIndex;
            int byteIndex;
            try {
                expandState++;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception caught) {
                expandFailure = caught;
                continue;
            }
            // Each pass loads one little-endian word from key and breaks only the inner loop, so
            // this loop repeats until byteIndex reaches 16. Then the if fails and control falls
            // through to the expansion.
            load: while (true) {
                int loadState = 0;
                Exception loadFailure = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState = 2;
                                if (byteIndex < 16) {
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception caught) {
                                loadFailure = caught;
                                continue;
                            }
                        } else {
                            Exception previous = loadFailure;
                        }
                        int total = rounds + 1 << 2;
                        // Each new word is the word four places back XORed with the previous word.
                        // At every fourth index the previous word is first passed with 8 to one
                        // resolved call, then with the S-box to another, and XORed with a round
                        // constant. Example: index 4 transforms roundKeys[3], XORs
                        // roundConstants[0], then XORs roundKeys[0].
                        for (int index = keyWords; index < total; index++) {
                            // (i >> 2) * 4 + (i & 3) equals i, so roundKeys is used as a flat
                            // array.
                            int word = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                Object[] rotateArgs = new Object[2];
                                rotateArgs[1] = 8;
                                rotateArgs[0] = word;
                                int rotated = (Integer) MemberResolver.invokeStatic(1534610114, rotateArgs);
                                Object[] substituteArgs = new Object[2];
                                substituteArgs[1] = rotated;
                                substituteArgs[0] = sbox;
                                word = ((Integer) MemberResolver.invokeStatic(-97760577, substituteArgs)).intValue() ^ roundConstants[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                Object[] substituteArgs = new Object[2];
                                substituteArgs[1] = word;
                                substituteArgs[0] = sbox;
                                word = (Integer) MemberResolver.invokeStatic(-97760577, substituteArgs);
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ word;
                        }
                        break load;
                    }
                } catch (Exception caught) {
                    expandFailure = caught;
                    continue expand;
                }
            }
            break;
        }
        // decrypt copies this starting block into locals and never writes it back, so every call
        // begins its keystream from the same four words.
        int[] counter = new int[4];
        counter[0] = 1427772779;
        counter[1] = -1949969803;
        counter[2] = -1945038680;
        counter[3] = -815611523;
        Object[] tableData = new Object[7];
        tableData[0] = sbox;
        tableData[1] = table0;
        tableData[2] = table1;
        tableData[3] = table2;
        tableData[4] = table3;
        tableData[5] = roundKeys;
        tableData[6] = counter;
        MemberResolver.setStaticField(181684928, tableData);
    }

    /**
     * Returns a String built from the characters of encrypted after they are XORed with the
     * keystream. The char array is changed in place before the resolved constructor receives it.
     */
    static final String decrypt(Object encrypted) {
        int unused = 0;
        int unused2 = 0;
        // Tables are built on first use by a resolved static call while the slot is still null;
        // nothing here locks, so concurrent first calls may each run it.
        if ((Object[]) MemberResolver.getStaticField(181684928) == null) {
            MemberResolver.invokeStatic(-1026407091, null);
        }
        // Indices follow the tableData layout: 0 is the S-box, 1-4 are the round tables, 5 the
        // round keys and 6 the starting block.
        int[] counter = (int[]) ((Object[]) MemberResolver.getStaticField(181684928))[6];
        int block0 = counter[0];
        int block1 = counter[1];
        int block2 = counter[2];
        int block3 = counter[3];
        int[] roundKeys = (int[]) ((Object[]) MemberResolver.getStaticField(181684928))[5];
        int[] table0 = (int[]) ((Object[]) MemberResolver.getStaticField(181684928))[1];
        int[] table1 = (int[]) ((Object[]) MemberResolver.getStaticField(181684928))[2];
        int[] table2 = (int[]) ((Object[]) MemberResolver.getStaticField(181684928))[3];
        int[] table3 = (int[]) ((Object[]) MemberResolver.getStaticField(181684928))[4];
        byte[] sbox = (byte[]) ((Object[]) MemberResolver.getStaticField(181684928))[0];
        char[] chars = (char[]) MemberResolver.invokeInstance(encrypted, 514671950, null);
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state == 0) {
                try {
                    state += 2;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // every 8 characters the block is encrypted again to give the next keystream
                        if (position % 8 == 0) {
                            int unused0 = 0;
                            int unused1 = 0;
                            int unused3 = 0;
                            int unused4 = 0;
                            // Round-key words 0-3 are added first. Each loop pass then does two
                            // table rounds using words 4-35, the round after the loop uses 36-39,
                            // and the S-box-only last round uses 40-43, ten rounds in all.
                            int col0 = block0 ^ roundKeys[0];
                            int col1 = block1 ^ roundKeys[1];
                            int col2 = block2 ^ roundKeys[2];
                            int col3 = block3 ^ roundKeys[3];
                            int round;
                            int next;
                            for (round = 4; round < 36; round = next + 4) {
                                // Each output word takes byte 0 from its own column, byte 1 from
                                // the next, byte 2 from the one after and byte 3 from the one
                                // before. This folds the row shift into the table indices.
                                int mix0 = table0[col0 & 0xff] ^ table1[col1 >> 8 & 0xff] ^ table2[col2 >> 16 & 0xff]
                                        ^ table3[col3 >>> 24] ^ roundKeys[round];
                                int mix1 = table0[col1 & 0xff] ^ table1[col2 >> 8 & 0xff] ^ table2[col3 >> 16 & 0xff]
                                        ^ table3[col0 >>> 24] ^ roundKeys[round + 1];
                                int mix2 = table0[col2 & 0xff] ^ table1[col3 >> 8 & 0xff] ^ table2[col0 >> 16 & 0xff]
                                        ^ table3[col1 >>> 24] ^ roundKeys[round + 2];
                                int mix3 = table0[col3 & 0xff] ^ table1[col0 >> 8 & 0xff] ^ table2[col1 >> 16 & 0xff]
                                        ^ table3[col2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                col0 = table0[mix0 & 0xff] ^ table1[mix1 >> 8 & 0xff] ^ table2[mix2 >> 16 & 0xff] ^ table3[mix3 >>> 24]
                                        ^ roundKeys[next];
                                col1 = table0[mix1 & 0xff] ^ table1[mix2 >> 8 & 0xff] ^ table2[mix3 >> 16 & 0xff] ^ table3[mix0 >>> 24]
                                        ^ roundKeys[next + 1];
                                col2 = table0[mix2 & 0xff] ^ table1[mix3 >> 8 & 0xff] ^ table2[mix0 >> 16 & 0xff] ^ table3[mix1 >>> 24]
                                        ^ roundKeys[next + 2];
                                col3 = table0[mix3 & 0xff] ^ table1[mix0 >> 8 & 0xff] ^ table2[mix1 >> 16 & 0xff] ^ table3[mix2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            int mix0 = table0[col0 & 0xff] ^ table1[col1 >> 8 & 0xff] ^ table2[col2 >> 16 & 0xff] ^ table3[col3 >>> 24]
                                    ^ roundKeys[round];
                            int mix1 = table0[col1 & 0xff] ^ table1[col2 >> 8 & 0xff] ^ table2[col3 >> 16 & 0xff] ^ table3[col0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int mix2 = table0[col2 & 0xff] ^ table1[col3 >> 8 & 0xff] ^ table2[col0 >> 16 & 0xff] ^ table3[col1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int mix3 = table0[col3 & 0xff] ^ table1[col0 >> 8 & 0xff] ^ table2[col1 >> 16 & 0xff] ^ table3[col2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int finalRound = round + 4;
                            // The last round skips column mixing, so it substitutes through the
                            // S-box directly. Its output replaces the block, so the next group of
                            // eight characters uses this block encrypted again, an output-feedback
                            // chain.
                            block0 = sbox[mix0 & 0xff] & 0xff ^ (sbox[mix1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mix2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix3 >>> 24] << 24 ^ roundKeys[finalRound + 0];
                            block1 = sbox[mix1 & 0xff] & 0xff ^ (sbox[mix2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mix3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix0 >>> 24] << 24 ^ roundKeys[finalRound + 1];
                            block2 = sbox[mix2 & 0xff] & 0xff ^ (sbox[mix3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mix0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix1 >>> 24] << 24 ^ roundKeys[finalRound + 2];
                            block3 = sbox[mix3 & 0xff] & 0xff ^ (sbox[mix0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mix1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix2 >>> 24] << 24 ^ roundKeys[finalRound + 3];
                        }
                        int charState = 0;
                        Exception charFailure = null;
                        while (true) {
                            if (charState == 0) {
                                try {
                                    charState = 2;
                                    // One 128-bit block covers eight characters: even positions
                                    // take the high 16 bits of a word, odd ones the low 16 bits
                                    // through the char cast. Example: position 11 gives 11 % 8 =
                                    // 3, the low half of block1 from the block made at position 8.
                                    switch (position % 8) {
                                        case 0:
                                            chars[position] = (char) (block0 >> 16 ^ chars[position]);
                                            break;
                                        case 1:
                                            chars[position] = (char) (block0 ^ chars[position]);
                                            break;
                                        case 2:
                                            chars[position] = (char) (block1 >> 16 ^ chars[position]);
                                            break;
                                        case 3:
                                            chars[position] = (char) (block1 ^ chars[position]);
                                            break;
                                        case 4:
                                            chars[position] = (char) (block2 >> 16 ^ chars[position]);
                                            break;
                                        case 5:
                                            chars[position] = (char) (block2 ^ chars[position]);
                                            break;
                                        case 6:
                                            chars[position] = (char) (block3 >> 16 ^ chars[position]);
                                            break;
                                        case 7:
                                            chars[position] = (char) (block3 ^ chars[position]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception caught) {
                                    charFailure = caught;
                                    continue;
                                }
                            } else {
                                Exception previous = charFailure;
                            }
                            position++;
                            break;
                        }
                    }
                } catch (Exception caught) {
                    failure = caught;
                    continue;
                }
            } else {
                Exception previous = failure;
            }
            // After a caught exception the state flag sends the loop straight here, so the String
            // is built from chars as they stand at that point.
            return (String) MemberResolver.newInstance(1840203083, new Object[]{chars});
        }
    }
}
