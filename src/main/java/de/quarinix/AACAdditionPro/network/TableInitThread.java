/*
 * Keeps all tables in the shared static array tables. Slot 0 holds the S-box, 1 to 4 the rotated
 * round tables, 5 the expanded round keys, 6 four block words and 7 a stack depth. initTables
 * fills them by numbered runStep cases in a fixed order, some on worker threads that must be
 * joined before the next group starts. decryptString and decryptStringAlt trigger that setup on
 * first use. Each one then hashes a frame of the current stack, mixes the hash into the block
 * words, re-encrypts the block every eight characters and XORs its 16-bit halves into the text.
 */
package de.quarinix.AACAdditionPro.network;

import java.math.BigInteger;

import sun.misc.SharedSecrets;

/**
 * Builds AES lookup tables and round keys in steps and decrypts embedded strings with them.
 */
public class TableInitThread extends Thread {

    /**
     * volatile publishes the reference set in step 0. The arrays' contents reach the other threads
     * through the Thread.start and join calls in initTables, not through this modifier.
     */
    private static volatile Object[]      tables;
    /**
     * The runStep case this thread runs, fixed at construction.
     */
    private final           int           step;
    /**
     * One-element handoff between steps 7 and 8, also used as their monitor; a null element means
     * the slot is empty.
     */
    private static final    BigInteger[]  exchange = new BigInteger[1];

    TableInitThread(int step) {
        this.step = step;
    }

    @Override
    public void run() {
        // Runs with no argument. Steps 2 and 5 need one and are reached only through the calls in
        // steps 1 and 3.
        runStep(step, null);
    }

    /**
     * Ids outside 0 to 8 do nothing. Any Throwable leaves through rethrow unchanged, so a failure
     * on a worker thread ends that thread; initTables does not see it, because join does not pass
     * exceptions on.
     */
    private static final void runStep(int stepId, Object argument)
    {
        try {
            switch (stepId) {
                case 0: {
                    byte[] sBox = new byte[256];
                    int[] table0 = new int[256];
                    int[] table1 = new int[256];
                    int[] table2 = new int[256];
                    int[] table3 = new int[256];
                    // Slots 5 and 6 start null and are filled by steps 5 and 4. Slot 7 stays null
                    // until locateCaller writes it.
                    Object[] created = new Object[8];
                    created[0] = sBox;
                    created[1] = table0;
                    created[2] = table1;
                    created[3] = table2;
                    created[4] = table3;
                    created[5] = null;
                    created[6] = null;
                    // tables becomes non-null here, before any table has been filled.
                    tables = created;
                    break;
                }
                case 1: {
                    // Each powers entry is 3 raised to its index in the AES field: value ^= value
                    // doubled multiplies by 3, and the (value >>> 7) * 283 term cancels any carry
                    // into bit 8, so every entry stays below 256. The sequence begins 1, 3, 5, 15,
                    // 17.
                    int[] powers = new int[256];
                    int value = 1;
                    for (int index = 0; index < 256; ++index) {
                        powers[index] = value;
                        value ^= value << 1 ^ (value >>> 7) * 283;
                    }
                    // Step 2 runs on this same thread, so it sees powers without any further
                    // handoff.
                    runStep(2, powers);
                    break;
                }
                case 2: {
                    byte[] sBox = (byte[]) tables[0];
                    // Zero has no inverse among the powers, so its entry is set directly.
                    sBox[0] = 99;

                    int[] powers = (int[]) argument;

                    for (int index = 0; index < 255; ++index) {
                        // Since 3 has order 255, powers[255 - i] is the inverse of powers[i]; for
                        // i = 0 both are 1. The doubled copy lets plain right shifts act as 8-bit
                        // rotations in the affine step.
                        int inverse = powers[255 - index];
                        int doubled = inverse | inverse << 8;
                        sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }

                    int[] table0 = (int[]) tables[1];
                    int[] table1 = (int[]) tables[2];
                    int[] table2 = (int[]) tables[3];
                    int[] table3 = (int[]) tables[4];
                    for (int index = 0; index < 256; ++index) {
                        int substituted = sBox[index] & 0xFF;
                        // timesTwo is the field doubling of s. From low byte to high, the word
                        // holds 2s, s, s, 3s. The other three tables are that word rotated left by
                        // 8, 16 and 24 bits; a shift by -8 acts as 24 because Java uses only the
                        // low five bits of the count.
                        int timesTwo = substituted << 1 ^ (substituted >>> 7) * 283;
                        int word = (substituted ^ timesTwo) << 24 ^ substituted << 16 ^ substituted << 8 ^ timesTwo;
                        word &= 0xFFFFFFFF;
                        table0[index] = word;
                        table1[index] = (word << 8 | word >>> -8);
                        table2[index] = (word << 16 | word >>> -16);
                        table3[index] = (word << 24 | word >>> -24);
                    }
                    break;
                }
                case 3: {
                    char[] sourceChars = "".toCharArray();
                    // Each char becomes two bytes, low byte first, so the byte array is twice the
                    // length of the string.
                    byte[] sourceBytes = new byte[sourceChars.length * 2];
                    for (int index = 0; index < sourceChars.length; ++index) {
                        sourceBytes[index * 2] = (byte) (sourceChars[index] & 0xFF);
                        sourceBytes[index * 2 + 1] = (byte) ((sourceChars[index] & 0xFF00) >> 8);
                    }

                    char[] indexChars = "".toCharArray();
                    byte[] indexBytes = new byte[indexChars.length * 2];
                    for (int index = 0; index < indexChars.length; ++index) {
                        indexBytes[index * 2] = (byte) (indexChars[index] & 0xFF);
                        indexBytes[index * 2 + 1] = (byte) ((indexChars[index] & 0xFF00) >> 8);
                    }

                    byte[] keyBytes = new byte[16];

                    // An exception among the first eight picks is swallowed, and every key byte
                    // from the failing pick up to byte 7 stays zero. The last eight picks run in
                    // finally regardless, and an exception there ends the step.
                    try {
                        // Each key byte is the source byte at the position held in a fixed
                        // indexBytes entry, masked to 0 to 255.
                        keyBytes[0] = sourceBytes[indexBytes[45] & 0xFF];
                        keyBytes[1] = sourceBytes[indexBytes[140] & 0xFF];
                        keyBytes[2] = sourceBytes[indexBytes[92] & 0xFF];
                        keyBytes[3] = sourceBytes[indexBytes[19] & 0xFF];
                        keyBytes[4] = sourceBytes[indexBytes[28] & 0xFF];
                        keyBytes[5] = sourceBytes[indexBytes[177] & 0xFF];
                        keyBytes[6] = sourceBytes[indexBytes[233] & 0xFF];
                        keyBytes[7] = sourceBytes[indexBytes[110] & 0xFF];
                    }
                    catch (Exception ignored)
                    {

                    } finally {
                        keyBytes[8] = sourceBytes[indexBytes[191] & 0xFF];
                        keyBytes[9] = sourceBytes[indexBytes[102] & 0xFF];
                        keyBytes[10] = sourceBytes[indexBytes[181] & 0xFF];
                        keyBytes[11] = sourceBytes[indexBytes[164] & 0xFF];
                        keyBytes[12] = sourceBytes[indexBytes[120] & 0xFF];
                        keyBytes[13] = sourceBytes[indexBytes[173] & 0xFF];
                        keyBytes[14] = sourceBytes[indexBytes[51] & 0xFF];
                        keyBytes[15] = sourceBytes[indexBytes[31] & 0xFF];
                    }

                    // Key expansion goes on on this thread, so steps 5 and 6 are finished when
                    // initTables joins it.
                    runStep(5, keyBytes);
                    break;
                }
                case 4: {
                    // Words mixed with the caller hash to form the input block.
                    int[] keyWords = new int[4];
                    keyWords[0] = 0;
                    keyWords[1] = 0;
                    keyWords[2] = 0;
                    keyWords[3] = 0;
                    // By precedence this is 0 ^ (((Long.MAX_VALUE - now) >> 63) & 1). For any
                    // clock value that is not negative the difference is not negative either, its
                    // sign bit is 0 and word 2 stays 0. Only a reading before the epoch overflows
                    // it to 1.
                    long timeBit = 0L ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L;
                    keyWords[2] ^= (int) timeBit;
                    // Stored before steps 7 and 8 start; they XOR into words 0 and 1 of this same
                    // array.
                    tables[6] = keyWords;
                    break;
                }
                case 5: {
                    byte[] keyBytes = (byte[]) argument;
                    // (4 + 6 + 1) * 4 is 44 words: four from the key and four for each of ten
                    // further rounds.
                    int[] roundKeys = new int[(4 + 6 + 1) * 4];
                    int word = 0;
                    int offset = 0;
                    try {
                        while (offset < 16) {
                            // + binds tighter than &, so the index is ((word >> 2) * 4 + word) &
                            // 3, which is word itself for 0 to 3. The bytes are packed
                            // little-endian. The top byte needs no mask because << 24 discards its
                            // sign bits. If keyBytes is too short, the words not reached stay
                            // zero.
                            roundKeys[(word >> 2) * 4 + word & 0x3] = keyBytes[offset] & 0xFF | (keyBytes[offset + 1] & 0xFF) << 8 | (keyBytes[offset + 2] & 0xFF) << 16 | keyBytes[offset + 3] << 24;

                            offset += 4;
                            ++word;
                        }
                    }
                    catch (Exception ignored)
                    {}
                    // Published before expansion so that step 6 can read the array from tables.
                    tables[5] = roundKeys;
                    runStep(6, null);
                    break;
                }
                case 6: {
                    // Only the first ten constants are read, one per group of four words. Each one
                    // doubles the last in the field: 1, 2, 4 up to 128, then 27 and 54.
                    int[] roundConstants = new int[30];
                    int value = 1;
                    for (int index = 0; index < 30; ++index) {
                        roundConstants[index] = value;
                        value = value << 1 ^ (value >>> 7) * 283;
                    }
                    int[] roundKeys = (int[]) tables[5];
                    byte[] sBox = (byte[]) tables[0];

                    int wordCount = 44;
                    for (int index = 4; index < wordCount; ++index) {
                        // The flat-index expressions reduce to index - 1, index and index - 4.
                        // Each word is the word four back XORed with the one before it,
                        // transformed when index is a multiple of 4.
                        int word = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 0x3)];
                        if (index % 4 == 0) {
                            // With little-endian packing, rotating right by 8 moves the first byte
                            // to the top. The S-box is then applied to all four bytes and the
                            // constant for index / 4 - 1 is added, for example constant 0 at word
                            // 4 and constant 9 at word 40.
                            word = substituteWord(sBox, rotateRight(word, 8)) ^ roundConstants[index / 4 - 1];
                        }

                        roundKeys[(index >> 2) * 4 + (index & 0x3)] = (roundKeys[(index - 4 >> 2) * 4 + (index - 4 & 0x3)] ^ word);
                    }
                    break;
                }
                case 7: {
                    // Consumer side. After each eight rounds it waits for a value, XORs it into
                    // addend and empties the slot, four times in all. At the end it XORs the low
                    // 32 bits of its accumulator into word 0 of tables[6].
                    BigInteger[] slot = exchange;

                    BigInteger exponent = new BigInteger("", 16);
                    BigInteger modulus = new BigInteger("", 36);
                    BigInteger addend = new BigInteger("", 36);
                    BigInteger mask = new BigInteger("", 36);
                    BigInteger accumulator = new BigInteger("", 36);
                    int rounds = 0;
                    while (rounds < 4) {
                        for (int iteration = 0; iteration < 8; ++iteration) {
                            // Each round adds, XORs and raises to a modular power using the values
                            // parsed above.
                            accumulator = accumulator.add(addend).xor(mask).modPow(exponent, modulus);
                        }
                        synchronized (slot) {
                            // The loop rechecks the slot after every wakeup, and the five-second
                            // timeout rechecks it even if a notify was missed.
                            while (slot[0] == null) {
                                slot.wait(5000L);
                            }
                            addend = addend.xor(slot[0]);
                            slot[0] = null;
                            ++rounds;
                        }
                    }
                    ((int[]) tables[6])[0] ^= accumulator.intValue();
                    break;
                }
                case 8: {
                    // Producer side. After each eight rounds it stores its accumulator in an empty
                    // slot and notifies. The four handoffs match step 7's four waits, and at the
                    // end its low 32 bits go into word 1. Step 7's addend depends on these values,
                    // while this step takes nothing from step 7.
                    BigInteger[] slot = exchange;

                    BigInteger exponent = new BigInteger("", 16);
                    BigInteger modulus = new BigInteger("", 36);
                    BigInteger addend = new BigInteger("", 36);
                    BigInteger mask = new BigInteger("", 36);
                    BigInteger accumulator = new BigInteger("", 36);
                    int rounds = 0;
                    while (rounds < 4) {
                        for (int iteration = 0; iteration < 8; ++iteration) {
                            accumulator = accumulator.add(addend).xor(mask).modPow(exponent, modulus);
                        }
                        while (true) {
                            Thread.yield();
                            synchronized (slot) {
                                // A full slot means step 7 has not taken the last value yet.
                                // notifyAll wakes it, the lock is released at the end of the
                                // block, and the loop yields and retries.
                                if (slot[0] != null) {
                                    slot.notifyAll();
                                    continue;
                                }
                                // BigInteger is immutable, so step 7 reads a fixed value while
                                // this thread goes on computing.
                                slot[0] = accumulator;
                                slot.notifyAll();
                                ++rounds;
                                break;
                            }
                        }
                    }
                    ((int[]) tables[6])[1] ^= accumulator.intValue();
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns value rotated right by distance; for distance 8, 0xAABBCCDD becomes 0xDDAABBCC.
     */
    private static final int rotateRight(int value, int distance)
    {
        int unusedFlag = 0;
        int original = value;
        int result = distance;
        int high = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object placeholder = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + high;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry, keeping each in its position.
     * If that lookup throws, the second pass returns sBox[word & 0x7F] >> 8. If that also throws,
     * it returns result, which then still holds sBox[10] << 16.
     */
    private static final int substituteWord(byte[] sBox, int word)
    {
        int unusedFlag = 0;
        int result = sBox[10] << 16;
        int attempt = 0;
        Throwable failure = null;
        while (true) {
            if (attempt != 0) {
                Throwable previous = failure;
                int retry = 0;
                Throwable retryFailure = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sBox[word & 0x7F] >> 8;
                    } catch (Throwable thrown) {
                        retryFailure = thrown;
                    }
                }
                Throwable last = retryFailure;
                return result;
            }
            try {
                attempt = 3;
                result = sBox[word & 0xFF] & 0xFF | (sBox[word >> 8 & 0xFF] & 0xFF) << 8 | (sBox[word >> 16 & 0xFF] & 0xFF) << 16
                        | sBox[word >> 24 & 0xFF] << 24;
                return result;
            } catch (Throwable thrown) {
                failure = thrown;
            }
        }
    }

    /**
     * Step 0 and locateCaller run on the calling thread. Steps 1 and 2 must finish first, since
     * step 6 reads the S-box. Steps 3 (with 5 and 6) and 4 write different slots and run side by
     * side. Steps 7 and 8 start only after both are joined, because they need step 4's array.
     */
    private static final void initTables()
            throws InterruptedException
    {
        runStep(0, null);
        // Must run on the calling thread, because it reads that thread's own stack.
        locateCaller();

        TableInitThread first = new TableInitThread(1);
        first.start();
        first.join();

        first = new TableInitThread(3);
        first.start();
        TableInitThread second = new TableInitThread(4);
        second.start();

        first.join();
        second.join();

        first = new TableInitThread(7);
        TableInitThread third = new TableInitThread(8);
        // Both are started before either is joined, since each one blocks or spins until the other
        // takes part in the handoff.
        first.start();
        third.start();

        first.join();
        third.join();

    }

    /**
     * Finds the stack depth of the frame whose class and method name hash to a fixed value.
     */
    private static final void locateCaller()
    {
        int unusedIndex = 0;
        int unusedOffset = 0;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception previous = failure;
                // Reached only after the stack walk threw; depth 3 is stored as the fallback.
                tables[7] = 3;
                return;
            }
            try {
                attempt = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int targetHash = -1471232897;
                // Each frame is hashed as its class name followed directly by its method name, and
                // the first frame whose hash equals the fixed value wins.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendAttempt = 0;
                    Exception appendFailure = null;
                    try {
                        while (true) {
                            if (appendAttempt != 0) {
                                Exception previous = appendFailure;
                                // An append failure stores 4, but the walk goes on, so a later
                                // match can still overwrite it.
                                tables[7] = 4;
                                break;
                            }
                            try {
                                appendAttempt = 2;
                                builder = builder.append(stackTrace[depth].getClassName())
                                        .append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception thrown) {
                                appendFailure = thrown;
                            }
                        }
                    } finally {
                        // Placed in finally so the comparison runs even after an append failure.
                        // Returning here ends the whole walk.
                        if (builder.toString().hashCode() == targetHash) {
                            tables[7] = depth;
                            return;
                        }
                    }
                }
            } catch (Exception thrown) {
                failure = thrown;
                continue;
            }
            // No frame matched, so slot 7 keeps its earlier value, which is null unless an append
            // failure stored 4.
            return;
        }
    }

    /**
     * Decrypts a string with a block derived from the calling frame.
     */
    static final String decryptString(Object encrypted)
    {
        try {
            int unusedIndex = 0;
            int unusedOffset = 0;
            // The first caller runs the whole initTables sequence, worker threads included, on its
            // own thread.
            if (tables == null) {
                initTables();
            }
            // The depth measured during the first setup is reused on each later call's own stack,
            // so the frame read depends on the current call chain.
            int callerDepth = (Integer) tables[7];
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Hashes the frame's constant-pool size minus one, its class name, its method name and
            // that size again. int + String turns the first sum into text; for example, size 101
            // in class A, method m, gives "100Am100". Both sizes come from the same frame.
            // Class.forName and stack-index failures leave through rethrow unchecked.
            int callerHash = (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(stackTrace[callerDepth].getClassName())).getSize() - 1
                    + stackTrace[callerDepth].getClassName() + stackTrace[callerDepth].getMethodName()
                    + (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(stackTrace[callerDepth + 0].getClassName())).getSize() - 1)).hashCode();
            int[] keyWords = (int[]) tables[6];
            // The same hash is XORed into all four words, so the block depends on the caller
            // frame.
            int block0 = callerHash ^ keyWords[0];
            int block1 = callerHash ^ keyWords[1];
            int block2 = callerHash ^ keyWords[2];
            int block3 = callerHash ^ keyWords[3];
            int[] roundKeys = (int[]) tables[5];
            int[] table0 = (int[]) tables[1];
            int[] table1 = (int[]) tables[2];
            int[] table2 = (int[]) tables[3];
            int[] table3 = (int[]) tables[4];
            byte[] sBox = (byte[]) tables[0];
            // Works on a copy of the characters. Because XOR undoes itself, the same pass applied
            // with the same block turns text into the stored form as well.
            char[] chars = ((String) encrypted).toCharArray();
            int attempt = 0;
            Exception failure = null;
            while (true) {
                if (attempt == 0) {
                    try {
                        attempt++;
                        int length = chars.length;
                        int index = 0;
                        while (index < length) {
                            // A new block is made at index 0, 8, 16 and so on by encrypting the
                            // previous block again, so each group of eight characters uses the
                            // next block in the chain.
                            if (index % 8 == 0) {
                                int spare0 = 0;
                                int spare1 = 0;
                                int spare2 = 0;
                                int spare3 = 0;
                                // The first key addition uses round-key words 0 to 3.
                                int state0 = block0 ^ roundKeys[0];
                                int state1 = block1 ^ roundKeys[1];
                                int state2 = block2 ^ roundKeys[2];
                                int state3 = block3 ^ roundKeys[3];
                                int round;
                                int next;
                                // Each pass does two table rounds, with keys at round and at next.
                                // round takes the values 4, 12, 20 and 28, covering keys 4 to 35,
                                // and leaves the loop at 36.
                                for (round = 4; round < 36; round = next + 4) {
                                    // Each output word XORs one lookup from each state word,
                                    // shifting which word supplies which byte. >>> 24 needs no
                                    // mask because it already yields 0 to 255.
                                    int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                            ^ table3[state3 >>> 24] ^ roundKeys[round];
                                    int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                            ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                                    int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                            ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                                    int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                            ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                                    next = round + 4;
                                    state0 = table0[mixed0 & 0xff] ^ table1[mixed1 >> 8 & 0xff] ^ table2[mixed2 >> 16 & 0xff]
                                            ^ table3[mixed3 >>> 24] ^ roundKeys[next];
                                    state1 = table0[mixed1 & 0xff] ^ table1[mixed2 >> 8 & 0xff] ^ table2[mixed3 >> 16 & 0xff]
                                            ^ table3[mixed0 >>> 24] ^ roundKeys[next + 1];
                                    state2 = table0[mixed2 & 0xff] ^ table1[mixed3 >> 8 & 0xff] ^ table2[mixed0 >> 16 & 0xff]
                                            ^ table3[mixed1 >>> 24] ^ roundKeys[next + 2];
                                    state3 = table0[mixed3 & 0xff] ^ table1[mixed0 >> 8 & 0xff] ^ table2[mixed1 >> 16 & 0xff]
                                            ^ table3[mixed2 >>> 24] ^ roundKeys[next + 3];
                                }
                                // The ninth round uses keys 36 to 39.
                                int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                        ^ table3[state3 >>> 24] ^ roundKeys[round];
                                int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                        ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                                int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                        ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                                int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                        ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                                int last = round + 4;
                                // The final round uses the S-box alone, with keys 40 to 43, the
                                // last of the 44 words. The sign bits of the unmasked top byte
                                // fall off in << 24.
                                block0 = sBox[mixed0 & 0xff] & 0xff ^ (sBox[mixed1 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sBox[mixed2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[mixed3 >>> 24] << 24 ^ roundKeys[last + 0];
                                block1 = sBox[mixed1 & 0xff] & 0xff ^ (sBox[mixed2 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sBox[mixed3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[mixed0 >>> 24] << 24 ^ roundKeys[last + 1];
                                block2 = sBox[mixed2 & 0xff] & 0xff ^ (sBox[mixed3 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sBox[mixed0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[mixed1 >>> 24] << 24 ^ roundKeys[last + 2];
                                block3 = sBox[mixed3 & 0xff] & 0xff ^ (sBox[mixed0 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sBox[mixed1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[mixed2 >>> 24] << 24 ^ roundKeys[last + 3];
                            }
                            int xorAttempt = 0;
                            Exception xorFailure = null;
                            while (true) {
                                if (xorAttempt == 0) {
                                    try {
                                        xorAttempt++;
                                        // Characters 0 and 1 of a group take the high and low 16
                                        // bits of block0, 2 and 3 those of block1, and so on. The
                                        // char cast keeps only the low 16 bits of each XOR.
                                        switch (index % 8) {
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
                                    } catch (Exception thrown) {
                                        // A failure on one character leaves it as it was, and the
                                        // loop still goes on to the next index.
                                        xorFailure = thrown;
                                        continue;
                                    }
                                } else {
                                    Exception previous = xorFailure;
                                }
                                index++;
                                break;
                            }
                        }
                    } catch (Exception thrown) {
                        // A failure outside the per-character step stops the pass and returns the
                        // characters processed so far.
                        failure = thrown;
                        continue;
                    }
                } else {
                    Exception previous = failure;
                }
                // An empty input makes no block and comes back empty.
                return new String(chars);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Identical to decryptString except for one input to the hash, so the two methods give
     * different blocks for the same caller.
     */
    static final String decryptStringAlt(Object encrypted)
    {
        try {
            int unusedIndex = 0;
            int unusedOffset = 0;
            if (tables == null) {
                initTables();
            }
            int callerDepth = (Integer) tables[7];
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // The second constant-pool size comes from the frame one deeper,
            // stackTrace[callerDepth + 1]. That frame has to exist, or the
            // ArrayIndexOutOfBoundsException leaves through rethrow.
            int callerHash = (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(stackTrace[callerDepth].getClassName())).getSize() - 1
                    + stackTrace[callerDepth].getClassName() + stackTrace[callerDepth].getMethodName()
                    + (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(stackTrace[callerDepth + 1].getClassName())).getSize() - 1)).hashCode();
            int[] keyWords = (int[]) tables[6];
            int block0 = callerHash ^ keyWords[0];
            int block1 = callerHash ^ keyWords[1];
            int block2 = callerHash ^ keyWords[2];
            int block3 = callerHash ^ keyWords[3];
            int[] roundKeys = (int[]) tables[5];
            int[] table0 = (int[]) tables[1];
            int[] table1 = (int[]) tables[2];
            int[] table2 = (int[]) tables[3];
            int[] table3 = (int[]) tables[4];
            byte[] sBox = (byte[]) tables[0];
            // From here on the steps match decryptString: a block every eight characters, each
            // derived from the previous one, and XOR of its 16-bit halves.
            char[] chars = ((String) encrypted).toCharArray();
            int attempt = 0;
            Exception failure = null;
            while (true) {
                if (attempt == 0) {
                    try {
                        attempt++;
                        int length = chars.length;
                        int index = 0;
                        while (index < length) {
                            if (index % 8 == 0) {
                                int spare0 = 0;
                                int spare1 = 0;
                                int spare2 = 0;
                                int spare3 = 0;
                                int state0 = block0 ^ roundKeys[0];
                                int state1 = block1 ^ roundKeys[1];
                                int state2 = block2 ^ roundKeys[2];
                                int state3 = block3 ^ roundKeys[3];
                                int round;
                                int next;
                                for (round = 4; round < 36; round = next + 4) {
                                    int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                            ^ table3[state3 >>> 24] ^ roundKeys[round];
                                    int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                            ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                                    int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                            ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                                    int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                            ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                                    next = round + 4;
                                    state0 = table0[mixed0 & 0xff] ^ table1[mixed1 >> 8 & 0xff] ^ table2[mixed2 >> 16 & 0xff]
                                            ^ table3[mixed3 >>> 24] ^ roundKeys[next];
                                    state1 = table0[mixed1 & 0xff] ^ table1[mixed2 >> 8 & 0xff] ^ table2[mixed3 >> 16 & 0xff]
                                            ^ table3[mixed0 >>> 24] ^ roundKeys[next + 1];
                                    state2 = table0[mixed2 & 0xff] ^ table1[mixed3 >> 8 & 0xff] ^ table2[mixed0 >> 16 & 0xff]
                                            ^ table3[mixed1 >>> 24] ^ roundKeys[next + 2];
                                    state3 = table0[mixed3 & 0xff] ^ table1[mixed0 >> 8 & 0xff] ^ table2[mixed1 >> 16 & 0xff]
                                            ^ table3[mixed2 >>> 24] ^ roundKeys[next + 3];
                                }
                                int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                        ^ table3[state3 >>> 24] ^ roundKeys[round];
                                int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                        ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                                int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                        ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                                int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                        ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                                int last = round + 4;
                                block0 = sBox[mixed0 & 0xff] & 0xff ^ (sBox[mixed1 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sBox[mixed2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[mixed3 >>> 24] << 24 ^ roundKeys[last + 0];
                                block1 = sBox[mixed1 & 0xff] & 0xff ^ (sBox[mixed2 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sBox[mixed3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[mixed0 >>> 24] << 24 ^ roundKeys[last + 1];
                                block2 = sBox[mixed2 & 0xff] & 0xff ^ (sBox[mixed3 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sBox[mixed0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[mixed1 >>> 24] << 24 ^ roundKeys[last + 2];
                                block3 = sBox[mixed3 & 0xff] & 0xff ^ (sBox[mixed0 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sBox[mixed1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[mixed2 >>> 24] << 24 ^ roundKeys[last + 3];
                            }
                            int xorAttempt = 0;
                            Exception xorFailure = null;
                            while (true) {
                                if (xorAttempt == 0) {
                                    try {
                                        xorAttempt++;
                                        switch (index % 8) {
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
                                    } catch (Exception thrown) {
                                        xorFailure = thrown;
                                        continue;
                                    }
                                } else {
                                    Exception previous = xorFailure;
                                }
                                index++;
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
                return new String(chars);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Throws any Throwable without wrapping it, so runStep and both decryption methods declare no
     * checked exceptions.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
