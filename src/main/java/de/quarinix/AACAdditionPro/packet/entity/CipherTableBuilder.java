/*
 * Builds a shared set of lookup tables and a 128-bit key schedule once, then XORs each character
 * of a string with a keystream that depends on those tables and on a frame of the calling stack.
 * The constructor's stage number, or a runStage argument, selects each step. Stage 0 allocates the
 * shared array. Stages 1 and 2 fill the AES S-box and four round tables, stages 3, 5 and 6 derive
 * and expand a key into slot 5, and stages 4, 7 and 8 build the four key words in slot 6.
 * initAllTables runs the steps on worker threads in a fixed order, joining between phases, and
 * decryptCallerA and decryptCallerB call it while tables is still null.
 */
package de.quarinix.AACAdditionPro.packet.entity;

import java.math.BigInteger;

import sun.misc.SharedSecrets;

/**
 * Each instance runs one stage on its own thread; the static fields are all the threads share.
 */
public class CipherTableBuilder extends Thread
{
    /**
     * Slots: 0 the S-box bytes, 1 to 4 the round tables, 5 the 44-word key schedule, 6 the four
     * key words, 7 the boxed stack depth from probeCallerIndex. Being volatile, the reference
     * stage 0 writes is visible to the worker threads and to later callers.
     */
    private static volatile Object[] tables;
    private final int stage;
    /**
     * One-element mailbox and monitor for stages 7 and 8: null means empty, stage 8 only fills it
     * when empty and stage 7 empties it after reading, so each published value is read exactly
     * once.
     */
    private static final BigInteger[] pendingValues = new BigInteger[1];

    CipherTableBuilder(int stage)
    {
        this.stage = stage;
    }

    @Override
    public void run()
    {
        // Worker threads always pass a null argument, so stages 2 and 5, which need one, are
        // reached only through the nested calls from stages 1 and 3.
        runStage(this.stage, null);
    }

    /**
     * Unknown stages do nothing. Any Throwable, checked or not, leaves through rethrow as the same
     * object, so a failing step ends its worker thread with its original exception.
     */
    private static final void runStage(int stage, Object arg)
    {
        try {
            switch (stage) {
                case 0: {
                    byte[] sbox = new byte[256];
                    int[] s0 = new int[256];
                    int[] s1 = new int[256];
                    int[] s2 = new int[256];
                    int[] s3 = new int[256];
                    // Slots 5, 6 and 7 start null and are later filled by stage 5, stage 4 and
                    // probeCallerIndex.
                    tables = new Object[]{sbox, s0, s1, s2, s3, null, null, null};
                    break;
                }
                case 1: {
                    int[] powTable = new int[256];
                    int x = 1;
                    for (int i = 0; i < 256; i++) {
                        powTable[i] = x;
                        // Multiplies x by 3 in GF(2^8): x ^ (x << 1) adds 2x, and when bit 7 was
                        // set the 0x11B term clears bit 8 and reduces. Trace: 1, 3, 5, 15, 17, so
                        // powTable[i] is 3 to the power i.
                        x = x ^ (x << 1) ^ ((x >>> 7) * 0x11B);
                    }
                    // Stage 2 runs inline because it needs the power table as its argument, so
                    // joining this thread covers both stages.
                    runStage(2, powTable);
                    break;
                }
                case 2: {
                    byte[] sbox = (byte[]) tables[0];
                    // Zero has no inverse, so its entry is set straight to the affine constant;
                    // the loop fills the others.
                    sbox[0] = (byte) 0x63;
                    int[] powTable = (int[]) arg;
                    for (int i = 0; i < 255; i++) {
                        // Since 3^255 = 1, the inverse of powTable[i] is powTable[255 - i]; i runs
                        // 0 to 254, writing each of the 255 non-zero bytes once.
                        int s_i = powTable[255 - i];
                        // Repeating the byte in 16 bits makes the shifts by 4, 5, 6 and 7 act as
                        // left rotations by 4, 3, 2 and 1 once the cast keeps the low 8 bits.
                        int sx = s_i | (s_i << 8);
                        sbox[powTable[i]] = (byte) (sx ^ ((sx >> 4) ^ (sx >> 5) ^ (sx >> 6) ^ (sx >> 7)) ^ 0x63);
                    }
                    int[] s0 = (int[]) tables[1];
                    int[] s1 = (int[]) tables[2];
                    int[] s2 = (int[]) tables[3];
                    int[] s3 = (int[]) tables[4];
                    for (int i = 0; i < 256; i++) {
                        int s_i = sbox[i] & 0xFF;
                        // s2i is the byte times 2 in GF(2^8) and s3i the byte times 3.
                        int s2i = ((s_i << 1) ^ ((s_i >>> 7) * 0x11B));
                        int s3i = s_i ^ s2i;
                        // Packs the column 2, 1, 1, 3 with the low byte first; for sbox[0] = 0x63
                        // this gives s2i = 0xC6, s3i = 0xA5 and w = 0xA56363C6. The & ~0 keeps
                        // every bit.
                        int w = ((s3i << 24) ^ (s_i << 16) ^ (s_i << 8) ^ s2i) & ~0;
                        s0[i] = w;
                        // Java uses only five bits of a shift count, so >>> -8 is >>> 24 and s1,
                        // s2, s3 are w rotated left by 8, 16 and 24 bits, letting the rounds do
                        // one lookup per byte position.
                        s1[i] = (w << 8) | (w >>> -8);
                        s2[i] = (w << 16) | (w >>> -16);
                        s3[i] = (w << 24) | (w >>> -24);
                    }
                    break;
                }
                case 3: {
                    char[] chars0 = "".toCharArray();
                    byte[] key0 = new byte[chars0.length * 2];
                    // Each char becomes two bytes, low byte first, so n chars give 2n key bytes.
                    for (int i = 0; i < chars0.length; i++) {
                        key0[i * 2] = (byte) (chars0[i] & 0xFF);
                        key0[i * 2 + 1] = (byte) ((chars0[i] & 0xFF00) >> 8);
                    }
                    char[] chars1 = "".toCharArray();
                    byte[] key1 = new byte[chars1.length * 2];
                    for (int i = 0; i < chars1.length; i++) {
                        key1[i * 2] = (byte) (chars1[i] & 0xFF);
                        key1[i * 2 + 1] = (byte) ((chars1[i] & 0xFF00) >> 8);
                    }
                    byte[] b = new byte[16];
                    try {
                        // Bytes of key1, masked to 0 to 255, index into key0 to pick the 16 key
                        // bytes.
                        b[0] = key0[(key1[243]) & 0xFF];
                        b[1] = key0[(key1[47]) & 0xFF];
                        b[2] = key0[(key1[101]) & 0xFF];
                        b[3] = key0[(key1[41]) & 0xFF];
                        b[4] = key0[(key1[237]) & 0xFF];
                        b[5] = key0[(key1[207]) & 0xFF];
                        b[6] = key0[(key1[191]) & 0xFF];
                        b[7] = key0[(key1[229]) & 0xFF];
                    }
                    catch (Exception ignored) {
                    }
                    finally {
                        // This finally block runs whether or not the first eight picks completed;
                        // an exception here is not caught by the inner handler and reaches the
                        // outer catch.
                        b[8] = key0[(key1[125]) & 0xFF];
                        b[9] = key0[(key1[252]) & 0xFF];
                        b[10] = key0[(key1[212]) & 0xFF];
                        b[11] = key0[(key1[137]) & 0xFF];
                        b[12] = key0[(key1[106]) & 0xFF];
                        b[13] = key0[(key1[19]) & 0xFF];
                        b[14] = key0[(key1[169]) & 0xFF];
                        b[15] = key0[(key1[174]) & 0xFF];
                    }
                    // Stage 5 runs inline, so the 16 picked bytes never leave this thread.
                    runStage(5, b);
                    break;
                }
                case 4: {
                    int[] vec1 = new int[4];
                    vec1[0] = 0;
                    vec1[1] = 0;
                    vec1[2] = 0;
                    vec1[3] = 0;
                    long serverTime = System.currentTimeMillis();
                    // Long.MAX_VALUE minus a non-negative time stays non-negative, so the sign bit
                    // is 0 and vec1[2] stays 0; only a negative time overflows the subtraction and
                    // sets bit 0.
                    long signBit = ((Long.MAX_VALUE - serverTime) >> 63) & 1;
                    vec1[2] ^= (int) signBit;
                    // Stages 7 and 8 update this array, so initAllTables joins this thread before
                    // starting them.
                    tables[6] = vec1;
                    break;
                }
                case 5: {
                    byte[] key = (byte[]) arg;
                    // 4 * 11 = 44 words, eleven 4-word round keys.
                    int[] w = new int[4 * (1 + 4 + 6)];
                    int i = 0;
                    int j = 0;
                    try {
                        while (j < 16) {
                            // Precedence makes the index ((i >> 2) * 4 + i) & 3, which equals i
                            // for the four words written here (i from 0 to 3). The top byte needs
                            // no mask because shifting by 24 drops its sign-extended bits.
                            w[(i >> 2) * 4 + i & 3] = key[j] & 0xFF | (key[j + 1] & 0xFF) << 8
                                    | (key[j + 2] & 0xFF) << 16 | key[j + 3] << 24;
                            j += 4;
                            i++;
                        }
                    }
                    catch (Exception ignored) {
                    }
                    // Stage 6 reads the schedule back from this slot and expands it in place.
                    tables[5] = w;
                    runStage(6, null);
                    break;
                }
                case 6: {
                    int[] rcon = new int[30];
                    int x = 1;
                    for (int i = 0; i < 30; i++) {
                        rcon[i] = x;
                        // Doubling in GF(2^8): 1, 2, 4 up to 0x80, then 0x80 << 1 = 0x100, which
                        // the 0x11B term turns into 0x1B. Only rcon[0] to rcon[9] are used below.
                        x = (x << 1) ^ ((x >>> 7) * 0x11B);
                    }
                    int[] w = (int[]) tables[5];
                    byte[] sbox = (byte[]) tables[0];
                    int w_i;
                    int i = 4;
                    int totalWords = 4 * (1 + 4 + 6);
                    while (i < totalWords) {
                        // (n >> 2) * 4 + (n & 3) equals n, so this reads w[i - 1] and the store
                        // below writes w[i] from w[i - 4].
                        w_i = w[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                        // Each new round key starts by rotating and substituting the previous
                        // word; rotating a low-byte-first word right by 8 brings its second byte
                        // to the bottom. For i = 4 the constant is rcon[0] = 1. This needs the
                        // S-box that stage 2 filled.
                        if ((i % 4) == 0) {
                            w_i = subWord(sbox, rotateRight(w_i, 8));
                            w_i = w_i ^ rcon[i / 4 - 1];
                        }
                        w[(i >> 2) * 4 + (i & 3)] = w[(i - 4 >> 2) * 4 + (i - 4 & 3)] ^ w_i;
                        i++;
                    }
                    break;
                }
                case 7: {
                    BigInteger[] lock = pendingValues;
                    BigInteger privateKey = new BigInteger("", 16);
                    BigInteger encSession = new BigInteger("", 36);
                    BigInteger encServer = new BigInteger("", 36);
                    BigInteger sessionTag = new BigInteger("", 36);
                    BigInteger accumulator = new BigInteger("", 36);
                    // Four rounds, each of eight accumulator updates followed by one value taken
                    // from the mailbox.
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 8; j++)
                            accumulator = accumulator.add(encServer).xor(sessionTag).modPow(privateKey, encSession);
                        // Wait for the value published by stage 8.
                        synchronized (lock) {
                            // wait releases the monitor; the loop re-checks after a notify, a
                            // 5-second timeout or a spurious wakeup, and only moves on with a
                            // non-null value.
                            while (lock[0] == null) {
                                lock.wait(5000);
                            }
                            encServer = encServer.xor(lock[0]);
                            // Emptying the slot is what lets stage 8 publish its next value.
                            lock[0] = null;
                        }
                    }
                    // Only the low 32 bits of the accumulator are folded in; stage 8 writes
                    // element 1, so the two threads never write the same element.
                    int k_j = ((int[]) tables[6])[0];
                    k_j ^= accumulator.intValue();
                    ((int[]) tables[6])[0] = k_j;
                    break;
                }
                case 8: {
                    BigInteger[] lock = pendingValues;
                    BigInteger privateKey = new BigInteger("", 16);
                    BigInteger plainLocal = new BigInteger("", 36);
                    BigInteger tickCount = new BigInteger("", 36);
                    BigInteger sessionId = new BigInteger("", 36);
                    BigInteger accumulator = new BigInteger("", 36);
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 8; j++)
                            accumulator = accumulator.add(tickCount).xor(sessionId).modPow(privateKey, plainLocal);
                        // Publish the value once stage 7 has taken the previous one.
                        while (true) {
                            // Yielding between attempts gives stage 7 a chance to empty the slot;
                            // notifyAll on a full slot wakes stage 7 if it is still waiting.
                            Thread.yield();
                            synchronized (lock) {
                                if (lock[0] == null) {
                                    // The value is published only into an empty slot, so an
                                    // earlier value is never overwritten before stage 7 reads it.
                                    lock[0] = accumulator;
                                    lock.notifyAll();
                                    break;
                                }
                                else {
                                    lock.notifyAll();
                                }
                            }
                        }
                    }
                    int k_j = ((int[]) tables[6])[1];
                    k_j ^= accumulator.intValue();
                    ((int[]) tables[6])[1] = k_j;
                    break;
                }
                default:
                    break;
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final int rotateRight(int value, int positions)
    {
        // A left shift by -positions is a shift by 32 - positions, so rotateRight(0x11223344, 8)
        // is 0x44112233.
        return value >>> positions | value << -positions;
    }

    private static final int subWord(byte[] wordSBox, int w)
    {
        // Returned when both lookups below fail.
        final int fallback = wordSBox[10] << 16;
        // The fallback is read before this try, so the table needs at least 11 entries even when
        // the lookups succeed. Each byte of w, low byte first, goes through the table; for a
        // 256-entry table the masked indices 0 to 255 stay in range.
        try {
            return wordSBox[w & 0xFF] & 0xFF | (wordSBox[w >> 8 & 0xFF] & 0xFF) << 8
                    | (wordSBox[w >> 16 & 0xFF] & 0xFF) << 16 | wordSBox[w >> 24 & 0xFF] << 24;
        }
        catch (Throwable t) {
            try {
                return wordSBox[w & 0x7F] >> 8;
            }
            catch (Throwable t_) {
                return fallback;
            }
        }
    }

    private static final void initAllTables() throws InterruptedException
    {
        // Stage 0 comes first because it creates the array that every later step writes into,
        // probeCallerIndex included.
        runStage(0, null);
        probeCallerIndex();
        // Stages 1 and 2 fill the S-box that stage 6, reached from stage 3, reads, so this thread
        // is joined before the next phase starts.
        CipherTableBuilder t0 = new CipherTableBuilder(1);
        t0.start();
        t0.join();
        // Stages 3 and 4 write different slots, 5 and 6, so they run side by side.
        CipherTableBuilder t1 = new CipherTableBuilder(3);
        t1.start();
        CipherTableBuilder t2 = new CipherTableBuilder(4);
        t2.start();
        t1.join();
        t2.join();
        // Both threads start before either join: stage 7 waits on values from stage 8, so joining
        // it first would leave it waiting forever.
        CipherTableBuilder t3 = new CipherTableBuilder(7);
        CipherTableBuilder t4 = new CipherTableBuilder(8);
        t3.start();
        t4.start();
        t3.join();
        t4.join();
    }

    /**
     * Stores in tables[7] the stack depth of the first frame whose class and method name hash to the expected value.
     */
    private static final void probeCallerIndex()
    {
        try {
            final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            final int length = elements.length;
            final int expectedHash = -1241570123;
            // Element 0 is the getStackTrace frame itself, so the search starts at 1.
            for (int depth = 1; depth < length; depth++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(elements[depth].getClassName())
                                     .append(elements[depth].getMethodName());
                }
                catch (Exception ignore) {
                    // If reading a frame fails, 4 is stored, but the search goes on and the
                    // finally check still hashes whatever text was appended.
                    tables[7] = 4;
                }
                finally {
                    // The first matching depth wins and ends the search; if no frame matches, slot
                    // 7 keeps its previous value.
                    if (builder.toString().hashCode() == expectedHash) {
                        tables[7] = depth;
                        return;
                    }
                }
            }
        }
        catch (Exception ignore) {
            // A failure outside the per-frame handler stores 3.
            tables[7] = 3;
        }
    }

    /**
     * XORs each character of the String argument with a keystream from the shared tables and the
     * caller frame. Running it again with the same caller restores the input, because XOR undoes
     * itself. A null argument fails in toCharArray and a non-String fails in the cast, and both
     * exceptions are rethrown unchanged; an empty string comes back empty.
     */
    static final String decryptCallerA(Object obj)
    {
        try {
            // Only a call that finds tables null runs the build; later calls reuse the arrays.
            if (tables == null)
                initAllTables();
            int index = (Integer) tables[7];
            // The factor is the hash of one string: the pool size minus one, the class name, the
            // method name, then the same size again. The int subtraction happens first and the +
            // then concatenates. For example, a class C with pool size 10 and method m gives
            // "9Cm9".
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // The key depends on the calling class and method.
            int factor = (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(stackTrace[index].getClassName())).getSize() - 1
                    + stackTrace[index].getClassName() + stackTrace[index].getMethodName()
                    + (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(stackTrace[index + 0].getClassName())).getSize() - 1))
                    .hashCode();
            // Each key word is a slot-6 word XORed with the factor, so a different caller frame
            // gives different key words and a different keystream.
            int cachedKeyA = factor ^ ((int[]) tables[6])[0];
            int cachedKeyB = factor ^ ((int[]) tables[6])[1];
            int cachedKeyC = factor ^ ((int[]) tables[6])[2];
            int cachedKeyD = factor ^ ((int[]) tables[6])[3];
            // The 44 words split as w[0..3] to whiten the input, w[4..39] for nine table rounds
            // and w[40..43] for the last round.
            final int[] w = (int[]) tables[5];
            final int[] sb0 = (int[]) tables[1];
            final int[] sb1 = (int[]) tables[2];
            final int[] sb2 = (int[]) tables[3];
            final int[] sb3 = (int[]) tables[4];
            final byte[] sbox = (byte[]) tables[0];

            // toCharArray returns a new array, so the argument String is never changed; the result
            // is a new String built from this array.
            final char[] str = ((String) obj).toCharArray();

            try {
                final int length = str.length;
                for (int i = 0; i < length; i++) {
                    // Every eight characters the running state is encrypted again and its words become the new mask.
                    if (i % 8 == 0) {
                        // The first block is computed at i = 0 before any character is used, so
                        // the raw key words never touch the text.
                        int t0 = cachedKeyA ^ w[0];
                        int t1 = cachedKeyB ^ w[1];
                        int t2 = cachedKeyC ^ w[2];
                        int t3 = cachedKeyD ^ w[3];
                        int round;
                        int next;
                        // Each pass does two rounds, with keys at round and round + 4, then
                        // advances by 8: round takes 4, 12, 20 and 28, giving eight rounds through
                        // w[35].
                        for (round = 4; round < 36; round = next + 4) {
                            final int a0 = sb0[t0 & 0xFF] ^ sb1[t1 >> 8 & 0xFF] ^ sb2[t2 >> 16 & 0xFF]
                                    ^ sb3[t3 >>> 24] ^ w[round];
                            final int a1 = sb0[t1 & 0xFF] ^ sb1[t2 >> 8 & 0xFF] ^ sb2[t3 >> 16 & 0xFF]
                                    ^ sb3[t0 >>> 24] ^ w[round + 1];
                            final int a2 = sb0[t2 & 0xFF] ^ sb1[t3 >> 8 & 0xFF] ^ sb2[t0 >> 16 & 0xFF]
                                    ^ sb3[t1 >>> 24] ^ w[round + 2];
                            final int a3 = sb0[t3 & 0xFF] ^ sb1[t0 >> 8 & 0xFF] ^ sb2[t1 >> 16 & 0xFF]
                                    ^ sb3[t2 >>> 24] ^ w[round + 3];
                            next = round + 4;
                            t0 = sb0[a0 & 0xFF] ^ sb1[a1 >> 8 & 0xFF] ^ sb2[a2 >> 16 & 0xFF]
                                    ^ sb3[a3 >>> 24] ^ w[next];
                            t1 = sb0[a1 & 0xFF] ^ sb1[a2 >> 8 & 0xFF] ^ sb2[a3 >> 16 & 0xFF]
                                    ^ sb3[a0 >>> 24] ^ w[next + 1];
                            t2 = sb0[a2 & 0xFF] ^ sb1[a3 >> 8 & 0xFF] ^ sb2[a0 >> 16 & 0xFF]
                                    ^ sb3[a1 >>> 24] ^ w[next + 2];
                            t3 = sb0[a3 & 0xFF] ^ sb1[a0 >> 8 & 0xFF] ^ sb2[a1 >> 16 & 0xFF]
                                    ^ sb3[a2 >>> 24] ^ w[next + 3];
                        }
                        // round is now 36, so this ninth table round uses w[36..39].
                        final int a0 = sb0[t0 & 0xFF] ^ sb1[t1 >> 8 & 0xFF] ^ sb2[t2 >> 16 & 0xFF]
                                ^ sb3[t3 >>> 24] ^ w[round];
                        final int a1 = sb0[t1 & 0xFF] ^ sb1[t2 >> 8 & 0xFF] ^ sb2[t3 >> 16 & 0xFF]
                                ^ sb3[t0 >>> 24] ^ w[round + 1];
                        final int a2 = sb0[t2 & 0xFF] ^ sb1[t3 >> 8 & 0xFF] ^ sb2[t0 >> 16 & 0xFF]
                                ^ sb3[t1 >>> 24] ^ w[round + 2];
                        final int a3 = sb0[t3 & 0xFF] ^ sb1[t0 >> 8 & 0xFF] ^ sb2[t1 >> 16 & 0xFF]
                                ^ sb3[t2 >>> 24] ^ w[round + 3];
                        final int last = round + 4;
                        // The last round uses plain S-box bytes without column mixing and
                        // w[40..43]. The four words are the keystream for the next eight
                        // characters and the input of the next block.
                        cachedKeyA = sbox[a0 & 0xFF] & 0xFF ^ (sbox[a1 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[a2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a3 >>> 24] << 24 ^ w[last + 0];
                        cachedKeyB = sbox[a1 & 0xFF] & 0xFF ^ (sbox[a2 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[a3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a0 >>> 24] << 24 ^ w[last + 1];
                        cachedKeyC = sbox[a2 & 0xFF] & 0xFF ^ (sbox[a3 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[a0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a1 >>> 24] << 24 ^ w[last + 2];
                        cachedKeyD = sbox[a3 & 0xFF] & 0xFF ^ (sbox[a0 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[a1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a2 >>> 24] << 24 ^ w[last + 3];
                    }

                    try {
                        // Even positions use a word's high 16 bits and odd positions the low 16
                        // kept by the char cast. For example, i = 8 starts a new block and uses
                        // cachedKeyA >> 16, and i = 11 uses the low half of cachedKeyB.
                        switch (i % 8) {
                            case 0:
                                str[i] = (char) (cachedKeyA >> 16 ^ str[i]);
                                break;
                            case 1:
                                str[i] = (char) (cachedKeyA ^ str[i]);
                                break;
                            case 2:
                                str[i] = (char) (cachedKeyB >> 16 ^ str[i]);
                                break;
                            case 3:
                                str[i] = (char) (cachedKeyB ^ str[i]);
                                break;
                            case 4:
                                str[i] = (char) (cachedKeyC >> 16 ^ str[i]);
                                break;
                            case 5:
                                str[i] = (char) (cachedKeyC ^ str[i]);
                                break;
                            case 6:
                                str[i] = (char) (cachedKeyD >> 16 ^ str[i]);
                                break;
                            case 7:
                                str[i] = (char) (cachedKeyD ^ str[i]);
                                break;
                            default:
                                break;
                        }
                    }
                    catch (Exception ignored) {
                    }
                }
            }
            catch (Exception executeCipher) {
            }

            return new String(str);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same keystream as decryptCallerA, except that the second pool size in the factor comes from
     * the frame at index + 1. The two methods agree for a caller only when both frames' pool sizes
     * match.
     */
    static final String decryptCallerB(Object obj)
    {
        try {
            if (tables == null)
                initAllTables();
            int index = (Integer) tables[7];
            // For example, a class C with pool size 10 and method m, whose next frame's class has
            // pool size 20, hashes the string "9Cm19".
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // The key depends on the calling class and method and on the frame below it.
            int factor = (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(stackTrace[index].getClassName())).getSize() - 1
                    + stackTrace[index].getClassName() + stackTrace[index].getMethodName()
                    + (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(stackTrace[index + 1].getClassName())).getSize() - 1))
                    .hashCode();
            // As in decryptCallerA, the slot-6 words XORed with the factor seed the first block.
            int cachedKeyA = factor ^ ((int[]) tables[6])[0];
            int cachedKeyB = factor ^ ((int[]) tables[6])[1];
            int cachedKeyC = factor ^ ((int[]) tables[6])[2];
            int cachedKeyD = factor ^ ((int[]) tables[6])[3];
            final int[] w = (int[]) tables[5];
            final int[] sb0 = (int[]) tables[1];
            final int[] sb1 = (int[]) tables[2];
            final int[] sb2 = (int[]) tables[3];
            final int[] sb3 = (int[]) tables[4];
            final byte[] sbox = (byte[]) tables[0];

            final char[] str = ((String) obj).toCharArray();

            try {
                final int length = str.length;
                for (int i = 0; i < length; i++) {
                    // Every eight characters the running state is encrypted again and its words become the new mask.
                    if (i % 8 == 0) {
                        int t0 = cachedKeyA ^ w[0];
                        int t1 = cachedKeyB ^ w[1];
                        int t2 = cachedKeyC ^ w[2];
                        int t3 = cachedKeyD ^ w[3];
                        int round;
                        int next;
                        // Two rounds per pass, advancing by 8, for eight rounds before the ninth
                        // and the final one below.
                        for (round = 4; round < 36; round = next + 4) {
                            final int a0 = sb0[t0 & 0xFF] ^ sb1[t1 >> 8 & 0xFF] ^ sb2[t2 >> 16 & 0xFF]
                                    ^ sb3[t3 >>> 24] ^ w[round];
                            final int a1 = sb0[t1 & 0xFF] ^ sb1[t2 >> 8 & 0xFF] ^ sb2[t3 >> 16 & 0xFF]
                                    ^ sb3[t0 >>> 24] ^ w[round + 1];
                            final int a2 = sb0[t2 & 0xFF] ^ sb1[t3 >> 8 & 0xFF] ^ sb2[t0 >> 16 & 0xFF]
                                    ^ sb3[t1 >>> 24] ^ w[round + 2];
                            final int a3 = sb0[t3 & 0xFF] ^ sb1[t0 >> 8 & 0xFF] ^ sb2[t1 >> 16 & 0xFF]
                                    ^ sb3[t2 >>> 24] ^ w[round + 3];
                            next = round + 4;
                            t0 = sb0[a0 & 0xFF] ^ sb1[a1 >> 8 & 0xFF] ^ sb2[a2 >> 16 & 0xFF]
                                    ^ sb3[a3 >>> 24] ^ w[next];
                            t1 = sb0[a1 & 0xFF] ^ sb1[a2 >> 8 & 0xFF] ^ sb2[a3 >> 16 & 0xFF]
                                    ^ sb3[a0 >>> 24] ^ w[next + 1];
                            t2 = sb0[a2 & 0xFF] ^ sb1[a3 >> 8 & 0xFF] ^ sb2[a0 >> 16 & 0xFF]
                                    ^ sb3[a1 >>> 24] ^ w[next + 2];
                            t3 = sb0[a3 & 0xFF] ^ sb1[a0 >> 8 & 0xFF] ^ sb2[a1 >> 16 & 0xFF]
                                    ^ sb3[a2 >>> 24] ^ w[next + 3];
                        }
                        final int a0 = sb0[t0 & 0xFF] ^ sb1[t1 >> 8 & 0xFF] ^ sb2[t2 >> 16 & 0xFF]
                                ^ sb3[t3 >>> 24] ^ w[round];
                        final int a1 = sb0[t1 & 0xFF] ^ sb1[t2 >> 8 & 0xFF] ^ sb2[t3 >> 16 & 0xFF]
                                ^ sb3[t0 >>> 24] ^ w[round + 1];
                        final int a2 = sb0[t2 & 0xFF] ^ sb1[t3 >> 8 & 0xFF] ^ sb2[t0 >> 16 & 0xFF]
                                ^ sb3[t1 >>> 24] ^ w[round + 2];
                        final int a3 = sb0[t3 & 0xFF] ^ sb1[t0 >> 8 & 0xFF] ^ sb2[t1 >> 16 & 0xFF]
                                ^ sb3[t2 >>> 24] ^ w[round + 3];
                        final int last = round + 4;
                        // Final round: S-box bytes only, with round key w[40..43].
                        cachedKeyA = sbox[a0 & 0xFF] & 0xFF ^ (sbox[a1 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[a2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a3 >>> 24] << 24 ^ w[last + 0];
                        cachedKeyB = sbox[a1 & 0xFF] & 0xFF ^ (sbox[a2 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[a3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a0 >>> 24] << 24 ^ w[last + 1];
                        cachedKeyC = sbox[a2 & 0xFF] & 0xFF ^ (sbox[a3 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[a0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a1 >>> 24] << 24 ^ w[last + 2];
                        cachedKeyD = sbox[a3 & 0xFF] & 0xFF ^ (sbox[a0 >> 8 & 0xFF] & 0xFF) << 8
                                ^ (sbox[a1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a2 >>> 24] << 24 ^ w[last + 3];
                    }

                    try {
                        // Positions 0 to 7 of a block take the high then the low half of words A,
                        // B, C and D in turn.
                        switch (i % 8) {
                            case 0:
                                str[i] = (char) (cachedKeyA >> 16 ^ str[i]);
                                break;
                            case 1:
                                str[i] = (char) (cachedKeyA ^ str[i]);
                                break;
                            case 2:
                                str[i] = (char) (cachedKeyB >> 16 ^ str[i]);
                                break;
                            case 3:
                                str[i] = (char) (cachedKeyB ^ str[i]);
                                break;
                            case 4:
                                str[i] = (char) (cachedKeyC >> 16 ^ str[i]);
                                break;
                            case 5:
                                str[i] = (char) (cachedKeyC ^ str[i]);
                                break;
                            case 6:
                                str[i] = (char) (cachedKeyD >> 16 ^ str[i]);
                                break;
                            case 7:
                                str[i] = (char) (cachedKeyD ^ str[i]);
                                break;
                            default:
                                break;
                        }
                    }
                    catch (Exception ignored) {
                    }
                }
            }
            catch (Exception executeCipher) {
            }

            return new String(str);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, so checked exceptions pass with no
     * throws clause or wrapping, and the erased cast throws the original object. The method never
     * returns; callers write throw rethrow(...) so the compiler sees their branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
