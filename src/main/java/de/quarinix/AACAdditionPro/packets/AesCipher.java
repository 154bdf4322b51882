/*
 * Builds AES-128 encryption tables and an expanded key, publishes them as one shared seven-element
 * array through ReflectionHelper, and uses them in decryptString to XOR a char array with an AES
 * keystream. initCipherTables derives the S-box from powers of 3 in GF(2^8), the four round tables
 * from the S-box, and the 44-word key schedule from a 16-byte key. decryptString checks the shared
 * array first and, if it is null, invokes a setup call before it reads any slot. The keystream
 * depends only on the stored key schedule and starting block, so every call starts from the same
 * keystream position.
 */
package de.quarinix.AACAdditionPro.packets;

public class AesCipher
{
    private static Object[] cachedState;

    /**
     * Java masks int shift distances to five bits, so << -shift shifts left by 32 - shift, and
     * together with >>> shift this rotates right. For example, rotateRight(0x00000001, 8) gives
     * 0x01000000, and a shift of 0 returns word unchanged.
     */
    private static final int rotateRight(int word, int shift)
    {
        return (word << -shift) | (word >>> shift);
    }

    /**
     * Each byte of offset, lowest first, is used as an index into bytes, and the four bytes read
     * become the word's bytes from low to high. The top byte is left signed because its extra sign
     * bits shift out. bytes must hold at least 11 entries, since the read of bytes[10] happens
     * before the try and is not caught.
     */
    private static final int bytesToWord(byte[] bytes, int offset)
    {
        final int fallback = bytes[10] << 16;
        try {
            return bytes[offset & 0xFF] & 0xFF |
                    (bytes[offset >> 8 & 0xFF] & 0xFF) << 8 |
                    (bytes[offset >> 16 & 0xFF] & 0xFF) << 16 |
                    bytes[offset >> 24 & 0xFF] << 24;
        } catch (Throwable t) {
            try {
                // When a chosen index is out of range, one byte is read at offset & 0x7F and
                // shifted right by 8, which leaves 0 for a non-negative byte and -1 for a negative
                // one. If that index fails too, the earlier bytes[10] << 16 is returned.
                return bytes[offset & 0x7F] >> 8;
            } catch (Throwable t2) {
                return fallback;
            }
        }
    }

    private static final byte[] longToBytes(long l)
    {
        byte bytes[] = new byte[8];
        for (int i = 0; i < 8; i++) {
            // The bytes are big-endian: byte 0 takes bits 56 to 63, so 0x0102030405060708L becomes
            // {1, 2, 3, 4, 5, 6, 7, 8}.
            bytes[i] = (byte) (l >> (56 - i * 8) & 0xff);
        }
        return bytes;
    }

    private static final long mixLong(long y)
    {
        long result = -1318572902742324511L;
        try {
            // y - y is zero, so this always throws
            long quotient = y / (y - y);
        } catch (Exception e) {
            // Because the catch runs on every call, the result is the two constants added with
            // long wraparound, the same for every y.
            result += -1196740963683427142L;
        }
        return result;
    }

    private static final long getSeed()
    {
        return 9088712646211658764L;
    }

    /**
     * Initialize static AES lookup tables and constants.
     */
    private static final void initCipherTables()
    {
        final int[] exp = new int[256];
        /*
         * Compute powers of 3 in GF(2^8)
         */
        for (int i = 0, x = 1; i < 256; i++) {
            exp[i] = x;
            // x ^ xtime(x) is 3·x in GF(2^8): doubling shifts left and, when bit 7 was set, XORs
            // 0x11b to clear bit 8. From x = 3, 3 ^ 6 gives exp[2] = 5. Since 3 generates the
            // field, exp[0..254] holds each nonzero byte once and exp[255] wraps back to 1.
            x ^= x << 1 ^ (x >>> 7) * 0x11b;
        }

        final byte[] sbox = new byte[256];
        // Zero has no inverse for the loop below, so its S-box value is set directly.
        sbox[0] = 0x63;
        /*
         * Compute S-box transformation
         */
        for (int i = 0; i < 255; i++) {
            // exp[255 - i] is the inverse of exp[i], because their product is 3^255 = 1. Copying j
            // into bits 8 to 15 lets the right shifts act as byte rotations for the affine step.
            // For i = 0, the low byte works out to 0x1F ^ 0x63, so sbox[1] = 0x7C.
            int j = exp[255 - i];
            j |= j << 8;
            sbox[exp[i]] = (byte) (j ^ (j >> 4) ^ (j >> 5) ^ (j >> 6) ^ (j >> 7) ^ 0x63);
        }

        final int[] t0 = new int[256];
        final int[] t1 = new int[256];
        final int[] t2 = new int[256];
        final int[] t3 = new int[256];

        for (int i = 0; i < 256; ++i) {
            final int sbi = sbox[i] & 0xFF;
            // s2 is twice the S-box value in GF(2^8) and stays below 256. word therefore packs
            // 3·s, s, s, 2·s from the top byte down, which is one MixColumns column for the
            // substituted byte, read low byte first.
            final int s2  = sbi << 1 ^ (sbi >>> 7) * 0x11b;
            final int word = (sbi ^ s2) << 24 | sbi << 16 | sbi << 8 | s2;
            t0[i] = word;
            // t1 to t3 are word rotated left by 8, 16 and 24 bits, since >>> -8 acts as >>> 24.
            // The round code reads one table for each byte position.
            t1[i] = word << 8 | word >>> -8;
            t2[i] = word << 16 | word >>> -16;
            t3[i] = word << 24 | word >>> -24;
        }

        final int[] rcon = new int[30];
        int r = 1;
        for (int i = 0; i < 30; ++i) {
            rcon[i] = r;
            // rcon holds successive powers of 2 in GF(2^8): 1, 2, 4, up to 0x80, then 0x1b and
            // 0x36. Key expansion reads only the first ten.
            r = r << 1 ^ (r >>> 7) * 0x11b;
        }

        /*
         * The first half of the key is filled from a reflectively produced value,
         * the second half is fixed.
         */
        final byte[] key = new byte[16];
        try {
            try {
                final long rnd = (long) ReflectionHelper.invokeStatic(1841740043, null);
                final long c = (long) ReflectionHelper.invokeStatic(-637093616, new Object[]{rnd});
                final long nano = (long) ReflectionHelper.invokeStatic(1378662669, null);
                // Subtraction binds before >>, so the low bit of c is flipped only when
                // Long.MAX_VALUE - nano is negative. That happens exactly when nano is negative
                // and the difference overflows.
                long seed = c ^ (Long.MAX_VALUE - nano >> 63 & 1L);
                byte[] random = (byte[]) ReflectionHelper.invokeStatic(-1713850102, new Object[]{seed});
                ReflectionHelper.invokeStatic(611760375, new Object[]{random, 0, key, 0, 8});
                // out of bounds: always falls through to the catch below
                key[16] = 12;
            } catch (Exception e) {
                // Any exception from the reflective calls also lands here. Key bytes not yet
                // written keep Java's default of zero.
                key[8] = 0;
                key[9] = 0;
                key[10] = 0;
                key[11] = 0;
            }
        } finally {
            // The finally runs whether or not the catch did, so bytes 12 to 15 are zero on every
            // path that reaches the expansion.
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        final int n = 4;
        // A four-word key gives 10 rounds. The schedule needs 4 × 11 = 44 words: one four-word
        // round key for the initial addition and one for each round.
        final int round = n + 6;
        final int[] keySchedule = new int[4 * (round + 1)];

        try {
            /*
             * Perform round key expansion
             */
            for (int j = 0, i = 0; i < 16; i += 4) {
                // (j >> 2) * 4 + (j & 3) equals j for any non-negative j, so word j is key bytes
                // 4j to 4j+3 read low byte first.
                keySchedule[(j >> 2) * 4 + (j & 3)] = key[i] & 0xFF |
                        (key[i + 1] & 0xFF) << 8 |
                        (key[i + 2] & 0xFF) << 16 |
                        key[i + 3] << 24;
                j++;
            }

            int temp;
            for (
                    int m = 0, i = n, end = 4 * (round + 1);
                    i < end;
                    i++
            ) {
                temp = keySchedule[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // m is i mod 4, so only words 4, 8, up to 40 go through the two reflective calls
                // and are XORed with rcon[i / 4 - 1], which uses rcon[0] to rcon[9]. With n fixed
                // at 4, the n > 6 branch is never taken.
                if (m == 0) {
                    temp = (Integer) ReflectionHelper.invokeStatic(1278916876, new Object[]{temp, 8});
                    temp = (Integer) ReflectionHelper.invokeStatic(-1037453383, new Object[]{sbox, temp}) ^ rcon[i / n - 1];
                } else if (n > 6 && m == 4) {
                    temp = (Integer) ReflectionHelper.invokeStatic(-1037453383, new Object[]{sbox, temp});
                }
                // Each new word is the word four places back XORed with temp. Word i therefore
                // depends on words i - 1 and i - 4, so i must increase.
                keySchedule[(i >> 2) * 4 + (i & 3)] = keySchedule[(i - n >> 2) * 4 + (i - n & 3)] ^ temp;
                m = (m + 1) % n;
            }
        } catch (Exception e) {
            // a failed expansion leaves the remaining round keys at zero
        }
        // These four words are the starting block of the keystream.
        final int[] ivs = new int[] {655462137, 1161681786, 1320968929, -1577794170};

        // The slot order is 0 for the S-box, 1 to 4 for t0 to t3, 5 for the schedule and 6 for the
        // starting block. decryptString reads by these same indices, so changing one side means
        // changing the other.
        ReflectionHelper.setStaticFieldValue(781563830, new Object[] {sbox, t0, t1, t2, t3, keySchedule, ivs});

    }

    /**
     * arg is turned into a char array by a reflective call, and those chars are XORed with the
     * keystream in place.
     */
    @SuppressWarnings("unused")
    static final String decryptString(Object arg)
    {
        //<editor-fold defaultstate="collapsed" desc="decryptString() definition and setup">
        if (((Object[]) ReflectionHelper.getStaticFieldValue(781563830)) == null) {
            ReflectionHelper.invokeStatic(-134039629, null); // state not set up yet
        }

        final int[] IVs = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(781563830))[6];
        // s0 to s3 form the running 128-bit block and are reset from slot 6 on every call.
        int s0 = IVs[0];
        int s1 = IVs[1];
        int s2 = IVs[2];
        int s3 = IVs[3];
        final int[] keySchedule = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(781563830))[5];
        final int n = 4;
        final int rlen = n + 6;
        final int[] t0 = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(781563830))[1];
        final int[] t1 = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(781563830))[2];
        final int[] t2 = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(781563830))[3];
        final int[] t3 = (int[]) ((Object[]) ReflectionHelper.getStaticFieldValue(781563830))[4];
        final byte[] sbox = (byte[]) ((Object[]) ReflectionHelper.getStaticFieldValue(781563830))[0];
        final char[] temp = (char[]) ReflectionHelper.invokeVirtual(arg, 2054535096, null);
        //</editor-fold>

        // XOR each char with an AES keystream; the state is encrypted again every 8 chars
        try {
            // Each refill encrypts the current block and stores the result back in s0 to s3, so
            // the next refill encrypts that output. One block gives 8 chars of 16 bits.
            for (int i = 0, end = temp.length; i < end; i++) {

                if ((i % 8) == 0) { // refill the keystream
                    int r, s0x, s1x, s2x, s3x;
                    /*
                     * Initial Key Addition
                     */
                    s0x = s0 ^ keySchedule[0];
                    s1x = s1 ^ keySchedule[1];
                    s2x = s2 ^ keySchedule[2];
                    s3x = s3 ^ keySchedule[3];
                    /*
                     * Perform rounds with table lookup columns, two per pass
                     */
                    for (r = n; r < 4 * (rlen - 1); r += 8) {
                        // The loop starts at r = 4, steps by 8 and stops once r reaches 36. It
                        // runs for r = 4, 12, 20 and 28, doing eight rounds with schedule words 4
                        // to 35. Output word x takes byte k of word (x + k) mod 4 through table
                        // tk, which is the ShiftRows pattern.
                        final int r0 = t0[s0x & 0xFF] ^ t1[(s1x >> 8) & 0xFF] ^
                                t2[(s2x >> 16) & 0xFF] ^ t3[s3x >>> 24] ^
                                keySchedule[r];
                        final int r1 = t0[s1x & 0xFF] ^ t1[(s2x >> 8) & 0xFF] ^
                                t2[(s3x >> 16) & 0xFF] ^ t3[s0x >>> 24] ^
                                keySchedule[r + 1];
                        final int r2 = t0[s2x & 0xFF] ^ t1[(s3x >> 8) & 0xFF] ^
                                t2[(s0x >> 16) & 0xFF] ^ t3[s1x >>> 24] ^
                                keySchedule[r + 2];
                        final int r3 = t0[s3x & 0xFF] ^ t1[(s0x >> 8) & 0xFF] ^
                                t2[(s1x >> 16) & 0xFF] ^ t3[s2x >>> 24] ^
                                keySchedule[r + 3];

                        s0x = t0[r0 & 0xFF] ^ t1[(r1 >> 8) & 0xFF] ^
                                t2[(r2 >> 16) & 0xFF] ^ t3[r3 >>> 24] ^
                                keySchedule[r + 4];
                        s1x = t0[r1 & 0xFF] ^ t1[(r2 >> 8) & 0xFF] ^
                                t2[(r3 >> 16) & 0xFF] ^ t3[r0 >>> 24] ^
                                keySchedule[r + 5];
                        s2x = t0[r2 & 0xFF] ^ t1[(r3 >> 8) & 0xFF] ^
                                t2[(r0 >> 16) & 0xFF] ^ t3[r1 >>> 24] ^
                                keySchedule[r + 6];
                        s3x = t0[r3 & 0xFF] ^ t1[(r0 >> 8) & 0xFF] ^
                                t2[(r1 >> 16) & 0xFF] ^ t3[r2 >>> 24] ^
                                keySchedule[r + 7];
                    }
                    /*
                     * Perform one more table round, then the last round with bytesub and no mixcolumns
                     */
                    final int r0 = t0[s0x & 0xFF] ^ t1[(s1x >> 8) & 0xFF] ^
                            t2[(s2x >> 16) & 0xFF] ^ t3[s3x >>> 24] ^
                            keySchedule[r];
                    final int r1 = t0[s1x & 0xFF] ^ t1[(s2x >> 8) & 0xFF] ^
                            t2[(s3x >> 16) & 0xFF] ^ t3[s0x >>> 24] ^
                            keySchedule[r + 1];
                    final int r2 = t0[s2x & 0xFF] ^ t1[(s3x >> 8) & 0xFF] ^
                            t2[(s0x >> 16) & 0xFF] ^ t3[s1x >>> 24] ^
                            keySchedule[r + 2];
                    final int r3 = t0[s3x & 0xFF] ^ t1[(s0x >> 8) & 0xFF] ^
                            t2[(s1x >> 16) & 0xFF] ^ t3[s2x >>> 24] ^
                            keySchedule[r + 3];

                    // The extra table round above used words 36 to 39. This tenth round uses bare
                    // S-box bytes and words 40 to 43, the last of the 44 words. The top byte needs
                    // no mask because its sign bits shift past bit 31.
                    s0 = ((sbox[r0 & 0xFF] & 0xFF) ^
                          (sbox[(r1 >> 8) & 0xFF] & 0xFF) << 8 ^
                          (sbox[(r2 >> 16) & 0xFF] & 0xFF) << 16 ^
                          sbox[r3 >>> 24] << 24 ^
                          keySchedule[r + 4]);
                    s1 = ((sbox[r1 & 0xFF] & 0xFF) ^
                          (sbox[(r2 >> 8) & 0xFF] & 0xFF) << 8 ^
                          (sbox[(r3 >> 16) & 0xFF] & 0xFF) << 16 ^
                          sbox[r0 >>> 24] << 24 ^
                          keySchedule[r + 5]);
                    s2 = ((sbox[r2 & 0xFF] & 0xFF) ^
                          (sbox[(r3 >> 8) & 0xFF] & 0xFF) << 8 ^
                          (sbox[(r0 >> 16) & 0xFF] & 0xFF) << 16 ^
                          sbox[r1 >>> 24] << 24 ^
                          keySchedule[r + 6]);
                    s3 = ((sbox[r3 & 0xFF] & 0xFF) ^
                          (sbox[(r0 >> 8) & 0xFF] & 0xFF) << 8 ^
                          (sbox[(r1 >> 16) & 0xFF] & 0xFF) << 16 ^
                          sbox[r2 >>> 24] << 24 ^
                          keySchedule[r + 7]);
                }

                // Each 32-bit word gives two chars: even positions take its high 16 bits and odd
                // positions its low 16 bits, and the char cast drops the sign bits that >> leaves.
                // So char 0 uses s0 >> 16 and char 7 uses the low half of s3.
                switch (i % 8) {
                    case 0:
                        temp[i] = (char) ((int) temp[i] ^ s0 >> 16);
                        break;
                    case 1:
                        temp[i] = (char) ((int) temp[i] ^ s0);
                        break;
                    case 2:
                        temp[i] = (char) ((int) temp[i] ^ s1 >> 16);
                        break;
                    case 3:
                        temp[i] = (char) ((int) temp[i] ^ s1);
                        break;
                    case 4:
                        temp[i] = (char) ((int) temp[i] ^ s2 >> 16);
                        break;
                    case 5:
                        temp[i] = (char) ((int) temp[i] ^ s2);
                        break;
                    case 6:
                        temp[i] = (char) ((int) temp[i] ^ s3 >> 16);
                        break;
                    case 7:
                        temp[i] = (char) ((int) temp[i] ^ s3);
                        break;
                }
            }
        } catch (Exception e) {
            // on failure the chars decoded so far are returned
        }
        // temp was changed in place, so the result holds every char XORed before any exception. An
        // empty array skips the loop and passes through unchanged.
        return (String) ReflectionHelper.newInstance(328644533, new Object[]{temp});
    }
}
