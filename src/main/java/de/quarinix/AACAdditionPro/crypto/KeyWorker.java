/*
 * Builds AES-128 lookup tables and round keys into a shared static array through a fixed sequence
 * of worker threads, then uses them to XOR each character of a string with a keystream.
 * startWorkers runs the stages in order. Stage 0 allocates, 1 and 2 fill the S-box and T tables,
 * and 3, 5 and 6 derive and expand the cipher key while 4 sets the starting block. Stages 7 and 8
 * then trade four values through mailbox and fold their results into that block. decryptString and
 * decryptStringAlt seed the block from a stack frame and re-encrypt it every eight characters.
 */
package de.quarinix.AACAdditionPro.crypto;

import java.math.BigInteger;

import sun.misc.SharedSecrets;

/**
 * Each thread runs only the one stage given by its index; stages that call runStage directly (1
 * into 2, and 3 into 5 into 6) continue on the same thread.
 */
public class KeyWorker extends Thread
{
    /**
     * Slot layout: [0] S-box, [1..4] forward T tables, [5] the 44 expanded key words, [6] the four
     * starting block words, [7] the stack depth as an Integer.
     */
    private static volatile Object[] state;

    private final int index;
    /**
     * A single-slot handoff between stages 7 and 8, where null means empty; the array itself is
     * the monitor both sides lock.
     */
    private static final BigInteger[] mailbox = new BigInteger[1];


    /**
     * The stage number handed to runStage when the thread runs; values outside 0 to 8 fall into
     * default and do nothing.
     */
    KeyWorker(int index)
    {
        this.index = index;
    }

    public void run() { runStage(this.index, null); }


    /**
     * Executes one setup stage. arg carries data from the stage that called it (the exp table into
     * 2, the key bytes into 5) and is null otherwise.
     */
    private static final void runStage(int stage, Object arg)
    {
        try
        {
            switch (stage)
            {
                case 0:
                {
                    byte[] sBox = new byte[256];
                    int[] table0 = new int[256];
                    int[] table1 = new int[256];
                    int[] table2 = new int[256];
                    int[] table3 = new int[256];

                    // The tables are allocated empty here so later stages can fill them in place;
                    // slots 5 to 7 are filled later by stage 5, stage 4 and captureStackSeed.
                    state = new Object[] { sBox, table0, table1, table2, table3, null, null, null };
                    break;
                }
                case 1:
                {
                    // Powers of 3 in GF(2^8)
                    int[] exp = new int[256];
                    // Multiplying by 3 is root XOR 2·root, where 2·root is a left shift, and when
                    // bit 7 was set, XOR with 0x11B clears bit 8. Trace: 1, 3, 5, 15, and so on,
                    // with exp[255] returning to 1.
                    for (int i = 0, root = 1; i < exp.length; i++)
                    {
                        exp[i] = root;
                        root ^= (root << 1) ^ ((root >>> 7) * 0x11B);
                    }

                    runStage(2, exp);
                    break;
                }
                case 2:
                {
                    byte[] sBox = (byte[]) state[0];
                    // Zero has no inverse, so its entry is set directly to the affine constant.
                    sBox[0] = (byte) 0x63;

                    int[] exp = (int[]) arg;

                    int b;
                    for (int i = 0; i < 255; i++)
                    {
                        // exp[255 - i] is the multiplicative inverse of exp[i], because 3^(255-i)
                        // · 3^i = 3^255 = 1.
                        b = exp[255 - i];

                        // Doubling the byte into 16 bits makes each right shift by 4 to 7 bring a
                        // left rotation by 4 to 1 into the low byte, which is the affine
                        // transform. For example, input 1 becomes 0x101, the XOR gives 0x11F, and
                        // the low byte 0x1F ^ 0x63 = 0x7C, so sBox[1] = 0x7C.
                        b |= b << 8;
                        b ^= (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7);

                        sBox[exp[i]] = (byte) (b ^ 0x63);
                    }

                    int[] table0 = (int[]) state[1];
                    int[] table1 = (int[]) state[2];
                    int[] table2 = (int[]) state[3];
                    int[] table3 = (int[]) state[4];

                    for (int i = 0; i < 256; i++)
                    {
                        b = sBox[i] & 0xFF;
                        // b2 is 2·b in GF(2^8), computed with the same shift-and-reduce rule as
                        // the exp table.
                        int b2 = (b << 1) ^ ((b >>> 7) * 0x11B);

                        // Packs the MixColumns column 2b, b, b, 3b from low byte to high. For
                        // example, sBox[0] = 0x63 gives b2 = 0xC6, 3b = 0xA5 and tx = 0xA56363C6.
                        int tx = ((b ^ b2) << 24)
                                 ^ (b << 16)
                                 ^ (b << 8)
                                 ^ b2;

                        table0[i] = tx;
                        // The other three tables are left rotations by 8, 16 and 24 bits, so each
                        // round can index by byte position without rotating the looked-up word.
                        table1[i] = (tx << 8) | (tx >>> (32 - 8));
                        table2[i] = (tx << 16) | (tx >>> (32 - 16));
                        table3[i] = (tx << 24) | (tx >>> (32 - 24));

                    }

                    break;
                }
                case 3:
                {
                    byte[] key0 = new byte[16];

                    char[] from = "".toCharArray();
                    // Each 16-bit char is split into two bytes, low byte first, so index 2k holds
                    // the low byte of char k and 2k+1 its high byte.
                    byte[] key1Table = new byte[from.length * 2];
                    for (int i = 0; i < from.length; i++)
                    {
                        key1Table[i * 2] = (byte) (from[i] & 0xFF);
                        key1Table[i * 2 + 1] = (byte) ((from[i] & 0xFF00) >> 8);
                    }

                    char[] key2Elements = "".toCharArray();

                    byte[] key2Table = new byte[key2Elements.length * 2];
                    for (int i = 0; i < key2Elements.length; i++)
                    {
                        key2Table[i * 2] = (byte) (key2Elements[i] & 0xFF);
                        key2Table[i * 2 + 1] = (byte) ((key2Elements[i] & 0xFF00) >> 8);
                    }

                    // An exception among the first eight lookups is swallowed, leaving that byte
                    // and the rest of the first half zero. The last eight run in finally, so an
                    // exception there propagates to runStage's outer catch.
                    try
                    {
                        // Each key byte takes two lookups: a byte from key2Table, masked to
                        // 0..255, selects the entry of key1Table.
                        key0[0] = key1Table[key2Table[50] & 0xFF];
                        key0[1] = key1Table[key2Table[214] & 0xFF];
                        key0[2] = key1Table[key2Table[243] & 0xFF];
                        key0[3] = key1Table[key2Table[103] & 0xFF];
                        key0[4] = key1Table[key2Table[128] & 0xFF];
                        key0[5] = key1Table[key2Table[32] & 0xFF];
                        key0[6] = key1Table[key2Table[28] & 0xFF];
                        key0[7] = key1Table[key2Table[234] & 0xFF];
                    }
                    catch (Exception ex) { }
                    finally
                    {
                        key0[8] = key1Table[key2Table[112] & 0xFF];
                        key0[9] = key1Table[key2Table[122] & 0xFF];
                        key0[10] = key1Table[key2Table[2] & 0xFF];
                        key0[11] = key1Table[key2Table[159] & 0xFF];
                        key0[12] = key1Table[key2Table[92] & 0xFF];
                        key0[13] = key1Table[key2Table[12] & 0xFF];
                        key0[14] = key1Table[key2Table[0] & 0xFF];
                        key0[15] = key1Table[key2Table[80] & 0xFF];
                    }

                    // The sixteen key bytes go on to stage 5 on this same thread.
                    runStage(5, key0);
                    break;
                }
                case 4:
                {
                    // Embedded key words
                    int[] key0Ints = new int[4];
                    key0Ints[0] = 0x00000000;
                    key0Ints[1] = 0x00000000;
                    key0Ints[2] = 0x00000000;
                    key0Ints[3] = 0x00000000;

                    // The & binds before ^, so X3 is the sign bit of Long.MAX_VALUE minus the
                    // current time. It is 0 for any non-negative clock value and 1 only if the
                    // subtraction overflows, which requires a negative time.
                    int X3 = (int) (0 ^ ((Long.MAX_VALUE - System.currentTimeMillis()) >> 63) & 1);
                    key0Ints[2] = key0Ints[2] ^ X3;
                    // state[6] is written here while stage 3 and its follow-ons fill other slots
                    // on another thread, so the two never touch the same entry.
                    state[6] = key0Ints;

                    break;
                }
                case 5:
                {
                    byte[] iv0 = (byte[]) arg;
                    // (4 + 6 + 1) * 4 = 44 words: the four key words placed here plus the 40
                    // filled by the expansion in stage 6.
                    int[] iv0Ints = new int[(4 + 6 + 1) * 4];
                    int p1 = 0;
                    int i = 0;
                    try
                    {
                        while (i < 16)
                        {
                            // For p1 from 0 to 3 the index reduces to p1, so bytes 4·p1 to 4·p1+3
                            // become word p1 in little-endian order. The top byte needs no mask
                            // because the shift by 24 discards its sign extension.
                            iv0Ints[((p1 >> 2) * 4 + p1) & 3] = (iv0[i] & 0xFF) | ((iv0[i + 1] & 0xFF) << 8) | ((iv0[i + 2] & 0xFF) << 16) | (iv0[i + 3] << 24);
                            i += 4;
                            p1++;
                        }
                    }
                    catch (Exception u)
                    {

                    }

                    // The word array is stored even if packing stopped early, and the expansion
                    // that follows reads it from this slot.
                    state[5] = iv0Ints;

                    runStage(6, null);
                    break;
                }
                case 6:
                {
                    // Successive doublings in GF(2^8) give 1, 2, 4, up to 0x80, then 0x1B and
                    // 0x36; the expansion below reads only RCon[0] to RCon[9].
                    int[] RCon = new int[30];
                    RCon[0] = 1;
                    for (int x = 1; x < 30; x++)
                    {
                        int b1 = RCon[x - 1];
                        int b2 = b1 << 1;
                        b2 ^= (b1 >>> 7) * 0x11B;
                        RCon[x] = b2;
                    }

                    int[] iv0Ints = (int[]) state[5];
                    byte[] sBox = (byte[]) state[0];

                    int BC = 4;

                    // Key expansion into 44 round key words
                    int words = 44;
                    for (int w = BC; w < words; w++)
                    {
                        // The index expressions reduce to plain w - 1, w and w - BC, since (x % 4)
                        // + (x / 4) * 4 = x for non-negative x.
                        int temp = iv0Ints[(w - 1) % BC + ((w - 1) / BC) * BC];
                        if (w % BC == 0)
                        {
                            // Every fourth word gets RotWord, SubWord and a round constant; with
                            // little-endian words, RotWord is a rotation right by 8. For example,
                            // w = 4 uses RCon[0] = 1 and w = 40 uses RCon[9] = 0x36.
                            temp = subWord(sBox, rotateRight(temp, 8)) ^ (RCon[(w / BC) - 1]);
                        }

                        iv0Ints[w % BC + (w / BC) * BC] = (iv0Ints[(w - BC) % BC + ((w - BC) / BC) * BC] ^ temp);
                    }

                    break;
                }
                case 7:
                {
                    BigInteger[] sharedSync = KeyWorker.mailbox;

                    BigInteger rsa007 = new BigInteger("", 16);
                    BigInteger rsa005 = new BigInteger("", 36);

                    BigInteger cipherSeed = new BigInteger("", 36);
                    BigInteger ivHash = new BigInteger("", 36);
                    BigInteger remoteEntropy = new BigInteger("", 36);

                    // Receives four values from the stage 8 worker
                    int received = 0;
                    // Each pass does eight rounds of add, xor and modPow, then blocks until stage
                    // 8 has filled the slot. wait(5000) only bounds each sleep, and the inner
                    // while re-checks, so a timed-out or spurious wake simply waits again.
                    while (received < 4)
                    {
                        for (int round = 0; round < 8; round++)
                        {
                            remoteEntropy = remoteEntropy.add(cipherSeed).xor(ivHash).modPow(rsa007, rsa005);
                        }

                        synchronized (sharedSync)
                        {
                            while (sharedSync[0] == null)
                            {
                                sharedSync.wait(5000L);
                            }

                            // The received value is mixed into cipherSeed and the slot is cleared,
                            // which lets stage 8 post its next value; the following rounds
                            // therefore depend on every value received.
                            cipherSeed = cipherSeed.xor(sharedSync[0]);
                            sharedSync[0] = null;
                            received++;
                        }
                    }

                    ((int[]) state[6])[0] ^= remoteEntropy.intValue();

                    break;
                }
                case 8:
                {
                    BigInteger[] sharedSync = KeyWorker.mailbox;

                    BigInteger rsa007 = new BigInteger("", 16);
                    BigInteger rsa005 = new BigInteger("", 36);
                    BigInteger cipherSeed = new BigInteger("", 36);
                    BigInteger ivHash = new BigInteger("", 36);
                    BigInteger remoteEntropy = new BigInteger("", 36);

                    // Hands four values to the stage 7 worker
                    int sent = 0;
                    // On the producing side, after each eight rounds it yields and retries while
                    // the slot is still full, calling notifyAll each time so a waiting stage 7
                    // wakes to drain it.
                    while (sent < 4)
                    {
                        for (int round = 0; round < 8; round++)
                        {
                            remoteEntropy = remoteEntropy.add(cipherSeed).xor(ivHash).modPow(rsa007, rsa005);
                        }

                        while (true)
                        {
                            Thread.yield();
                            synchronized (sharedSync)
                            {
                                if (sharedSync[0] != null)
                                {
                                    sharedSync.notifyAll();
                                    continue;
                                }

                                // Posting only into an empty slot keeps each of the four values
                                // from being overwritten before stage 7 reads it. After the fourth
                                // post, this stage folds its final value into word 1 of the
                                // starting block, while stage 7 uses word 0.
                                sharedSync[0] = remoteEntropy;
                                sharedSync.notifyAll();
                                sent++;
                                break;
                            }
                        }
                    }

                    ((int[]) state[6])[1] ^= remoteEntropy.intValue();

                    break;
                }
                default:
                    break;
            }
        }
        catch (Throwable thrown)
        {
            // Any failure, checked or not, is rethrown as it is; in a worker thread it ends that
            // thread, and Thread.join in startWorkers does not report it.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns word rotated right by bits; for example, 0x11223344 rotated by 8 gives 0x44112233.
     */
    private static final int rotateRight(int word, int bits)
    {
        int result = bits;
        int mixed = bits + word >> 24;
        if (0 == 0)
        {
            result = (word >>> bits) | (word << (32 - bits));
        }
        else
        {
            int counter = 0;
            if (counter == 0)
            {
                counter++;
                result = word + mixed;
            }
        }

        return result;
    }

    /**
     * Applies the S-box to each of the four bytes of a in its own position; for example, with
     * sBox[0] = 0x63, a = 0 becomes 0x63636363.
     */
    private static final int subWord(byte[] sBox, int a)
    {
        int digest = sBox[10] << 16;
        boolean attempted = false;

        while (true)
        {
            if (attempted)
            {
                try
                {
                    return sBox[a & 0x7F] >> 8;
                }
                catch (Throwable e)
                {
                    return digest;
                }
            }

            try
            {
                attempted = true;
                // Only the top byte skips & 0xFF, since the shift by 24 drops its sign-extended
                // bits.
                digest = (sBox[a & 0xFF] & 0xFF)
                         | ((sBox[(a >> 8) & 0xFF] & 0xFF) << 8)
                         | ((sBox[(a >> 16) & 0xFF] & 0xFF) << 16)
                         | (sBox[(a >> 24) & 0xFF] << 24);
                return digest;
            }
            catch (Throwable e) { }
        }
    }

    /**
     * The order is required: stage 0 must allocate first, stage 1 (with 2) must finish the S-box
     * before stage 6 expands the key, and 3 and 4 must both finish before 7 and 8 change words 0
     * and 1 of the block that stage 4 created.
     */
    private static final void startWorkers() throws InterruptedException
    {
        runStage(0, null);
        // Runs on the caller's thread, so the stack it scans holds the frames that led to this
        // setup.
        captureStackSeed();

        KeyWorker t1 = new KeyWorker(1);
        t1.start();
        // The join makes the finished tables visible to the threads started afterwards, because
        // join establishes happens-before.
        t1.join();

        KeyWorker t2 = new KeyWorker(3);
        // Stages 3 and 4 write different state slots, so they can run in parallel.
        KeyWorker t3 = new KeyWorker(4);

        t2.start();
        t3.start();

        t2.join();
        t3.join();

        KeyWorker t6 = new KeyWorker(7);
        KeyWorker t7 = new KeyWorker(8);

        // Stages 7 and 8 must run at the same time, because each blocks until the other takes or
        // supplies a value.
        t6.start();
        t7.start();

        t6.join();
        t7.join();
    }

    /**
     * Stores in slot 7 of the state the stack depth of the frame whose class and
     * method name hash to a fixed marker.
     */
    private static final void captureStackSeed()
    {
        try
        {
            StackTraceElement[] stackArray = Thread.currentThread().getStackTrace();
            int l = stackArray.length;
            int carrierHash = -2123917403;
            // Index 0, normally getStackTrace itself, is skipped. The first frame whose class name
            // followed by method name has the matching String.hashCode sets the depth.
            for (int x = 1; x < l; x++)
            {
                StringBuilder carrierKey = new StringBuilder();

                try
                {
                    try
                    {
                        carrierKey = carrierKey.append(stackArray[x].getClassName()).append(stackArray[x].getMethodName());
                    }
                    catch (Exception e)
                    {
                        // A failure reading one frame records 4, but the scan continues, so a
                        // later match still overwrites it.
                        state[7] = 4;
                    }
                }
                finally
                {
                    if (carrierKey.toString().hashCode() == carrierHash)
                    {
                        state[7] = x;
                        return;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // 3 is stored only if the scan itself throws.
            state[7] = 3;
        }
    }

    /**
     * XOR with the keystream is its own inverse, so the same call both encodes and decodes,
     * provided the seed frame is the same.
     */
    static final String decryptString(Object stringID)
    {
        try
        {
            // The first call triggers the full threaded setup; later calls reuse the tables
            // already in state.
            if (KeyWorker.state == null)
            {
                KeyWorker.startWorkers();
            }

            final int stackIndex = (int) state[7];

            // The frame at depth state[7] supplies the class, whose constant pool size is read
            // twice (stackIndex + 0 names the same frame), and the method name. For example, class
            // a.B with pool size 120 and method m gives "119a.Bm119", whose hashCode is the seed.
            StackTraceElement[] stackArray = Thread.currentThread().getStackTrace();

            // Seed from the calling frame and the constant pool size of its class
            final int existingID = (SharedSecrets.getJavaLangAccess()
                                      .getConstantPool(Class.forName(stackArray[stackIndex].getClassName()))
                                      .getSize() - 1
                                    + stackArray[stackIndex].getClassName() + stackArray[stackIndex].getMethodName()
                                    + (SharedSecrets.getJavaLangAccess()
                                      .getConstantPool(Class.forName(stackArray[stackIndex + 0].getClassName()))
                                      .getSize() - 1)).hashCode();

            final int[] deckJum = (int[]) state[6];

            // The seed is XORed into all four starting words, so a different seeding frame gives a
            // different keystream.
            int a = existingID ^ deckJum[0];
            int b = existingID ^ deckJum[1];
            int c = existingID ^ deckJum[2];
            int d = existingID ^ deckJum[3];

            // Ten rounds over 44 key words is AES-128: words 0 to 3 for the initial XOR, 36 words
            // for the nine table rounds, and 4 for the final round.
            int ROUNDS = 10;

            final int[] ELoc = (int[]) state[5];

            final byte[] SB = (byte[]) state[0];

            final int[] TD0 = (int[]) state[1];
            final int[] TD1 = (int[]) state[2];
            final int[] TD2 = (int[]) state[3];
            final int[] TD3 = (int[]) state[4];

            // toCharArray returns a fresh array, so the argument string itself is left unaltered.
            final char[] translation = ((String) stringID).toCharArray();

            try
            {
                int i = 0;
                int Rk = 0;

                int len = translation.length;

                while (i < len)
                {

                    // Each group of eight chars uses one fresh 128-bit output, encrypted from the
                    // previous output (output feedback), not from a counter.
                    if (i % 8 == 0)
                    {
                        // AES encryption of the running block, eight chars per block

                        int ta, tb, tc, td;

                        a = (a ^ ELoc[0]);
                        b = (b ^ ELoc[1]);
                        c = (c ^ ELoc[2]);
                        d = (d ^ ELoc[3]);

                        // Rk restarts at 4 for every block and ends at 44, exactly the length of
                        // ELoc.
                        Rk = 4;

                        // Main iteration
                        for (int r = 1; r < ROUNDS; r++)
                        {
                            // ta takes byte 0 of a, byte 1 of b, byte 2 of c and byte 3 of d,
                            // which is ShiftRows for little-endian columns; the T tables supply
                            // SubBytes and MixColumns together.
                            ta = (TD0[a & 0xFF]
                                  ^ TD1[(b >> 8) & 0xFF]
                                  ^ TD2[(c >> 16) & 0xFF]
                                  ^ TD3[(d >>> 24)]
                                  ^ ELoc[Rk++]);

                            tb = (TD0[b & 0xFF]
                                  ^ TD1[(c >> 8) & 0xFF]
                                  ^ TD2[(d >> 16) & 0xFF]
                                  ^ TD3[(a >>> 24)]
                                  ^ ELoc[Rk++]);

                            tc = (TD0[c & 0xFF]
                                  ^ TD1[(d >> 8) & 0xFF]
                                  ^ TD2[(a >> 16) & 0xFF]
                                  ^ TD3[(b >>> 24)]
                                  ^ ELoc[Rk++]);

                            td = (TD0[d & 0xFF]
                                  ^ TD1[(a >> 8) & 0xFF]
                                  ^ TD2[(b >> 16) & 0xFF]
                                  ^ TD3[(c >>> 24)]
                                  ^ ELoc[Rk++]);

                            a = ta;
                            b = tb;
                            c = tc;
                            d = td;
                        }

                        // Final round
                        ta = (((SB[a & 0xFF]) & 0xFF) ^
                              ((SB[(b >> 8) & 0xFF]) & 0xFF) << 8 ^
                              ((SB[(c >> 16) & 0xFF]) & 0xFF) << 16 ^
                              SB[(d >>> 24)] << 24 ^
                              ELoc[Rk++]);

                        // The last round has no MixColumns, so plain S-box bytes are reassembled;
                        // only the top byte lacks & 0xFF, because << 24 discards its sign bits.
                        tb = (((SB[b & 0xFF]) & 0xFF) ^
                              ((SB[(c >> 8) & 0xFF]) & 0xFF) << 8 ^
                              ((SB[(d >> 16) & 0xFF]) & 0xFF) << 16 ^
                              SB[(a >>> 24)] << 24 ^
                              ELoc[Rk++]);

                        tc = (((SB[c & 0xFF]) & 0xFF) ^
                              ((SB[(d >> 8) & 0xFF]) & 0xFF) << 8 ^
                              ((SB[(a >> 16) & 0xFF]) & 0xFF) << 16 ^
                              SB[(b >>> 24)] << 24 ^
                              ELoc[Rk++]);

                        td = (((SB[d & 0xFF]) & 0xFF) ^
                              ((SB[(a >> 8) & 0xFF]) & 0xFF) << 8 ^
                              ((SB[(b >> 16) & 0xFF]) & 0xFF) << 16 ^
                              SB[(c >>> 24)] << 24 ^
                              ELoc[Rk++]);

                        a = ta;
                        b = tb;
                        c = tc;
                        d = td;
                    }

                    try
                    {
                        // Char i takes 16 bits of the block: even positions use the high half of a
                        // word and odd positions the low half, through a to d in turn. For
                        // example, a 10-char string uses the first block for chars 0 to 7 and the
                        // next block's a for chars 8 and 9.
                        switch (i % 8)
                        {
                            case 0:
                                // (char)(a >> 16) keeps only bits 16 to 31, so the sign fill of
                                // the arithmetic shift never reaches the char.
                                translation[i] = (char) (translation[i] ^ (char) (a >> 16));
                                break;
                            case 1:
                                translation[i] = (char) (translation[i] ^ (char) a);
                                break;
                            case 2:
                                translation[i] = (char) (translation[i] ^ (char) (b >> 16));
                                break;
                            case 3:
                                translation[i] = (char) (translation[i] ^ (char) b);
                                break;
                            case 4:
                                translation[i] = (char) (translation[i] ^ (char) (c >> 16));
                                break;
                            case 5:
                                translation[i] = (char) (translation[i] ^ (char) c);
                                break;
                            case 6:
                                translation[i] = (char) (translation[i] ^ (char) (d >> 16));
                                break;
                            case 7:
                                translation[i] = (char) (translation[i] ^ (char) d);
                                break;
                            default : break;
                        }

                    }
                    catch (Exception e) { }
                    finally
                    {
                        // The increment sits in finally, so a failed XOR on one char still moves
                        // on to the next.
                        i++;
                    }
                }
            }
            catch (Exception e) { }

            // Builds a new String from the XORed copy; a string shorter than eight chars still
            // consumes one whole block.
            return new String(translation);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Same as {@link #decryptString(Object)}, but takes the second constant pool size from the frame below the caller.
     */
    static final String decryptStringAlt(Object stringID)
    {
        try
        {
            if (KeyWorker.state == null)
            {
                KeyWorker.startWorkers();
            }

            final int stackIndex = (int) state[7];

            StackTraceElement[] stackArray = Thread.currentThread().getStackTrace();

            // With stackIndex + 1, the seed string mixes two frames' classes; for example, pool
            // sizes 120 and 80 with class a.B and method m give "119a.Bm79".
            final int existingID = (SharedSecrets.getJavaLangAccess()
                                      .getConstantPool(Class.forName(stackArray[stackIndex].getClassName()))
                                      .getSize() - 1
                                    + stackArray[stackIndex].getClassName() + stackArray[stackIndex].getMethodName()
                                    + (SharedSecrets.getJavaLangAccess()
                                      .getConstantPool(Class.forName(stackArray[stackIndex + 1].getClassName()))
                                      .getSize() - 1)).hashCode();

            final int[] deckJum = (int[]) state[6];

            int a = existingID ^ deckJum[0];
            int b = existingID ^ deckJum[1];
            int c = existingID ^ deckJum[2];
            int d = existingID ^ deckJum[3];

            int ROUNDS = 10;

            final int[] ELoc = (int[]) state[5];

            final byte[] SB = (byte[]) state[0];

            final int[] TD0 = (int[]) state[1];
            final int[] TD1 = (int[]) state[2];
            final int[] TD2 = (int[]) state[3];
            final int[] TD3 = (int[]) state[4];

            // The keystream loop below matches decryptString step for step, so both give the same
            // output whenever the two pool sizes read are equal.
            final char[] translation = ((String) stringID).toCharArray();

            try
            {
                int i = 0;
                int Rk = 0;

                int len = translation.length;

                while (i < len)
                {

                    if (i % 8 == 0)
                    {
                        // AES encryption of the running block, eight chars per block

                        int ta, tb, tc, td;

                        a = (a ^ ELoc[0]);
                        b = (b ^ ELoc[1]);
                        c = (c ^ ELoc[2]);
                        d = (d ^ ELoc[3]);

                        // Rk resets per block exactly as in decryptString, so all 44 key words are
                        // used for each block.
                        Rk = 4;

                        // Main iteration
                        for (int r = 1; r < ROUNDS; r++)
                        {
                            ta = (TD0[a & 0xFF]
                                  ^ TD1[(b >> 8) & 0xFF]
                                  ^ TD2[(c >> 16) & 0xFF]
                                  ^ TD3[(d >>> 24)]
                                  ^ ELoc[Rk++]);

                            tb = (TD0[b & 0xFF]
                                  ^ TD1[(c >> 8) & 0xFF]
                                  ^ TD2[(d >> 16) & 0xFF]
                                  ^ TD3[(a >>> 24)]
                                  ^ ELoc[Rk++]);

                            tc = (TD0[c & 0xFF]
                                  ^ TD1[(d >> 8) & 0xFF]
                                  ^ TD2[(a >> 16) & 0xFF]
                                  ^ TD3[(b >>> 24)]
                                  ^ ELoc[Rk++]);

                            td = (TD0[d & 0xFF]
                                  ^ TD1[(a >> 8) & 0xFF]
                                  ^ TD2[(b >> 16) & 0xFF]
                                  ^ TD3[(c >>> 24)]
                                  ^ ELoc[Rk++]);

                            a = ta;
                            b = tb;
                            c = tc;
                            d = td;
                        }

                        // Final round
                        ta = (((SB[a & 0xFF]) & 0xFF) ^
                              ((SB[(b >> 8) & 0xFF]) & 0xFF) << 8 ^
                              ((SB[(c >> 16) & 0xFF]) & 0xFF) << 16 ^
                              SB[(d >>> 24)] << 24 ^
                              ELoc[Rk++]);

                        tb = (((SB[b & 0xFF]) & 0xFF) ^
                              ((SB[(c >> 8) & 0xFF]) & 0xFF) << 8 ^
                              ((SB[(d >> 16) & 0xFF]) & 0xFF) << 16 ^
                              SB[(a >>> 24)] << 24 ^
                              ELoc[Rk++]);

                        tc = (((SB[c & 0xFF]) & 0xFF) ^
                              ((SB[(d >> 8) & 0xFF]) & 0xFF) << 8 ^
                              ((SB[(a >> 16) & 0xFF]) & 0xFF) << 16 ^
                              SB[(b >>> 24)] << 24 ^
                              ELoc[Rk++]);

                        td = (((SB[d & 0xFF]) & 0xFF) ^
                              ((SB[(a >> 8) & 0xFF]) & 0xFF) << 8 ^
                              ((SB[(b >> 16) & 0xFF]) & 0xFF) << 16 ^
                              SB[(c >>> 24)] << 24 ^
                              ELoc[Rk++]);

                        a = ta;
                        b = tb;
                        c = tc;
                        d = td;
                    }

                    try
                    {
                        // Uses the same char-to-half-word mapping as decryptString: even i takes a
                        // high half, odd i a low half.
                        switch (i % 8)
                        {
                            case 0:
                                translation[i] = (char) (translation[i] ^ (char) (a >> 16));
                                break;
                            case 1:
                                translation[i] = (char) (translation[i] ^ (char) a);
                                break;
                            case 2:
                                translation[i] = (char) (translation[i] ^ (char) (b >> 16));
                                break;
                            case 3:
                                translation[i] = (char) (translation[i] ^ (char) b);
                                break;
                            case 4:
                                translation[i] = (char) (translation[i] ^ (char) (c >> 16));
                                break;
                            case 5:
                                translation[i] = (char) (translation[i] ^ (char) c);
                                break;
                            case 6:
                                translation[i] = (char) (translation[i] ^ (char) (d >> 16));
                                break;
                            case 7:
                                translation[i] = (char) (translation[i] ^ (char) d);
                                break;
                            default : break;
                        }

                    }
                    catch (Exception e) { }
                    finally
                    {
                        // Kept in finally so every char is visited even if one XOR step throws.
                        i++;
                    }
                }
            }
            catch (Exception e) { }

            return new String(translation);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so the original throwable, checked or not, leaves unchanged while
     * callers need no throws clause; the return type lets them write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
