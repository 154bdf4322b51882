/*
 * Builds the same kind of AES-128 tables, round keys and starting block, but splits the work
 * across CipherWorker threads. Each thread runs one numbered stage of runStage against the shared
 * eight-slot state array. startWorkers runs stage 0 and findCallerIndex on the calling thread,
 * then stage 1 (which continues into 2), then stages 3 and 4 together (3 continues into 5 and 6),
 * then stages 7 and 8 together, joining each group before starting the next. Stages 7 and 8
 * exchange four BigInteger values through a one-element slot and XOR their final values into words
 * 0 and 1 of the starting block. Both decrypt methods hash the constant pool sizes and names from
 * stack frames chosen through slot 7 into the starting block, so their output follows those
 * classes and methods.
 */
package de.quarinix.AACAdditionPro.network;

import java.math.BigInteger;

import sun.misc.SharedSecrets;

public class CipherWorker extends Thread {

    /**
     * Slots: 0 the S-box, 1–4 the T-boxes, 5 the round keys (written by stage 5 and expanded in
     * place by stage 6), 6 the starting block, 7 the boxed stack index from findCallerIndex. The
     * array itself is assigned only in stage 0; volatile makes that assignment visible to the null
     * checks in the decrypt methods.
     */
    private static volatile Object[] state;
    /**
     * Stage number that run passes to runStage.
     */
    private final int mode;

    // hand-off slot between the two mixing stages 7 and 8
    private static final BigInteger[] bigIntegers = new BigInteger[1];

    CipherWorker(final int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        // Threads pass no data. Stages 2 and 5 receive data only from stages 1 and 3, which call
        // them directly on the same thread.
        CipherWorker.runStage(this.mode, null);
    }

    /**
     * Every throwable, checked or not, leaves through rethrow unchanged. An exception in a worker
     * ends that thread with its original type, and the joins in startWorkers still return.
     */
    private static final void runStage(final int mode, final Object data) {
        try {
            switch (mode) {
                case 0: {
                    // Allocates the table arrays in slots 0–4. Slots 5, 6 and 7 are filled later
                    // by stage 5, stage 4 and findCallerIndex.
                    state = new Object[]{ new byte[256], new int[256], new int[256], new int[256], new int[256], null, null, null };
                    break;
                }
                case 1: {
                    final int[] arrLog = new int[256];
                    int x = 1;
                    // Each step multiplies by 3 in GF(2^8), giving 1, 3, 5, 15, ...; the result
                    // covers every non-zero byte, and entry 255 is 1 again.
                    for (int i = 0; i < 256; i++) {
                        arrLog[i] = x;
                        x ^= (x << 1) ^ (((x >>> 7) & 0xFF) * 0x11B);
                    }
                    // Passes the power table straight to stage 2 on this thread, so the table
                    // never enters the shared state.
                    CipherWorker.runStage(2, arrLog);
                    break;
                }
                case 2: {
                    final byte[] arrSbox = (byte[]) ((Object[]) state)[0];
                    // Zero has no inverse and never appears in the power table, so its entry is
                    // set directly.
                    arrSbox[0] = (byte) 0x63;
                    final int[] arrLog0 = (int[]) data;
                    for (int i = 0; i < 0xFF; i++) {
                        // The inverse of 3^i is 3^(255-i). Copying it into the upper byte lets the
                        // right shifts act as rotations for the affine step; for the byte 1 this
                        // yields 0x7C.
                        final int j = (arrLog0[0xFF - i]);
                        int x = j | (j << 8);
                        x ^= (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7);
                        arrSbox[arrLog0[i]] = (byte) ((x ^ 0x63) & 0xFF);
                    }

                    final int[] arrDt0 = (int[]) ((Object[]) state)[1];
                    final int[] arrDt1 = (int[]) ((Object[]) state)[2];
                    final int[] arrDt2 = (int[]) ((Object[]) state)[3];
                    final int[] arrDt3 = (int[]) ((Object[]) state)[4];
                    for (int i = 0; i < 256; i++) {
                        final int x1 = arrSbox[i] & 0xFF;
                        final int x2 = x1 << 1 ^ ((x1 >>> 7) & 0xFF) * 0x11B;
                        // Packs 2·s, s, s, 3·s with the lowest byte first; s = 0x63 gives
                        // 0xA56363C6. The & 0xFFFFFFFF leaves an int unchanged.
                        final int w = ((x1 ^ x2) << 24 ^ x1 << 16 ^ x1 << 8 ^ x2) & 0xFFFFFFFF;
                        arrDt0[i] = w;
                        // Shift counts are masked to five bits, so w >>> -8 is w >>> 24 and each
                        // table is the previous one rotated left by 8 bits.
                        arrDt1[i] = w << 8 | (w >>> -8);
                        arrDt2[i] = w << 16 | (w >>> -16);
                        arrDt3[i] = w << 24 | (w >>> -24);
                    }
                    break;
                }
                case 3: {
                    final char[] arr0 = "".toCharArray();
                    // Each char becomes two bytes, low byte first, so each byte array is twice the
                    // length of its char source.
                    final byte[] p1 = new byte[arr0.length * 2];
                    for (int i = 0; i < arr0.length; i++) {
                        p1[i * 2] = (byte) (arr0[i] & 0xff);
                        p1[i * 2 + 1] = (byte) ((arr0[i] & 0xff00) >> 8);
                    }
                    final char[] arr1 = "".toCharArray();
                    final byte[] p2 = new byte[arr1.length * 2];
                    for (int i = 0; i < arr1.length; i++) {
                        p2[i * 2] = (byte) (arr1[i] & 0xff);
                        p2[i * 2 + 1] = (byte) ((arr1[i] & 0xff00) >> 8);
                    }
                    final byte[] keyResult = new byte[16];
                    try {
                        // Each key byte is a two-level lookup: a constant index selects a byte of
                        // p2, and that byte's unsigned value selects the byte of p1.
                        keyResult[0] = p1[p2[0x6A & 0xff] & 0xff];
                        keyResult[1] = p1[p2[0x66 & 0xff] & 0xff];
                        keyResult[2] = p1[p2[0x35 & 0xff] & 0xff];
                        keyResult[3] = p1[p2[0x46 & 0xff] & 0xff];
                        keyResult[4] = p1[p2[0x6B & 0xff] & 0xff];
                        keyResult[5] = p1[p2[0x2B & 0xff] & 0xff];
                        keyResult[6] = p1[p2[0xA2 & 0xff] & 0xff];
                        keyResult[7] = p1[p2[0x10 & 0xff] & 0xff];
                    } catch (final Exception e) {
                        // do nothing
                    } finally {
                        // The finally block runs even when the first eight lookups throw. An
                        // exception raised here is not caught; it leaves the stage before stage 5
                        // runs.
                        keyResult[8] = p1[p2[0xEC & 0xff] & 0xff];
                        keyResult[9] = p1[p2[0x33 & 0xff] & 0xff];
                        keyResult[10] = p1[p2[0xD2 & 0xff] & 0xff];
                        keyResult[11] = p1[p2[0xFB & 0xff] & 0xff];
                        keyResult[12] = p1[p2[0x87 & 0xff] & 0xff];
                        keyResult[13] = p1[p2[0x90 & 0xff] & 0xff];
                        keyResult[14] = p1[p2[0x02 & 0xff] & 0xff];
                        keyResult[15] = p1[p2[0x92 & 0xff] & 0xff];
                    }
                    CipherWorker.runStage(5, keyResult);
                    break;
                }
                case 4: {
                    // Stage 4 touches only slot 6, so it can run alongside stage 3. (weight >> 63)
                    // & 1 is the sign bit of weight, which is 0 whenever currentTimeMillis is zero
                    // or positive; word 2 is then left unchanged.
                    final int[] bootWhitening = new int[]{ 1716794231, -56821568, 231607018, 376599156 };
                    final long weight = Long.MAX_VALUE - System.currentTimeMillis();
                    bootWhitening[2] ^= (weight >> 63) & 1;
                    // Stages 7 and 8 XOR into this array later, so it must be in place before they
                    // start; startWorkers joins stage 4 before starting them.
                    state[6] = bootWhitening;
                    break;
                }
                case 5: {
                    final byte[] keyResult0 = (byte[]) data;

                    final int keyLen = 4;
                    final int nr = keyLen + 6;
                    final int nw = 4;
                    final int[] w = new int[(nr + 1) * nw];
                    try {
                        for (byte i2 = 0, i1 = 0; i2 < 16; i1++, i2 += 4) {
                            // Words 0–3 receive the 16 bytes, lowest byte first. A shorter input
                            // ends the loop at the first missing byte.
                            w[(i1 >> 2) * 4 + (i1 & 3)] = keyResult0[i2] & 255 | (keyResult0[i2 + 1] & 255) << 8 | (keyResult0[i2 + 2] & 255) << 16 | keyResult0[i2 + 3] << 24;
                        }
                    } catch (final Exception e) {
                        // keep the words read so far
                    }
                    ((Object[]) state)[5] = w;
                    // Stage 6 reads slot 5 back and expands it in place. It also reads the S-box,
                    // which startWorkers guarantees by joining stage 1 before starting stage 3.
                    CipherWorker.runStage(6, null);

                    break;
                }
                case 6: {
                    final int[] rCon = new int[30];
                    int xx = 1;
                    for (int i = 0; i < 30; i++) {
                        rCon[i] = xx;
                        // Doubling in GF(2^8): 1, 2, 4, ..., 0x80, then 0x1B and 0x36. Only the
                        // first ten constants are read below.
                        xx = xx << 1 ^ ((xx >>> 7) & 0xFF) * 0x11B;
                    }

                    int t;
                    final int[] w0 = (int[]) ((Object[]) state)[5];
                    final byte[] arrSbox0 = (byte[]) ((Object[]) state)[0];
                    // 44 words: the four key words plus four for each of the 10 rounds.
                    final int k = 44;
                    for (int j2 = 4; j2 < k; j2++) {
                        t = w0[(j2 - 1 >> 2) * 4 + (j2 - 1 & 3)];
                        if (j2 % 4 == 0) {
                            // rotateRight by 8 moves the lowest byte to the top. With bytes packed
                            // lowest first, b0 b1 b2 b3 becomes b1 b2 b3 b0; each byte is then
                            // substituted and the round constant added.
                            t = CipherWorker.subWord(arrSbox0, CipherWorker.rotateRight(t, 8)) ^ rCon[j2 / 4 - 1];
                        }
                        // With a row width of 4, these index expressions reduce to j2 and j2 - 4.
                        w0[(j2 >> 2) * 4 + (j2 & 3)] = w0[(j2 - 4 >> 2) * 4 + (j2 - 4 & 3)] ^ t;
                    }
                    break;
                }
                case 7: {
                    // Stage 7 is the consumer. Four times, it runs eight mixing steps, then waits
                    // until stage 8 has stored a value, XORs that value into second and empties
                    // the slot for the next one.
                    final BigInteger[] payload = bigIntegers;
                    BigInteger val = new BigInteger("", 16);
                    BigInteger first = new BigInteger("", 36);
                    BigInteger second = new BigInteger("", 36);
                    BigInteger third = new BigInteger("", 36);
                    BigInteger fourth = new BigInteger("", 36);
                    for (int i = 0; i < 4; ++i) {
                        for (int ii = 0; ii < 8; ++ii) {
                            // Each step computes ((fourth + second) xor third) to the power val
                            // modulo first. BigInteger.modPow throws ArithmeticException for a
                            // non-positive modulus, or for a negative exponent when the base has
                            // no inverse.
                            fourth = fourth.add(second).xor(third).modPow(val, first);
                        }
                        synchronized (payload) {
                            // The loop checks the slot again after every wake-up or 5-second
                            // timeout, so a wake-up with the slot still empty just waits again.
                            while (payload[0] == null) {
                                payload.wait(5000);
                            }
                            second = second.xor(payload[0]);
                            payload[0] = null;
                        }
                    }
                    // Only the low 32 bits of the final value reach word 0.
                    final int[] bootWhitening1 = (int[]) ((Object[]) state)[6];
                    bootWhitening1[0] ^= fourth.intValue();
                    break;
                }
                case 8: {
                    // Stage 8 is the producer. Its paymentSecond never changes, so the values it
                    // produces do not depend on stage 7.
                    final BigInteger[] paymentNumber = bigIntegers;
                    BigInteger paymentValue = new BigInteger("", 16);
                    BigInteger paymentFirst = new BigInteger("", 36);
                    BigInteger paymentSecond = new BigInteger("", 36);
                    BigInteger paymentThird = new BigInteger("", 36);
                    BigInteger paymentFourth = new BigInteger("", 36);
                    for (int i = 0; i < 4; ++i) {
                        for (int ii = 0; ii < 8; ++ii) {
                            paymentFourth = paymentFourth.add(paymentSecond).xor(paymentThird).modPow(paymentValue, paymentFirst);
                        }
                        // Yields and retries while the slot is still full, waking the waiting
                        // consumer each time. Once the slot is empty it stores its value, notifies
                        // and leaves the loop.
                        while (true) {
                            Thread.yield();
                            synchronized (paymentNumber) {
                                if (paymentNumber[0] != null) {
                                    paymentNumber.notifyAll();
                                } else {
                                    paymentNumber[0] = paymentFourth;
                                    paymentNumber.notifyAll();
                                    break;
                                }
                            }
                        }
                    }
                    final int[] bootWhitening0 = (int[]) ((Object[]) state)[6];
                    // Stage 8 writes word 1 while stage 7 writes word 0, so the two threads never
                    // update the same element.
                    bootWhitening0[1] ^= paymentFourth.intValue();
                    break;
                }
                default:
                    break;
            }
        } catch (final Throwable t) {
            throw CipherWorker.rethrow(t);
        }
    }

    /**
     * Returns value rotated right by shift bits; -shift acts as 32 - shift because shift counts
     * are masked to five bits.
     */
    private static final int rotateRight(final int value, final int shift) {
        int u = value;
        int cond = shift;
        int mixed = cond + u >> 24;
        if (0 == 0) {
            cond = value >>> shift | value << -shift;
        } else {
            cond = u + mixed;
        }
        return cond;
    }

    /**
     * Passes each byte of offset through table and repacks the results in place, lowest byte
     * first. table[10] is read before the try, so a table of ten or fewer entries throws at once.
     */
    private static final int subWord(final byte[] table, final int offset) {
        final int fallback = table[10] << 16;
        try {
            return table[offset & 255] & 255 | (table[offset >> 8 & 255] & 255) << 8 | (table[offset >> 16 & 255] & 255) << 16 | table[offset >> 24 & 255] << 24;
        } catch (final Throwable t) {
            try {
                return table[offset & 0x7F] >> 8;
            } catch (final Throwable t2) {
                return fallback;
            }
        }
    }

    /**
     * Order matters. Stage 0 must come first because every other stage reads state.
     * findCallerIndex runs on the calling thread because it inspects that thread's stack. Each
     * join waits for a group and also makes that group's writes visible to later stages and to the
     * decrypt methods.
     */
    private static final void startWorkers() throws InterruptedException {
        CipherWorker.runStage(0, null);
        CipherWorker.findCallerIndex();
        final CipherWorker cw1 = new CipherWorker(1);
        cw1.start();
        // Stage 3 continues into stage 6, which reads the S-box that stage 2 writes.
        cw1.join();
        final CipherWorker cw3 = new CipherWorker(3);
        cw3.start();
        final CipherWorker cw4 = new CipherWorker(4);
        cw4.start();
        cw3.join();
        cw4.join();
        final CipherWorker cw7 = new CipherWorker(7);
        final CipherWorker cw8 = new CipherWorker(8);
        // Stages 7 and 8 must run at the same time. Stage 7 waits for every value, and stage 8
        // cannot store its second value until stage 7 takes the first, so either stage alone would
        // never finish.
        cw7.start();
        cw8.start();
        cw7.join();
        cw8.join();
    }

    // remembers the stack depth of the frame whose class and method name hash to the marker value
    private static final void findCallerIndex() {
        try {
            // The index is measured on the stack as seen from this method. If no frame matches,
            // slot 7 keeps the null set in stage 0, and the int cast in the decrypt methods then
            // throws NullPointerException.
            final StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
            final int len = stackTraceElement.length;
            for (int idx = 1; idx < len; ++idx) {
                final StringBuilder hashBuild = new StringBuilder();
                try {
                    try {
                        hashBuild.append(stackTraceElement[idx].getClassName()).append(stackTraceElement[idx].getMethodName());
                    } catch (final Exception e) {
                        ((Object[]) state)[7] = 4;
                    }
                } finally {
                    // The test sits in finally, so it runs even after a failed append, on whatever
                    // text was built.
                    if (hashBuild.toString().hashCode() == -1097484170) {
                        ((Object[]) state)[7] = idx;
                        return;
                    }
                }
            }
        } catch (final Exception e) {
            ((Object[]) state)[7] = 3;
        }
    }

    /**
     * Starts the workers on first use and derives a 32-bit hash from the stack frame at the stored
     * index. It XORs that hash into each word of the starting block, then decrypts with the same
     * block chaining and character mapping as CipherTables.decryptString, returning the result as
     * a new String.
     */
    static final String decryptAtCaller(final Object data) {
        try {
            if (state == null) {
                CipherWorker.startWorkers();
            }
            // Unboxes slot 7. The index is applied to this method's own stack trace below.
            final int index = (int) ((Object[]) state)[7];

            final StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
            // The concatenation runs left to right, so (pool size - 1) is a number and everything
            // after it is text. For pool size 120, class a.B and method c the string is
            // 119a.Bc119. Here both pool sizes come from the same frame. Adding or removing
            // constants in that class, or renaming the class or method, changes the hash and with
            // it every output character. A class that cannot be loaded ends in
            // ClassNotFoundException through rethrow.
            final int hash = (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(stackTraceElement[index].getClassName())).getSize() - 1 + stackTraceElement[index].getClassName() + stackTraceElement[index].getMethodName() + (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(stackTraceElement[index + 0].getClassName())).getSize() - 1)).hashCode();

            final int[] bootWhitening = (int[]) ((Object[]) state)[6];
            // All four words receive the same hash. Only the starting block differs between
            // callers; the tables and round keys are shared.
            int T0 = (hash ^ bootWhitening[0]);
            int T1 = (hash ^ bootWhitening[1]);
            int T2 = (hash ^ bootWhitening[2]);
            int T3 = (hash ^ bootWhitening[3]);
            final int[] theKey = (int[]) ((Object[]) state)[5];

            final int[] dt0 = (int[]) ((Object[]) state)[1];
            final int[] dt1 = (int[]) ((Object[]) state)[2];
            final int[] dt2 = (int[]) ((Object[]) state)[3];
            final int[] dt3 = (int[]) ((Object[]) state)[4];
            final byte[] output = (byte[]) ((Object[]) state)[0];
            // data must be a String; any other type fails the cast and is rethrown.
            final char[] encChar = ((String) data).toCharArray();

            try {
                final int n = encChar.length;
                int k = 0;
                while (k < n) {
                    // A fresh block is made before characters 0, 8, 16 and so on, from the
                    // previous block's output.
                    if (k % 8 == 0) {
                        int r = 4;
                        int m = 0, count = 0, p = 0, y1;
                        int i1 = (T0 ^ theKey[0]);
                        int j1 = (T1 ^ theKey[1]);
                        int z1 = (T2 ^ theKey[2]);
                        y1 = (T3 ^ theKey[3]);
                        // Four passes of two full rounds use key words 4–35; the round after the
                        // loop uses 36–39.
                        while (r < 36) {
                            count = dt0[i1 & 0xFF] ^ dt1[(j1 >> 8) & 0xFF] ^ dt2[(z1 >> 16) & 0xFF] ^ dt3[y1 >>> 24] ^ theKey[r];
                            m = dt0[j1 & 0xFF] ^ dt1[(z1 >> 8) & 0xFF] ^ dt2[(y1 >> 16) & 0xFF] ^ dt3[i1 >>> 24] ^ theKey[r + 1];
                            p = dt0[z1 & 0xFF] ^ dt1[(y1 >> 8) & 0xFF] ^ dt2[(i1 >> 16) & 0xFF] ^ dt3[j1 >>> 24] ^ theKey[r + 2];
                            y1 = dt0[y1 & 0xFF] ^ dt1[(i1 >> 8) & 0xFF] ^ dt2[(j1 >> 16) & 0xFF] ^ dt3[z1 >>> 24] ^ theKey[r + 3];
                            int l = r + 4;
                            i1 = dt0[count & 0xFF] ^ dt1[(m >> 8) & 0xFF] ^ dt2[(p >> 16) & 0xFF] ^ dt3[y1 >>> 24] ^ theKey[l];
                            j1 = dt0[m & 0xFF] ^ dt1[(p >> 8) & 0xFF] ^ dt2[(y1 >> 16) & 0xFF] ^ dt3[count >>> 24] ^ theKey[l + 1];
                            z1 = dt0[p & 0xFF] ^ dt1[(y1 >> 8) & 0xFF] ^ dt2[(count >> 16) & 0xFF] ^ dt3[m >>> 24] ^ theKey[l + 2];
                            y1 = dt0[y1 & 0xFF] ^ dt1[(count >> 8) & 0xFF] ^ dt2[(m >> 16) & 0xFF] ^ dt3[p >>> 24] ^ theKey[l + 3];
                            r = l + 4;
                        }

                        count = dt0[i1 & 0xFF] ^ dt1[(j1 >> 8) & 0xFF] ^ dt2[(z1 >> 16) & 0xFF] ^ dt3[y1 >>> 24] ^ theKey[r];
                        m = dt0[j1 & 0xFF] ^ dt1[(z1 >> 8) & 0xFF] ^ dt2[(y1 >> 16) & 0xFF] ^ dt3[i1 >>> 24] ^ theKey[r + 1];
                        p = dt0[z1 & 0xFF] ^ dt1[(y1 >> 8) & 0xFF] ^ dt2[(i1 >> 16) & 0xFF] ^ dt3[j1 >>> 24] ^ theKey[r + 2];
                        y1 = dt0[y1 & 0xFF] ^ dt1[(i1 >> 8) & 0xFF] ^ dt2[(j1 >> 16) & 0xFF] ^ dt3[z1 >>> 24] ^ theKey[r + 3];
                        r += 4;

                        // last round: S-box lookup with shifted rows
                        T0 = output[count & 0xFF] & 0xFF ^ (output[(m >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(p >> 16) & 0xFF] & 0xFF) << 16 ^ output[y1 >>> 24] << 24 ^ theKey[r];
                        T1 = output[m & 0xFF] & 0xFF ^ (output[(p >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(y1 >> 16) & 0xFF] & 0xFF) << 16 ^ output[count >>> 24] << 24 ^ theKey[r + 1];
                        T2 = output[p & 0xFF] & 0xFF ^ (output[(y1 >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(count >> 16) & 0xFF] & 0xFF) << 16 ^ output[m >>> 24] << 24 ^ theKey[r + 2];
                        T3 = output[y1 & 0xFF] & 0xFF ^ (output[(count >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(m >> 16) & 0xFF] & 0xFF) << 16 ^ output[p >>> 24] << 24 ^ theKey[r + 3];
                    }

                    // Even positions take the high 16 bits of a word and odd positions the low 16
                    // bits; T1 = 0x0000FFFF XORs 0 into character 2 and 0xFFFF into character 3.
                    switch (k % 8) {
                        case 0:
                            encChar[k] = (char) (T0 >> 16 ^ encChar[k]);
                            break;
                        case 1:
                            encChar[k] = (char) (T0 ^ encChar[k]);
                            break;
                        case 2:
                            encChar[k] = (char) (T1 >> 16 ^ encChar[k]);
                            break;
                        case 3:
                            encChar[k] = (char) (T1 ^ encChar[k]);
                            break;
                        case 4:
                            encChar[k] = (char) (T2 >> 16 ^ encChar[k]);
                            break;
                        case 5:
                            encChar[k] = (char) (T2 ^ encChar[k]);
                            break;
                        case 6:
                            encChar[k] = (char) (T3 >> 16 ^ encChar[k]);
                            break;
                        case 7:
                            encChar[k] = (char) (T3 ^ encChar[k]);
                            break;
                    }
                    k++;
                }
            } catch (final Exception e) {
                // characters not reached stay as they are
            }
            final String decStr = new String(encChar);
            return decStr;
        } catch (final Throwable t) {
            throw CipherWorker.rethrow(t);
        }
    }

    /**
     * Identical to decryptAtCaller, except that the second constant pool size comes from the next
     * frame in the trace (index + 1). The hash therefore also depends on the class of that frame.
     */
    static final String decryptAtCallerPlusOne(final Object data) {
        try {
            if (state == null) {
                CipherWorker.startWorkers();
            }
            final int index = (int) ((Object[]) state)[7];

            final StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
            // index + 1 must exist in the trace; otherwise the array access throws and is
            // rethrown.
            final int hash = (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(stackTraceElement[index].getClassName())).getSize() - 1 + stackTraceElement[index].getClassName() + stackTraceElement[index].getMethodName() + (SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(stackTraceElement[index + 1].getClassName())).getSize() - 1)).hashCode();

            final int[] bootWhitening = (int[]) ((Object[]) state)[6];
            // Every word of the starting block gets this hash, so a different class at index + 1
            // gives a different keystream for the same input.
            int T0 = (hash ^ bootWhitening[0]);
            int T1 = (hash ^ bootWhitening[1]);
            int T2 = (hash ^ bootWhitening[2]);
            int T3 = (hash ^ bootWhitening[3]);
            final int[] theKey = (int[]) ((Object[]) state)[5];

            final int[] dt0 = (int[]) ((Object[]) state)[1];
            final int[] dt1 = (int[]) ((Object[]) state)[2];
            final int[] dt2 = (int[]) ((Object[]) state)[3];
            final int[] dt3 = (int[]) ((Object[]) state)[4];
            final byte[] output = (byte[]) ((Object[]) state)[0];
            final char[] encChar = ((String) data).toCharArray();

            try {
                final int n = encChar.length;
                int k = 0;
                while (k < n) {
                    if (k % 8 == 0) {
                        int r = 4;
                        int m = 0, count = 0, p = 0, y1;
                        int i1 = (T0 ^ theKey[0]);
                        int j1 = (T1 ^ theKey[1]);
                        int z1 = (T2 ^ theKey[2]);
                        y1 = (T3 ^ theKey[3]);
                        while (r < 36) {
                            count = dt0[i1 & 0xFF] ^ dt1[(j1 >> 8) & 0xFF] ^ dt2[(z1 >> 16) & 0xFF] ^ dt3[y1 >>> 24] ^ theKey[r];
                            m = dt0[j1 & 0xFF] ^ dt1[(z1 >> 8) & 0xFF] ^ dt2[(y1 >> 16) & 0xFF] ^ dt3[i1 >>> 24] ^ theKey[r + 1];
                            p = dt0[z1 & 0xFF] ^ dt1[(y1 >> 8) & 0xFF] ^ dt2[(i1 >> 16) & 0xFF] ^ dt3[j1 >>> 24] ^ theKey[r + 2];
                            y1 = dt0[y1 & 0xFF] ^ dt1[(i1 >> 8) & 0xFF] ^ dt2[(j1 >> 16) & 0xFF] ^ dt3[z1 >>> 24] ^ theKey[r + 3];
                            int l = r + 4;
                            i1 = dt0[count & 0xFF] ^ dt1[(m >> 8) & 0xFF] ^ dt2[(p >> 16) & 0xFF] ^ dt3[y1 >>> 24] ^ theKey[l];
                            j1 = dt0[m & 0xFF] ^ dt1[(p >> 8) & 0xFF] ^ dt2[(y1 >> 16) & 0xFF] ^ dt3[count >>> 24] ^ theKey[l + 1];
                            z1 = dt0[p & 0xFF] ^ dt1[(y1 >> 8) & 0xFF] ^ dt2[(count >> 16) & 0xFF] ^ dt3[m >>> 24] ^ theKey[l + 2];
                            y1 = dt0[y1 & 0xFF] ^ dt1[(count >> 8) & 0xFF] ^ dt2[(m >> 16) & 0xFF] ^ dt3[p >>> 24] ^ theKey[l + 3];
                            r = l + 4;
                        }

                        count = dt0[i1 & 0xFF] ^ dt1[(j1 >> 8) & 0xFF] ^ dt2[(z1 >> 16) & 0xFF] ^ dt3[y1 >>> 24] ^ theKey[r];
                        m = dt0[j1 & 0xFF] ^ dt1[(z1 >> 8) & 0xFF] ^ dt2[(y1 >> 16) & 0xFF] ^ dt3[i1 >>> 24] ^ theKey[r + 1];
                        p = dt0[z1 & 0xFF] ^ dt1[(y1 >> 8) & 0xFF] ^ dt2[(i1 >> 16) & 0xFF] ^ dt3[j1 >>> 24] ^ theKey[r + 2];
                        y1 = dt0[y1 & 0xFF] ^ dt1[(i1 >> 8) & 0xFF] ^ dt2[(j1 >> 16) & 0xFF] ^ dt3[z1 >>> 24] ^ theKey[r + 3];
                        r += 4;

                        // last round: S-box lookup with shifted rows
                        T0 = output[count & 0xFF] & 0xFF ^ (output[(m >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(p >> 16) & 0xFF] & 0xFF) << 16 ^ output[y1 >>> 24] << 24 ^ theKey[r];
                        T1 = output[m & 0xFF] & 0xFF ^ (output[(p >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(y1 >> 16) & 0xFF] & 0xFF) << 16 ^ output[count >>> 24] << 24 ^ theKey[r + 1];
                        T2 = output[p & 0xFF] & 0xFF ^ (output[(y1 >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(count >> 16) & 0xFF] & 0xFF) << 16 ^ output[m >>> 24] << 24 ^ theKey[r + 2];
                        T3 = output[y1 & 0xFF] & 0xFF ^ (output[(count >> 8) & 0xFF] & 0xFF) << 8 ^ (output[(m >> 16) & 0xFF] & 0xFF) << 16 ^ output[p >>> 24] << 24 ^ theKey[r + 3];
                    }

                    switch (k % 8) {
                        case 0:
                            encChar[k] = (char) (T0 >> 16 ^ encChar[k]);
                            break;
                        case 1:
                            encChar[k] = (char) (T0 ^ encChar[k]);
                            break;
                        case 2:
                            encChar[k] = (char) (T1 >> 16 ^ encChar[k]);
                            break;
                        case 3:
                            encChar[k] = (char) (T1 ^ encChar[k]);
                            break;
                        case 4:
                            encChar[k] = (char) (T2 >> 16 ^ encChar[k]);
                            break;
                        case 5:
                            encChar[k] = (char) (T2 ^ encChar[k]);
                            break;
                        case 6:
                            encChar[k] = (char) (T3 >> 16 ^ encChar[k]);
                            break;
                        case 7:
                            encChar[k] = (char) (T3 ^ encChar[k]);
                            break;
                    }
                    k++;
                }
            } catch (final Exception e) {
                // characters not reached stay as they are
            }
            final String decStr = new String(encChar);
            return decStr;
        } catch (final Throwable t) {
            throw CipherWorker.rethrow(t);
        }
    }

    /**
     * The cast to T is unchecked and erased, so any throwable, checked ones included, is thrown
     * unchanged without a throws clause. The RuntimeException return type only lets callers write
     * throw rethrow(t); the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
