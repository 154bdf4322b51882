/*
 * Implements table-driven AES block encryption and uses it as a keystream that is XORed into the
 * characters of a string. initTables computes the S-box, four round tables, round constants and a
 * 44-word key schedule. It then stores them, together with a four-word zero starting state, as one
 * seven-element array through ReflectionBridge.setStaticField under id 269665085. encrypt reads
 * that array back, building it first when it is absent, and encrypts the state once per eight
 * characters. It XORs 16-bit halves of each encrypted block into the characters, so feeding the
 * output through the same keystream again undoes the change.
 */
package de.quarinix.AACAdditionPro.reflect2;

public class AesCipher
{
    private static Object[] tables;

    /**
     * Returns value rotated right by distance bits. zero is always 0, so only the first branch
     * runs, and carry and step have no effect on the result. Java masks int shift counts to five
     * bits, so value << -distance is a left shift by 32 - distance. For example,
     * rotateRight(0x00000001, 8) gives 0 | 0x01000000 = 0x01000000.
     */
    private static final int rotateRight(int value, int distance)
    {
        int zero = 0;
        int input = value;
        int result = distance;
        int carry = result + input >> 24;
        if (zero == 0) {
            int step = 3;
            result = (value >>> distance | value << -distance);
        } else {
            Object placeholder = null;
            int step = 0;
            if (step == 0) {
                step += 1;
                result = (input + carry);
            } else {
                Object placeholder1 = null;
            }
        }
        return result;
    }

    /**
     * Builds a little-endian int from four bytes of the array, each chosen by one byte of index:
     * the low byte of index picks bits 0-7 of the result, the next byte picks bits 8-15, and so
     * on. With index 0x03020100 the result is bytes[0] | bytes[1] << 8 | bytes[2] << 16 | bytes[3]
     * << 24. The top byte needs no mask because the shift by 24 drops its sign extension. The
     * array needs more than ten elements, since bytes[10] is read before anything else.
     */
    private static final int loadWord(byte[] bytes, int index)
    {
        int unused = 0;
        int word = bytes[10] << 16;
        int state = 0;
        Throwable failure = null;
        while (true) {
            // If building the word throws, state is already 3, so the next pass takes this branch.
            // It returns bytes[index & 0x7f] >> 8, which is 0 for a non-negative byte and -1 for a
            // negative one. If that read throws as well, done is already 2, so the inner loop ends
            // and the value computed from bytes[10] is returned.
            if (state != 0) {
                Throwable caught = failure;
                int done = 0;
                Throwable lastCaught = null;
                while (done == 0) {
                    try {
                        done = 2;
                        return bytes[index & 0x7f] >> 8;
                    } catch (Throwable inner) {
                        lastCaught = inner;
                    }
                }
                Throwable last = lastCaught;
                return word;
            }
            try {
                state = 3;
                word = ((bytes[index & 0xff] & 0xff) | ((bytes[(index >> 8) & 0xff] & 0xff) << 8) | ((bytes[(index >> 16) & 0xff] & 0xff) << 16) | (bytes[(index >> 24) & 0xff] << 24));
                return word;
            } catch (Throwable caught) {
                failure = caught;
            }
        }
    }

    /**
     * Ignores value and returns a new zero-length array on each call.
     */
    private static final byte[] emptyBytes(long value) {
        return (byte[]) new byte[]{};
    }

    /**
     * Returns a constant that does not depend on value. input equals value, so value / (value -
     * input) divides a long by zero, which always throws ArithmeticException. The catch records it
     * and loops again; with done now 1, the first branch adds 8084819436022551166 to the starting
     * -7859610166970300455. Every call therefore returns 225209269052250711.
     */
    private static final long scrambleLong(long value)
    {
        int unused = 0;
        long input = value;
        long mixed = -7859610166970300455L;
        long carry = mixed + input >> 24;
        int done = 0;
        Exception failure = null;
        while (true) {
            if (done != 0) {
                Exception caught = failure;
                int step = 0;
                if (step == 0) {
                    step += 3;
                    mixed = (mixed + 8084819436022551166L);
                } else {
                    Object placeholder = null;
                }
                return mixed;
            }
            try {
                done++;
                long quotient = (value / (value - input));
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return mixed;
        }
    }

    /**
     * Returns the same constant on every call.
     */
    private static final long seedValue() {return 7044151480377579879L;}

    // Builds the S-box, the round tables and the expanded key, and stores them for encrypt.
    private static final void initTables() throws Throwable
    {
        int flag = 0;
        int unused = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] encTable0 = new int[256];
        int[] encTable1;
        encTable1 = new int[256];
        int[] encTable2 = new int[256];
        int[] encTable3 = new int[256];
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        // powers[i] holds 3 to the i-th power in the AES field GF(2^8). Each step computes power *
        // 3 as power ^ xtime(power). xtime shifts left and, when bit 7 was set, XORs 0x11b to
        // reduce the result back to eight bits. The sequence starts 1, 3, 5, 15. Because 3
        // generates all 255 nonzero elements, powers[255] is 1 again.
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 0x11b;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to 0x63, the affine
        // constant applied to an input of zero.
        sbox[0] = 99;
        int stage = 0;
        Exception failure = null;
        while (true) {
            // An Exception from building the tables is stored, and the loop exits on its next pass
            // without retrying, leaving the tables partly filled.
            if (stage != 0) {
                Exception caught = failure;
                break;
            }
            try {
                stage = 1;
                for (int k = 0; k < 255; k++) {
                    // powers[255 - k] is the inverse of powers[k] because 3^255 = 1; for k = 0,
                    // both are 1.
                    int inv = powers[255 - k];
                    // Copying the byte into bits 8-15 lets right shifts act as left rotations of
                    // the low byte: mixed >> 7 gives the byte rotated left by one in its low eight
                    // bits, >> 6 by two, >> 5 by three and >> 4 by four.
                    int mixed = inv | inv << 8;
                    // The S-box entry is the inverse XORed with its four left rotations and 0x63.
                    // The cast to byte drops the higher bits that the shifts leave behind.
                    sbox[powers[k]] = (byte) (mixed ^ (mixed >> 4 ^ mixed >> 5 ^ mixed >> 6 ^ mixed >> 7) ^ 0x63);
                }
                for (int k = 0; k < 256; k++) {
                    // & 255 undoes the sign extension of the stored byte, so entries above 127
                    // both index and double correctly.
                    int value = sbox[k] & 255;
                    // doubled is 2·s in GF(2^8). For s = 0x80, 0x100 ^ 0x11b = 0x1b, which stays
                    // within eight bits.
                    int doubled = value << 1 ^ (value >>> 7) * 0x11b;
                    // Packs the MixColumns column for this byte little-endian: 2·s in bits 0-7, s
                    // in bits 8-15 and 16-23, and 3·s (s ^ 2·s) in bits 24-31. The & ~0 keeps
                    // every bit.
                    int word = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
                    encTable0[k] = (int) word;
                    // The other three tables hold the same word rotated left by 8, 16 and 24 bits,
                    // because a negative unsigned-shift count is taken mod 32. This lets encrypt
                    // use one lookup per input byte, whichever row the byte sits in.
                    encTable1[k] = (int) (word << 8 | word >>> -8);
                    encTable2[k] = (int) (word << 16 | word >>> -16);
                    encTable3[k] = (int) (word << 24 | word >>> -24);
                }
                // Round constants start at 1 and double in GF(2^8): 1, 2, 4 … 0x80, then 0x1b and
                // 0x36 as the ninth and tenth. The expansion below reads only the first ten of the
                // 30.
                int rc = 1;
                for (int k = 0; k < 30; k++) {
                    roundConstants[k] = rc;
                    rc = rc << 1 ^ (rc >>> 7) * 0x11b;
                }
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            break;
        }
        // The key is 16 bytes. Bytes 12-15 are zeroed on each of the three exits from the labelled
        // block (normal break, the retry path, and the rethrow), and bytes 8-11 are also zeroed on
        // the retry path.
        byte[] keyBytes = new byte[16];
        int stage2 = 0;
        Exception failure2 = null;
        keyDone:
        {
            keyFailed:
            {
                try {
                    while (true) {
                        if (stage2 != 0) {
                            Exception caught = failure2;
                            Exception copy = caught;
                            keyBytes[8] = 0;
                            keyBytes[9] = 0;
                            keyBytes[10] = 0;
                            keyBytes[11] = 0;
                            break keyFailed;
                        }
                        try {
                            stage2 = 1;
                            long longValue = ((java.lang.Long) ReflectionBridge.invokeStatic(370396850, null))
                                    .longValue();
                            // By operator precedence, the right-hand term is ((limit - y) >> 63) &
                            // 1 with limit = Long.MAX_VALUE. It is 1 exactly when y is negative,
                            // because Long.MAX_VALUE - y then wraps to a negative value (y = -1
                            // gives Long.MIN_VALUE); it is 0 for any y ≥ 0. So the term flips at
                            // most the lowest bit of the first call's result.
                            long bit = (((java.lang.Long) ReflectionBridge.invokeStatic(-1197027657, new Object[]{java.lang.Long.valueOf(longValue)}))
                                    .longValue() ^ (limit -
                                    ((java.lang.Long) ReflectionBridge.invokeStatic(-1099706700, null))
                                            .longValue() >> 63 & 1L));
                            byte[] derived = (byte[]) (byte[]) ReflectionBridge
                                    .invokeStatic(-743849151, new Object[]{java.lang.Long.valueOf(bit)});
                            // The argument array is filled from its last slot back. The call
                            // receives, in order, derived, 0, keyBytes, 0 and 8.
                            Object[] args = new Object[5];
                            args[4] = java.lang.Integer.valueOf(8);
                            args[3] = java.lang.Integer.valueOf(0);
                            args[2] = keyBytes;
                            args[1] = java.lang.Integer.valueOf(0);
                            args[0] = derived;
                            ReflectionBridge.invokeStatic(1598341950, args);
                            keyBytes[16] = 103;
                            break;
                        } catch (Exception caught) {
                            failure2 = caught;
                        }
                    }
                } catch (Throwable thrown) {
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                    throw (Throwable) thrown;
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
        // keyRounds is the key length in words (4) and totalWords is the round count (10).
        // Together they give (10 + 1) * 4 = 44 schedule words: four for the initial XOR and four
        // for each round.
        int keyRounds = 4;
        int totalWords = keyRounds + 6;
        int[] expandedKey = new int[(totalWords + 1) * 4];
        int stage3 = 0;
        Exception failure3 = null;
        // Any Exception while preparing or expanding is recorded in failure3. The outer loop then
        // exits on its next pass because stage3 is already nonzero, so the expansion is not
        // retried.
        expandLoop:
        while (true) {
            if (stage3 != 0) {
                Exception caught = failure3;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                stage3++;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception caught) {
                failure3 = caught;
                continue;
            }
            wordLoop:
            while (true) {
                // Each pass of wordLoop resets phase to 0 and copies one key word. The break after
                // the copy leaves only the inner loop, so wordLoop comes round again. Once
                // byteIndex reaches 16, no word is copied and control falls through to the
                // expansion, which ends wordLoop.
                int phase = 0;
                Exception failure4 = null;
                try {
                    while (true) {
                        if (phase == 0) {
                            try {
                                phase = 2;
                                if (byteIndex < 16) {
                                    // The index parses as ((wordIndex >> 2) * 4 + wordIndex) & 3.
                                    // For wordIndex 0-3 this is wordIndex itself, so the four key
                                    // words land in slots 0-3. Bytes are read little-endian: key
                                    // bytes 01 02 03 04 give 0x04030201.
                                    expandedKey[(wordIndex >> 2) * 4 + wordIndex & 3] = (int) (
                                            (keyBytes[byteIndex] & 255) | ((keyBytes[byteIndex + 1] & 255) << 8) |
                                                    ((keyBytes[byteIndex + 2] & 255) << 16) |
                                                    (keyBytes[byteIndex + 3] << 24));
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception caught) {
                                failure4 = caught;
                                continue;
                            }
                        } else {
                            Exception caught2 = failure4;
                        }
                        // Shift binds more loosely than +, so this is (10 + 1) << 2 = 44, and the
                        // loop fills words 4 to 43.
                        int limitWords = totalWords + 1 << 2;
                        for (int w = keyRounds; w < limitWords; w++) {
                            // (w >> 2) * 4 + (w & 3) equals w for any w ≥ 0, so the schedule is a
                            // flat array indexed by word number.
                            int temp = expandedKey[(w - 1 >> 2) * 4 + (w - 1 & 3)];
                            // Every fourth word (w = 4, 8 … 40) passes through two bridge calls,
                            // the second of which is given the S-box. The result is XORed with
                            // roundConstants[w / 4 - 1], so w = 4 uses 1 and w = 40 uses 0x36.
                            if (w % keyRounds == 0) {
                                Object[] args = new Object[2];
                                args[1] = java.lang.Integer.valueOf(8);
                                args[0] = java.lang.Integer.valueOf(temp);
                                int intValue = ((java.lang.Integer) ReflectionBridge.invokeStatic(927712051, args)).intValue();
                                Object[] args1 = new Object[2];
                                args1[1] = java.lang.Integer.valueOf(intValue);
                                args1[0] = sbox;
                                temp = ((java.lang.Integer) ReflectionBridge.invokeStatic(963953472, args1)).intValue();
                                temp ^= roundConstants[w / keyRounds - 1];
                            } else if (keyRounds > 6 && w % keyRounds == 4) {
                                Object[] args = new Object[2];
                                args[1] = java.lang.Integer.valueOf(temp);
                                args[0] = sbox;
                                temp = ((java.lang.Integer) ReflectionBridge.invokeStatic(963953472, args)).intValue();
                            }
                            // Each new word is the word four places earlier XORed with temp.
                            expandedKey[(w >> 2) * 4 + (w & 3)] = ((int) (
                                    expandedKey[(w - keyRounds >> 2) * 4 + (w - keyRounds & 3)] ^ temp));
                        }
                        break wordLoop;
                    }
                } catch (Exception caught) {
                    failure3 = caught;
                    continue expandLoop;
                }
            }
            break;
        }
        // The keystream's starting state is four zero words. encrypt copies them into locals and
        // never writes them back.
        int[] keyWords = new int[4];
        keyWords[0] = 0;
        keyWords[1] = 0;
        keyWords[2] = 0;
        keyWords[3] = 0;
        // The slot order is the contract with encrypt: slot 0 is the S-box, slots 1-4 are the
        // round tables, slot 5 is the key schedule and slot 6 is the starting state.
        Object[] tableArgs = new Object[7];
        tableArgs[0] = sbox;
        tableArgs[1] = encTable0;
        tableArgs[2] = encTable1;
        tableArgs[3] = encTable2;
        tableArgs[4] = encTable3;
        tableArgs[5] = expandedKey;
        tableArgs[6] = keyWords;
        ReflectionBridge.setStaticField(269665085, tableArgs);
    }

    // XORs the characters with a keystream made of encrypted blocks, eight characters per block.
    static final String encrypt(Object data)
    {
        int spare = 0;
        int spare2 = 0;
        // The tables are built lazily on first use. When the stored array is null, a bridge call
        // runs first, and the reads below index the array without another null check.
        if (((Object[]) ReflectionBridge.getStaticField(269665085)) == null) {
            ReflectionBridge.invokeStatic(459850554, null);
        }
        // The state is copied into locals, so it changes only within one call, and every call
        // starts again from the same stored words.
        int[] keyWords = (int[]) (int[]) ((Object[]) ReflectionBridge.getStaticField(269665085))[6];
        int s0 = keyWords[0];
        int s1 = keyWords[1];
        int s2 = keyWords[2];
        int s3 = keyWords[3];
        int[] roundKeys = (int[]) (int[]) ((Object[]) ReflectionBridge.getStaticField(269665085))[5];
        int[] encTable0 = (int[]) (int[]) ((Object[]) ReflectionBridge.getStaticField(269665085))[1];
        int[] encTable1 = (int[]) (int[]) ((Object[]) ReflectionBridge.getStaticField(269665085))[2];
        int[] encTable2 = (int[]) (int[]) ((Object[]) ReflectionBridge.getStaticField(269665085))[3];
        int[] encTable3 = (int[]) (int[]) ((Object[]) ReflectionBridge.getStaticField(269665085))[4];
        byte[] sbox = (byte[]) (byte[]) ((Object[]) ReflectionBridge.getStaticField(269665085))[0];
        // The characters come from a bridge call on data and are XORed in place. The returned
        // string is built from this same array.
        char[] chars = (char[]) (char[]) ReflectionBridge.invokeVirtual(data, -100285633, null);
        int stage = 0;
        Exception failure = null;
        while (true) {
            if (stage == 0) {
                try {
                    stage += 2;
                    int length = chars.length;
                    int index = 0;
                    // With length 0 the loop never runs, no block is encrypted, and the string is
                    // built from the empty array.
                    while (index < length) {
                        // Every eighth character, the state is replaced by its own encryption, so
                        // each 128-bit block covers eight 16-bit characters. At index 0, the
                        // starting state is encrypted before any character is XORed.
                        if (index % 8 == 0) {
                            int zero0 = 0;
                            int zero1 = 0;
                            int zero2 = 0;
                            int zero3 = 0;
                            int c0 = s0 ^ roundKeys[0];
                            int c1 = s1 ^ roundKeys[1];
                            int c2 = s2 ^ roundKeys[2];
                            int c3 = s3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass performs two full rounds, using schedule words round to
                            // round+3 and round+4 to round+7. round takes the values 4, 12, 20 and
                            // 28, so the loop runs eight rounds on words 4-35 and exits with round
                            // = 36.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                // Taking byte 0 from c0, byte 1 from c1, byte 2 from c2 and byte 3
                                // from c3 performs ShiftRows. The table chosen by byte position
                                // applies SubBytes and MixColumns in one lookup. >>> 24 needs no
                                // mask because it already yields a value from 0 to 255.
                                int u0 = ((int) (encTable0[c0 & 255] ^ encTable1[(c1 >> 8) & 255] ^
                                        encTable2[(c2 >> 16) & 255] ^ encTable3[c3 >>> 24] ^ roundKeys[round]));
                                int u1 = ((int) (encTable0[c1 & 255] ^ encTable1[(c2 >> 8) & 255] ^
                                        encTable2[(c3 >> 16) & 255] ^ encTable3[c0 >>> 24] ^ roundKeys[round + 1]));
                                int u2 = ((int) (encTable0[c2 & 255] ^ encTable1[(c3 >> 8) & 255] ^
                                        encTable2[(c0 >> 16) & 255] ^ encTable3[c1 >>> 24] ^ roundKeys[round + 2]));
                                int u3 = ((int) (encTable0[c3 & 255] ^ encTable1[(c0 >> 8) & 255] ^
                                        encTable2[(c1 >> 16) & 255] ^ encTable3[c2 >>> 24] ^ roundKeys[round + 3]));
                                nextRound = round + 4;
                                c0 = ((int) (encTable0[u0 & 255] ^ encTable1[(u1 >> 8) & 255] ^
                                        encTable2[(u2 >> 16) & 255] ^ encTable3[u3 >>> 24] ^ roundKeys[nextRound]));
                                c1 = ((int) (encTable0[u1 & 255] ^ encTable1[(u2 >> 8) & 255] ^
                                        encTable2[(u3 >> 16) & 255] ^ encTable3[u0 >>> 24] ^ roundKeys[nextRound + 1]));
                                c2 = ((int) (encTable0[u2 & 255] ^ encTable1[(u3 >> 8) & 255] ^
                                        encTable2[(u0 >> 16) & 255] ^ encTable3[u1 >>> 24] ^ roundKeys[nextRound + 2]));
                                c3 = ((int) (encTable0[u3 & 255] ^ encTable1[(u0 >> 8) & 255] ^
                                        encTable2[(u1 >> 16) & 255] ^ encTable3[u2 >>> 24] ^ roundKeys[nextRound + 3]));
                            }
                            // The ninth round uses schedule words 36-39.
                            int u0 = ((int) (encTable0[c0 & 255] ^ encTable1[(c1 >> 8) & 255] ^
                                    encTable2[(c2 >> 16) & 255] ^ encTable3[c3 >>> 24] ^ roundKeys[round]));
                            int u1 = ((int) (encTable0[c1 & 255] ^ encTable1[(c2 >> 8) & 255] ^
                                    encTable2[(c3 >> 16) & 255] ^ encTable3[c0 >>> 24] ^ roundKeys[round + 1]));
                            int u2 = ((int) (encTable0[c2 & 255] ^ encTable1[(c3 >> 8) & 255] ^
                                    encTable2[(c0 >> 16) & 255] ^ encTable3[c1 >>> 24] ^ roundKeys[round + 2]));
                            int u3 = ((int) (encTable0[c3 & 255] ^ encTable1[(c0 >> 8) & 255] ^
                                    encTable2[(c1 >> 16) & 255] ^ encTable3[c2 >>> 24] ^ roundKeys[round + 3]));
                            // The last round has no MixColumns, so it uses the plain S-box with
                            // words 40-43, for ten rounds in all. sbox[...] << 24 needs no & 255
                            // because the shift drops the sign-extended bits.
                            int tail = round + 4;
                            s0 = ((int) ((sbox[u0 & 255] & 255) ^ ((sbox[(u1 >> 8) & 255] & 255) << 8) ^
                                    ((sbox[(u2 >> 16) & 255] & 255) << 16) ^ (sbox[u3 >>> 24] << 24) ^
                                    roundKeys[tail + 0]));
                            s1 = ((int) ((sbox[u1 & 255] & 255) ^ ((sbox[(u2 >> 8) & 255] & 255) << 8) ^
                                    ((sbox[(u3 >> 16) & 255] & 255) << 16) ^ (sbox[u0 >>> 24] << 24) ^
                                    roundKeys[tail + 1]));
                            s2 = ((int) ((sbox[u2 & 255] & 255) ^ ((sbox[(u3 >> 8) & 255] & 255) << 8) ^
                                    ((sbox[(u0 >> 16) & 255] & 255) << 16) ^ (sbox[u1 >>> 24] << 24) ^
                                    roundKeys[tail + 2]));
                            s3 = ((int) ((sbox[u3 & 255] & 255) ^ ((sbox[(u0 >> 8) & 255] & 255) << 8) ^
                                    ((sbox[(u1 >> 16) & 255] & 255) << 16) ^ (sbox[u2 >>> 24] << 24) ^
                                    roundKeys[tail + 3]));
                        }
                        // An Exception while XORing one character is dropped. The loop takes the
                        // else branch, still advances index, and leaves that character unchanged.
                        int switchState = 0;
                        Exception switchFailure = null;
                        while (true) {
                            if (switchState == 0) {
                                try {
                                    switchState = 2;
                                    // Even positions take the high 16 bits of a state word and odd
                                    // positions the low 16, walking from s0 to s3. Position 5, for
                                    // example, uses the low half of s2. The cast to char keeps
                                    // only 16 bits.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = ((char) (s0 >> 16 ^ chars[index]));
                                            break;
                                        case 1:
                                            chars[index] = ((char) (s0 ^ chars[index]));
                                            break;
                                        case 2:
                                            chars[index] = ((char) (s1 >> 16 ^ chars[index]));
                                            break;
                                        case 3:
                                            chars[index] = ((char) (s1 ^ chars[index]));
                                            break;
                                        case 4:
                                            chars[index] = ((char) (s2 >> 16 ^ chars[index]));
                                            break;
                                        case 5:
                                            chars[index] = ((char) (s2 ^ chars[index]));
                                            break;
                                        case 6:
                                            chars[index] = ((char) (s3 >> 16 ^ chars[index]));
                                            break;
                                        case 7:
                                            chars[index] = ((char) (s3 ^ chars[index]));
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception caught) {
                                    switchFailure = caught;
                                    continue;
                                }
                            } else {
                                Exception caught2 = switchFailure;
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception caught) {
                    failure = caught;
                    continue;
                }
            } else {
                Exception caught = failure;
            }
            return (String) (String) ReflectionBridge
                    .newInstance(266060604, new Object[]{chars});
        }
    }
}
