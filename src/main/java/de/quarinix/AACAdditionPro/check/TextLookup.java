/*
 * Turns encoded strings back into text by XOR-ing each character with a key stream from an
 * AES-style block cipher. On the first call, tables are built into one shared volatile array: an
 * s-box, four rotated lookup tables, 44 round-key words and four key words. The work is split into
 * numbered steps that run in worker threads, started and joined in a fixed order. Each block is
 * seeded from a hash of a stack frame's constant-pool size, class name and method name, so the
 * result depends on where the call comes from. The two decode methods differ only in which frame
 * supplies the second constant-pool size.
 */
package de.quarinix.AACAdditionPro.check;

import java.math.BigInteger;

import sun.misc.SharedSecrets;

/**
 * Decrypts string constants with AES-style round tables; the key depends on the calling class and method.
 * The tables are built once by worker threads.
 */
public class TextLookup extends Thread
{
    /**
     * Single-slot mailbox through which steps 7 and 8 pass four values; it is also their lock.
     */
    private static final BigInteger[] handoff = new BigInteger[1];
    /**
     * Which step this thread's run executes.
     */
    private final int index;
    /**
     * Slot layout: 0 s-box, 1 to 4 lookup tables, 5 round keys, 6 key words, 7 caller frame index.
     * It is volatile so the array built in step 0 is visible to the worker threads.
     */
    private static volatile Object[] tables;

    TextLookup(int i)
    {
        this.index = i;
    }

    @Override
    public void run()
    {
        runStep(index, null);
    }

    /**
     * Steps 1, 3 and 5 call their next step directly, so one thread runs the chains 1, 2 and 3, 5,
     * 6. Any throwable leaves through rethrow, which ends that thread with it.
     */
    private static final void runStep(int $step, Object $p)
    {
        try {
            switch ($step) {
                // Allocates the tables only; later steps fill them in place. Slots 5 and 6 start
                // null until steps 5 and 4 fill them.
                case 0: {
                    byte[] sbox = new byte[256];
                    int[] te0 = new int[256];
                    int[] te1 = new int[256];
                    int[] te2 = new int[256];
                    int[] te3 = new int[256];
                    Object[] w = new Object[8];
                    w[0] = sbox;
                    w[1] = te0;
                    w[2] = te1;
                    w[3] = te2;
                    w[4] = te3;
                    w[5] = null;
                    w[6] = null;
                    tables = w;
                    break;
                }
                case 1: {
                    int[] power = new int[256];
                    int x = 1;
                    for (int i = 0; i < 256; i++) {
                        power[i] = x;
                        // Each pass multiplies x by 3 in a byte field: x ^ (x << 1) is the
                        // product, and XOR with 283 when bit 7 was set clears bit 8, so x stays
                        // within 0 to 255.
                        x ^= (x << 1) ^ ((x >>> 7) * 283);
                    }
                    runStep(2, power);
                    break;
                }
                case 2: {
                    byte[] sbox = (byte[]) tables[0];
                    // Zero has no power of 3, so its entry is set directly; the loop fills the
                    // other 255.
                    sbox[0] = 0x63;
                    int[] power = (int[]) $p;
                    for (int x = 0; x < 255; x++) {
                        // Since power[x] is 3 to the x, power[255 - x] is its inverse in the
                        // field.
                        int y = power[255 - x];
                        // Copying y into bits 8 to 15 makes the right shifts by 4 to 7 below act
                        // as rotations of the low byte; the cast to byte keeps only that byte.
                        y |= (y << 8);
                        sbox[power[x]] = (byte) (y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7) ^ 0x63);
                    }
                    int[] te0 = (int[]) tables[1];
                    int[] te1 = (int[]) tables[2];
                    int[] te2 = (int[]) tables[3];
                    int[] te3 = (int[]) tables[4];
                    for (int x = 0; x < 256; x++) {
                        int y = sbox[x] & 0xff;
                        // z is 2·y in the field, reduced the same way as in step 1.
                        int z = (y << 1) ^ ((y >>> 7) * 283);
                        // Packs 3·y, y, y and 2·y into the bytes from high to low.
                        int w = ((y ^ z) << 24) ^ (y << 16) ^ (y << 8) ^ z;
                        w &= 0xffffffff;
                        te0[x] = w;
                        // te1 to te3 are te0 rotated left by 8, 16 and 24 bits, so a round reads
                        // each byte column from its own table without rotating at run time.
                        te1[x] = (w << 8) | (w >>> (32 - 8));
                        te2[x] = (w << 16) | (w >>> (32 - 16));
                        te3[x] = (w << 24) | (w >>> (32 - 24));
                    }
                    break;
                }
                case 3: {
                    char[] chars = "".toCharArray();
                    byte[] b1 = new byte[chars.length * 2];
                    for (int i = 0; i < chars.length; i++) {
                        b1[i * 2] = (byte) (chars[i] & 0xff);
                        b1[i * 2 + 1] = (byte) ((chars[i] & 0xff00) >> 8);
                    }
                    char[] chars1 = "".toCharArray();
                    byte[] b2 = new byte[chars1.length * 2];
                    for (int i = 0; i < chars1.length; i++) {
                        b2[i * 2] = (byte) (chars1[i] & 0xff);
                        b2[i * 2 + 1] = (byte) ((chars1[i] & 0xff00) >> 8);
                    }
                    // Each key byte is looked up in b1 at a position taken from b2. A failure in
                    // the first eight lookups is absorbed, so the catch does not stop the finally
                    // block.
                    byte[] key = new byte[16];
                    try {
                        key[0] = b1[b2[73] & 0xff];
                        key[1] = b1[b2[3] & 0xff];
                        key[2] = b1[b2[170] & 0xff];
                        key[3] = b1[b2[119] & 0xff];
                        key[4] = b1[b2[173] & 0xff];
                        key[5] = b1[b2[8] & 0xff];
                        key[6] = b1[b2[254] & 0xff];
                        key[7] = b1[b2[129] & 0xff];
                    } catch (Exception e) {
                        // the second half is filled in regardless
                    } finally {
                        key[8] = b1[b2[52] & 0xff];
                        key[9] = b1[b2[200] & 0xff];
                        key[10] = b1[b2[87] & 0xff];
                        key[11] = b1[b2[124] & 0xff];
                        key[12] = b1[b2[0] & 0xff];
                        key[13] = b1[b2[151] & 0xff];
                        key[14] = b1[b2[163] & 0xff];
                        key[15] = b1[b2[156] & 0xff];
                    }
                    // The byte key goes straight to step 5 in this same thread.
                    runStep(5, key);
                    break;
                }
                case 4: {
                    int[] key = new int[]{0x00000000, 0x00000000, 0x00000000, 0x00000000};
                    // Shifting the difference right by 63 keeps its sign bit. The result is 1 only
                    // when the current time is above Long.MAX_VALUE, so this XOR normally leaves
                    // key[2] as it was.
                    long sanity = (0 ^ ((Long.MAX_VALUE - (System.currentTimeMillis())) >> 63)) & 1;
                    key[2] ^= sanity;
                    tables[6] = key;
                    break;
                }
                case 5: {
                    byte[] key = (byte[]) $p;
                    // Holds 11 groups of four words, 44 in all: one group for the initial XOR and
                    // one for each of ten rounds.
                    int[] rk = new int[(4 + 6 + 1) * 4];
                    int word = 0;
                    int offset = 0;
                    try {
                        while (offset < 16) {
                            // For a word index w from 0 to 3, ((w >> 2) * 4 + w) & 3 is w, so the
                            // four words go to rk[0] to rk[3]. The last byte needs no mask because
                            // the shift by 24 drops its sign bits.
                            rk[((word >> 2) * 4 + word) & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                            offset += 4;
                            word++;
                        }
                    } catch (Exception e) {
                        // the words read so far are kept
                    }
                    tables[5] = rk;
                    // Expansion needs the s-box from step 2, which is finished because initialize
                    // joins that thread before starting this one.
                    runStep(6, null);
                    break;
                }
                case 6: {
                    int[] rcon = new int[30];
                    int x = 1;
                    for (int i = 0; i < 30; i++) {
                        rcon[i] = x;
                        x = (x << 1) ^ ((x >>> 7) * 283);
                    }
                    int[] rk = (int[]) tables[5];
                    byte[] sbox = (byte[]) tables[0];
                    // Words 4 to 43 are derived; each is the word four places back XOR t.
                    int total = 44;
                    for (int i = 4; i < total; i++) {
                        int t = rk[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                        if ((i % 4) == 0) {
                            // At each multiple of 4 the previous word is rotated, passed through
                            // the s-box and XOR-ed with a round constant. rcon[i / 4 - 1] uses
                            // indices 0 to 9 of the 30 computed.
                            t = app(sbox, rotr(t, 8)) ^ rcon[(i / 4) - 1];
                        }
                        rk[(i >> 2) * 4 + (i & 3)] = rk[((i - 4) >> 2) * 4 + ((i - 4) & 3)] ^ t;
                    }
                    break;
                }
                // Consumer side of the exchange with step 8. It mixes its own state eight times
                // per round, then waits for a value from step 8, folds it into published and
                // empties the mailbox. Exactly four rounds match the four values step 8 sends;
                // with unequal counts one thread would never finish.
                case 7: {
                    BigInteger[] shared = handoff;
                    BigInteger secret = new BigInteger("", 16);
                    BigInteger modulus = new BigInteger("", 36);
                    BigInteger published = new BigInteger("", 36);
                    BigInteger mask = new BigInteger("", 36);
                    BigInteger state = new BigInteger("", 36);
                    int rounds = 0;
                    while (rounds < 4) {
                        for (int j = 0; j < 8; j++) {
                            state = state.add(published).xor(mask).modPow(secret, modulus);
                        }
                        synchronized (shared) {
                            while (shared[0] == null) {
                                // The 5-second timeout only makes the thread check again; the loop
                                // still waits until a value arrives.
                                shared.wait(5000L);
                            }
                            published = published.xor(shared[0]);
                            shared[0] = null;
                            rounds++;
                        }
                    }
                    ((int[]) tables[6])[0] ^= state.intValue();
                    // After the XOR into key word 0 just above, tables[6] changes, which alters
                    // every key stream decoded later.
                    break;
                }
                // Producer side. It fills the mailbox only when it is empty and notifies, so each
                // of its four values is taken by step 7 before the next one is put in.
                case 8: {
                    BigInteger[] shared = handoff;
                    BigInteger secret = new BigInteger("", 16);
                    BigInteger modulus = new BigInteger("", 36);
                    BigInteger published = new BigInteger("", 36);
                    BigInteger mask = new BigInteger("", 36);
                    BigInteger state = new BigInteger("", 36);
                    int rounds = 0;
                    while (rounds < 4) {
                        for (int j = 0; j < 8; j++) {
                            state = state.add(published).xor(mask).modPow(secret, modulus);
                        }
                        while (true) {
                            Thread.yield();
                            synchronized (shared) {
                                if (shared[0] != null) {
                                    // While the previous value is still unread, this wakes step 7
                                    // again and retries after yielding.
                                    shared.notifyAll();
                                    continue;
                                }
                                shared[0] = state;
                                shared.notifyAll();
                                rounds++;
                                break;
                            }
                        }
                    }
                    ((int[]) tables[6])[1] ^= state.intValue();
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable $t) {
            throw rethrow($t);
        }
    }

    /**
     * Java masks shift counts to five bits, so << -8 shifts by 24: rotr(0x11223344, 8) is
     * 0x44112233.
     */
    private static final int rotr(int $n, int $k)
    {
        return $n >>> $k | $n << -$k;
    }

    // Applies the s-box to each byte of the word
    private static final int app(byte[] sbox, int $k)
    {
        // Applies the s-box to each byte of the word. The top byte needs no mask because shifting
        // by 24 drops its sign bits.
        return sbox[$k & 0xff] & 0xff | (sbox[$k >> 8 & 0xff] & 0xff) << 8 | (sbox[$k >> 16 & 0xff] & 0xff) << 16
                | sbox[$k >> 24 & 0xff] << 24;
    }

    /**
     * Order matters. Step 0 allocates before any worker runs. findCallerIndex must run in the
     * calling thread, because it reads that thread's stack. Steps 1 and 2 finish the s-box before
     * key expansion. Steps 3 to 6 and step 4 write different slots, so they run together. Steps 7
     * and 8 need tables[6] from step 4. Each join also makes the workers' writes visible to this
     * thread.
     */
    private static final void initialize() throws InterruptedException
    {
        runStep(0, null);
        findCallerIndex();
        TextLookup t1;
        t1 = new TextLookup(1);
        t1.start();
        t1.join();
        TextLookup t3;
        TextLookup t4;
        t3 = new TextLookup(3);
        t3.start();
        t4 = new TextLookup(4);
        t4.start();
        t3.join();
        t4.join();
        TextLookup t7;
        TextLookup t8;
        t7 = new TextLookup(7);
        t8 = new TextLookup(8);
        t7.start();
        t8.start();
        t7.join();
        t8.join();
    }

    /**
     * Stores the stack depth of the frame whose class and method name hash to the expected value.
     */
    private static final void findCallerIndex()
    {
        try {
            StackTraceElement[] s = Thread.currentThread().getStackTrace();
            int length = s.length;
            int expectedHash = 2092626750;
            // Index 0 is getStackTrace itself, so the search starts at 1. The first frame whose
            // class name plus method name has the expected hash gives the stored depth.
            for (int i = 1; i < length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    try {
                        builder = builder.append(s[i].getClassName()).append(s[i].getMethodName());
                    } catch (Exception e) {
                        // When the name cannot be read, 4 is stored and the search goes on; a
                        // later match still overwrites it.
                        tables[7] = 4;
                    }
                } finally {
                    if (builder.toString().hashCode() == expectedHash) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure while reading the stack stores depth 3.
            tables[7] = 3;
        }
    }

    /**
     * XOR with the same key stream is its own inverse, so this routine maps encoded text back to
     * the plain text only when called with the same caller-derived seed.
     */
    static final String decryptString(Object $p)
    {
        try {
            if (tables == null) {
                initialize();
            }
            // This depth was measured inside initialize, so it assumes the caller's frame sits at
            // the same depth when this method reads the stack.
            int callerIndex = (Integer) tables[7];
            StackTraceElement[] s = Thread.currentThread().getStackTrace();
            // The int size - 1 is joined with the names as text, then the second size, and the
            // whole string is hashed. Both sizes come from the same frame here, since the offset
            // is + 0.
            int k = (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(s[callerIndex].getClassName())).getSize() - 1
                    + s[callerIndex].getClassName() + s[callerIndex].getMethodName()
                    + (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(s[callerIndex + 0].getClassName())).getSize() - 1)).hashCode();
            // The same hash is XOR-ed into each of the four key words to form the first input
            // block.
            int[] key = (int[]) tables[6];
            int k1 = k ^ key[0];
            int k2 = k ^ key[1];
            int k3 = k ^ key[2];
            int k4 = k ^ key[3];
            int[] rk = (int[]) tables[5];
            int[] te0 = (int[]) tables[1], te1 = (int[]) tables[2];
            int[] te2 = (int[]) tables[3], te3 = (int[]) tables[4];
            byte[] sbox = (byte[]) tables[0];
            // A copy of the input's characters is changed in place and turned into the result; a
            // null argument throws.
            char[] chars = ((String) $p).toCharArray();
            try {
                int length = chars.length;
                for (int i = 0; i < length; i++) {
                    // Every eight characters use one block. The output replaces k1 to k4 and
                    // becomes the input for the next block, so with 10 characters the first block
                    // covers indices 0 to 7 and a second covers 8 and 9.
                    if ((i % 8) == 0) {
                        // Encrypt the counter block to get the next 8 characters of key stream
                        int r0 = k1 ^ rk[0];
                        int r1 = k2 ^ rk[1];
                        int r2 = k3 ^ rk[2];
                        int r3 = k4 ^ rk[3];
                        int round;
                        // The loop runs with round at 4, 12, 20 and 28, two rounds each, eight in
                        // all, and leaves round at 36.
                        for (round = 4; round < 36; round += 8) {
                            int t0 = te0[r0 & 0xff] ^ te1[(r1 >> 8) & 0xff] ^ te2[(r2 >> 16) & 0xff] ^ te3[r3 >>> 24] ^ rk[round];
                            int t1 = te0[r1 & 0xff] ^ te1[(r2 >> 8) & 0xff] ^ te2[(r3 >> 16) & 0xff] ^ te3[r0 >>> 24] ^ rk[round + 1];
                            int t2 = te0[r2 & 0xff] ^ te1[(r3 >> 8) & 0xff] ^ te2[(r0 >> 16) & 0xff] ^ te3[r1 >>> 24] ^ rk[round + 2];
                            int t3 = te0[r3 & 0xff] ^ te1[(r0 >> 8) & 0xff] ^ te2[(r1 >> 16) & 0xff] ^ te3[r2 >>> 24] ^ rk[round + 3];
                            int next = round + 4;
                            r0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ rk[next];
                            r1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ rk[next + 1];
                            r2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ rk[next + 2];
                            r3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ rk[next + 3];
                        }
                        // Ninth round, using round keys 36 to 39.
                        int t0 = te0[r0 & 0xff] ^ te1[(r1 >> 8) & 0xff] ^ te2[(r2 >> 16) & 0xff] ^ te3[r3 >>> 24] ^ rk[round];
                        int t1 = te0[r1 & 0xff] ^ te1[(r2 >> 8) & 0xff] ^ te2[(r3 >> 16) & 0xff] ^ te3[r0 >>> 24] ^ rk[round + 1];
                        int t2 = te0[r2 & 0xff] ^ te1[(r3 >> 8) & 0xff] ^ te2[(r0 >> 16) & 0xff] ^ te3[r1 >>> 24] ^ rk[round + 2];
                        int t3 = te0[r3 & 0xff] ^ te1[(r0 >> 8) & 0xff] ^ te2[(r1 >> 16) & 0xff] ^ te3[r2 >>> 24] ^ rk[round + 3];
                        int last = round + 4;
                        // The last round uses only the s-box, without the mixing tables, and round
                        // keys 40 to 43.
                        k1 = (sbox[t0 & 0xff] & 0xff) ^ ((sbox[(t1 >> 8) & 0xff] & 0xff) << 8)
                                ^ ((sbox[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t3 >>> 24] << 24) ^ rk[last + 0];
                        k2 = (sbox[t1 & 0xff] & 0xff) ^ ((sbox[(t2 >> 8) & 0xff] & 0xff) << 8)
                                ^ ((sbox[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t0 >>> 24] << 24) ^ rk[last + 1];
                        k3 = (sbox[t2 & 0xff] & 0xff) ^ ((sbox[(t3 >> 8) & 0xff] & 0xff) << 8)
                                ^ ((sbox[(t0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t1 >>> 24] << 24) ^ rk[last + 2];
                        k4 = (sbox[t3 & 0xff] & 0xff) ^ ((sbox[(t0 >> 8) & 0xff] & 0xff) << 8)
                                ^ ((sbox[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t2 >>> 24] << 24) ^ rk[last + 3];
                    }
                    try {
                        switch (i % 8) {
                            // Each key word gives two characters: its high 16 bits for the even
                            // position and its low 16 bits for the odd one, since the cast to char
                            // keeps only the low 16 bits.
                            case 0: chars[i] = (char) (k1 >> 16 ^ chars[i]); break;
                            case 1: chars[i] = (char) (k1 ^ chars[i]); break;
                            case 2: chars[i] = (char) (k2 >> 16 ^ chars[i]); break;
                            case 3: chars[i] = (char) (k2 ^ chars[i]); break;
                            case 4: chars[i] = (char) (k3 >> 16 ^ chars[i]); break;
                            case 5: chars[i] = (char) (k3 ^ chars[i]); break;
                            case 6: chars[i] = (char) (k4 >> 16 ^ chars[i]); break;
                            case 7: chars[i] = (char) (k4 ^ chars[i]); break;
                            default: break;
                        }
                    } catch (Exception e) {
                        // the character is left as it is
                    }
                }
            } catch (Exception e) {
                // the characters processed so far are returned
            }
            // Failures inside the loop are absorbed, so a partly processed array can be returned.
            return new String(chars);
        } catch (Throwable $t) {
            throw rethrow($t);
        }
    }

    /**
     * Same as decryptString, except that the second constant-pool size comes from the frame one
     * deeper. The seed therefore differs, and text made for one method does not come back from the
     * other.
     */
    static final String decryptStringAlt(Object $p)
    {
        try {
            if (tables == null) {
                initialize();
            }
            int callerIndex = (Integer) tables[7];
            StackTraceElement[] s = Thread.currentThread().getStackTrace();
            // s[callerIndex + 1] is the only change from decryptString's seed.
            int k = (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(s[callerIndex].getClassName())).getSize() - 1
                    + s[callerIndex].getClassName() + s[callerIndex].getMethodName()
                    + (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(s[callerIndex + 1].getClassName())).getSize() - 1)).hashCode();
            int[] key = (int[]) tables[6];
            int k1 = k ^ key[0];
            int k2 = k ^ key[1];
            int k3 = k ^ key[2];
            int k4 = k ^ key[3];
            int[] rk = (int[]) tables[5];
            int[] te0 = (int[]) tables[1], te1 = (int[]) tables[2];
            int[] te2 = (int[]) tables[3], te3 = (int[]) tables[4];
            byte[] sbox = (byte[]) tables[0];
            char[] chars = ((String) $p).toCharArray();
            try {
                int length = chars.length;
                for (int i = 0; i < length; i++) {
                    if ((i % 8) == 0) {
                        // Encrypt the counter block to get the next 8 characters of key stream
                        int r0 = k1 ^ rk[0];
                        int r1 = k2 ^ rk[1];
                        int r2 = k3 ^ rk[2];
                        int r3 = k4 ^ rk[3];
                        int round;
                        for (round = 4; round < 36; round += 8) {
                            int t0 = te0[r0 & 0xff] ^ te1[(r1 >> 8) & 0xff] ^ te2[(r2 >> 16) & 0xff] ^ te3[r3 >>> 24] ^ rk[round];
                            int t1 = te0[r1 & 0xff] ^ te1[(r2 >> 8) & 0xff] ^ te2[(r3 >> 16) & 0xff] ^ te3[r0 >>> 24] ^ rk[round + 1];
                            int t2 = te0[r2 & 0xff] ^ te1[(r3 >> 8) & 0xff] ^ te2[(r0 >> 16) & 0xff] ^ te3[r1 >>> 24] ^ rk[round + 2];
                            int t3 = te0[r3 & 0xff] ^ te1[(r0 >> 8) & 0xff] ^ te2[(r1 >> 16) & 0xff] ^ te3[r2 >>> 24] ^ rk[round + 3];
                            int next = round + 4;
                            r0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ rk[next];
                            r1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ rk[next + 1];
                            r2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ rk[next + 2];
                            r3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ rk[next + 3];
                        }
                        int t0 = te0[r0 & 0xff] ^ te1[(r1 >> 8) & 0xff] ^ te2[(r2 >> 16) & 0xff] ^ te3[r3 >>> 24] ^ rk[round];
                        int t1 = te0[r1 & 0xff] ^ te1[(r2 >> 8) & 0xff] ^ te2[(r3 >> 16) & 0xff] ^ te3[r0 >>> 24] ^ rk[round + 1];
                        int t2 = te0[r2 & 0xff] ^ te1[(r3 >> 8) & 0xff] ^ te2[(r0 >> 16) & 0xff] ^ te3[r1 >>> 24] ^ rk[round + 2];
                        int t3 = te0[r3 & 0xff] ^ te1[(r0 >> 8) & 0xff] ^ te2[(r1 >> 16) & 0xff] ^ te3[r2 >>> 24] ^ rk[round + 3];
                        int last = round + 4;
                        k1 = (sbox[t0 & 0xff] & 0xff) ^ ((sbox[(t1 >> 8) & 0xff] & 0xff) << 8)
                                ^ ((sbox[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t3 >>> 24] << 24) ^ rk[last + 0];
                        k2 = (sbox[t1 & 0xff] & 0xff) ^ ((sbox[(t2 >> 8) & 0xff] & 0xff) << 8)
                                ^ ((sbox[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t0 >>> 24] << 24) ^ rk[last + 1];
                        k3 = (sbox[t2 & 0xff] & 0xff) ^ ((sbox[(t3 >> 8) & 0xff] & 0xff) << 8)
                                ^ ((sbox[(t0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t1 >>> 24] << 24) ^ rk[last + 2];
                        k4 = (sbox[t3 & 0xff] & 0xff) ^ ((sbox[(t0 >> 8) & 0xff] & 0xff) << 8)
                                ^ ((sbox[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t2 >>> 24] << 24) ^ rk[last + 3];
                    }
                    try {
                        switch (i % 8) {
                            case 0: chars[i] = (char) (k1 >> 16 ^ chars[i]); break;
                            case 1: chars[i] = (char) (k1 ^ chars[i]); break;
                            case 2: chars[i] = (char) (k2 >> 16 ^ chars[i]); break;
                            case 3: chars[i] = (char) (k2 ^ chars[i]); break;
                            case 4: chars[i] = (char) (k3 >> 16 ^ chars[i]); break;
                            case 5: chars[i] = (char) (k3 ^ chars[i]); break;
                            case 6: chars[i] = (char) (k4 >> 16 ^ chars[i]); break;
                            case 7: chars[i] = (char) (k4 ^ chars[i]); break;
                            default: break;
                        }
                    } catch (Exception e) {
                        // the character is left as it is
                    }
                }
            } catch (Exception e) {
                // the characters processed so far are returned
            }
            return new String(chars);
        } catch (Throwable $t) {
            throw rethrow($t);
        }
    }

    /**
     * Like sneakyThrow in the check class: the erased cast lets checked throwables leave
     * undeclared, and the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable $t) throws T
    {
        throw (T) $t;
    }
}
