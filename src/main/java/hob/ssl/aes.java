/*
 * Implements AES encryption and decryption of 16-byte blocks in CBC mode, with 32-bit
 * little-endian words and precomputed lookup tables. loadTables must run first: it fills the
 * static substitution and round tables that the other methods read, and sets a flag so later calls
 * return at once. expandKey turns a 16-, 24- or 32-byte key into 4*(nk+7) round-key words for
 * encryption. prepareDecryptKey calls it, then reverses the round keys and transforms the inner
 * ones so decryption can use the same table layout. cbcCrypt sends the work to the encrypt or
 * decrypt loop, which processes len blocks and writes the final chaining value back into the
 * caller's IV, so the next call continues the chain.
 */
package hob.ssl;

public class aes {
	/**
	 * Holds 256 characters written as octal escapes; loadTables casts each char to a byte at the
	 * same position to fill SBox, so the length and order of the string must stay exactly as they
	 * are.
	 */
	private static String SBoxStr = "\143\174\167\173\362\153\157\305\060\001\147\053\376\327\253\166\312\202\311\175\372\131\107\360\255\324\242\257\234\244\162\300"
		+ "\267\375\223\046\066\077\367\314\064\245\345\361\161\330\061\025\004\307\043\303\030\226\005\232\007\022\200\342\353\047\262\165"
		+ "\011\203\054\032\033\156\132\240\122\073\326\263\051\343\057\204\123\321\000\355\040\374\261\133\152\313\276\071\112\114\130\317"
		+ "\320\357\252\373\103\115\063\205\105\371\002\177\120\074\237\250\121\243\100\217\222\235\070\365\274\266\332\041\020\377\363\322"
		+ "\315\014\023\354\137\227\104\027\304\247\176\075\144\135\031\163\140\201\117\334\042\052\220\210\106\356\270\024\336\136\013\333"
		+ "\340\062\072\012\111\006\044\134\302\323\254\142\221\225\344\171\347\310\067\155\215\325\116\251\154\126\364\352\145\172\256\010"
		+ "\272\170\045\056\034\246\264\306\350\335\164\037\113\275\213\212\160\076\265\146\110\003\366\016\141\065\127\271\206\301\035\236"
		+ "\341\370\230\021\151\331\216\224\233\036\207\351\316\125\050\337\214\241\211\015\277\346\102\150\101\231\055\017\260\124\273\026";
	/**
	 * Same layout as SBoxStr, copied into InvSBox by loadTables; the TabDec tables and the last
	 * decryption round are built from it.
	 */
	private static String InvSBoxStr = "\122\011\152\325\060\066\245\070\277\100\243\236\201\363\327\373\174\343\071\202\233\057\377\207\064\216\103\104\304\336\351\313"
		+ "\124\173\224\062\246\302\043\075\356\114\225\013\102\372\303\116\010\056\241\146\050\331\044\262\166\133\242\111\155\213\321\045"
		+ "\162\370\366\144\206\150\230\026\324\244\134\314\135\145\266\222\154\160\110\120\375\355\271\332\136\025\106\127\247\215\235\204"
		+ "\220\330\253\000\214\274\323\012\367\344\130\005\270\263\105\006\320\054\036\217\312\077\017\002\301\257\275\003\001\023\212\153"
		+ "\072\221\021\101\117\147\334\352\227\362\317\316\360\264\346\163\226\254\164\042\347\255\065\205\342\371\067\350\034\165\337\156"
		+ "\107\361\032\161\035\051\305\211\157\267\142\016\252\030\276\033\374\126\076\113\306\322\171\040\232\333\300\376\170\315\132\364"
		+ "\037\335\250\063\210\007\307\061\261\022\020\131\047\200\354\137\140\121\177\251\031\265\112\015\055\345\172\237\223\311\234\357"
		+ "\240\340\073\115\256\052\365\260\310\353\273\074\203\123\231\141\027\053\004\176\272\167\326\046\341\151\024\143\125\041\014\175";
	/**
	 * Stays null until loadTables fills it, so calling expandKey or the crypt methods first throws
	 * NullPointerException.
	 */
	private static byte[] SBox;
	private static byte[] InvSBox;
	/**
	 * Encryption round tables indexed by one state byte; each entry combines the substitution and
	 * the column mix for one byte position, and T1, T2, T3 are T0 rotated left by 8, 16 and 24
	 * bits, so each output column of a round costs four lookups and four XORs.
	 */
	private static int[] TabEncT0;
	private static int[] TabEncT1;
	private static int[] TabEncT2;
	private static int[] TabEncT3;
	/**
	 * Decryption counterparts, built from InvSBox with coefficients 0e, 09, 0d, 0b and laid out
	 * the same way; prepareDecryptKey also uses them to transform round keys.
	 */
	private static int[] TabDecT0;
	private static int[] TabDecT1;
	private static int[] TabDecT2;
	private static int[] TabDecT3;
	/**
	 * 0 until loadTables has filled every table, then 1; after class initialization only
	 * loadTables reads or writes it.
	 */
	private static int TabLoadedFlag;

	static {
		TabLoadedFlag = 0;
	}

	/**
	 * Reads 4*nk key bytes starting at index and writes round-key words into w, returning 0, or -1
	 * when nk is not 4, 6 or 8. Each word packs four bytes little-endian: key bytes 01 02 03 04
	 * give 0x04030201. w needs 4*(nk+7) entries: 44, 52 or 60.
	 */
	public static int expandKey(final byte[] key, int index, final int nk, final int[] w) {
		int i = nk - 1;
		// Last index written: for nk=4 it is 4*4+27 = 43, so w[0..43] holds 11 round keys of four
		// words, one more than the nk+6 = 10 rounds.
		final int nr = nk * 4 + 28 - 1;
		int j = 1;
		int k = 0;
		// The first four words are read for every key size, so with an unsupported nk they are
		// already stored in w before -1 is returned.
		w[0] = (((key[index + 3] & 0xFF) << 24) | ((key[index + 2] & 0xFF) << 16) | ((key[index + 1] & 0xFF) << 8) | (key[index] & 0xFF));
		w[1] = (((key[index + 4 + 3] & 0xFF) << 24) | ((key[index + 4 + 2] & 0xFF) << 16) | ((key[index + 4 + 1] & 0xFF) << 8) | (key[index + 4] & 0xFF));
		w[2] = (((key[index + 8 + 3] & 0xFF) << 24) | ((key[index + 8 + 2] & 0xFF) << 16) | ((key[index + 8 + 1] & 0xFF) << 8) | (key[index + 8] & 0xFF));
		w[3] = (((key[index + 12 + 3] & 0xFF) << 24) | ((key[index + 12 + 2] & 0xFF) << 16) | ((key[index + 12 + 1] & 0xFF) << 8) | (key[index + 12] & 0xFF));
		if (nk == 4) {
			index += 16;
		} else if (nk == 6) {
			w[4] = (((key[index + 16 + 3] & 0xFF) << 24) | ((key[index + 16 + 2] & 0xFF) << 16) | ((key[index + 16 + 1] & 0xFF) << 8) | (key[index + 16] & 0xFF));
			w[5] = (((key[index + 20 + 3] & 0xFF) << 24) | ((key[index + 20 + 2] & 0xFF) << 16) | ((key[index + 20 + 1] & 0xFF) << 8) | (key[index + 20] & 0xFF));
			index += 24;
		} else {
			if (nk != 8) {
				return -1;
			}
			w[4] = (((key[index + 16 + 3] & 0xFF) << 24) | ((key[index + 16 + 2] & 0xFF) << 16) | ((key[index + 16 + 1] & 0xFF) << 8) | (key[index + 16] & 0xFF));
			w[5] = (((key[index + 20 + 3] & 0xFF) << 24) | ((key[index + 20 + 2] & 0xFF) << 16) | ((key[index + 20 + 1] & 0xFF) << 8) | (key[index + 20] & 0xFF));
			w[6] = (((key[index + 24 + 3] & 0xFF) << 24) | ((key[index + 24 + 2] & 0xFF) << 16) | ((key[index + 24 + 1] & 0xFF) << 8) | (key[index + 24] & 0xFF));
			w[7] = (((key[index + 28 + 3] & 0xFF) << 24) | ((key[index + 28 + 2] & 0xFF) << 16) | ((key[index + 28 + 1] & 0xFF) << 8) | (key[index + 28] & 0xFF));
			index += 32;
		}
		// i starts at nk-1, so the first pass reads the last key word and writes w[nk]; each pass
		// derives w[i] from the word just before it and the word nk places back.
		do {
			k = w[i++];
			// A parity of 0 marks the first word of each nk-word group, which gets the rotate,
			// substitute and constant step.
			byte parity = (byte) (i % nk);
			if (parity == 0) {
				// RotWord + SubWord, then XOR with the round constant
				k = (((SBox[k & 0xFF] & 0xFF) << 24) | ((SBox[k >> 24 & 0xFF] & 0xFF) << 16)
						| ((SBox[k >> 16 & 0xFF] & 0xFF) << 8) | (SBox[k >> 8 & 0xFF] & 0xFF)) ^ j;
				// j is the round constant, XORed into the lowest byte only because words are
				// little-endian. It doubles per use: 1, 2, 4, ... 128; then 256 is caught below
				// and replaced by 27 (0x1b), and the next use is 54. Only nk=4 needs ten constants
				// and so reaches 27 and 54.
				j <<= 1;
				if ((j & 0x100) != 0x0) {
					j = 27;
				}
			} else if (nk == 8 && parity == 4) {
				// For 32-byte keys the middle word of each eight-word group (i % 8 == 4) gets
				// substitution alone, with no rotation and no constant.
				k = ((SBox[k & 0xFF] & 0xFF) | ((SBox[k >> 8 & 0xFF] & 0xFF) << 8)
						| ((SBox[k >> 16 & 0xFF] & 0xFF) << 16) | ((SBox[k >> 24 & 0xFF] & 0xFF) << 24));
			}
			// Example for nk=4: w[4] = w[0] ^ transformed w[3], then w[5] = w[1] ^ w[4].
			w[i] = w[i - nk] ^ k;
		} while (i < nr);
		return 0;
	}

	/**
	 * Produces the schedule decryptCbc expects: the encryption schedule with its round keys in
	 * reverse order, and every round key except the first and the last passed through the inverse
	 * column mix. Returns expandKey's error unchanged; loadTables must have run.
	 */
	public static int prepareDecryptKey(final byte[] key, final int index, final int nk, final int[] w) {
		// nr is the round count: 10, 12 or 14.
		final int nr = nk + 6;
		final int err = expandKey(key, index, nk, w);
		if (err != 0) {
			return err;
		}
		int i = 0;
		// j starts at the last round key (word 40 for nr=10). Swapping four-word groups from both
		// ends stops when they meet: pairs (0,40), (4,36), ..., (16,24), with group 20 left in
		// place.
		int j = nr * 4;
		// reverse the order of the round keys
		do {
			final int a0 = w[j + 0];
			final int a2 = w[j + 1];
			final int a3 = w[j + 2];
			final int b0 = w[j + 3];
			w[j + 0] = w[i + 0];
			w[j + 1] = w[i + 1];
			w[j + 2] = w[i + 2];
			w[j + 3] = w[i + 3];
			w[i + 0] = a0;
			w[i + 1] = a2;
			w[i + 2] = a3;
			w[i + 3] = b0;
			i += 4;
			j -= 4;
		} while (i < j);
		// apply InvMixColumns to the inner round keys
		i = 4;
		// Transforms the nr-1 inner round keys at words 4 to 4*nr-1. Applying SBox to each byte
		// before the TabDec lookup cancels the InvSBox built into those tables, which leaves only
		// the inverse column mix; decryptCbc can then add each key after its table lookups, as
		// encryption does.
		int k = nr - 1;
		do {
			final int a0 = w[i + 0];
			final int a2 = w[i + 1];
			final int a3 = w[i + 2];
			final int b0 = w[i + 3];
			w[i + 0] = (TabDecT0[SBox[a0 & 0xFF] & 0xFF] ^ TabDecT1[SBox[a0 >> 8 & 0xFF] & 0xFF]
					^ TabDecT2[SBox[a0 >> 16 & 0xFF] & 0xFF] ^ TabDecT3[SBox[a0 >> 24 & 0xFF] & 0xFF]);
			w[i + 1] = (TabDecT0[SBox[a2 & 0xFF] & 0xFF] ^ TabDecT1[SBox[a2 >> 8 & 0xFF] & 0xFF]
					^ TabDecT2[SBox[a2 >> 16 & 0xFF] & 0xFF] ^ TabDecT3[SBox[a2 >> 24 & 0xFF] & 0xFF]);
			w[i + 2] = (TabDecT0[SBox[a3 & 0xFF] & 0xFF] ^ TabDecT1[SBox[a3 >> 8 & 0xFF] & 0xFF]
					^ TabDecT2[SBox[a3 >> 16 & 0xFF] & 0xFF] ^ TabDecT3[SBox[a3 >> 24 & 0xFF] & 0xFF]);
			w[i + 3] = (TabDecT0[SBox[b0 & 0xFF] & 0xFF] ^ TabDecT1[SBox[b0 >> 8 & 0xFF] & 0xFF]
					^ TabDecT2[SBox[b0 >> 16 & 0xFF] & 0xFF] ^ TabDecT3[SBox[b0 >> 24 & 0xFF] & 0xFF]);
			i += 4;
			--k;
		} while (k != 0);
		return 0;
	}

	/**
	 * Encrypts len 16-byte blocks in CBC mode with a schedule from expandKey; rounds must be nk+6
	 * for that schedule (10, 12 or 14). Each input block is read fully into temp2 before output is
	 * written, so buffer_out may be buffer_in at the same offset. On return IV holds the last
	 * ciphertext block, or its own value when len is 0 or less.
	 */
	public static void AES_Fast_cbc_encrypt(final byte[] buffer_in, int offset_in, final byte[] buffer_out, int offset_out,
			final int[] key, int len, final byte[] IV, final int IvOffset, int rounds) {
		// temp holds the chaining value, first the IV and then each ciphertext block; temp2 holds
		// the current input block.
		final int[] temp = new int[4];
		final int[] temp2 = new int[4];
		temp[0] = ((IV[IvOffset + 0 + 3] & 0xFF) << 24 | (IV[IvOffset + 0 + 2] & 0xFF) << 16
				| (IV[IvOffset + 0 + 1] & 0xFF) << 8 | (IV[IvOffset + 0] & 0xFF));
		temp[1] = ((IV[IvOffset + 4 + 3] & 0xFF) << 24 | (IV[IvOffset + 4 + 2] & 0xFF) << 16
				| (IV[IvOffset + 4 + 1] & 0xFF) << 8 | (IV[IvOffset + 4] & 0xFF));
		temp[2] = ((IV[IvOffset + 8 + 3] & 0xFF) << 24 | (IV[IvOffset + 8 + 2] & 0xFF) << 16
				| (IV[IvOffset + 8 + 1] & 0xFF) << 8 | (IV[IvOffset + 8] & 0xFF));
		temp[3] = ((IV[IvOffset + 12 + 3] & 0xFF) << 24 | (IV[IvOffset + 12 + 2] & 0xFF) << 16
				| (IV[IvOffset + 12 + 1] & 0xFF) << 8 | (IV[IvOffset + 12] & 0xFF));
		while (len-- > 0) {
			temp2[0] = ((buffer_in[offset_in + 0 + 3] & 0xFF) << 24 | (buffer_in[offset_in + 0 + 2] & 0xFF) << 16
					| (buffer_in[offset_in + 0 + 1] & 0xFF) << 8 | (buffer_in[offset_in + 0] & 0xFF));
			temp2[1] = ((buffer_in[offset_in + 4 + 3] & 0xFF) << 24 | (buffer_in[offset_in + 4 + 2] & 0xFF) << 16
					| (buffer_in[offset_in + 4 + 1] & 0xFF) << 8 | (buffer_in[offset_in + 4] & 0xFF));
			temp2[2] = ((buffer_in[offset_in + 8 + 3] & 0xFF) << 24 | (buffer_in[offset_in + 8 + 2] & 0xFF) << 16
					| (buffer_in[offset_in + 8 + 1] & 0xFF) << 8 | (buffer_in[offset_in + 8] & 0xFF));
			temp2[3] = ((buffer_in[offset_in + 12 + 3] & 0xFF) << 24 | (buffer_in[offset_in + 12 + 2] & 0xFF) << 16
					| (buffer_in[offset_in + 12 + 1] & 0xFF) << 8 | (buffer_in[offset_in + 12] & 0xFF));
			// The CBC XOR with the chaining value and the first round-key addition are done in one
			// step.
			int x0 = temp2[0] ^ temp[0] ^ key[0];
			int x2 = temp2[1] ^ temp[1] ^ key[1];
			int x3 = temp2[2] ^ temp[2] ^ key[2];
			int x4 = temp2[3] ^ temp[3] ^ key[3];
			int i = 0;
			// Two full table rounds per pass. With rounds=10 the loop runs for i = 0, 2, 4, 6,
			// which is 8 rounds, and exits with i=8; the two rounds after it use key words 36-39
			// and 40-43, giving 10 in total.
			while (i < rounds - 2) {
				// Each output word takes byte 0 of its own word, byte 1 of the next, byte 2 of the
				// one after and byte 3 of the one before; this choice of sources performs the row
				// shift, and the four tables add substitution and column mix.
				final int y0 = (TabEncT0[x0 & 0xFF] ^ TabEncT1[x2 >> 8 & 0xFF] ^ TabEncT2[x3 >> 16 & 0xFF]
						^ TabEncT3[x4 >> 24 & 0xFF] ^ key[4 + i * 4]);
				final int y2 = (TabEncT0[x2 & 0xFF] ^ TabEncT1[x3 >> 8 & 0xFF] ^ TabEncT2[x4 >> 16 & 0xFF]
						^ TabEncT3[x0 >> 24 & 0xFF] ^ key[4 + i * 4 + 1]);
				final int y3 = (TabEncT0[x3 & 0xFF] ^ TabEncT1[x4 >> 8 & 0xFF] ^ TabEncT2[x0 >> 16 & 0xFF]
						^ TabEncT3[x2 >> 24 & 0xFF] ^ key[4 + i * 4 + 2]);
				final int y4 = (TabEncT0[x4 & 0xFF] ^ TabEncT1[x0 >> 8 & 0xFF] ^ TabEncT2[x2 >> 16 & 0xFF]
						^ TabEncT3[x3 >> 24 & 0xFF] ^ key[4 + i * 4 + 3]);
				x0 = (TabEncT0[y0 & 0xFF] ^ TabEncT1[y2 >> 8 & 0xFF] ^ TabEncT2[y3 >> 16 & 0xFF]
						^ TabEncT3[y4 >> 24 & 0xFF] ^ key[4 + (i + 1) * 4]);
				x2 = (TabEncT0[y2 & 0xFF] ^ TabEncT1[y3 >> 8 & 0xFF] ^ TabEncT2[y4 >> 16 & 0xFF]
						^ TabEncT3[y0 >> 24 & 0xFF] ^ key[4 + (i + 1) * 4 + 1]);
				x3 = (TabEncT0[y3 & 0xFF] ^ TabEncT1[y4 >> 8 & 0xFF] ^ TabEncT2[y0 >> 16 & 0xFF]
						^ TabEncT3[y2 >> 24 & 0xFF] ^ key[4 + (i + 1) * 4 + 2]);
				x4 = (TabEncT0[y4 & 0xFF] ^ TabEncT1[y0 >> 8 & 0xFF] ^ TabEncT2[y2 >> 16 & 0xFF]
						^ TabEncT3[y3 >> 24 & 0xFF] ^ key[4 + (i + 1) * 4 + 3]);
				i += 2;
			}
			// Second-to-last round, still with the full tables, using the key words at
			// 4*(rounds-1).
			final int y0 = (TabEncT0[x0 & 0xFF] ^ TabEncT1[x2 >> 8 & 0xFF] ^ TabEncT2[x3 >> 16 & 0xFF]
					^ TabEncT3[x4 >> 24 & 0xFF] ^ key[4 + i * 4]);
			final int y2 = (TabEncT0[x2 & 0xFF] ^ TabEncT1[x3 >> 8 & 0xFF] ^ TabEncT2[x4 >> 16 & 0xFF]
					^ TabEncT3[x0 >> 24 & 0xFF] ^ key[4 + i * 4 + 1]);
			final int y3 = (TabEncT0[x3 & 0xFF] ^ TabEncT1[x4 >> 8 & 0xFF] ^ TabEncT2[x0 >> 16 & 0xFF]
					^ TabEncT3[x2 >> 24 & 0xFF] ^ key[4 + i * 4 + 2]);
			final int y4 = (TabEncT0[x4 & 0xFF] ^ TabEncT1[x0 >> 8 & 0xFF] ^ TabEncT2[x2 >> 16 & 0xFF]
					^ TabEncT3[x3 >> 24 & 0xFF] ^ key[4 + i * 4 + 3]);
			// The final round has no column mix, so it takes SBox bytes directly with the same
			// source pattern, then XORs the last round key at word 4*rounds.
			x0 = ((SBox[y0 & 0xFF] & 0xFF) | ((SBox[y2 >> 8 & 0xFF] & 0xFF) << 8)
					| ((SBox[y3 >> 16 & 0xFF] & 0xFF) << 16) | ((SBox[y4 >> 24 & 0xFF] & 0xFF) << 24))
					^ key[4 + (i + 1) * 4];
			x2 = ((SBox[y2 & 0xFF] & 0xFF) | ((SBox[y3 >> 8 & 0xFF] & 0xFF) << 8)
					| ((SBox[y4 >> 16 & 0xFF] & 0xFF) << 16) | ((SBox[y0 >> 24 & 0xFF] & 0xFF) << 24))
					^ key[4 + (i + 1) * 4 + 1];
			x3 = ((SBox[y3 & 0xFF] & 0xFF) | ((SBox[y4 >> 8 & 0xFF] & 0xFF) << 8)
					| ((SBox[y0 >> 16 & 0xFF] & 0xFF) << 16) | ((SBox[y2 >> 24 & 0xFF] & 0xFF) << 24))
					^ key[4 + (i + 1) * 4 + 2];
			x4 = ((SBox[y4 & 0xFF] & 0xFF) | ((SBox[y0 >> 8 & 0xFF] & 0xFF) << 8)
					| ((SBox[y2 >> 16 & 0xFF] & 0xFF) << 16) | ((SBox[y3 >> 24 & 0xFF] & 0xFF) << 24))
					^ key[4 + (i + 1) * 4 + 3];
			// Words are written out little-endian, mirroring how they were read.
			buffer_out[offset_out + 0] = (byte) (x0 & 0xFF);
			buffer_out[offset_out + 0 + 1] = (byte) (x0 >> 8 & 0xFF);
			buffer_out[offset_out + 0 + 2] = (byte) (x0 >> 16 & 0xFF);
			buffer_out[offset_out + 0 + 3] = (byte) (x0 >> 24 & 0xFF);
			buffer_out[offset_out + 4] = (byte) (x2 & 0xFF);
			buffer_out[offset_out + 4 + 1] = (byte) (x2 >> 8 & 0xFF);
			buffer_out[offset_out + 4 + 2] = (byte) (x2 >> 16 & 0xFF);
			buffer_out[offset_out + 4 + 3] = (byte) (x2 >> 24 & 0xFF);
			buffer_out[offset_out + 8] = (byte) (x3 & 0xFF);
			buffer_out[offset_out + 8 + 1] = (byte) (x3 >> 8 & 0xFF);
			buffer_out[offset_out + 8 + 2] = (byte) (x3 >> 16 & 0xFF);
			buffer_out[offset_out + 8 + 3] = (byte) (x3 >> 24 & 0xFF);
			buffer_out[offset_out + 12] = (byte) (x4 & 0xFF);
			buffer_out[offset_out + 12 + 1] = (byte) (x4 >> 8 & 0xFF);
			buffer_out[offset_out + 12 + 2] = (byte) (x4 >> 16 & 0xFF);
			buffer_out[offset_out + 12 + 3] = (byte) (x4 >> 24 & 0xFF);
			// This ciphertext block becomes the chaining value for the next block.
			temp[0] = x0;
			temp[1] = x2;
			temp[2] = x3;
			temp[3] = x4;
			offset_out += 16;
			offset_in += 16;
		}
		// Storing the chaining value into IV lets a later call continue the same CBC stream.
		IV[IvOffset + 0] = (byte) (temp[0] & 0xFF);
		IV[IvOffset + 0 + 1] = (byte) (temp[0] >> 8 & 0xFF);
		IV[IvOffset + 0 + 2] = (byte) (temp[0] >> 16 & 0xFF);
		IV[IvOffset + 0 + 3] = (byte) (temp[0] >> 24 & 0xFF);
		IV[IvOffset + 4] = (byte) (temp[1] & 0xFF);
		IV[IvOffset + 4 + 1] = (byte) (temp[1] >> 8 & 0xFF);
		IV[IvOffset + 4 + 2] = (byte) (temp[1] >> 16 & 0xFF);
		IV[IvOffset + 4 + 3] = (byte) (temp[1] >> 24 & 0xFF);
		IV[IvOffset + 8] = (byte) (temp[2] & 0xFF);
		IV[IvOffset + 8 + 1] = (byte) (temp[2] >> 8 & 0xFF);
		IV[IvOffset + 8 + 2] = (byte) (temp[2] >> 16 & 0xFF);
		IV[IvOffset + 8 + 3] = (byte) (temp[2] >> 24 & 0xFF);
		IV[IvOffset + 12] = (byte) (temp[3] & 0xFF);
		IV[IvOffset + 12 + 1] = (byte) (temp[3] >> 8 & 0xFF);
		IV[IvOffset + 12 + 2] = (byte) (temp[3] >> 16 & 0xFF);
		IV[IvOffset + 12 + 3] = (byte) (temp[3] >> 24 & 0xFF);
	}

	/**
	 * Decrypts len 16-byte blocks with a schedule from prepareDecryptKey. The structure matches
	 * the encrypt routine, but it uses the TabDec tables, uses InvSBox in the last round and takes
	 * source bytes in the opposite direction.
	 */
	private static void decryptCbc(final byte[] buffer_in, int offset_in, final byte[] buffer_out, int offset_out,
			final int[] key, int len, final byte[] IV, final int IvOffset, int rounds) {
		final int[] temp = new int[4];
		final int[] temp2 = new int[4];
		temp[0] = ((IV[IvOffset + 0 + 3] & 0xFF) << 24 | (IV[IvOffset + 0 + 2] & 0xFF) << 16
				| (IV[IvOffset + 0 + 1] & 0xFF) << 8 | (IV[IvOffset + 0] & 0xFF));
		temp[1] = ((IV[IvOffset + 4 + 3] & 0xFF) << 24 | (IV[IvOffset + 4 + 2] & 0xFF) << 16
				| (IV[IvOffset + 4 + 1] & 0xFF) << 8 | (IV[IvOffset + 4] & 0xFF));
		temp[2] = ((IV[IvOffset + 8 + 3] & 0xFF) << 24 | (IV[IvOffset + 8 + 2] & 0xFF) << 16
				| (IV[IvOffset + 8 + 1] & 0xFF) << 8 | (IV[IvOffset + 8] & 0xFF));
		temp[3] = ((IV[IvOffset + 12 + 3] & 0xFF) << 24 | (IV[IvOffset + 12 + 2] & 0xFF) << 16
				| (IV[IvOffset + 12 + 1] & 0xFF) << 8 | (IV[IvOffset + 12] & 0xFF));
		while (len-- > 0) {
			temp2[0] = ((buffer_in[offset_in + 0 + 3] & 0xFF) << 24 | (buffer_in[offset_in + 0 + 2] & 0xFF) << 16
					| (buffer_in[offset_in + 0 + 1] & 0xFF) << 8 | (buffer_in[offset_in + 0] & 0xFF));
			temp2[1] = ((buffer_in[offset_in + 4 + 3] & 0xFF) << 24 | (buffer_in[offset_in + 4 + 2] & 0xFF) << 16
					| (buffer_in[offset_in + 4 + 1] & 0xFF) << 8 | (buffer_in[offset_in + 4] & 0xFF));
			temp2[2] = ((buffer_in[offset_in + 8 + 3] & 0xFF) << 24 | (buffer_in[offset_in + 8 + 2] & 0xFF) << 16
					| (buffer_in[offset_in + 8 + 1] & 0xFF) << 8 | (buffer_in[offset_in + 8] & 0xFF));
			temp2[3] = ((buffer_in[offset_in + 12 + 3] & 0xFF) << 24 | (buffer_in[offset_in + 12 + 2] & 0xFF) << 16
					| (buffer_in[offset_in + 12 + 1] & 0xFF) << 8 | (buffer_in[offset_in + 12] & 0xFF));
			// Only the round key is added here; the chaining XOR comes after the rounds, since CBC
			// decryption applies it to the block cipher's output.
			int x0 = temp2[0] ^ key[0];
			int x2 = temp2[1] ^ key[1];
			int x3 = temp2[2] ^ key[2];
			int x4 = temp2[3] ^ key[3];
			int i = 0;
			while (i < rounds - 2) {
				// Sources run the other way: byte 1 comes from the previous word (x4 for x0) and
				// byte 3 from the next, which undoes the row shift.
				final int y0 = (TabDecT0[x0 & 0xFF] ^ TabDecT1[x4 >> 8 & 0xFF] ^ TabDecT2[x3 >> 16 & 0xFF]
						^ TabDecT3[x2 >> 24 & 0xFF] ^ key[4 + i * 4]);
				final int y2 = (TabDecT0[x2 & 0xFF] ^ TabDecT1[x0 >> 8 & 0xFF] ^ TabDecT2[x4 >> 16 & 0xFF]
						^ TabDecT3[x3 >> 24 & 0xFF] ^ key[4 + i * 4 + 1]);
				final int y3 = (TabDecT0[x3 & 0xFF] ^ TabDecT1[x2 >> 8 & 0xFF] ^ TabDecT2[x0 >> 16 & 0xFF]
						^ TabDecT3[x4 >> 24 & 0xFF] ^ key[4 + i * 4 + 2]);
				final int y4 = (TabDecT0[x4 & 0xFF] ^ TabDecT1[x3 >> 8 & 0xFF] ^ TabDecT2[x2 >> 16 & 0xFF]
						^ TabDecT3[x0 >> 24 & 0xFF] ^ key[4 + i * 4 + 3]);
				x0 = (TabDecT0[y0 & 0xFF] ^ TabDecT1[y4 >> 8 & 0xFF] ^ TabDecT2[y3 >> 16 & 0xFF]
						^ TabDecT3[y2 >> 24 & 0xFF] ^ key[4 + (i + 1) * 4]);
				x2 = (TabDecT0[y2 & 0xFF] ^ TabDecT1[y0 >> 8 & 0xFF] ^ TabDecT2[y4 >> 16 & 0xFF]
						^ TabDecT3[y3 >> 24 & 0xFF] ^ key[4 + (i + 1) * 4 + 1]);
				x3 = (TabDecT0[y3 & 0xFF] ^ TabDecT1[y2 >> 8 & 0xFF] ^ TabDecT2[y0 >> 16 & 0xFF]
						^ TabDecT3[y4 >> 24 & 0xFF] ^ key[4 + (i + 1) * 4 + 2]);
				x4 = (TabDecT0[y4 & 0xFF] ^ TabDecT1[y3 >> 8 & 0xFF] ^ TabDecT2[y2 >> 16 & 0xFF]
						^ TabDecT3[y0 >> 24 & 0xFF] ^ key[4 + (i + 1) * 4 + 3]);
				i += 2;
			}
			final int y0 = (TabDecT0[x0 & 0xFF] ^ TabDecT1[x4 >> 8 & 0xFF] ^ TabDecT2[x3 >> 16 & 0xFF]
					^ TabDecT3[x2 >> 24 & 0xFF] ^ key[4 + i * 4]);
			final int y2 = (TabDecT0[x2 & 0xFF] ^ TabDecT1[x0 >> 8 & 0xFF] ^ TabDecT2[x4 >> 16 & 0xFF]
					^ TabDecT3[x3 >> 24 & 0xFF] ^ key[4 + i * 4 + 1]);
			final int y3 = (TabDecT0[x3 & 0xFF] ^ TabDecT1[x2 >> 8 & 0xFF] ^ TabDecT2[x0 >> 16 & 0xFF]
					^ TabDecT3[x4 >> 24 & 0xFF] ^ key[4 + i * 4 + 2]);
			final int y4 = (TabDecT0[x4 & 0xFF] ^ TabDecT1[x3 >> 8 & 0xFF] ^ TabDecT2[x2 >> 16 & 0xFF]
					^ TabDecT3[x0 >> 24 & 0xFF] ^ key[4 + i * 4 + 3]);
			// The final round uses InvSBox bytes with no column mix, then the round key at word
			// 4*rounds, which after the reversal is the original cipher key.
			x0 = ((InvSBox[y0 & 0xFF] & 0xFF) | ((InvSBox[y4 >> 8 & 0xFF] & 0xFF) << 8)
					| ((InvSBox[y3 >> 16 & 0xFF] & 0xFF) << 16) | ((InvSBox[y2 >> 24 & 0xFF] & 0xFF) << 24))
					^ key[4 + (i + 1) * 4];
			x2 = ((InvSBox[y2 & 0xFF] & 0xFF) | ((InvSBox[y0 >> 8 & 0xFF] & 0xFF) << 8)
					| ((InvSBox[y4 >> 16 & 0xFF] & 0xFF) << 16) | ((InvSBox[y3 >> 24 & 0xFF] & 0xFF) << 24))
					^ key[4 + (i + 1) * 4 + 1];
			x3 = ((InvSBox[y3 & 0xFF] & 0xFF) | ((InvSBox[y2 >> 8 & 0xFF] & 0xFF) << 8)
					| ((InvSBox[y0 >> 16 & 0xFF] & 0xFF) << 16) | ((InvSBox[y4 >> 24 & 0xFF] & 0xFF) << 24))
					^ key[4 + (i + 1) * 4 + 2];
			x4 = ((InvSBox[y4 & 0xFF] & 0xFF) | ((InvSBox[y3 >> 8 & 0xFF] & 0xFF) << 8)
					| ((InvSBox[y2 >> 16 & 0xFF] & 0xFF) << 16) | ((InvSBox[y0 >> 24 & 0xFF] & 0xFF) << 24))
					^ key[4 + (i + 1) * 4 + 3];
			// XOR with the previous ciphertext block (the IV for the first block) yields the
			// plaintext.
			x0 ^= temp[0];
			x2 ^= temp[1];
			x3 ^= temp[2];
			x4 ^= temp[3];
			buffer_out[offset_out + 0] = (byte) (x0 & 0xFF);
			buffer_out[offset_out + 0 + 1] = (byte) (x0 >> 8 & 0xFF);
			buffer_out[offset_out + 0 + 2] = (byte) (x0 >> 16 & 0xFF);
			buffer_out[offset_out + 0 + 3] = (byte) (x0 >> 24 & 0xFF);
			buffer_out[offset_out + 4] = (byte) (x2 & 0xFF);
			buffer_out[offset_out + 4 + 1] = (byte) (x2 >> 8 & 0xFF);
			buffer_out[offset_out + 4 + 2] = (byte) (x2 >> 16 & 0xFF);
			buffer_out[offset_out + 4 + 3] = (byte) (x2 >> 24 & 0xFF);
			buffer_out[offset_out + 8] = (byte) (x3 & 0xFF);
			buffer_out[offset_out + 8 + 1] = (byte) (x3 >> 8 & 0xFF);
			buffer_out[offset_out + 8 + 2] = (byte) (x3 >> 16 & 0xFF);
			buffer_out[offset_out + 8 + 3] = (byte) (x3 >> 24 & 0xFF);
			buffer_out[offset_out + 12] = (byte) (x4 & 0xFF);
			buffer_out[offset_out + 12 + 1] = (byte) (x4 >> 8 & 0xFF);
			buffer_out[offset_out + 12 + 2] = (byte) (x4 >> 16 & 0xFF);
			buffer_out[offset_out + 12 + 3] = (byte) (x4 >> 24 & 0xFF);
			// The next chaining value is this block's ciphertext, not the output. It was saved in
			// temp2 before any output was written, so in-place decryption with equal offsets still
			// has it.
			System.arraycopy(temp2, 0, temp, 0, 4);
			offset_out += 16;
			offset_in += 16;
		}
		// IV ends as the last ciphertext block read, the same value the encrypt routine leaves for
		// that data.
		IV[IvOffset + 0] = (byte) (temp[0] & 0xFF);
		IV[IvOffset + 0 + 1] = (byte) (temp[0] >> 8 & 0xFF);
		IV[IvOffset + 0 + 2] = (byte) (temp[0] >> 16 & 0xFF);
		IV[IvOffset + 0 + 3] = (byte) (temp[0] >> 24 & 0xFF);
		IV[IvOffset + 4] = (byte) (temp[1] & 0xFF);
		IV[IvOffset + 4 + 1] = (byte) (temp[1] >> 8 & 0xFF);
		IV[IvOffset + 4 + 2] = (byte) (temp[1] >> 16 & 0xFF);
		IV[IvOffset + 4 + 3] = (byte) (temp[1] >> 24 & 0xFF);
		IV[IvOffset + 8] = (byte) (temp[2] & 0xFF);
		IV[IvOffset + 8 + 1] = (byte) (temp[2] >> 8 & 0xFF);
		IV[IvOffset + 8 + 2] = (byte) (temp[2] >> 16 & 0xFF);
		IV[IvOffset + 8 + 3] = (byte) (temp[2] >> 24 & 0xFF);
		IV[IvOffset + 12] = (byte) (temp[3] & 0xFF);
		IV[IvOffset + 12 + 1] = (byte) (temp[3] >> 8 & 0xFF);
		IV[IvOffset + 12 + 2] = (byte) (temp[3] >> 16 & 0xFF);
		IV[IvOffset + 12 + 3] = (byte) (temp[3] >> 24 & 0xFF);
	}

	/**
	 * Chooses the direction: decrypting 0 encrypts and any other value decrypts. key must come
	 * from expandKey for encryption or from prepareDecryptKey for decryption, with rounds matching
	 * it.
	 */
	public static void cbcCrypt(final byte[] buffer_in, final int offset_in, final byte[] buffer_out,
			final int offset_out, final int[] key, final int len, final byte[] IV, final int IvOffset,
			final int rounds, final int decrypting) {
		if (decrypting == 0) {
			AES_Fast_cbc_encrypt(buffer_in, offset_in, buffer_out, offset_out, key, len, IV, IvOffset, rounds);
		} else {
			decryptCbc(buffer_in, offset_in, buffer_out, offset_out, key, len, IV, IvOffset, rounds);
		}
	}

	/**
	 * Builds every static table on the first call and returns 0; later calls return 0 at once. It
	 * is synchronized so two threads calling it together cannot both build the tables.
	 */
	public static synchronized int loadTables() {
		if (TabLoadedFlag != 0) {
			return 0;
		}
		int n = 256;
		SBox = new byte[256];
		InvSBox = new byte[256];
		TabEncT0 = new int[256];
		TabEncT1 = new int[256];
		TabEncT2 = new int[256];
		TabEncT3 = new int[256];
		TabDecT0 = new int[256];
		TabDecT1 = new int[256];
		TabDecT2 = new int[256];
		TabDecT3 = new int[256];
		// Counting n down from 256 fills indices 255 down to 0.
		do {
			--n;
			SBox[n] = (byte) SBoxStr.charAt(n);
			InvSBox[n] = (byte) InvSBoxStr.charAt(n);
		} while (n != 0);
		n = 256;
		do {
			--n;
			byte s2 = SBox[n];
			// x2 is S[n] times 2 in the byte field: shift left, then XOR 0x1b if the top bit was
			// set. Example: 0x80 shifts to 0x00 and becomes 0x1b, while 0x57 becomes 0xae. The
			// test works on the signed byte because & 0x80 keeps just that bit.
			byte x2 = (byte) (s2 << 1);
			if ((s2 & 0x80) != 0) {
				x2 ^= 0x1b;
			}
			byte s3 = x2;
			// x3 is times 3, that is times 2 XORed with the value itself; s3 keeps the times-2
			// value.
			byte x3 = (byte) (x2 ^ s2);
			// TE0[x] = S[x].[02, 01, 01, 03];
			int myTemp = (x3 & 0xFF) << 24 | (s2 & 0xFF) << 16 | (s2 & 0xFF) << 8 | (s3 & 0xFF);
			// From low to high the bytes are 2S, S, S, 3S, packed in the order given by the
			// comment above.
			TabEncT0[n] = myTemp;

			// TE1[x] = S[x].[03, 02, 01, 01];
			myTemp = (myTemp << 8) | ((myTemp >> 24) & 0xFF);
			// Each later table is the previous entry rotated left by 8 bits; the & 0xFF drops the
			// sign bits that >> copies in. Example: 0xAABBCCDD becomes 0xBBCCDDAA.
			TabEncT1[n] = myTemp;

			// TE2[x] = S[x].[01, 03, 02, 01];
			myTemp = (myTemp << 8) | ((myTemp >> 24) & 0xFF);
			TabEncT2[n] = myTemp;

			// TE3[x] = S[x].[01, 01, 03, 02];
			myTemp = (myTemp << 8) | ((myTemp >> 24) & 0xFF);
			TabEncT3[n] = myTemp;

			// The decryption coefficients come from repeated doubling: s2, s4 and s5 are
			// InvSBox[n] times 2, 4 and 8.
			s3 = InvSBox[n];
			s2 = (byte) (s3 << 1);
			if ((s3 & 0x80) != 0x0) {
				s2 = (byte) (s2 ^ 0x1b);
			}
			byte s4 = (byte) (s2 << 1);
			if ((s2 & 0x80) != 0x0) {
				s4 = (byte) (s4 ^ 0x1b);
			}
			byte s5 = (byte) (s4 << 1);
			if ((s4 & 0x80) != 0x0) {
				s5 = (byte) (s5 ^ 0x1b);
			}
			// TD0[x] = Si[x].[0e, 09, 0d, 0b];
			myTemp = ((s5 ^ s2 ^ s3) & 0xFF) << 24 | ((s5 ^ s4 ^ s3) & 0xFF) << 16 | ((s5 ^ s3) & 0xFF) << 8
					| (s5 ^ s4 ^ s2) & 0xFF;
			// Each coefficient is a sum of doublings: 0e = 8^4^2, 09 = 8^1, 0d = 8^4^1, 0b =
			// 8^2^1, which gives the low-to-high byte order stated above.
			TabDecT0[n] = myTemp;

			// TD1[x] = Si[x].[0b, 0e, 09, 0d];
			myTemp = (myTemp << 8) | ((myTemp >> 24) & 0xFF);
			TabDecT1[n] = myTemp;

			// TD2[x] = Si[x].[0d, 0b, 0e, 09];
			myTemp = (myTemp << 8) | ((myTemp >> 24) & 0xFF);
			TabDecT2[n] = myTemp;

			// TD3[x] = Si[x].[09, 0d, 0b, 0e];
			myTemp = (myTemp << 8) | ((myTemp >> 24) & 0xFF);
			TabDecT3[n] = myTemp;
		} while (n != 0);
		// Set only after all ten arrays are filled, so a later call never returns early while the
		// tables are half built.
		TabLoadedFlag = 1;
		return 0;
	}
}
