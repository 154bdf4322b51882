/*
 * Builds AES-128 style lookup tables and a key schedule, then XORs strings with a 16-bit-per-char
 * key stream seeded per call site. The first call to decryptString or decryptStringOffset runs
 * initTables, which fills the shared tables array in a fixed order: slot allocation, stack depth,
 * S-box and round tables, then the expanded key alongside a four-word challenge block, and finally
 * two threads that trade BigInteger values and fold them into the challenges. The seed mixes those
 * challenges with a hash of the class, method and constant-pool size of a stack frame at the
 * recorded depth.
 */
package de.quarinix.AACAdditionPro.visibility;

import java.math.BigInteger;

import sun.misc.SharedSecrets;

public class TableInitWorker extends Thread
{
    /**
     * Slots: 0 S-box, 1 to 4 round tables, 5 expanded key, 6 challenge words, 7 recorded stack
     * depth. Null until task 0 runs, and the decryption methods use null to decide whether to
     * initialise.
     */
    private static volatile Object[] tables;
    private final int taskId;
    /**
     * One-cell mailbox and monitor for the handoff between tasks 7 and 8, created in the static
     * initialiser.
     */
    private static final BigInteger[] sharedState;

    TableInitWorker(int task)
    {
        taskId = task;
    }

    @Override
    public void run()
    {
        // The argument is always null here, so tasks 2 and 5, which need one, are reached only
        // through tasks 1 and 3.
        runTask(taskId, null);
    }

    /**
     * Dispatches on the task number; unknown numbers do nothing. Any throwable is rethrown
     * unwrapped, so a failing worker thread ends with it and initTables still continues after
     * join.
     */
    private static final void runTask(int task, Object argument)
    {
        try
        {
            switch (task)
            {
                case 0:
                {
                    // Allocates the S-box and the four round lookup tables.
                    byte[] sbox = new byte[0x100];
                    int[] t0 = new int[0x100];
                    int[] t1 = new int[0x100];
                    int[] t2 = new int[0x100];
                    int[] t3 = new int[0x100];
                    // Eight slots: 5 and 6 are filled later by tasks 5 and 4, and slot 7 by
                    // findCallerIndex.
                    Object[] tableArray = new Object[0x8];
                    tableArray[0x0] = sbox;
                    tableArray[0x1] = t0;
                    tableArray[0x2] = t1;
                    tableArray[0x3] = t2;
                    tableArray[0x4] = t3;
                    tableArray[0x5] = null;
                    tableArray[0x6] = null;
                    // Publishes the arrays through the volatile field; their contents are computed
                    // by later tasks.
                    tables = tableArray;
                    break;
                }
                case 1:
                {
                    // log[i] is 3 to the power i in GF(2^8) with the 0x11b reduction. Example: 1,
                    // 3, 5, 15, 17 for i = 0 to 4, and log[255] wraps back to 1.
                    int[] log = new int[0x100];
                    int power = 0x1;
                    for (int i = 0; i < 0x100; i++)
                    {
                        log[i] = power;
                        // Multiplies by 3 as value XOR its doubling; (power >>> 7) * 0x11b is
                        // nonzero only when bit 7 is set, and then cancels the bit shifted into
                        // position 8 and reduces the product.
                        power ^= power << 0x1 ^ (power >>> 0x7) * 0x11b;
                    }
                    // Task 2 runs on this same thread, so the S-box and round tables are complete
                    // when worker1 ends.
                    runTask(0x2, log);
                    break;
                }
                case 2:
                {
                    byte[] sbox = (byte[]) tables[0x0];
                    // Zero has no multiplicative inverse, so its entry is set directly.
                    sbox[0x0] = 0x63;
                    int[] log = (int[]) argument;
                    // The nonzero byte log[i] = 3^i has inverse 3^(255-i), read from log[0xff -
                    // i]; the 255 iterations cover each nonzero byte once.
                    for (int i = 0; i < 0xff; i++)
                    {
                        int inverse = log[0xff - i];
                        int value = inverse | inverse << 0x8;
                        // Copying the byte into bits 8 to 15 makes the shifts by 4 to 7 act as
                        // byte rotations, and the byte cast keeps bits 0 to 7. Example: i = 0
                        // gives inverse 1, value 0x101, shifts XOR to 0x1e, 0x101 ^ 0x1e ^ 0x63 =
                        // 0x17c, so sbox[1] = 0x7c.
                        sbox[log[i]] = (byte) (value ^ (value >> 0x4 ^ value >> 0x5 ^ value >> 0x6 ^ value >> 0x7) ^ 0x63);
                    }
                    int[] t0 = (int[]) tables[0x1];
                    int[] t1 = (int[]) tables[0x2];
                    int[] t2 = (int[]) tables[0x3];
                    int[] t3 = (int[]) tables[0x4];
                    for (int i = 0; i < 0x100; i++)
                    {
                        int substituted = sbox[i] & 0xff;
                        // doubled is 2 times s in GF(2^8), so substituted ^ doubled is 3 times s.
                        int doubled = substituted << 0x1 ^ (substituted >>> 0x7) * 0x11b;
                        // Packs the bytes 2s, s, s, 3s from low to high; ~0x0 masks nothing.
                        // Example: i = 0 gives s = 0x63, 2s = 0xc6, 3s = 0xa5 and word 0xa56363c6.
                        int word = ((substituted ^ doubled) << 0x18 ^ substituted << 0x10 ^ substituted << 0x8 ^ doubled) & ~0x0;
                        t0[i] = word;
                        // Shift counts use only their low five bits, so >>> -8 is >>> 24 and the
                        // three lines are left rotations by 8, 16 and 24.
                        t1[i] = word << 0x8 | word >>> -8;
                        t2[i] = word << 0x10 | word >>> -16;
                        t3[i] = word << 0x18 | word >>> -24;
                    }
                    break;
                }
                case 3:
                {
                    char[] buf = "".toCharArray();
                    // Each char becomes two bytes, low byte first, so both byte arrays are twice
                    // their string's length.
                    byte[] keySource = new byte[buf.length * 0x2];
                    for (int i = 0; i < buf.length; i++)
                    {
                        keySource[i * 0x2] = (byte) (buf[i] & 0xff);
                        keySource[i * 0x2 + 0x1] = (byte) ((buf[i] & 0xff00) >> 0x8);
                    }
                    char[] indexBuf = "".toCharArray();
                    byte[] keyIndices = new byte[indexBuf.length * 0x2];
                    for (int i = 0; i < indexBuf.length; i++)
                    {
                        keyIndices[i * 0x2] = (byte) (indexBuf[i] & 0xff);
                        keyIndices[i * 0x2 + 0x1] = (byte) ((indexBuf[i] & 0xff00) >> 0x8);
                    }
                    // Each key byte is the keySource byte at the position stored at a fixed offset
                    // in keyIndices; the offsets reach 0xcb, so keyIndices needs at least 0xcc
                    // bytes.
                    byte[] key = new byte[0x10];
                    try
                    {
                        key[0x0] = keySource[keyIndices[0x32] & 0xff];
                        key[0x1] = keySource[keyIndices[0x4b] & 0xff];
                        key[0x2] = keySource[keyIndices[0x5e] & 0xff];
                        key[0x3] = keySource[keyIndices[0x62] & 0xff];
                        key[0x4] = keySource[keyIndices[0xc0] & 0xff];
                        key[0x5] = keySource[keyIndices[0xe6] & 0xff];
                        key[0x6] = keySource[keyIndices[0x1b] & 0xff];
                        key[0x7] = keySource[keyIndices[0x10] & 0xff];
                    }
                    catch (Exception ex)
                    {
                    }
                    finally
                    {
                        // These picks run in finally, after any failure in the first eight has
                        // been swallowed with the rest of those bytes left zero; a failure here
                        // propagates out of runTask and task 5 is never reached.
                        key[0x8] = keySource[keyIndices[0x6a] & 0xff];
                        key[0x9] = keySource[keyIndices[0x83] & 0xff];
                        key[0xa] = keySource[keyIndices[0x4f] & 0xff];
                        key[0xb] = keySource[keyIndices[0x2d] & 0xff];
                        key[0xc] = keySource[keyIndices[0x68] & 0xff];
                        key[0xd] = keySource[keyIndices[0x3c] & 0xff];
                        key[0xe] = keySource[keyIndices[0x95] & 0xff];
                        key[0xf] = keySource[keyIndices[0xcb] & 0xff];
                    }
                    runTask(0x5, key);
                    break;
                }
                case 4:
                {
                    // Fixed challenge words, stored in slot 6; tasks 7 and 8 later XOR into words
                    // 0 and 1, and the decryption methods XOR all four with the caller hash.
                    int[] challenges = new int[0x4];
                    challenges[0x0] = -641201690;
                    challenges[0x1] = 965094051;
                    challenges[0x2] = 1047509674;
                    challenges[0x3] = 2024692509;
                    // Subtraction binds before >> and >> before &, so flag is the sign bit of
                    // Long.MAX_VALUE - now. For any non-negative clock reading the difference
                    // stays non-negative, flag is 0 and challenges[2] is unchanged; only a
                    // negative reading overflows it and flips bit 0.
                    long flag = 0L ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L;
                    challenges[0x2] ^= (int) flag;
                    tables[0x6] = challenges;
                    break;
                }
                case 5:
                {
                    byte[] key = (byte[]) argument;
                    // (4 + 6 + 1) * 4 = 44 words, four for each of eleven round keys.
                    int[] expandedKey = new int[(0x4 + 0x6 + 0x1) * 0x4];
                    int word = 0;
                    int offset = 0;
                    try
                    {
                        while (offset < 0x10)
                        {
                            // + binds before &, so the index is ((word >> 2) * 4 + word) & 3,
                            // which equals word for words 0 to 3. Bytes pack little-endian; the
                            // top byte needs no mask because << 24 drops its sign extension.
                            expandedKey[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                            offset += 4;
                            word++;
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    // Published before task 6 expands it in place.
                    tables[0x5] = expandedKey;
                    runTask(0x6, null);
                    break;
                }
                case 6:
                {
                    // rcon[i] is 2 to the power i in GF(2^8): 1, 2, 4 up to 0x80, then 0x1b, 0x36.
                    // Only entries 0 to 9 are read, for words 4, 8 up to 40.
                    int[] rcon = new int[0x1e];
                    int power = 0x1;
                    for (int i = 0; i < 0x1e; i++)
                    {
                        rcon[i] = power;
                        power = power << 0x1 ^ (power >>> 0x7) * 0x11b;
                    }
                    int[] expandedKey = (int[]) tables[0x5];
                    // Needs the finished S-box, which initTables guarantees by joining worker1
                    // before starting task 3.
                    byte[] sbox = (byte[]) tables[0x0];
                    // Words 0 to 3 hold the key from task 5; this loop fills words 4 to 43.
                    int keyWords = 0x2c;
                    for (int i = 0x4; i < keyWords; i++)
                    {
                        // The index expressions here and below reduce to i - 1, i and i - 4.
                        int word = expandedKey[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                        if (i % 4 == 0)
                        {
                            // In these little-endian words, rotating right by 8 moves the lowest
                            // byte to the top; the word then goes through the S-box and takes the
                            // round constant. Example: word 4 uses rcon[0] = 1 and word 40 uses
                            // rcon[9] = 0x36.
                            word = substituteWord(sbox, rotateRight(word, 8)) ^ rcon[i / 4 - 1];
                        }
                        expandedKey[(i >> 2) * 4 + (i & 3)] = expandedKey[(i - 4 >> 2) * 4 + (i - 4 & 3)] ^ word;
                    }
                    break;
                }
                case 7:
                {
                    // Consumes the values published by task 8.
                    BigInteger[] shared = sharedState;
                    BigInteger exponent = new BigInteger("", 16);
                    BigInteger modulus = new BigInteger("", 36);
                    BigInteger addend = new BigInteger("", 36);
                    BigInteger mask = new BigInteger("", 36);
                    BigInteger value = new BigInteger("", 36);
                    int rounds = 0;
                    // Each of four rounds runs eight steps of value = ((value + addend) xor mask)
                    // to the exponent mod modulus, then takes task 8's value into addend, so later
                    // rounds depend on what task 8 published.
                    while (rounds < 4)
                    {
                        for (int step = 0; step < 8; step++)
                        {
                            value = value.add(addend).xor(mask).modPow(exponent, modulus);
                        }
                        synchronized (shared)
                        {
                            // The condition is re-checked after each wake-up or five-second
                            // timeout, so a missed notify or spurious wake-up only delays.
                            while (shared[0] == null)
                            {
                                shared.wait(5000L);
                            }
                            addend = addend.xor(shared[0]);
                            // Emptying the cell lets task 8 publish its next value.
                            shared[0] = null;
                            rounds++;
                        }
                    }
                    ((int[]) tables[0x6])[0] ^= value.intValue();
                    break;
                }
                case 8:
                {
                    // Publishes its values to task 7.
                    BigInteger[] shared = sharedState;
                    BigInteger exponent = new BigInteger("", 16);
                    BigInteger modulus = new BigInteger("", 36);
                    BigInteger addend = new BigInteger("", 36);
                    BigInteger mask = new BigInteger("", 36);
                    BigInteger value = new BigInteger("", 36);
                    int rounds = 0;
                    // Runs the same chain from its own constants but never reads task 7's results;
                    // its four per-round values reach task 7 in order.
                    while (rounds < 4)
                    {
                        for (int step = 0; step < 8; step++)
                        {
                            value = value.add(addend).xor(mask).modPow(exponent, modulus);
                        }
                        // Spins with yield while the previous value is still untaken, notifying so
                        // a waiting task 7 wakes to take it.
                        while (true)
                        {
                            Thread.yield();
                            synchronized (shared)
                            {
                                if (shared[0] != null)
                                {
                                    shared.notifyAll();
                                    continue;
                                }
                                shared[0] = value;
                                shared.notifyAll();
                                // Exactly four values are published, matching the four that task 7
                                // takes, so both loops end.
                                rounds++;
                                break;
                            }
                        }
                    }
                    ((int[]) tables[0x6])[1] ^= value.intValue();
                    break;
                }
                default:
                    break;
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    private static final int rotateRight(int x, int y)
    {
        // For y from 1 to 31, x << -y shifts by 32 - y, so y = 8 gives x >>> 8 | x << 24.
        return x >>> y | x << -y;
    }

    /**
     * Replaces each byte of w through s; the top byte is not masked since << 24 discards its sign
     * bits. The catch paths return s[w & 0x7f] >> 8, which for a byte is 0 or -1, or the starting
     * value s[0xa] << 16 if that lookup fails too.
     */
    private static final int substituteWord(byte[] s, int w)
    {
        int result = s[0xa] << 0x10;
        try
        {
            result = s[w & 0xff] & 0xff | (s[w >> 8 & 0xff] & 0xff) << 8 | (s[w >> 16 & 0xff] & 0xff) << 16
                    | s[w >> 24 & 0xff] << 24;
            return result;
        }
        catch (Throwable ex)
        {
            try
            {
                return s[w & 0x7f] >> 8;
            }
            catch (Throwable retryEx)
            {
                return result;
            }
        }
    }

    /**
     * Order matters: task 0 allocates the slots, task 1 (with task 2) must finish before task 3
     * because key expansion reads the S-box, task 4 must finish before tasks 7 and 8 change the
     * challenge words, and 7 and 8 must run at the same time because each waits on the other.
     */
    private static final void initTables() throws InterruptedException
    {
        runTask(0x0, null);
        // Runs from here, so the scanned stack also holds initTables and the decryption method
        // that started initialisation.
        findCallerIndex();
        TableInitWorker worker1 = new TableInitWorker(0x1);
        worker1.start();
        worker1.join();
        TableInitWorker worker2 = new TableInitWorker(0x3);
        worker2.start();
        TableInitWorker worker3 = new TableInitWorker(0x4);
        worker3.start();
        worker2.join();
        worker3.join();
        TableInitWorker worker4 = new TableInitWorker(0x7);
        TableInitWorker worker5 = new TableInitWorker(0x8);
        worker4.start();
        worker5.start();
        worker4.join();
        worker5.join();
    }

    // Stores the stack depth of the frame whose class and method name match the expected hash.
    private static final void findCallerIndex()
    {
        try
        {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int hash = 2068765372;
            // Starts at frame 1; the first frame whose class name followed by method name has the
            // given String hash wins and its index goes to slot 7. If none matches and nothing
            // fails, slot 7 stays null and the unboxing in the decryption methods throws
            // NullPointerException.
            for (int index = 1; index < length; index++)
            {
                StringBuilder builder = new StringBuilder();
                try
                {
                    builder = builder.append(stackTrace[index].getClassName())
                            .append(stackTrace[index].getMethodName());
                }
                catch (Exception ex)
                {
                    // A failure reading one frame sets slot 7 to 4 but the scan goes on, so a
                    // later match still overwrites it.
                    tables[0x7] = 4;
                }
                finally
                {
                    if (builder.toString().hashCode() == hash)
                    {
                        tables[0x7] = index;
                        return;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // A failure outside the per-frame handling leaves 3 in slot 7.
            tables[0x7] = 3;
        }
    }

    /**
     * XORs each char with 16 bits of a key stream; XOR undoes itself, so calling again with the
     * same seed restores the input. The seed hashes the constant-pool size minus one of the class
     * at the recorded depth, that class's name and method name, then the same pool size again.
     * Editing that class, which can change its constant pool, or calling from a different depth
     * changes the output.
     */
    static final String decryptString(Object encrypted)
    {
        try
        {
            if (tables == null)
            {
                initTables();
            }
            // The depth was measured in findCallerIndex's trace, which held findCallerIndex and
            // initTables on top of this method, so here the same index names a frame two levels
            // further out.
            int callerIndex = (Integer) tables[0x7];
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // The int and String concatenation writes pool sizes as decimal text. Example: pool
            // size 120, class A and method m give the hash of "119Am119".
            int hash = (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[callerIndex].getClassName())).getSize() - 1
                    + trace[callerIndex].getClassName() + trace[callerIndex].getMethodName()
                    + (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[callerIndex + 0].getClassName())).getSize() - 1)).hashCode();
            // Each seed word is the hash XORed with one challenge word, so changes made by tasks
            // 4, 7 and 8 affect every output.
            int[] challenges = (int[]) tables[0x6];
            int block0 = hash ^ challenges[0];
            int block1 = hash ^ challenges[1];
            int block2 = hash ^ challenges[2];
            int block3 = hash ^ challenges[3];
            int[] expandedKey = (int[]) tables[0x5];
            int[] t0 = (int[]) tables[0x1];
            int[] t1 = (int[]) tables[0x2];
            int[] t2 = (int[]) tables[0x3];
            int[] t3 = (int[]) tables[0x4];
            byte[] sbox = (byte[]) tables[0x0];
            char[] chars = ((String) encrypted).toCharArray();
            try
            {
                int length = chars.length;
                int index = 0;
                while (index < length)
                {
                    if (index % 8 == 0)
                    {
                        // Encrypts the running block to get the key stream for the next eight characters.
                        int s0 = block0 ^ expandedKey[0];
                        int s1 = block1 ^ expandedKey[1];
                        int s2 = block2 ^ expandedKey[2];
                        int s3 = block3 ^ expandedKey[3];
                        int round;
                        int nextRound;
                        // Each pass does two rounds, with keys at round and round + 4; round takes
                        // 4, 12, 20 and 28, giving eight rounds, and exits at 36.
                        for (round = 4; round < 36; round = nextRound + 4)
                        {
                            int r0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff]
                                    ^ t3[s3 >>> 24] ^ expandedKey[round];
                            int r1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff]
                                    ^ t3[s0 >>> 24] ^ expandedKey[round + 1];
                            int r2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff]
                                    ^ t3[s1 >>> 24] ^ expandedKey[round + 2];
                            int r3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff]
                                    ^ t3[s2 >>> 24] ^ expandedKey[round + 3];
                            nextRound = round + 4;
                            s0 = t0[r0 & 0xff] ^ t1[r1 >> 8 & 0xff] ^ t2[r2 >> 16 & 0xff]
                                    ^ t3[r3 >>> 24] ^ expandedKey[nextRound];
                            s1 = t0[r1 & 0xff] ^ t1[r2 >> 8 & 0xff] ^ t2[r3 >> 16 & 0xff]
                                    ^ t3[r0 >>> 24] ^ expandedKey[nextRound + 1];
                            s2 = t0[r2 & 0xff] ^ t1[r3 >> 8 & 0xff] ^ t2[r0 >> 16 & 0xff]
                                    ^ t3[r1 >>> 24] ^ expandedKey[nextRound + 2];
                            s3 = t0[r3 & 0xff] ^ t1[r0 >> 8 & 0xff] ^ t2[r1 >> 16 & 0xff]
                                    ^ t3[r2 >>> 24] ^ expandedKey[nextRound + 3];
                        }
                        // Ninth table round, using key words 36 to 39.
                        int r0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff]
                                ^ t3[s3 >>> 24] ^ expandedKey[round];
                        int r1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff]
                                ^ t3[s0 >>> 24] ^ expandedKey[round + 1];
                        int r2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff]
                                ^ t3[s1 >>> 24] ^ expandedKey[round + 2];
                        int r3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff]
                                ^ t3[s2 >>> 24] ^ expandedKey[round + 3];
                        int lastRound = round + 4;
                        // The last round uses the S-box without the mixing tables, with key words
                        // 40 to 43. Its output replaces the block, so each block of the stream is
                        // the encryption of the one before.
                        block0 = sbox[r0 & 0xff] & 0xff ^ (sbox[r1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[r2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r3 >>> 24] << 24 ^ expandedKey[lastRound + 0];
                        block1 = sbox[r1 & 0xff] & 0xff ^ (sbox[r2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[r3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r0 >>> 24] << 24 ^ expandedKey[lastRound + 1];
                        block2 = sbox[r2 & 0xff] & 0xff ^ (sbox[r3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[r0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r1 >>> 24] << 24 ^ expandedKey[lastRound + 2];
                        block3 = sbox[r3 & 0xff] & 0xff ^ (sbox[r0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[r1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r2 >>> 24] << 24 ^ expandedKey[lastRound + 3];
                    }
                    try
                    {
                        // Even positions take bits 16 to 31 of a word and odd positions bits 0 to
                        // 15 through the char cast, so one 128-bit block covers eight chars,
                        // block0 to block3 in order. Example: chars 8 to 15 use the block computed
                        // when index reached 8.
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
                    catch (Exception charEx)
                    {
                    }
                    index++;
                }
            }
            catch (Exception ex)
            {
            }
            // Chars after a failure caught by the outer handler keep their input values.
            return new String(chars);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Same key stream as decryptString, except that the second pool size in the seed comes from
     * the frame one level further out (callerIndex + 1), so the two methods give different output
     * for the same input unless both pool sizes match.
     */
    static final String decryptStringOffset(Object encrypted)
    {
        try
        {
            if (tables == null)
            {
                initTables();
            }
            int callerIndex = (Integer) tables[0x7];
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            int hash = (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[callerIndex].getClassName())).getSize() - 1
                    + trace[callerIndex].getClassName() + trace[callerIndex].getMethodName()
                    + (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[callerIndex + 1].getClassName())).getSize() - 1)).hashCode();
            int[] challenges = (int[]) tables[0x6];
            int block0 = hash ^ challenges[0];
            int block1 = hash ^ challenges[1];
            int block2 = hash ^ challenges[2];
            int block3 = hash ^ challenges[3];
            int[] expandedKey = (int[]) tables[0x5];
            int[] t0 = (int[]) tables[0x1];
            int[] t1 = (int[]) tables[0x2];
            int[] t2 = (int[]) tables[0x3];
            int[] t3 = (int[]) tables[0x4];
            byte[] sbox = (byte[]) tables[0x0];
            char[] chars = ((String) encrypted).toCharArray();
            try
            {
                int length = chars.length;
                int index = 0;
                while (index < length)
                {
                    if (index % 8 == 0)
                    {
                        // Encrypts the running block to get the key stream for the next eight characters.
                        int s0 = block0 ^ expandedKey[0];
                        int s1 = block1 ^ expandedKey[1];
                        int s2 = block2 ^ expandedKey[2];
                        int s3 = block3 ^ expandedKey[3];
                        int round;
                        int nextRound;
                        for (round = 4; round < 36; round = nextRound + 4)
                        {
                            int r0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff]
                                    ^ t3[s3 >>> 24] ^ expandedKey[round];
                            int r1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff]
                                    ^ t3[s0 >>> 24] ^ expandedKey[round + 1];
                            int r2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff]
                                    ^ t3[s1 >>> 24] ^ expandedKey[round + 2];
                            int r3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff]
                                    ^ t3[s2 >>> 24] ^ expandedKey[round + 3];
                            nextRound = round + 4;
                            s0 = t0[r0 & 0xff] ^ t1[r1 >> 8 & 0xff] ^ t2[r2 >> 16 & 0xff]
                                    ^ t3[r3 >>> 24] ^ expandedKey[nextRound];
                            s1 = t0[r1 & 0xff] ^ t1[r2 >> 8 & 0xff] ^ t2[r3 >> 16 & 0xff]
                                    ^ t3[r0 >>> 24] ^ expandedKey[nextRound + 1];
                            s2 = t0[r2 & 0xff] ^ t1[r3 >> 8 & 0xff] ^ t2[r0 >> 16 & 0xff]
                                    ^ t3[r1 >>> 24] ^ expandedKey[nextRound + 2];
                            s3 = t0[r3 & 0xff] ^ t1[r0 >> 8 & 0xff] ^ t2[r1 >> 16 & 0xff]
                                    ^ t3[r2 >>> 24] ^ expandedKey[nextRound + 3];
                        }
                        int r0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff]
                                ^ t3[s3 >>> 24] ^ expandedKey[round];
                        int r1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff]
                                ^ t3[s0 >>> 24] ^ expandedKey[round + 1];
                        int r2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff]
                                ^ t3[s1 >>> 24] ^ expandedKey[round + 2];
                        int r3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff]
                                ^ t3[s2 >>> 24] ^ expandedKey[round + 3];
                        int lastRound = round + 4;
                        block0 = sbox[r0 & 0xff] & 0xff ^ (sbox[r1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[r2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r3 >>> 24] << 24 ^ expandedKey[lastRound + 0];
                        block1 = sbox[r1 & 0xff] & 0xff ^ (sbox[r2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[r3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r0 >>> 24] << 24 ^ expandedKey[lastRound + 1];
                        block2 = sbox[r2 & 0xff] & 0xff ^ (sbox[r3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[r0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r1 >>> 24] << 24 ^ expandedKey[lastRound + 2];
                        block3 = sbox[r3 & 0xff] & 0xff ^ (sbox[r0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[r1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r2 >>> 24] << 24 ^ expandedKey[lastRound + 3];
                    }
                    try
                    {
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
                    catch (Exception charEx)
                    {
                    }
                    index++;
                }
            }
            catch (Exception ex)
            {
            }
            return new String(chars);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Throws its argument without wrapping, like CallSiteCell.pass, so failures from workers
        // and decryption surface as thrown.
        throw (T) thrown;
    }

    static
    {
        // A single element, where null means empty, is all the handoff between tasks 7 and 8 uses.
        sharedState = new BigInteger[0x1];
    }
}
