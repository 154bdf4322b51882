/*
 * Decodes strings by XORing their chars with an AES-128 keystream built from lookup tables this
 * class computes itself. initCipherState builds the S-box, four round tables and a 44-word key
 * schedule, then stores them with a starting block as a seven-element array under dispatcher id
 * 344051341. decrypt reads that array back, making a dispatcher call first if it is absent. It
 * encrypts the block again before every 8 chars and XORs the chars with its 16-bit halves, so the
 * same routine both encodes and decodes.
 */
package de.quarinix.AACAdditionPro.crypto2;

public class StringDecryptor
{

	private static Object[] keyState;

	/**
	 * Java masks int shift counts to five bits, so value << -shift shifts left by 32 - shift and
	 * the two halves form a right rotation; rotateRight(1, 1) gives 0x80000000.
	 */
	private static final int rotateRight(int value, int shift)
	{
		return value >>> shift | value << -shift;
	}

	/**
	 * Packs four bytes into a little-endian int, each byte of pos choosing an index, so data needs
	 * 256 entries for every pos to succeed. The fallback is read before the try, so an array of 10
	 * or fewer bytes throws from this line instead of reaching either catch.
	 */
	private static final int readWord(byte[] data, int pos)
	{
		int fallback = data[10] << 16;
		try
		{
			return (data[pos & 0xFF] & 0xFF) | ((data[(pos >> 8) & 0xFF] & 0xFF) << 8) | ((data[(pos >> 16) & 0xFF] & 0xFF) << 16) | data[(pos >> 24) & 0xFF] << 24;
		}
		catch (Throwable throwable)
		{

		}
		try
		{
			// On an out-of-range index this shifts a sign-extended byte right by 8, leaving 0 for
			// values 0 to 127 and -1 for negative ones, e.g. -5 gives -1.
			return data[pos & 0x7F] >> 8;
		}
		catch (Throwable throwable)
		{

		}
		return fallback;
	}

	/**
	 * Big-endian split: the most significant byte comes first, so 0x0102L ends in the bytes 1, 2.
	 */
	private static final byte[] longToBytes(long v)
	{
		return new byte[] {(byte) ((v >> 56) & 0xFF), (byte) ((v >> 48) & 0xFF), (byte) ((v >> 40) & 0xFF), (byte) ((v >> 32) & 0xFF), (byte) ((v >> 24) & 0xFF), (byte) ((v >> 16) & 0xFF), (byte) ((v >> 8) & 0xFF), (byte) (v & 0xFF)};
	}

	/**
	 * Because of the division below, the returned value is the same constant sum for every v.
	 */
	private static final long mixLong(long v)
	{
		long result = 1626279728834805503L;
		try
		{
			// v - v is zero, so this division always throws
			long quotient = v / (v - v);
		}
		catch (Exception exception)
		{
			result += -5822553087763586924L;
		}
		return result;
	}

	private static final long seed()
	{
		return -2097029210534769091L;
	}

	private static final void initCipherState() throws Throwable
	{
		int rounds = 0;
		int keyWords = 0;
		int[] aesIterValues = new int[256];
		byte[] aesInvSBox = new byte[256];
		int[] aesBoxValues = new int[256];
		int[] aesShiftTable = new int[256];
		int[] aesXtimeTable = new int[256];
		int[] aesSubTable = new int[256];
		int[] aesRconTable = new int[30];
		long limit = Long.MAX_VALUE;

		int keyCheck = 1;

		try
		{
			// Powers of 3 in GF(2^8): each step computes k ^ 2k, reducing by 283 when bit 7
			// carries out, so entry i holds 3^i and entry 255 - i holds its inverse.
			for (int i = 0; (i < 256); i++)
			{
				aesIterValues[i] = keyCheck;
				keyCheck = keyCheck ^ keyCheck << 1 ^ (keyCheck >>> 7) * 283;
			}

			// Zero has no inverse, so its entry is set directly to 0x63. The loop maps each
			// inverse through the AES affine transform, with x doubled into 16 bits so the right
			// shifts act as 8-bit rotations.
			aesInvSBox[0] = 99;
			for (int i = 0; i < 255; i++)
			{
				int x = aesIterValues[255 - i];
				x |= x << 8;
				aesInvSBox[aesIterValues[i]] = (byte) (x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63);
			}

			// Round tables: one column word and its three byte rotations
			for (int i = 0; i < 256; i++)
			{
				// For S-box value x the word packs 3x, x, x, 2x from high to low byte. The other
				// three tables hold it rotated by 8, 16 and 24 bits, so one lookup per state byte
				// covers substitution and column mixing.
				int x = aesInvSBox[i] & 0xFF;
				int x2 = x << 1 ^ (x >>> 7) * 283;
				int x4 = (x ^ x2) << 24 ^ x << 16 ^ x << 8 ^ x2;

				aesBoxValues[i]   = x4;
				aesShiftTable[i]  = x4 << 8 | x4 >>> -8;
				aesXtimeTable[i]  = x4 << 16 | x4 >>> -16;
				aesSubTable[i] = x4 << 24 | x4 >>> -24;
			}
			// Round constants are successive doublings of 1 in the same field; key expansion reads
			// entries 0 to 9.
			for (int i = 0, x = 1; i < aesRconTable.length; i++)
			{
				aesRconTable[i] = x;
				x = x << 1 ^ (x >>> 7) * 283;
			}

		}
		catch (Exception e)
		{
		}

		// Bytes 8 to 15 of this 16-byte key are set by the catch and finally below; bytes 0 to 7
		// depend on the dispatcher copy call.
		byte[] both = new byte[16];
		try
		{
			try
			{
				long seed = (long) Dispatcher.invokeStatic(-1667248208, null);
				// Precedence makes this a ^ (((limit - b) >> 63) & 1), where b is the third call's
				// result. The low bit flips only when limit - b is negative: b = -1 overflows
				// Long.MAX_VALUE + 1 to Long.MIN_VALUE and flips it, while any b >= 0 leaves a
				// unchanged.
				long mixed = (long) Dispatcher.invokeStatic(1927925383, new Object[] {seed}) ^ limit - (long) Dispatcher.invokeStatic(312266378, null) >> 63 & 1L;

				byte[] bytes = (byte[]) Dispatcher.invokeStatic(1008258697, new Object[] {mixed});

				Dispatcher.invokeStatic(-1973629292, new Object[] {bytes, 0, both, 0, 8});
				// Index 16 is out of bounds, so this always ends in the catch below
				both[16] = 61;
			}
			catch (Exception e)
			{
				both[8] = 0;
				both[9] = 0;
				both[10] = 0;
				both[11] = 0;
			}
		}
		finally
		{
			both[12] = 0;
			both[13] = 0;
			both[14] = 0;
			both[15] = 0;
		}

		// Ten rounds need 4 * 11 = 44 schedule words.
		rounds = 4 + 6;

		int[] key_sch= new int[4 * (rounds + 1)];
		try
		{
			// Packs the key bytes little-endian into words 0 to 3 and leaves keyWords at 4. The
			// index (k >> 2) * 4 + (k & 3) equals k for k >= 0, e.g. 5 gives 4 + 1.
			for (int idx = keyWords = 0; idx < 16; keyWords++, idx += 4)
			{

				key_sch[((keyWords) >> 2) * 4 + ((keyWords) & 3)] = both[idx] & 0xFF | (both[idx + 1] & 0xFF) << 8 | (both[idx + 2] & 0xFF) << 16 | both[idx + 3] << 24;

			}
		}
		catch (Exception ignored)
		{
		}
		try
		{
			// Each new word is the word four back XORed with tmp. At i = 4, 8, ..., 40 the
			// previous word first passes through two dispatcher calls and a round constant,
			// indexed by i / 4 - 1, which runs from 0 to 9. With keyWords at 4 the keyWords > 6
			// branch is not taken.
			for (int i = keyWords, tmp; i < (rounds + 1) * 4; i++)
			{
				tmp = key_sch[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
				if (i % keyWords == 0)
				{
					tmp = (int) Dispatcher.invokeStatic(123195019, new Object[] {tmp, 8});
					tmp = (int) Dispatcher.invokeStatic(-340537714, new Object[] {aesInvSBox, tmp});
					tmp ^= aesRconTable[i / keyWords - 1];

				}
				else if (keyWords > 6 && i % keyWords == 4)
				{
					tmp = (int) Dispatcher.invokeStatic(-340537714, new Object[] {aesInvSBox, tmp});

				}
				key_sch[(i >> 2) * 4 + (i & 3)] = key_sch[((i - keyWords) >> 2) * 4 + ((i - keyWords) & 3)] ^ tmp;
			}
		}
		catch (Exception ignored)
		{
		}

		// decrypt copies element 6 into s0 to s3 and reads the tables and schedule from elements 0
		// to 5.
		int[] key = {0, 0, 0, 0};
		Object[] state = new Object[7];
		state[0] = aesInvSBox;
		state[1] = aesBoxValues;
		state[2] = aesShiftTable;
		state[3] = aesXtimeTable;
		state[4] = aesSubTable;
		state[5] = key_sch;
		state[6] = key;
		Dispatcher.setStaticField(344051341, state);
	}

	static final String decrypt(Object chars)
	{
		int s0, s1 = 0, s2 = 0, s3 = 0;
		int t0 = 0, t1 = 0, t2 = 0, t3 = 0;
		int[] input; char[] output;
		int[] aesIterValues;
		int[] aesBoxValues;
		int[] aesShiftTable;
		int[] aesXtimeTable;
		int[] aesSubTable;
		byte[] aesInvSBox;
		int j;

		// Uses the same id that initCipherState passes to setStaticField.
		if ((Object[]) Dispatcher.getStaticField(344051341) == null)
		{
			Dispatcher.invokeStatic(-2131833208, null);
		}
		input = (int[]) ((Object[]) Dispatcher.getStaticField(344051341))[6];

		s0 = input[0];s1 = input[1];s2 = input[2];s3 = input[3];

		aesIterValues = (int[]) ((Object[]) Dispatcher.getStaticField(344051341))[5]; //ExpKey

		aesBoxValues = (int[]) ((Object[]) Dispatcher.getStaticField(344051341))[1];
		aesShiftTable = (int[]) ((Object[]) Dispatcher.getStaticField(344051341))[2];
		aesXtimeTable = (int[]) ((Object[]) Dispatcher.getStaticField(344051341))[3];
		aesSubTable = (int[]) ((Object[]) Dispatcher.getStaticField(344051341))[4];
		aesInvSBox = (byte[]) ((Object[]) Dispatcher.getStaticField(344051341))[0];

		output = (char[]) Dispatcher.invokeVirtual(chars, 1706610783, null);

		try
		{
			for (int i = 0, len = output.length; i < len; i++)
			{
				// Every 8 chars the state block is encrypted again and used as the next keystream block
				if (i % 8 == 0)
				{
					s0 ^= (aesIterValues[0]);s1 ^= (aesIterValues[1]);s2 ^= (aesIterValues[2]);s3 ^= (aesIterValues[3]);

					// j takes the values 4, 12, 20 and 28, and each pass runs two table rounds,
					// giving 8. At j = 36 a ninth table round follows, then a final round that
					// uses only S-box bytes and schedule words 40 to 43.
					for (j = 4; j < 4 + 8 * 4; j += 8)
					{
						t0 = aesBoxValues[s0 & 0xFF] ^ aesShiftTable[s1 >> 8 & 0xFF] ^ aesXtimeTable[s2 >> 16 & 0xFF] ^ aesSubTable[s3 >>> 24] ^ aesIterValues[j];
						t1 = aesBoxValues[s1 & 0xFF] ^ aesShiftTable[s2 >> 8 & 0xFF] ^ aesXtimeTable[s3 >> 16 & 0xFF] ^ aesSubTable[s0 >>> 24] ^ aesIterValues[j + 1];
						t2 = aesBoxValues[s2 & 0xFF] ^ aesShiftTable[s3 >> 8 & 0xFF] ^ aesXtimeTable[s0 >> 16 & 0xFF] ^ aesSubTable[s1 >>> 24] ^ aesIterValues[j + 2];
						t3 = aesBoxValues[s3 & 0xFF] ^ aesShiftTable[s0 >> 8 & 0xFF] ^ aesXtimeTable[s1 >> 16 & 0xFF] ^ aesSubTable[s2 >>> 24] ^ aesIterValues[j + 3];

						s0 = aesBoxValues[t0 & 0xFF] ^ aesShiftTable[t1 >> 8 & 0xFF] ^ aesXtimeTable[t2 >> 16 & 0xFF] ^ aesSubTable[t3 >>> 24] ^  aesIterValues[j + 4];
						s1 = aesBoxValues[t1 & 0xFF] ^ aesShiftTable[t2 >> 8 & 0xFF] ^ aesXtimeTable[t3 >> 16 & 0xFF] ^ aesSubTable[t0 >>> 24] ^  aesIterValues[j + 5];
						s2 = aesBoxValues[t2 & 0xFF] ^ aesShiftTable[t3 >> 8 & 0xFF] ^ aesXtimeTable[t0 >> 16 & 0xFF] ^ aesSubTable[t1 >>> 24] ^  aesIterValues[j + 6];
						s3 = aesBoxValues[t3 & 0xFF] ^ aesShiftTable[t0 >> 8 & 0xFF] ^ aesXtimeTable[t1 >> 16 & 0xFF] ^ aesSubTable[t2 >>> 24] ^  aesIterValues[j + 7];
					}

					t0 = aesBoxValues[s0 & 0xFF] ^ aesShiftTable[s1 >> 8 & 0xFF] ^ aesXtimeTable[s2 >> 16 & 0xFF] ^ aesSubTable[s3 >>> 24] ^ aesIterValues[j];
					t1 = aesBoxValues[s1 & 0xFF] ^ aesShiftTable[s2 >> 8 & 0xFF] ^ aesXtimeTable[s3 >> 16 & 0xFF] ^ aesSubTable[s0 >>> 24] ^ aesIterValues[j + 1];
					t2 = aesBoxValues[s2 & 0xFF] ^ aesShiftTable[s3 >> 8 & 0xFF] ^ aesXtimeTable[s0 >> 16 & 0xFF] ^ aesSubTable[s1 >>> 24] ^ aesIterValues[j + 2];
					t3 = aesBoxValues[s3 & 0xFF] ^ aesShiftTable[s0 >> 8 & 0xFF] ^ aesXtimeTable[s1 >> 16 & 0xFF] ^ aesSubTable[s2 >>> 24] ^ aesIterValues[j + 3];

					s0 = (aesInvSBox[t0 & 0xFF] & 0xFF) ^ ((aesInvSBox[t1 >> 8 & 0xFF] & 0xFF) << 8) ^ ((aesInvSBox[t2 >> 16 & 0xFF] & 0xFF) << 16) ^ (aesInvSBox[t3 >>> 24] << 24) ^ aesIterValues[j + 4];
					s1 = (aesInvSBox[t1 & 0xFF] & 0xFF) ^ ((aesInvSBox[t2 >> 8 & 0xFF] & 0xFF) << 8) ^ ((aesInvSBox[t3 >> 16 & 0xFF] & 0xFF) << 16) ^ (aesInvSBox[t0 >>> 24] << 24) ^ aesIterValues[j + 5];
					s2 = (aesInvSBox[t2 & 0xFF] & 0xFF) ^ ((aesInvSBox[t3 >> 8 & 0xFF] & 0xFF) << 8) ^ ((aesInvSBox[t0 >> 16 & 0xFF] & 0xFF) << 16) ^ (aesInvSBox[t1 >>> 24] << 24) ^ aesIterValues[j + 6];
					s3 = (aesInvSBox[t3 & 0xFF] & 0xFF) ^ ((aesInvSBox[t0 >> 8 & 0xFF] & 0xFF) << 8) ^ ((aesInvSBox[t1 >> 16 & 0xFF] & 0xFF) << 16) ^ (aesInvSBox[t2 >>> 24] << 24) ^ aesIterValues[j + 7];
				}

				// Each state word feeds two chars, high half then low half; the char cast keeps 16
				// bits, so s0 = 0x12345678 XORs char 0 with 0x1234 and char 1 with 0x5678.
				switch (i % 8)
				{
					case 0:
						output[i] = (char) (output[i] ^ (s0 >> 16));
						break;
					case 1:
						output[i] = (char) (output[i] ^ (s0));
						break;
					case 2:
						output[i] = (char) (output[i] ^ (s1 >> 16));
						break;
					case 3:
						output[i] = (char) (output[i] ^ (s1));
						break;
					case 4:
						output[i] = (char) (output[i] ^ (s2 >> 16));
						break;
					case 5:
						output[i] = (char) (output[i] ^ (s2));
						break;
					case 6:
						output[i] = (char) (output[i] ^ (s3 >> 16));
						break;
					case 7:
						output[i] = (char) (output[i] ^ (s3));
				}
			}
		}
		catch (Exception ignored)
		{
		}

		// The returned value is built by dispatcher id 252498018 from the XORed char array.
		return (String) Dispatcher.newInstance(252498018, new Object[] {output});
	}
}
