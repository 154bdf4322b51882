/*
 * Builds AES-style cipher tables and a round-key schedule once, then uses them to turn an encoded
 * string back into text with a keystream tied to the calling class and method. The first call to
 * either decrypt method runs generateKeys. It fills the shared static state array in a fixed order
 * by running CipherWorker threads on numbered stages of runStage, some of which chain directly
 * into later stages. Each decrypt method seeds a 128-bit block from a hash of the caller's
 * identity mixed with the block seed, encrypts that block again and again, and XORs each 16-bit
 * character with one half of a keystream word. Because the transform is a plain XOR, the same
 * routine both encodes and decodes.
 */
package de.quarinix.AACAdditionPro.packet.entity;

import java.math.BigInteger;

import sun.misc.SharedSecrets;

public class CipherWorker extends Thread {

    // S-box, four round tables, round keys, block seed and caller frame index
    private static volatile Object[] state;

    /**
     * Stage number handed to runStage when the thread runs; it selects one case of the switch.
     */
    private final int task;
    /**
     * One-slot mailbox that stages 7 and 8 use to pass BigInteger values between their two
     * threads; null means empty. It is also the monitor both sides synchronize, wait and notify
     * on.
     */
    private static final BigInteger[] sharedResults = new BigInteger[1];

    CipherWorker(int task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Worker threads pass no data; a stage that needs input gets it only through a direct call
        // from an earlier stage.
        runStage(this.task, null);
    }

    /**
     * Runs one setup stage against the shared state. data carries the previous stage's output when
     * one stage calls the next directly (1 into 2, 3 into 5, 5 into 6). Any throwable, checked or
     * not, is rethrown unchanged through sneakyThrow, so it ends the worker thread with its
     * original type.
     */
    private static final void runStage(int task, final Object data) {
        try {
            switch (task) {
                case 0: {
                    // Stage 0 must run before every other stage, because later stages cast and
                    // fill these preallocated slots. Slots 5 to 7 stay null until the key
                    // schedule, block seed and frame index are stored.
                    state = new Object[]{
                            new byte[0x100],
                            new int[0x100],
                            new int[0x100],
                            new int[0x100],
                            new int[0x100],
                            null,
                            null,
                            null,
                    };
                    break;
                }
                case 1: {
                    // Powers of 3 in GF(2^8)
                    final int[] pow = new int[0x100];
                    int x = 1;
                    for (int i = 0; i < 0x100; i++) {
                        pow[i] = x;
                        // Multiplies x by 3 as x ^ 2x, where 2x is a left shift reduced by the
                        // polynomial 0x11b when bit 7 was set. Starting at 1 this gives 1, 3, 5,
                        // 15, and after 255 steps it returns to 1, so pow[255] is 1 again.
                        x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
                    }
                    // The power table is only needed to build the S-box, so it is passed on as
                    // data instead of being stored in state.
                    runStage(2, pow);
                    break;
                }
                case 2: {
                    final byte[] sBox = (byte[]) CipherWorker.state[0];
                    // Zero has no multiplicative inverse and never appears in pow, so its entry is
                    // set to the affine constant directly.
                    sBox[0] = 0x63;
                    int[] pow = (int[]) data;
                    for (int i = 0; i < 0xFF; i++) {
                        // pow[255 - i] is the inverse of pow[i], because their exponents add up to
                        // 255 and 3^255 is 1.
                        int it = pow[0xFF - i];
                        // Copying the byte into bits 8 to 15 lets the right shifts below act as
                        // 8-bit left rotations by 4, 3, 2 and 1 once the result is cut to a byte.
                        it |= (it << 8);
                        // Worked example for i = 0: pow[0] is 1 and its inverse pow[255] is 1, so
                        // it becomes 0x101. XOR with 0x10, 0x8, 0x4 and 0x2 gives 0x11f, the byte
                        // cast keeps 0x1f, and XOR 0x63 stores 0x7c in sBox[1].
                        sBox[pow[i]] = (byte) ((it ^ (it >> 4) ^ (it >> 5) ^ (it >> 6) ^ (it >> 7)) ^ 0x63);
                    }
                    // Round tables and their byte rotations
                    int[] enc0 = (int[]) CipherWorker.state[1];
                    int[] enc1 = (int[]) CipherWorker.state[2];
                    int[] enc2 = (int[]) CipherWorker.state[3];
                    int[] enc3 = (int[]) CipherWorker.state[4];
                    int s;
                    int s2;
                    for (int i = 0; i < 0x100; i++) {
                        // The mask reads the signed byte as 0 to 255.
                        s = sBox[i] & 0xff;
                        // s multiplied by 2 in GF(2^8)
                        s2 = s << 1 ^ (s >>> 7) * 0x11b;
                        // Packs one column of the round mix little-endian: 2s in the low byte, s
                        // in bytes 1 and 2, and 3s (s ^ 2s) in the top byte. For s = 0x63, s2 is
                        // 0xc6 and 3s is 0xa5, so t = 0xa56363c6.
                        int t = ((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2;
                        t &= 0xFFFFFFFF;
                        enc0[i] = t;
                        // A negative shift distance is masked to its low five bits, so t >>> -8 is
                        // t >>> 24. Each of enc1 to enc3 is therefore enc0 rotated left by 8, 16
                        // or 24 bits, one table for each byte position of a round.
                        enc1[i] = t << 8 | t >>> -8;
                        enc2[i] = t << 16 | t >>> -16;
                        enc3[i] = t << 24 | t >>> -24;
                    }
                    break;
                }
                case 3: {
                    char[] label = "".toCharArray();
                    byte[] labelBytes = new byte[2 * label.length];
                    int byte_index;
                    for (int i = 0; i < label.length; i++) {
                        byte_index = i * 2;
                        // Each char is split into two bytes, low byte first.
                        labelBytes[byte_index] = (byte) ((label[i]) & 0xff);
                        labelBytes[byte_index + 1] = (byte) ((label[i] & 0xff00) >> 8);
                    }

                    char[] indices = "".toCharArray();
                    byte[] indexBytes = new byte[2 * indices.length];
                    for (int i = 0; i < indices.length; i++) {
                        byte_index = i * 2;
                        indexBytes[byte_index] = (byte) ((indices[i]) & 0xff);
                        indexBytes[byte_index + 1] = (byte) ((indices[i] & 0xff00) >> 8);
                    }

                    // Key bytes are picked from the label through the index table
                    byte[] cipherBytes = new byte[16];
                    try {
                        cipherBytes[0] = labelBytes[(int) (indexBytes[221] & 0xFF)];
                        cipherBytes[1] = labelBytes[(int) (indexBytes[158] & 0xFF)];
                        cipherBytes[2] = labelBytes[(int) (indexBytes[56] & 0xFF)];
                        cipherBytes[3] = labelBytes[(int) (indexBytes[245] & 0xFF)];
                        cipherBytes[4] = labelBytes[(int) (indexBytes[121] & 0xFF)];
                        cipherBytes[5] = labelBytes[(int) (indexBytes[233] & 0xFF)];
                        cipherBytes[6] = labelBytes[(int) (indexBytes[186] & 0xFF)];
                        cipherBytes[7] = labelBytes[(int) (indexBytes[184] & 0xFF)];
                    } catch (Exception ex) {
                    } finally {
                        cipherBytes[8] = labelBytes[(int) (indexBytes[225] & 0xFF)];
                        cipherBytes[9] = labelBytes[(int) (indexBytes[232] & 0xFF)];
                        cipherBytes[10] = labelBytes[(int) (indexBytes[208] & 0xFF)];
                        cipherBytes[11] = labelBytes[(int) (indexBytes[92] & 0xFF)];
                        cipherBytes[12] = labelBytes[(int) (indexBytes[159] & 0xFF)];
                        cipherBytes[13] = labelBytes[(int) (indexBytes[118] & 0xFF)];
                        cipherBytes[14] = labelBytes[(int) (indexBytes[206] & 0xFF)];
                        cipherBytes[15] = labelBytes[(int) (indexBytes[114] & 0xFF)];
                    }

                    // The 16 selected bytes form the cipher key; stage 5 packs them into the first
                    // four round-key words and chains into stage 6 to expand them.
                    runStage(5, cipherBytes);
                    break;
                }
                case 4: {
                    final int[] iv = new int[4];
                    // The block seed starts at zero; stages 7 and 8 later XOR words 0 and 1 of
                    // this same array in place.
                    iv[0] = 0x00000000;
                    iv[1] = 0x00000000;
                    iv[2] = 0x00000000;
                    iv[3] = 0x00000000;

                    long a = (long) Long.MAX_VALUE;
                    long b = (long) System.currentTimeMillis();
                    long c = (long) (a - b);
                    // An arithmetic shift by 63 leaves only the sign, 0 or -1, and masking with 1
                    // turns that into 0 or 1. A non-negative clock reading keeps c non-negative,
                    // so e is 0 and iv[2] is unchanged.
                    long d = (long) ((long) (c) >> 0x3F);
                    long e = (long) (d & 0x01);
                    iv[2] = (int) (iv[2] ^ (int) (e));

                    // Must be stored before stages 7 and 8 start, since they modify this array
                    // through state[6].
                    CipherWorker.state[6] = iv;
                    break;
                }
                case 5: {
                    final byte[] key = (byte[]) data;
                    // Eleven round keys of four words each: words 0 to 3 come from the key bytes
                    // here, and words 4 to 43 come from stage 6.
                    final int[] Kd = new int[11 * 4];
                    int word = 0;
                    int i = 0;
                    try {
                        while (i < 16) {
                            // Bytes are packed little-endian with key[i] in the low byte. key[i +
                            // 3] needs no mask because shifting it by 24 drops its sign-extended
                            // bits.
                            Kd[(word >> 2) * 4 + word & 3] =
                                (key[i] & 0xff) |
                                    ((key[i + 1] & 0xff) << 8) |
                                    ((key[i + 2] & 0xff) << 16) |
                                    (key[i + 3] << 24);
                            i += 4;
                            word++;
                        }
                    } catch (Exception ex) {
                    }
                    // Stage 6 reads the schedule back from state, so it must be stored before the
                    // chained call.
                    CipherWorker.state[5] = Kd;
                    runStage(6, null);
                    break;
                }
                case 6: {
                    int x = 1;
                    final int[] rcon = new int[30];
                    for (int i = 0; i < 30; i++) {
                        rcon[i] = x;
                        // Round constants are successive doublings in GF(2^8): 1, 2, 4 up to 0x80,
                        // then 0x100 ^ 0x11b = 0x1b, then 0x36. Only the first ten are read, for i
                        // = 4 to 40.
                        x = (x << 1) ^ ((x >>> 7) * 0x11b);
                    }

                    int temp;
                    final int[] Kd = (int[]) CipherWorker.state[5];
                    final byte[] sBox = (byte[]) CipherWorker.state[0];
                    final int max_i = 44;
                    for (int i = 4; i < max_i; i++) {
                        // The expression ((n >> 2) * 4 + (n & 3)) equals n, so temp is the
                        // previous word Kd[i - 1].
                        temp = Kd[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                        // At the start of each four-word group (i = 4, 8, up to 40), the previous
                        // word is rotated by one byte, substituted through the S-box byte by byte
                        // and mixed with the next round constant.
                        if (i % 4 == 0) {
                            temp = substituteWord(sBox, rotateRight(temp, 8)) ^ rcon[i / 4 - 1];
                        }
                        // Each new word is the word four places back XOR temp, so Kd[4] = Kd[0] ^
                        // f(Kd[3]) and Kd[5] = Kd[1] ^ Kd[4].
                        Kd[(i >> 2) * 4 + (i & 3)] = Kd[((i - 4) >> 2) * 4 + ((i - 4) & 3)] ^ temp;
                    }
                    break;
                }
                case 7: {
                    // Receiving side of a handoff with stage 8 through sharedResults. Both stages
                    // run four rounds, so each round here takes exactly one value that stage 8
                    // posts.
                    final BigInteger[] result = sharedResults;
                    BigInteger a = new BigInteger("", 16);
                    BigInteger b = new BigInteger("", 36);
                    BigInteger c = new BigInteger("", 36);
                    BigInteger d = new BigInteger("", 36);
                    BigInteger e = new BigInteger("", 36);
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 8; j++)
                            e = e.add(c).xor(d).modPow(a, b);
                        synchronized (result) {
                            // Looping around wait covers spurious wakeups and a notify that comes
                            // before any value is posted; the 5-second timeout only forces a
                            // re-check.
                            while (result[0] == null) {
                                result.wait(5000);
                            }
                            c = c.xor(result[0]);
                            // Clearing the slot is what lets stage 8 post its next value, so the
                            // two threads alternate one value per round.
                            result[0] = null;
                        }
                    }
                    ((int[]) CipherWorker.state[6])[0] ^= e.intValue();
                    break;
                }
                case 8: {
                    final BigInteger[] result = sharedResults;
                    BigInteger a = new BigInteger("", 16);
                    BigInteger b = new BigInteger("", 36);
                    BigInteger c = new BigInteger("", 36);
                    BigInteger d = new BigInteger("", 36);
                    BigInteger e = new BigInteger("", 36);
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 8; j++)
                            e = e.add(c).xor(d).modPow(a, b);
                        boolean put = false;
                        // Retries until the slot is empty. While it is still full, notifyAll wakes
                        // stage 7 to take the pending value, and yield gives it a chance to run
                        // before the next try.
                        while (!put) {
                            Thread.yield();
                            synchronized (result) {
                                if (result[0] == null) {
                                    result[0] = e;
                                    result.notifyAll();
                                    put = true;
                                } else {
                                    result.notifyAll();
                                }
                            }
                        }
                    }
                    ((int[]) CipherWorker.state[6])[1] ^= e.intValue();
                    break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends.
            throw sneakyThrow(thrown);
        }
    }

    private static final int rotateRight(int x, int offset) {
        // A negative shift is masked to its low five bits, so x << -offset equals x << (32 -
        // offset). With offset 8, 0xAABBCCDD becomes 0xDDAABBCC.
        return x >>> offset | x << -offset;
    }

    private static final int substituteWord(final byte[] sBox, final int word) {
        int sub = 0;
        try {
            // Replaces each of the four bytes through the S-box in its own position. The top byte
            // needs no mask because shifting by 24 discards its sign-extended bits.
            sub = sBox[word & 0xff] & 0xff |
                (sBox[(word >> 8) & 0xff] & 0xff) << 8 |
                (sBox[(word >> 16) & 0xff] & 0xff) << 16 |
                sBox[(word >> 24) & 0xff] << 24;
        } catch (Throwable throwable) {
        }
        return sub;
    }

    private static final void generateKeys() throws InterruptedException {
        // Stage 0 runs on the calling thread first, so every worker finds the slots already
        // allocated.
        runStage(0, null);
        // Runs on the calling thread because it reads this thread's stack, not a worker's.
        findCallerFrame();

        CipherWorker worker = new CipherWorker(1);
        // Stage 1, which chains into stage 2, must finish before stage 3, because stage 3's key
        // expansion reads the S-box.
        worker.start();
        worker.join();
        worker = new CipherWorker(3);
        worker.start();
        final CipherWorker worker_c = new CipherWorker(4);
        // Stage 4 only writes the block seed, so it can run alongside the key schedule.
        worker_c.start();
        worker.join();
        worker_c.join();

        worker = new CipherWorker(7);
        final Thread worker_p = new CipherWorker(8);
        // Stages 7 and 8 must run at the same time, because each blocks until the other takes or
        // posts a value. Both also need the block seed from stage 4, which is why worker_c was
        // joined first.
        worker.start();
        worker_p.start();
        worker.join();
        worker_p.join();
    }

    private static final void findCallerFrame() {
        try {
            // Walks the current thread's stack from index 1, looking for the frame whose class
            // name followed by method name hashes to targetHash. The index of that frame is stored
            // in state[7].
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            final int len = trace.length;
            final int targetHash = 210461651;
            for (int i = 1; i < len; i++) {
                StringBuilder clsBuilder = new StringBuilder();
                try {
                    clsBuilder = clsBuilder.append(trace[i].getClassName())
                        .append(trace[i].getMethodName());
                } catch (Exception e) {
                    // The fallback index 4 is stored, but the loop keeps going, so a later match
                    // still overwrites it. If the walk itself fails, 3 is stored instead.
                    CipherWorker.state[7] = 4;
                } finally {
                    // The check sits in finally, so it runs even after a frame fails to read,
                    // using whatever text was appended.
                    if (clsBuilder.toString().hashCode() == targetHash) {
                        CipherWorker.state[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            CipherWorker.state[7] = 3;
        }
    }

    /**
     * Decodes str for the calling frame and returns the result as a new String; str must be a
     * String or the cast fails. The first call builds all cipher state.
     */
    static final String decryptStringFromCaller(Object str) {
        try {
            if (CipherWorker.state == null) {
                generateKeys();
            }
            // The frame's class and method pick the keystream, so the same input gives different
            // output for different callers.
            final int frame = (Integer) CipherWorker.state[7];
            final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // The seed depends on the calling class, its method and the constant pool size
            final int callerHash = (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[frame].getClassName())).getSize() - 1
                    + trace[frame].getClassName() + trace[frame].getMethodName()
                    + (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[frame].getClassName())).getSize() - 1)).hashCode();
            // callerHash is the String hash of a concatenation. size - 1 is computed as an int
            // before string concatenation starts, so pool size 100, class a.B and method c hash
            // the text 99a.Bc99.
            final int[] iv = (int[]) CipherWorker.state[6];
            // Each seed word XORs the same caller hash into the block seed, giving the first block
            // to encrypt.
            int k0 = callerHash ^ iv[0];
            int k1 = callerHash ^ iv[1];
            int k2 = callerHash ^ iv[2];
            int k3 = callerHash ^ iv[3];

            int[] Kd = (int[]) CipherWorker.state[5];
            int[] enc0 = (int[]) CipherWorker.state[1];
            int[] enc1 = (int[]) CipherWorker.state[2];
            int[] enc2 = (int[]) CipherWorker.state[3];
            int[] enc3 = (int[]) CipherWorker.state[4];
            byte[] sBox = (byte[]) CipherWorker.state[0];

            // Works on a new char array, so str is not changed.
            final char[] chars = ((String) str).toCharArray();
            try {
                int a, b, c, d, t0, t1, t2, t3, j;

                for (int i = 0; i < chars.length; i++) {
                    // A new keystream block is made at positions 0, 8, 16 and so on. Each block
                    // yields four 32-bit words, split into eight 16-bit halves.
                    if (i % 8 == 0) {
                        // Encrypt the current block to get the next eight key characters
                        a = k0 ^ Kd[0];
                        b = k1 ^ Kd[1];
                        c = k2 ^ Kd[2];
                        d = k3 ^ Kd[3];
                        for (j = 4; j < 36; j += 4) {
                            t0 = enc0[a & 0xff] ^ enc1[(b >> 8) & 0xff] ^ enc2[(c >> 16) & 0xff] ^ enc3[d >>> 24] ^ Kd[j];
                            t1 = enc0[b & 0xff] ^ enc1[(c >> 8) & 0xff] ^ enc2[(d >> 16) & 0xff] ^ enc3[a >>> 24] ^ Kd[j + 1];
                            t2 = enc0[c & 0xff] ^ enc1[(d >> 8) & 0xff] ^ enc2[(a >> 16) & 0xff] ^ enc3[b >>> 24] ^ Kd[j + 2];
                            t3 = enc0[d & 0xff] ^ enc1[(a >> 8) & 0xff] ^ enc2[(b >> 16) & 0xff] ^ enc3[c >>> 24] ^ Kd[j + 3];
                            a = t0;
                            b = t1;
                            c = t2;
                            d = t3;
                        }
                        // After the loop j is 36, so this is round 9 using Kd[36..39].
                        t0 = enc0[a & 0xff] ^ enc1[(b >> 8) & 0xff] ^ enc2[(c >> 16) & 0xff] ^ enc3[d >>> 24] ^ Kd[j];
                        t1 = enc0[b & 0xff] ^ enc1[(c >> 8) & 0xff] ^ enc2[(d >> 16) & 0xff] ^ enc3[a >>> 24] ^ Kd[j + 1];
                        t2 = enc0[c & 0xff] ^ enc1[(d >> 8) & 0xff] ^ enc2[(a >> 16) & 0xff] ^ enc3[b >>> 24] ^ Kd[j + 2];
                        t3 = enc0[d & 0xff] ^ enc1[(a >> 8) & 0xff] ^ enc2[(b >> 16) & 0xff] ^ enc3[c >>> 24] ^ Kd[j + 3];
                        // The final round uses the bare S-box, with no column mix, and round key
                        // 10 (Kd[40..43]). Its output replaces k0 to k3, so the next block
                        // encrypts this one, an output-feedback chain.
                        k0 = ((sBox[t0 & 0xff] & 0xff) ^
                            ((sBox[(t1 >> 8) & 0xff] & 0xff) << 8) ^
                            ((sBox[(t2 >> 16) & 0xff] & 0xff) << 16) ^
                            (sBox[t3 >>> 24] << 24)) ^
                            Kd[j + 4];
                        k1 = ((sBox[t1 & 0xff] & 0xff) ^
                            ((sBox[(t2 >> 8) & 0xff] & 0xff) << 8) ^
                            ((sBox[(t3 >> 16) & 0xff] & 0xff) << 16) ^
                            (sBox[t0 >>> 24] << 24)) ^
                            Kd[j + 5];
                        k2 = ((sBox[t2 & 0xff] & 0xff) ^
                            ((sBox[(t3 >> 8) & 0xff] & 0xff) << 8) ^
                            ((sBox[(t0 >> 16) & 0xff] & 0xff) << 16) ^
                            (sBox[t1 >>> 24] << 24)) ^
                            Kd[j + 6];
                        k3 = ((sBox[t3 & 0xff] & 0xff) ^
                            ((sBox[(t0 >> 8) & 0xff] & 0xff) << 8) ^
                            ((sBox[(t1 >> 16) & 0xff] & 0xff) << 16) ^
                            (sBox[t2 >>> 24] << 24)) ^
                            Kd[j + 7];
                    }
                    // Even positions take the high 16 bits of a word and odd positions the low 16
                    // bits; the char cast keeps only the low 16. For example, i = 9 is XORed with
                    // the low half of k0 from the second block.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) ((k0 >> 16) ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (k0 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) ((k1 >> 16) ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (k1 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) ((k2 >> 16) ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (k2 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) ((k3 >> 16) ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (k3 ^ chars[i]);
                            break;
                    }
                }
            } catch (Exception ex) {
            }
            return new String(chars);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the same keystream and XOR as decryptStringFromCaller. Only the seed differs: its
     * second constant-pool size comes from the class one frame deeper (trace[frame + 1]), so the
     * result also depends on that class.
     */
    static final String decryptStringFromCallerNext(Object str) {
        try {
            if (CipherWorker.state == null) {
                generateKeys();
            }
            // Both trace[frame] and trace[frame + 1] must exist, or the lookups below throw, and
            // the error is rethrown through sneakyThrow.
            final int frame = (Integer) CipherWorker.state[7];
            final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // The seed depends on the calling class, its method and the constant pool sizes
            final int callerHash = (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[frame].getClassName())).getSize() - 1
                    + trace[frame].getClassName() + trace[frame].getMethodName()
                    + (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[frame + 1].getClassName())).getSize() - 1)).hashCode();
            final int[] iv = (int[]) CipherWorker.state[6];
            int k0 = callerHash ^ iv[0];
            int k1 = callerHash ^ iv[1];
            int k2 = callerHash ^ iv[2];
            int k3 = callerHash ^ iv[3];

            int[] Kd = (int[]) CipherWorker.state[5];
            int[] enc0 = (int[]) CipherWorker.state[1];
            int[] enc1 = (int[]) CipherWorker.state[2];
            int[] enc2 = (int[]) CipherWorker.state[3];
            int[] enc3 = (int[]) CipherWorker.state[4];
            byte[] sBox = (byte[]) CipherWorker.state[0];

            final char[] chars = ((String) str).toCharArray();
            try {
                int a, b, c, d, t0, t1, t2, t3, j;

                for (int i = 0; i < chars.length; i++) {
                    if (i % 8 == 0) {
                        // Encrypt the current block to get the next eight key characters
                        a = k0 ^ Kd[0];
                        b = k1 ^ Kd[1];
                        c = k2 ^ Kd[2];
                        d = k3 ^ Kd[3];
                        for (j = 4; j < 36; j += 4) {
                            t0 = enc0[a & 0xff] ^ enc1[(b >> 8) & 0xff] ^ enc2[(c >> 16) & 0xff] ^ enc3[d >>> 24] ^ Kd[j];
                            t1 = enc0[b & 0xff] ^ enc1[(c >> 8) & 0xff] ^ enc2[(d >> 16) & 0xff] ^ enc3[a >>> 24] ^ Kd[j + 1];
                            t2 = enc0[c & 0xff] ^ enc1[(d >> 8) & 0xff] ^ enc2[(a >> 16) & 0xff] ^ enc3[b >>> 24] ^ Kd[j + 2];
                            t3 = enc0[d & 0xff] ^ enc1[(a >> 8) & 0xff] ^ enc2[(b >> 16) & 0xff] ^ enc3[c >>> 24] ^ Kd[j + 3];
                            a = t0;
                            b = t1;
                            c = t2;
                            d = t3;
                        }
                        t0 = enc0[a & 0xff] ^ enc1[(b >> 8) & 0xff] ^ enc2[(c >> 16) & 0xff] ^ enc3[d >>> 24] ^ Kd[j];
                        t1 = enc0[b & 0xff] ^ enc1[(c >> 8) & 0xff] ^ enc2[(d >> 16) & 0xff] ^ enc3[a >>> 24] ^ Kd[j + 1];
                        t2 = enc0[c & 0xff] ^ enc1[(d >> 8) & 0xff] ^ enc2[(a >> 16) & 0xff] ^ enc3[b >>> 24] ^ Kd[j + 2];
                        t3 = enc0[d & 0xff] ^ enc1[(a >> 8) & 0xff] ^ enc2[(b >> 16) & 0xff] ^ enc3[c >>> 24] ^ Kd[j + 3];
                        k0 = ((sBox[t0 & 0xff] & 0xff) ^
                            ((sBox[(t1 >> 8) & 0xff] & 0xff) << 8) ^
                            ((sBox[(t2 >> 16) & 0xff] & 0xff) << 16) ^
                            (sBox[t3 >>> 24] << 24)) ^
                            Kd[j + 4];
                        k1 = ((sBox[t1 & 0xff] & 0xff) ^
                            ((sBox[(t2 >> 8) & 0xff] & 0xff) << 8) ^
                            ((sBox[(t3 >> 16) & 0xff] & 0xff) << 16) ^
                            (sBox[t0 >>> 24] << 24)) ^
                            Kd[j + 5];
                        k2 = ((sBox[t2 & 0xff] & 0xff) ^
                            ((sBox[(t3 >> 8) & 0xff] & 0xff) << 8) ^
                            ((sBox[(t0 >> 16) & 0xff] & 0xff) << 16) ^
                            (sBox[t1 >>> 24] << 24)) ^
                            Kd[j + 6];
                        k3 = ((sBox[t3 & 0xff] & 0xff) ^
                            ((sBox[(t0 >> 8) & 0xff] & 0xff) << 8) ^
                            ((sBox[(t1 >> 16) & 0xff] & 0xff) << 16) ^
                            (sBox[t2 >>> 24] << 24)) ^
                            Kd[j + 7];
                    }
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) ((k0 >> 16) ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (k0 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) ((k1 >> 16) ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (k1 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) ((k2 >> 16) ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (k2 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) ((k3 >> 16) ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (k3 ^ chars[i]);
                            break;
                    }
                }
            } catch (Exception ex) {
            }
            return new String(chars);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to the inferred type parameter is erased to a no-op, so any Throwable leaves a
     * method that declares no throws clause. Callers write throw sneakyThrow(t) so the compiler
     * sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
