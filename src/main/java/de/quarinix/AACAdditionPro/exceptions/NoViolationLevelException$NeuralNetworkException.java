/*
 * Decrypts strings with AES-128 used as a keystream generator. initialize builds the S-box, four
 * combined round tables, the round constants and a 44-word key schedule from a 16-byte key. It
 * stores them with a four-word starting block in one shared Object array reached through
 * ReflectionBridge. decrypt builds that state on first use, when it is null. It then encrypts a
 * block again and again, feeding each output back in as the next input, and XORs each 128-bit
 * output into the next eight characters. decrypt only reads the stored starting block, so every
 * call starts the keystream from the same point.
 */
package de.quarinix.AACAdditionPro.exceptions;

public class NoViolationLevelException$NeuralNetworkException
{
	private static Object[] cipherState;

	private static final int rotateRight(int value, int distance) {
		int original = value;
		int result = distance;
		int mixed = result + original >> 24;
		if (0 == 0) {
			// Java masks int shift distances to five bits, so -distance acts as 32 - distance and
			// this is a right rotation; rotateRight(0x11223344, 8) gives 0x44112233.
			result = value >>> distance | value << -distance;
		} else {
			int counter = 0;
			if (counter == 0) {
				counter++;
				result = original + mixed;
			}
		}
		return result;
	}

	private static final int substituteWord(byte[] sBox, int word) {
		int result = sBox[10] << 16;
		int attempt = 0;
		Throwable error = null;
		while (true) {
			if (attempt != 0) {
				Throwable previous = error;
				int retry = 0;
				Throwable retryError = null;
				while (retry == 0) {
					try {
						retry = 2;
						return sBox[word & 0x7f] >> 8;
					} catch (Throwable throwable) {
						retryError = throwable;
					}
				}
				Throwable lastError = retryError;
				return result;
			}
			try {
				attempt = 3;
				// Each of the four bytes of word is looked up in sBox separately and put back in
				// the same byte position. The lower three results are masked with 0xff to undo
				// sign extension, while the top one is not, because shifting by 24 pushes the
				// extended bits out. With the table from initialize, where sBox[0] is 99, word 0
				// becomes 0x63636363.
				result = sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16
						| sBox[word >> 24 & 0xff] << 24;
				return result;
			} catch (Throwable throwable) {
				error = throwable;
			}
		}
	}

	private static final byte[] toBytes(long value) {
		return new byte[]{};
	}

	private static final long scramble(long value) {
		long original = value;
		long result = -3471129140747009174L;
		long mixed = result + original >> 24;
		int attempt = 0;
		Exception error = null;
		while (true) {
			if (attempt != 0) {
				Exception previous = error;
				int counter = 0;
				if (counter == 0) {
					counter += 3;
					result += 5022196626608955648L;
				}
				return result;
			}
			try {
				attempt++;
				long quotient = value / (value - original);
			} catch (Exception exception) {
				error = exception;
				continue;
			}
			return result;
		}
	}

	private static final long baseSeed() {
		return -3480834892194043870L;
	}

	// Builds the S-box, the lookup tables and the round keys and stores them in the shared state.
	private static final void initialize() throws Throwable {
		int[] powers = new int[256];
		byte[] sBox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] roundConstants = new int[30];
		long maxValue = Long.MAX_VALUE;
		int power = 1;
		for (int index = 0; index < 256; index++) {
			powers[index] = power;
			// Multiplies power by 3 in GF(2^8): power << 1 doubles it, and (power >>> 7) * 283
			// XORs in the 0x11B reduction only when bit 7 was set. So powers runs 1, 3, 5, 15, …
			// through all 255 non-zero bytes.
			power ^= power << 1 ^ (power >>> 7) * 283;
		}
		// Zero has no multiplicative inverse, so its entry is just the affine constant 99 (0x63),
		// which the loop below never writes.
		sBox[0] = 99;
		int tableAttempt = 0;
		Exception tableError = null;
		while (true) {
			if (tableAttempt != 0) {
				Exception previous = tableError;
				break;
			}
			try {
				tableAttempt = 1;
				for (int index = 0; index < 255; index++) {
					// Since 3^255 is 1, powers[255 - index] is the inverse of powers[index], so
					// the S-box is filled at each non-zero byte from that byte's inverse.
					int inverse = powers[255 - index];
					// Copying the byte into bits 8-15 turns each right shift into a rotation of
					// the low byte, so the XOR below is the affine step: the byte XOR its
					// rotations by 1 to 4, XOR 0x63, with the cast keeping eight bits.
					int doubled = inverse | inverse << 8;
					sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
				}
				for (int index = 0; index < 256; index++) {
					int substituted = sBox[index] & 0xff;
					int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
					// The packed word holds the MixColumns products of one S-box output s: 3s in
					// the top byte, s in the next two, and 2s in the low byte. table1 to table3
					// are the same word rotated left by 8, 16 and 24 bits, so one lookup per state
					// byte covers a whole round step.
					int column = ((substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2) & ~0;
					table0[index] = column;
					table1[index] = column << 8 | column >>> -8;
					table2[index] = column << 16 | column >>> -16;
					table3[index] = column << 24 | column >>> -24;
				}
				int constant = 1;
				// Doubling in the same field gives 1, 2, 4, …, 0x80, 0x1B, 0x36, …; with four key
				// words only the first ten are read.
				for (int index = 0; index < 30; index++) {
					roundConstants[index] = constant;
					constant = constant << 1 ^ (constant >>> 7) * 283;
				}
			} catch (Exception exception) {
				tableError = exception;
				continue;
			}
			break;
		}
		byte[] key = new byte[16];
		int keyAttempt = 0;
		Exception keyError = null;
		keyDone: {
			keyFallback: {
				try {
					while (true) {
						// A second pass happens only after the seed steps threw; it clears key
						// bytes 8-11 and leaves by the fallback label.
						if (keyAttempt != 0) {
							Exception previous = keyError;
							key[8] = 0;
							key[9] = 0;
							key[10] = 0;
							key[11] = 0;
							break keyFallback;
						}
						try {
							keyAttempt = 1;
							long seed = (Long) ReflectionBridge.invokeStatic(1622079158, null);
							long mixed = (Long) ReflectionBridge.invokeStatic(-846924115, new Object[]{seed})
									^ maxValue - (Long) ReflectionBridge.invokeStatic(-1313016148, null) >> 63 & 1L;
							byte[] seedBytes = (byte[]) ReflectionBridge.invokeStatic(-1951336789, new Object[]{mixed});
							// The five arguments are, in order, seedBytes, offset 0, key, offset 0
							// and length 8.
							Object[] copyArguments = new Object[5];
							copyArguments[4] = 8;
							copyArguments[3] = 0;
							copyArguments[2] = key;
							copyArguments[1] = 0;
							copyArguments[0] = seedBytes;
							ReflectionBridge.invokeStatic(-2111113558, copyArguments);
							key[16] = 34;
							break;
						} catch (Exception exception) {
							keyError = exception;
						}
					}
				} catch (Throwable throwable) {
					key[12] = 0;
					key[13] = 0;
					key[14] = 0;
					key[15] = 0;
					throw throwable;
				}
				key[12] = 0;
				key[13] = 0;
				key[14] = 0;
				key[15] = 0;
				break keyDone;
			}
			key[12] = 0;
			key[13] = 0;
			key[14] = 0;
			key[15] = 0;
		}
		int keyWords = 4;
		// Four key words give ten rounds, and the schedule needs four words per round plus the
		// initial whitening, 44 words in all.
		int rounds = keyWords + 6;
		int[] roundKeys = new int[(rounds + 1) * 4];
		int expandAttempt = 0;
		Exception expandError = null;
		expansion: while (true) {
			if (expandAttempt != 0) {
				Exception previous = expandError;
				break;
			}
			int wordIndex;
			int byteIndex;
			try {
				expandAttempt++;
				wordIndex = 0;
				byteIndex = 0;
			} catch (Exception exception) {
				expandError = exception;
				continue;
			}
			loadKey: while (true) {
				int loadAttempt = 0;
				Exception loadError = null;
				try {
					while (true) {
						if (loadAttempt == 0) {
							try {
								loadAttempt = 2;
								// Each pass of loadKey packs four key bytes little-endian into one
								// word, so key bytes 0-3 become roundKeys[0]. Once byteIndex
								// reaches 16, control falls through to the expansion below. The
								// index expression still yields wordIndex, because only 0 to 3
								// reach it.
								if (byteIndex < 16) {
									roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
											| (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
									byteIndex += 4;
									wordIndex++;
									break;
								}
							} catch (Exception exception) {
								loadError = exception;
								continue;
							}
						} else {
							Exception previous = loadError;
						}
						int totalWords = rounds + 1 << 2;
						// (i >> 2) * 4 + (i & 3) equals i for non-negative i, so roundKeys is used
						// as a flat array of 44 words.
						for (int index = keyWords; index < totalWords; index++) {
							int word = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
							// Every fourth word is sent through two bridge calls, the first with
							// the shift 8 and the second with sBox, and then XORed with
							// roundConstants[index / 4 - 1]. Index 4 takes constant 1 and index 40
							// takes the tenth.
							if (index % keyWords == 0) {
								Object[] rotateArguments = new Object[2];
								rotateArguments[1] = 8;
								rotateArguments[0] = word;
								int rotated = (Integer) ReflectionBridge.invokeStatic(682686129, rotateArguments);
								Object[] substituteArguments = new Object[2];
								substituteArguments[1] = rotated;
								substituteArguments[0] = sBox;
								word = ((Integer) ReflectionBridge.invokeStatic(649852592, substituteArguments)).intValue() ^ roundConstants[index / keyWords - 1];
							} else if (keyWords > 6 && index % keyWords == 4) {
								Object[] substituteArguments = new Object[2];
								substituteArguments[1] = word;
								substituteArguments[0] = sBox;
								word = (Integer) ReflectionBridge.invokeStatic(649852592, substituteArguments);
							}
							// Each new word is the word four places back XOR the possibly
							// transformed previous word.
							roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ word;
						}
						break loadKey;
					}
				} catch (Exception exception) {
					expandError = exception;
					continue expansion;
				}
			}
			break;
		}
		int[] counter = new int[4];
		counter[0] = 1196627779;
		counter[1] = -1136725742;
		counter[2] = 905107745;
		counter[3] = 2035843156;
		// decrypt reads this array by position, so the order sBox, table0 to table3, roundKeys,
		// counter must stay as it is.
		Object[] state = new Object[7];
		state[0] = sBox;
		state[1] = table0;
		state[2] = table1;
		state[3] = table2;
		state[4] = table3;
		state[5] = roundKeys;
		state[6] = counter;
		ReflectionBridge.setStaticValue(-788400465, state);
	}

	// XORs every character with a keystream made by encrypting the counter block, one block per eight characters.
	static final String decrypt(Object object) {
		if ((Object[]) ReflectionBridge.getStaticValue(-788400465) == null) {
			ReflectionBridge.invokeStatic(675215022, null);
		}
		// The four counter words are copied into locals, so the stored array is never changed, and
		// each call starts from the same block.
		int[] counter = (int[]) ((Object[]) ReflectionBridge.getStaticValue(-788400465))[6];
		int block0 = counter[0];
		int block1 = counter[1];
		int block2 = counter[2];
		int block3 = counter[3];
		int[] roundKeys = (int[]) ((Object[]) ReflectionBridge.getStaticValue(-788400465))[5];
		int[] table0 = (int[]) ((Object[]) ReflectionBridge.getStaticValue(-788400465))[1];
		int[] table1 = (int[]) ((Object[]) ReflectionBridge.getStaticValue(-788400465))[2];
		int[] table2 = (int[]) ((Object[]) ReflectionBridge.getStaticValue(-788400465))[3];
		int[] table3 = (int[]) ((Object[]) ReflectionBridge.getStaticValue(-788400465))[4];
		byte[] sBox = (byte[]) ((Object[]) ReflectionBridge.getStaticValue(-788400465))[0];
		// The characters come from a bridge call on object and are XORed in place.
		char[] chars = (char[]) ReflectionBridge.invokeMethod(object, -1445333115, null);
		int attempt = 0;
		Exception error = null;
		while (true) {
			if (attempt == 0) {
				try {
					attempt += 2;
					int length = chars.length;
					int index = 0;
					while (index < length) {
						// One 128-bit block yields eight 16-bit values, so a new block is
						// encrypted at characters 0, 8, 16, …. An empty array skips the loop
						// entirely.
						if (index % 8 == 0) {
							// Initial whitening with roundKeys[0..3] before the table rounds.
							int state0 = block0 ^ roundKeys[0];
							int state1 = block1 ^ roundKeys[1];
							int state2 = block2 ^ roundKeys[2];
							int state3 = block3 ^ roundKeys[3];
							int round;
							int nextRound;
							// Each pass does two rounds, with round at 4, 12, 20 and 28, which
							// gives eight rounds and leaves round at 36. The step below is the
							// ninth round, with keys 36-39.
							for (round = 4; round < 36; round = nextRound + 4) {
								int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
										^ table3[state3 >>> 24] ^ roundKeys[round];
								int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
										^ table3[state0 >>> 24] ^ roundKeys[round + 1];
								int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
										^ table3[state1 >>> 24] ^ roundKeys[round + 2];
								int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
										^ table3[state2 >>> 24] ^ roundKeys[round + 3];
								nextRound = round + 4;
								state0 = table0[temp0 & 0xff] ^ table1[temp1 >> 8 & 0xff] ^ table2[temp2 >> 16 & 0xff] ^ table3[temp3 >>> 24]
										^ roundKeys[nextRound];
								state1 = table0[temp1 & 0xff] ^ table1[temp2 >> 8 & 0xff] ^ table2[temp3 >> 16 & 0xff] ^ table3[temp0 >>> 24]
										^ roundKeys[nextRound + 1];
								state2 = table0[temp2 & 0xff] ^ table1[temp3 >> 8 & 0xff] ^ table2[temp0 >> 16 & 0xff] ^ table3[temp1 >>> 24]
										^ roundKeys[nextRound + 2];
								state3 = table0[temp3 & 0xff] ^ table1[temp0 >> 8 & 0xff] ^ table2[temp1 >> 16 & 0xff] ^ table3[temp2 >>> 24]
										^ roundKeys[nextRound + 3];
							}
							int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24]
									^ roundKeys[round];
							int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24]
									^ roundKeys[round + 1];
							int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24]
									^ roundKeys[round + 2];
							int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24]
									^ roundKeys[round + 3];
							int lastRound = round + 4;
							// The final round uses plain S-box bytes without the mixing tables,
							// with keys 40-43. Its output replaces block0 to block3 and becomes
							// the input for the next eight characters.
							block0 = sBox[temp0 & 0xff] & 0xff ^ (sBox[temp1 >> 8 & 0xff] & 0xff) << 8
									^ (sBox[temp2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
							block1 = sBox[temp1 & 0xff] & 0xff ^ (sBox[temp2 >> 8 & 0xff] & 0xff) << 8
									^ (sBox[temp3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
							block2 = sBox[temp2 & 0xff] & 0xff ^ (sBox[temp3 >> 8 & 0xff] & 0xff) << 8
									^ (sBox[temp0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
							block3 = sBox[temp3 & 0xff] & 0xff ^ (sBox[temp0 >> 8 & 0xff] & 0xff) << 8
									^ (sBox[temp1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
						}
						int xorAttempt = 0;
						Exception xorError = null;
						while (true) {
							if (xorAttempt == 0) {
								try {
									xorAttempt = 2;
									// Even positions take the high half of a word and odd
									// positions the low half, and the char cast keeps 16 bits.
									// Index 0 uses block0 >> 16, index 1 block0, and index 7 the
									// low half of block3.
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
								} catch (Exception exception) {
									xorError = exception;
									continue;
								}
							} else {
								Exception previous = xorError;
							}
							index++;
							break;
						}
					}
				} catch (Exception exception) {
					error = exception;
					continue;
				}
			} else {
				Exception previous = error;
			}
			// The result comes from a bridge call with the XORed char array as its only argument,
			// cast to String.
			return (String) ReflectionBridge.newInstance(903477124, new Object[]{chars});
		}
	}
}
