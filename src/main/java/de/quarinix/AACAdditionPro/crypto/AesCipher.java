/*
 * Builds AES-128 lookup tables and a round-key schedule once, then uses them to XOR a char
 * sequence with a keystream and return the result. initTables computes the S-box, four rotated
 * T-tables, round constants and 44 round-key words. It publishes them, together with a fixed
 * 128-bit starting block, as one seven-slot array through CallDispatcher.setField. decryptString
 * reads that array back by the same key, making a dispatcher call first when the slot is still
 * null. It then encrypts the block over and over, each 16-byte output covering eight chars.
 */
package de.quarinix.AACAdditionPro.crypto;

public class AesCipher
{
    private static Object[] state;

    /**
     * Rotates value right by distance bits. value >>> distance gives the low part, and value <<
     * -distance gives the wrapped bits, because Java masks int shift counts to five bits, so -8
     * acts as 24. For example 0x12345678 rotated by 8 gives 0x78123456. The first branch is the
     * one that runs, since its condition is the constant 0 == 0.
     */
    private static final int rotateRight(final int value, final int distance)
    {
        int filler = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0)
        {
            int flag = 3;
            result = value >>> distance | value << -distance;
        }
        else
        {
            Object empty = null;
            int flag = 0;
            if (flag == 0)
            {
                flag++;
                result = original + mixed;
            }
            else
            {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Passes each of the four bytes of word through table and packs the results little-endian,
     * with byte 0 in the low bits. The top byte needs no mask because << 24 drops the
     * sign-extension bits. table[10] is read before anything else. If the packing throws, the loop
     * comes round with attempted set and returns table[word & 0x7f] >> 8. If that throws as well,
     * it returns the earlier table[10] << 16.
     */
    private static final int readWord(final byte[] table, final int word)
    {
        int filler = 0;
        int result = table[10] << 16;
        int attempted = 0;
        Throwable failure = null;
        while (true)
        {
            if (attempted != 0)
            {
                Throwable previous = failure;
                int retried = 0;
                Throwable retryFailure = null;
                while (retried == 0)
                {
                    try
                    {
                        retried = 2;
                        return table[word & 0x7f] >> 8;
                    }
                    catch (Throwable error)
                    {
                        retryFailure = error;
                    }
                }
                Throwable lastFailure = retryFailure;
                return result;
            }
            try
            {
                attempted = 3;
                result = table[word & 0xff] & 0xff | (table[word >> 8 & 0xff] & 0xff) << 8 | (table[word >> 16 & 0xff] & 0xff) << 16
                        | table[word >> 24 & 0xff] << 24;
                return result;
            }
            catch (Throwable error)
            {
                failure = error;
            }
        }
    }

    /**
     * Splits value into eight bytes, most significant first; for example 0x0102030405060708L
     * becomes {1, 2, 3, 4, 5, 6, 7, 8}.
     */
    private static final byte[] toBytes(final long value)
    {
        return new byte[] { (byte) (value >> 56 & 0xFFL), (byte) (value >> 48 & 0xFFL), (byte) (value >> 40 & 0xFFL), (byte) (value >> 32 & 0xFFL), (byte) (value >> 24 & 0xFFL), (byte) (value >> 16 & 0xFFL), (byte) (value >> 8 & 0xFFL), (byte) (value & 0xFFL) };
    }

    /**
     * The result never depends on value. original equals value, so the division throws
     * ArithmeticException, the catch loops back, and the second pass adds the second constant to
     * the first, returning 907427539809465834.
     */
    private static final long mixLong(final long value)
    {
        int filler = 0;
        long original = value;
        long result = 2620252060359063127L;
        long mixed = result + original >> 24;
        int attempted = 0;
        Exception failure = null;
        while (true)
        {
            if (attempted != 0)
            {
                Exception previous = failure;
                int flag = 0;
                if (flag == 0)
                {
                    flag += 3;
                    result += -1712824520549597293L;
                }
                else
                {
                    Object empty = null;
                }
                return result;
            }
            try
            {
                attempted++;
                // divides by zero, so the catch branch runs
                long quotient = value / (value - original);
            }
            catch (Exception error)
            {
                failure = error;
                continue;
            }
            return result;
        }
    }

    private static final long seedValue()
    {
        return -4105677900929533478L;
    }

    /**
     * Computes every table in locals and publishes them only in the last statement, so an
     * exception before setField leaves the shared slot as it was. Key bytes 8 to 15 always end up
     * zero. Bytes 0 to 7 hold whatever the dispatcher chain below writes. The expansion then
     * assumes a 16-byte key.
     */
    private static final void initTables() throws Throwable
    {
        int filler = 0;
        int spare = 0;
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        // Fills powers[i] with 3 to the power i in the AES field. power << 1 doubles, XOR with
        // power adds the original, and (power >>> 7) * 283 reduces modulo 0x11B when bit 7 was
        // set. Trace: 1, 3, 5, 15, 17 and so on. 3 generates all 255 nonzero elements, so
        // powers[0..254] covers each of them once.
        for (int i = 0; i < 256; i++)
        {
            powers[i] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to 0x63, which is the
        // affine transform of zero.
        sBox[0] = 99;
        int attempted = 0;
        Exception failure = null;
        while (true)
        {
            if (attempted != 0)
            {
                Exception previous = failure;
                break;
            }
            try
            {
                attempted = 1;
                // Since 3 to the 255 is 1, powers[255 - i] is the inverse of powers[i], so each
                // nonzero element gets the affine transform of its inverse. Doubling the byte into
                // spread makes the right shifts by 4 to 7 act as 8-bit rotations once the cast to
                // byte keeps the low bits.
                for (int i = 0; i < 255; i++)
                {
                    int inverse = powers[255 - i];
                    int spread = inverse | inverse << 8;
                    sBox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                // For each S-box output s, the column holds 2·s in the low byte, then s, s, and
                // 3·s in the top byte, matching the little-endian word layout of key and state.
                // table1 to table3 are that column rotated left by 8, 16 and 24 bits; a negative
                // unsigned shift count wraps to 32 minus it. A full round therefore costs one
                // lookup per state byte.
                for (int i = 0; i < 256; i++)
                {
                    int substituted = sBox[i] & 0xff;
                    int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                    int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
                    table0[i] = column;
                    table1[i] = column << 8 | column >>> -8;
                    table2[i] = column << 16 | column >>> -16;
                    table3[i] = column << 24 | column >>> -24;
                }
                // Round constants start at 1 and are doubled in the field: 1, 2, 4 up to 0x80,
                // then 0x1B and 0x36. The 128-bit expansion reads only the first ten, at index i /
                // 4 - 1 for i = 4, 8, up to 40.
                int roundConstant = 1;
                for (int i = 0; i < 30; i++)
                {
                    roundConstants[i] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            }
            catch (Exception error)
            {
                failure = error;
                continue;
            }
            break;
        }
        // The first attempt runs the dispatcher chain and then fails on key[16], so the retry pass
        // zeroes bytes 8 to 11 and leaves through keyFallback, whose trailing block zeroes 12 to
        // 15. A dispatcher Exception takes the same route. A non-Exception Throwable is rethrown
        // after bytes 12 to 15 are zeroed.
        byte[] key = new byte[16];
        int keyAttempted = 0;
        Exception keyFailure = null;
        keyReady:
        {
            keyFallback:
            {
                try
                {
                    while (true)
                    {
                        if (keyAttempted != 0)
                        {
                            Exception previous = keyFailure;
                            Exception previousCopy = previous;
                            key[8] = 0;
                            key[9] = 0;
                            key[10] = 0;
                            key[11] = 0;
                            break keyFallback;
                        }
                        try
                        {
                            keyAttempted = 1;
                            long seed = (Long) CallDispatcher.invokeStatic(-100818482, null);
                            // The right-hand term is 1 exactly when the third call returns a
                            // negative long, because Long.MAX_VALUE minus a negative number
                            // overflows to a negative value. By precedence that single bit, not
                            // the whole difference, is XORed into the second call's result.
                            long mixed = (Long) CallDispatcher.invokeStatic(206676431, new Object[]{seed})
                                    ^ limit - (Long) CallDispatcher.invokeStatic(-474504728, null) >> 63 & 1L;
                            byte[] seedBytes = (byte[]) CallDispatcher.invokeStatic(969056737, new Object[]{mixed});
                            // Arguments are placed in the order seedBytes, 0, key, 0, 8 for the
                            // dispatcher call that follows; slot 4 is boxed as Integer.
                            Object[] copyArguments = new Object[5];
                            copyArguments[4] = 8;
                            copyArguments[3] = 0;
                            copyArguments[2] = key;
                            copyArguments[1] = 0;
                            copyArguments[0] = seedBytes;
                            CallDispatcher.invokeStatic(-1849581086, copyArguments);
                            // index 16 is out of bounds, so the catch branch runs
                            key[16] = 0;
                            break;
                        }
                        catch (Exception error)
                        {
                            keyFailure = error;
                        }
                    }
                }
                catch (Throwable error)
                {
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                    throw (Throwable) error;
                }
                key[12] = 0;
                key[13] = 0;
                key[14] = 0;
                key[15] = 0;
                break keyReady;
            }
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // With 4 key words there are 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandAttempted = 0;
        Exception expandFailure = null;
        expand:
        while (true)
        {
            if (expandAttempted != 0)
            {
                Exception previous = expandFailure;
                break;
            }
            int wordIndex;
            int byteIndex;
            try
            {
                expandAttempted++;
                wordIndex = 0;
                byteIndex = 0;
            }
            catch (Exception error)
            {
                expandFailure = error;
                continue;
            }
            copy:
            while (true)
            {
                int step = 0;
                Exception stepFailure = null;
                try
                {
                    while (true)
                    {
                        if (step == 0)
                        {
                            try
                            {
                                step = 2;
                                if (byteIndex < 16)
                                {
                                    // Loads key bytes little-endian, four per word. By precedence
                                    // the index is ((wordIndex >> 2) * 4 + wordIndex) & 3, which
                                    // equals wordIndex for 0 to 3, the only values reached while
                                    // byteIndex < 16.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    // This break leaves only the innermost loop, so the copy loop
                                    // starts over with step reset to 0 for the next word. After
                                    // the fourth word byteIndex is 16, the if fails and control
                                    // falls through to the expansion.
                                    break;
                                }
                            }
                            catch (Exception error)
                            {
                                stepFailure = error;
                                continue;
                            }
                        }
                        else
                        {
                            Exception previousStep = stepFailure;
                        }
                        int total = rounds + 1 << 2;
                        // Word i is word i - 4 XOR temp, and (i >> 2) * 4 + (i & 3) is just i. At
                        // each multiple of 4, temp is the previous word after the dispatcher calls
                        // given (temp, 8) and then (sBox, rotated), XORed with roundConstants[i /
                        // 4 - 1].
                        for (int i = keyWords; i < total; i++)
                        {
                            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                            if (i % keyWords == 0)
                            {
                                Object[] rotateArguments = new Object[2];
                                rotateArguments[1] = 8;
                                rotateArguments[0] = temp;
                                int rotated = (Integer) CallDispatcher.invokeStatic(-2107268637, rotateArguments);
                                Object[] substituteArguments = new Object[2];
                                substituteArguments[1] = rotated;
                                substituteArguments[0] = sBox;
                                temp = ((Integer) CallDispatcher.invokeStatic(109486572, substituteArguments)).intValue() ^ roundConstants[i / keyWords - 1];
                            }
                            else if (keyWords > 6 && i % keyWords == 4)
                            {
                                Object[] substituteArguments = new Object[2];
                                substituteArguments[1] = temp;
                                substituteArguments[0] = sBox;
                                temp = (Integer) CallDispatcher.invokeStatic(109486572, substituteArguments);
                            }
                            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
                        }
                        break copy;
                    }
                }
                catch (Exception error)
                {
                    expandFailure = error;
                    continue expand;
                }
            }
            break;
        }
        // The starting block is fixed. decryptString copies it into locals and never writes it
        // back, so every call begins from the same keystream.
        int[] counter = new int[4];
        counter[0] = 466744874;
        counter[1] = -2036914520;
        counter[2] = -2037643009;
        counter[3] = 1230923920;
        // decryptString reads these slots by position: 0 is the S-box, 1 to 4 the T-tables, 5 the
        // round keys and 6 the starting block.
        Object[] tables = new Object[7];
        tables[0] = sBox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = counter;
        CallDispatcher.setField(862888421, tables);
    }

    /**
     * Each char is XORed with 16 bits of keystream, and a dispatcher newInstance call builds the
     * returned String from the modified array. The keystream is AES-128 applied repeatedly to the
     * block, each output becoming the next input. Decoding char n therefore needs every block
     * before it. An empty array skips the loop and goes straight to construction.
     */
    static final String decryptString(final Object encrypted)
    {
        int filler = 0;
        int spare = 0;
        if ((Object[]) CallDispatcher.getField(862888421) == null)
        {
            CallDispatcher.invokeStatic(1463591398, null);
        }
        int[] counter = (int[]) ((Object[]) CallDispatcher.getField(862888421))[6];
        int block0 = counter[0];
        int block1 = counter[1];
        int block2 = counter[2];
        int block3 = counter[3];
        int[] roundKeys = (int[]) ((Object[]) CallDispatcher.getField(862888421))[5];
        int[] table0 = (int[]) ((Object[]) CallDispatcher.getField(862888421))[1];
        int[] table1 = (int[]) ((Object[]) CallDispatcher.getField(862888421))[2];
        int[] table2 = (int[]) ((Object[]) CallDispatcher.getField(862888421))[3];
        int[] table3 = (int[]) ((Object[]) CallDispatcher.getField(862888421))[4];
        byte[] sBox = (byte[]) ((Object[]) CallDispatcher.getField(862888421))[0];
        // The loop below overwrites this array's entries in place, and the returned value is built
        // from the same array.
        char[] chars = (char[]) CallDispatcher.invokeVirtual(encrypted, -760110617, null);
        int attempted = 0;
        Exception failure = null;
        while (true)
        {
            if (attempted == 0)
            {
                try
                {
                    attempted += 2;
                    int length = chars.length;
                    int index = 0;
                    while (index < length)
                    {
                        // every 8 chars the 128-bit block is encrypted again to produce the next keystream
                        if (index % 8 == 0)
                        {
                            int pad0 = 0;
                            int pad1 = 0;
                            int pad2 = 0;
                            int pad3 = 0;
                            // Initial AddRoundKey with words 0 to 3.
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each pass does two full rounds, one into t and one back into s,
                            // using round keys round to round + 7. With round = 4, 12, 20, 28 that
                            // makes eight rounds, and the loop exits with round = 36. Word j takes
                            // byte k from word (j + k) mod 4, which folds ShiftRows into the
                            // indexing.
                            for (round = 4; round < 36; round = next + 4)
                            {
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
                            // Ninth full round with keys 36 to 39.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            // The last round has no MixColumns, so it uses plain S-box bytes and
                            // keys 40 to 43. The top byte needs no & 0xff because << 24 drops the
                            // sign bits. The results replace block0 to block3 and feed the next
                            // block.
                            int last = round + 4;
                            block0 = sBox[t0 & 0xff] & 0xff ^ (sBox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                            block1 = sBox[t1 & 0xff] & 0xff ^ (sBox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                            block2 = sBox[t2 & 0xff] & 0xff ^ (sBox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                            block3 = sBox[t3 & 0xff] & 0xff ^ (sBox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int step = 0;
                        Exception stepFailure = null;
                        while (true)
                        {
                            if (step == 0)
                            {
                                try
                                {
                                    step = 2;
                                    // Even positions take the high 16 bits and odd positions the
                                    // low 16 bits of word (index / 2) mod 4; the (char) cast keeps
                                    // 16 bits. For example, index 5 uses the low half of block2.
                                    // Index 8 first triggers a new block and then uses the high
                                    // half of block0.
                                    switch (index % 8)
                                    {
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
                                }
                                catch (Exception error)
                                {
                                    stepFailure = error;
                                    continue;
                                }
                            }
                            else
                            {
                                Exception previousStep = stepFailure;
                            }
                            index++;
                            break;
                        }
                    }
                }
                catch (Exception error)
                {
                    failure = error;
                    continue;
                }
            }
            else
            {
                Exception previous = failure;
            }
            return (String) CallDispatcher.newInstance(-2012241056, new Object[]{chars});
        }
    }
}
