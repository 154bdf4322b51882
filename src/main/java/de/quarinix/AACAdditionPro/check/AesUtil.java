/*
 * Builds AES-128 lookup tables and an expanded key, and uses them to turn a character sequence
 * into a String by XOR with an AES keystream. expandKey computes the S-box, four T-tables and 44
 * round-key words and publishes all of them through a single ReflectionHelper.setStaticField call.
 * decrypt checks that static slot, invokes a static method through ReflectionHelper when it is
 * null, and reads each array back by its index. Each 128-bit cipher output is the input for the
 * next block, so the characters are processed strictly in order from the first one.
 */
package de.quarinix.AACAdditionPro.check;

public class AesUtil
{
    // Holds the S-box, the T-tables, the round keys and the initial block
    private static Object[] tables;

    private static final int rotateRight(int n, int s)
    {
        if (0 == 0) {
            // A negative shift count uses only its low five bits, so n << -s shifts left by 32 - s
            // and the OR rotates n right by s; for n = 0x12345678 and s = 8 the result is
            // 0x78123456.
            return n >>> s | n << -s;
        } else {
            int i = 0;
            if (i == 0) {
                i += 1;
                return n+((n+s) >> 24);
            }
            return s;
        }
    }

    // Substitutes every byte of the word i through the table k
    private static final int loadWord(final byte[] k, final int i)
    {
        int fallback = k[10] << 16;
        int m0 = 0;
        try {
            // The & 255 strips the sign extension of each looked-up byte so it fills only its own
            // eight bits; the top byte of i selects the top byte of the result, and so on down to
            // the low byte.
            m0 += (k[i >> 24 & 255] & 255) << 24;
            m0 += (k[i >> 16 & 255] & 255) << 16;
            m0 += (k[i >> 8 & 255] & 255) << 8;
            return m0+(k[i & 255] & 255);
        } catch (Throwable t) {
            try {
                return k[i & 127] >> 8;
            } catch (Throwable t2) {
                return fallback;
            }
        }
    }

    private static final byte[] toBytes(final long l)
    {
        // Big-endian: the most significant byte comes first, so 0x0102030405060708L gives {1, 2,
        // 3, 4, 5, 6, 7, 8}.
        return new byte[] {
                (byte) (l >> 56 & 0xFF),
                (byte) (l >> 48 & 0xFF),
                (byte) (l >> 40 & 0xFF),
                (byte) (l >> 32 & 0xFF),
                (byte) (l >> 24 & 0xFF),
                (byte) (l >> 16 & 0xFF),
                (byte) (l >> 8 & 0xFF),
                (byte) (l & 0xFF)
        };
    }

    private static final long mixLong(long l) {
        long copy = l;
        long result = 1760687350611506260L;
        try {
            // copy equals l, so the divisor is always zero and the division throws
            // ArithmeticException; the result therefore always includes the second addend and
            // never depends on l.
            long quotient = l / (l - copy);
        } catch (Exception e) {
            result += 326389084035173035L;
        }
        return result;
    }

    private static final long getSeed()
    {
        return -6395817129290331139L;
    }

    /**
     * Fills local tables, expands a 16-byte key into round keys, and hands over all seven arrays
     * only after every one of them is complete.
     */
    private static final void expandKey() throws Throwable {
        int[] expTable = new int[256];
        byte[] sBox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        long max = Long.MAX_VALUE;

        // Powers of 0x03 in GF(2^8)
        int j = 1;
        for (int i = 0; i < 256; i++) {
            expTable[i] = j;
            // This is j ^ 2j: (j >>> 7) * 283 is 0x11B when bit 7 is set, which clears bit 8 and
            // keeps j in 0..255; for example, j = 0x80 gives 0x80 ^ 0x100 ^ 0x11B = 0x9B.
            j ^= j << 1 ^ (j >>> 7) * 283;
        }

        //Rijndael S-box
        sBox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // expTable[255 - i] is the multiplicative inverse of expTable[i], because 3^i times
            // 3^(255 - i) is 3^255 = 1; zero has no inverse and is covered by sBox[0] above.
            int inverse = expTable[255 - i];
            // Doubling the byte into 16 bits makes the right shifts by 4, 5, 6 and 7 act as 8-bit
            // left rotations by 4, 3, 2 and 1, and the byte cast keeps only the low eight bits.
            int s = inverse | inverse << 8;
            sBox[expTable[i]] = (byte) (s ^ (s >> 4 ^ s >> 5 ^ s >> 6 ^ s >> 7) ^ 0x63);
        }

        // T-tables
        for (int i = 0; i < 256; i++) {
            int x = sBox[i] & 0xff;
            // s is 2x in GF(2^8) and x ^ s is 3x, so t holds the column (2x, x, x, 3x) from the
            // low byte up.
            int s = x << 1 ^ (x >>> 7) * 283;
            int t = ((x ^ s) << 24 ^ x << 16 ^ x << 8 ^ s) & ~0;
            t0[i] = t;
            // t1 to t3 are t rotated left by 8, 16 and 24 bits (t >>> -8 is t >>> 24), so one
            // lookup per state byte serves each column position.
            t1[i] = t << 8 | t >>> -8;
            t2[i] = t << 16 | t >>> -16;
            t3[i] = t << 24 | t >>> -24;
        }

        // Round constants
        j = 1;
        // Successive powers of 2 in GF(2^8); key expansion with keyLength 4 reads only rcon[0] to
        // rcon[9].
        for (int i = 0; i < 30; i++) {
            rcon[i] = j;
            j = j << 1 ^ (j >>> 7) * 283;
        }

        // Only bytes 0 to 7 can come from the reflective calls; whenever the method continues past
        // this block, bytes 8 to 15 have been zeroed by the catch and finally blocks.
        byte[] keyBytes = new byte[16];
        try {
            long seed = (Long) ReflectionHelper.invokeStatic(-612474175, null);
            // By precedence, this is the first result ^ (((max - third) >> 63) & 1), so only the
            // sign bit of max - third, as 0 or 1, changes the value.
            long mixed = (Long) ReflectionHelper.invokeStatic(100229824, new Object[] {seed})
                    ^ max - (Long) ReflectionHelper.invokeStatic(1701733059, null) >> 63 & 1L;
            byte[] bytes = (byte[]) ReflectionHelper.invokeStatic(-352099646, new Object[] {mixed});
            ReflectionHelper.invokeStatic(-1555144011, new Object[] {bytes, 0, keyBytes, 0, 8});
            // Out of bounds, continues in the catch block
            keyBytes[16] = -3;
        } catch (Exception e) {
            keyBytes[8] = 0;
            keyBytes[9] = 0;
            keyBytes[10] = 0;
            keyBytes[11] = 0;
        } finally {
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }

        // keyLength counts 32-bit words: 4 words give r = 10 rounds and (10 + 1) * 4 = 44
        // round-key words.
        int keyLength = 4;
        int r = keyLength + 6;

        int[] roundKeys = new int[(r + 1) * 4];

        int word = 0;
        for (int i = 0; i < 16; i += 4) {
            // Words are packed little-endian. In (word >> 2) * 4 + word & 3 the & applies last,
            // which still gives word for 0 to 3. The top byte needs no mask because << 24 pushes
            // its sign extension out.
            roundKeys[(word >> 2) * 4 + word & 3] = keyBytes[i] & 0xff | (keyBytes[i + 1] & 0xff) << 8
                    | (keyBytes[i + 2] & 0xff) << 16 | keyBytes[i + 3] << 24;
            word++;
        }
        int total = r + 1 << 2;
        for (int i = keyLength; i < total; i++) {
            // (i >> 2) * 4 + (i & 3) equals i (for example, i = 5 gives 4 + 1), so this reads the
            // previous word w[i - 1].
            int a2 = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % keyLength == 0) {
                // Every fourth word goes through a reflective call with a2 and 8, then one with
                // sBox and that result, and is XORed with rcon[i / 4 - 1]; i = 4 uses rcon[0] = 1,
                // and i = 40 uses rcon[9].
                int rotated = (Integer) ReflectionHelper.invokeStatic(1148019380, new Object[] {a2, 8});
                a2 = ((Integer) ReflectionHelper.invokeStatic(-1968741705, new Object[] {sBox, rotated})).intValue() ^ rcon[i / keyLength - 1];
            } else if (keyLength > 6 && i % keyLength == 4) {
                a2 = (Integer) ReflectionHelper.invokeStatic(-1968741705, new Object[] {sBox, a2});
            }
            // w[i] = w[i - 4] ^ the transformed w[i - 1].
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyLength >> 2) * 4 + (i - keyLength & 3)] ^ a2;
        }

        int[] key = new int[4];
        // These four zero words are the starting state that decrypt encrypts for its first
        // keystream block.
        key[0] = 0;
        key[1] = 0;
        key[2] = 0;
        key[3] = 0;

        // The slot numbers in the trailing comments are the indexes that decrypt reads back, so
        // reordering this array breaks decrypt.
        ReflectionHelper.setStaticField(-1610390858, new Object[] {
                sBox, //0
                t0, //1
                t1, //2
                t2, //3
                t3, //4
                roundKeys, //5
                key});  //6
    }

    static final String decrypt(final Object obj)
    {
        // If the slot is still null after the reflective call, the array reads below throw
        // NullPointerException.
        if ((Object[]) ReflectionHelper.getStaticField(-1610390858) == null) {
            ReflectionHelper.invokeStatic(-1914412343, null);
        }

        int[] key = (int[]) (int[]) ((Object[]) ReflectionHelper.getStaticField(-1610390858))[6];
        // a to d are local copies, so every call restarts the keystream from the stored words, and
        // this method never writes to the shared key array.
        int a = key[0];
        int b = key[1];
        int c = key[2];
        int d = key[3];

        int[] roundKeys = (int[]) (int[]) ((Object[]) ReflectionHelper.getStaticField(-1610390858))[5];  // roundKeys
        int[] t0 = (int[]) (int[]) ((Object[]) ReflectionHelper.getStaticField(-1610390858))[1];  // t0
        int[] t1 = (int[]) (int[]) ((Object[]) ReflectionHelper.getStaticField(-1610390858))[2];  // t1
        int[] t2 = (int[]) (int[]) ((Object[]) ReflectionHelper.getStaticField(-1610390858))[3];  // t2
        int[] t3 = (int[]) (int[]) ((Object[]) ReflectionHelper.getStaticField(-1610390858))[4];  // t3
        byte[] sBox = (byte[]) (byte[]) ((Object[]) ReflectionHelper.getStaticField(-1610390858))[0];  // sBox
        char[] m = (char[]) ReflectionHelper.invokeVirtual(obj, -1487314232, null);

        try {
            for (int x = 0, y = m.length; x < y; x++) {
                // Encrypt the block again every 8 characters to get the next keystream block
                if (x % 8 == 0) {
                    int m0 = 0;
                    int m1 = 0;
                    int m2 = 0;
                    int m3 = 0;

                    // Initial round-key addition with words 0 to 3.
                    a = a ^ roundKeys[0];
                    b = b ^ roundKeys[1];
                    c = c ^ roundKeys[2];
                    d = d ^ roundKeys[3];

                    int e;
                    // Each pass runs two full rounds, with m0 to m3 holding the state between
                    // them; e takes the values 4, 12, 20 and 28, giving rounds 1 to 8, and ends at
                    // 36.
                    for (e = 4; e < 36; e += 8) {
                        // t3 uses >>> 24, so its index stays in 0..255 without a mask; the other
                        // bytes need & 255 because >> copies the sign bit.
                        m0 = t0[a & 255] ^ t1[b >> 8 & 255] ^ t2[c >> 16 & 255] ^ t3[d >>> 24] ^ roundKeys[e];
                        m1 = t0[b & 255] ^ t1[c >> 8 & 255] ^ t2[d >> 16 & 255] ^ t3[a >>> 24] ^ roundKeys[e + 1];
                        m2 = t0[c & 255] ^ t1[d >> 8 & 255] ^ t2[a >> 16 & 255] ^ t3[b >>> 24] ^ roundKeys[e + 2];
                        m3 = t0[d & 255] ^ t1[a >> 8 & 255] ^ t2[b >> 16 & 255] ^ t3[c >>> 24] ^ roundKeys[e + 3];

                        a = t0[m0 & 255] ^ t1[m1 >> 8 & 255] ^ t2[m2 >> 16 & 255] ^ t3[m3 >>> 24] ^ roundKeys[e + 4];
                        b = t0[m1 & 255] ^ t1[m2 >> 8 & 255] ^ t2[m3 >> 16 & 255] ^ t3[m0 >>> 24] ^ roundKeys[e + 5];
                        c = t0[m2 & 255] ^ t1[m3 >> 8 & 255] ^ t2[m0 >> 16 & 255] ^ t3[m1 >>> 24] ^ roundKeys[e + 6];
                        d = t0[m3 & 255] ^ t1[m0 >> 8 & 255] ^ t2[m1 >> 16 & 255] ^ t3[m2 >>> 24] ^ roundKeys[e + 7];
                    }

                    // Round 9 uses round-key words 36 to 39.
                    m0 = t0[a & 255] ^ t1[b >> 8 & 255] ^ t2[c >> 16 & 255] ^ t3[d >>> 24] ^ roundKeys[e];
                    m1 = t0[b & 255] ^ t1[c >> 8 & 255] ^ t2[d >> 16 & 255] ^ t3[a >>> 24] ^ roundKeys[e + 1];
                    m2 = t0[c & 255] ^ t1[d >> 8 & 255] ^ t2[a >> 16 & 255] ^ t3[b >>> 24] ^ roundKeys[e + 2];
                    m3 = t0[d & 255] ^ t1[a >> 8 & 255] ^ t2[b >> 16 & 255] ^ t3[c >>> 24] ^ roundKeys[e + 3];

                    // The final round uses plain S-box bytes instead of T-tables, with words 40 to
                    // 43. The result stays in a to d and becomes the input of the next block.
                    a = (sBox[m0 & 255] & 255) ^ (sBox[m1 >> 8 & 255] & 255) << 8 ^ (sBox[m2 >> 16 & 255] & 255) << 16 ^ sBox[m3 >>> 24] << 24 ^ roundKeys[e + 4];
                    b = (sBox[m1 & 255] & 255) ^ (sBox[m2 >> 8 & 255] & 255) << 8 ^ (sBox[m3 >> 16 & 255] & 255) << 16 ^ sBox[m0 >>> 24] << 24 ^ roundKeys[e + 5];
                    c = (sBox[m2 & 255] & 255) ^ (sBox[m3 >> 8 & 255] & 255) << 8 ^ (sBox[m0 >> 16 & 255] & 255) << 16 ^ sBox[m1 >>> 24] << 24 ^ roundKeys[e + 6];
                    d = (sBox[m3 & 255] & 255) ^ (sBox[m0 >> 8 & 255] & 255) << 8 ^ (sBox[m1 >> 16 & 255] & 255) << 16 ^ sBox[m2 >>> 24] << 24 ^ roundKeys[e + 7];
                }

                // Each state word gives two characters, high 16 bits first, and the char cast
                // keeps the low 16 bits of the XOR; for example, x = 8 starts a new block and uses
                // a again.
                switch (x % 8) {
                    case 0:
                        m[x] = (char) (a >> 16 ^ m[x]);
                        break;
                    case 1:
                        m[x] = (char) (a ^ m[x]);
                        break;
                    case 2:
                        m[x] = (char) (b >> 16 ^ m[x]);
                        break;
                    case 3:
                        m[x] = (char) (b ^ m[x]);
                        break;
                    case 4:
                        m[x] = (char) (c >> 16 ^ m[x]);
                        break;
                    case 5:
                        m[x] = (char) (c ^ m[x]);
                        break;
                    case 6:
                        m[x] = (char) (d >> 16 ^ m[x]);
                        break;
                    case 7:
                        m[x] = (char) (d ^ m[x]);
                        break;
                }
            }
        } catch (Exception ignored) {
            // Keep the characters processed so far
        }
        // m was changed in place, so it holds every character processed before any exception.
        return (String) ReflectionHelper.newInstance(47735499, new Object[] {m});
    }

}
