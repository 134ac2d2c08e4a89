/*
 * Turns a key of up to 128 bytes and an effective bit length into 64 16-bit subkeys, then uses
 * them as a 64-bit block cipher. R2A expands the key through a 256-byte substitution table, which
 * it fills on its first call. R2B transforms one block over 16 keyed rounds. R2C chains R2B over
 * whole 8-byte blocks in CBC mode and writes the last chaining block back into the caller's IV
 * array, so later calls continue the stream.
 */
package hob.ssl;

public final class r2
{
	private static byte[]	substitutionTable = new byte[256];
	// Source characters of the substitution table.
	private static String	tableSource = "\331\170\371\304\031\335\265\355\050\351\375\171\112\240\330\235\306\176\067\203\053\166\123\216\142\114\144\210\104\213\373\242"
		+ "\027\232\131\365\207\263\117\023\141\105\155\215\011\201\175\062\275\217\100\353\206\267\173\013\360\225\041\042\134\153\116\202"
		+ "\124\326\145\223\316\140\262\034\163\126\300\024\247\214\361\334\022\165\312\037\073\276\344\321\102\075\324\060\243\074\266\046"
		+ "\157\277\016\332\106\151\007\127\047\362\035\233\274\224\103\003\370\021\307\366\220\357\076\347\006\303\325\057\310\146\036\327"
		+ "\010\350\352\336\200\122\356\367\204\252\162\254\065\115\152\052\226\032\322\161\132\025\111\164\113\237\320\136\004\030\244\354"
		+ "\302\340\101\156\017\121\313\314\044\221\257\120\241\364\160\071\231\174\072\205\043\270\264\172\374\002\066\133\045\125\227\061"
		+ "\055\135\372\230\343\212\222\256\005\337\051\020\147\154\272\311\323\000\346\317\341\236\250\054\143\026\001\077\130\342\211\251"
		+ "\015\070\064\033\253\063\377\260\273\110\014\137\271\261\315\056\305\363\333\107\345\245\234\167\012\246\040\150\376\177\301\255";
	private static int		initialized = 0;

	private static void initTable()
		{
		int i = 256;

		do
			{
			--i;
			substitutionTable[i] = (byte) tableSource.charAt(i);
			}
			while (i != 0);
		}

	public static void R2A(short[] subKeys, byte[] key, int keyLength, int subKeyLength)
		{
		int i, j, k, n, a;
		byte b;
		byte[] expanded = new byte[128];
		byte[] table = substitutionTable;

		if (initialized == 0)
			{
			initTable();
			initialized = 1;
			}

		// Keys over 128 bytes are cut to 128, and a bit length outside 1 to 1024 becomes 1024.
		if (keyLength > 128)
			keyLength = 128;

		if (subKeyLength <= 0 || subKeyLength > 1024)
			subKeyLength = 1024;

		if (keyLength == 0)
			{
			expanded[0] = 0;
			b = 0;
			}
		else
			{
			System.arraycopy(key, 0, expanded, 0, keyLength);
			// b seeds a chain in which each new byte at a is the table entry for expanded[n] + b,
			// so a 16-byte key fills bytes 16 to 127 from bytes 0 to 111.
			b = expanded[keyLength - 1];
			}

		// Start at end of key, continue until 128 bytes expanded with key.
		for (a = keyLength, n = 0; a < 128; a++, n++)
			{
			// Mash...
			b = table[(expanded[n] + b) & 0xff];
			expanded[a] = b;
			}

		if (subKeyLength != 0)
			{
			// Reduce the expanded key to the effective bit length.
			i = (subKeyLength + 7) / 8;
			// i counts the effective bytes and j masks the top one: for 40 bits, i is 5 and j is
			// 255; for 63 bits, i is 8 and j is 127.
			j = 255 >> ((-subKeyLength) & 7);
			k = a = (128 - i);
			expanded[k] = table[expanded[k] & j & 0xff];

			// Walks down from 128 - i, rebuilding each lower byte from the byte i places above and
			// the byte one place above, which was just rebuilt; at 1024 bits, k starts at 0 and
			// nothing runs.
			while (k != 0)
				{
				k--;
				expanded[k] = table[(expanded[k + i] ^ expanded[k + 1]) & 0xff];
				}
			}

		// Pairs bytes little-endian into 64 subkeys; Java evaluates the two n++ left to right, so
		// expanded[2a] is the low byte, and subKeys needs 64 entries.
		n = a = 0;

		do
			{
			subKeys[a++] = (short) (expanded[n++] & 0xff | (expanded[n++] & 0xff) << 8);
			}
			while (a < 64);
		}

	// Encrypts (flag == 1) or decrypts one 8-byte block held as two ints in block.
	public static void R2B(int[] block, short[] keys, int flag)
		{
		short st1, st2, st3, st4, t;
		int b1;
		// a counts the three round groups and l the rounds left in the current one; the groups run
		// 5, 6 and 5 rounds, giving 16 rounds of four subkeys that use all 64.
		int a = 3;
		int l = 5;

		st1 = (short) (block[0] & 0xffff);
		st2 = (short) (block[0] >> 16 & 0xffff);
		st3 = (short) (block[1] & 0xffff);
		st4 = (short) (block[1] >> 16 & 0xffff);

		if (flag == 1)
			{
			b1 = 0;
			while (true)
				{
				// st1 gains st2's bits where st4 is 0 and st3's bits where it is 1, plus the next
				// subkey, then rotates left by 1; the mask after >> drops the short's sign
				// extension.
				t = (short) (st1 + (st2 & ~st4) + (st3 & st4) + keys[b1++] & 0xffff);
				st1 = (short) (t << 1 | t >> 15 & 1);

				t = (short) (st2 + (st3 & ~st1) + (st4 & st1) + keys[b1++] & 0xffff);
				st2 = (short) (t << 2 | t >> 14 & 3);

				t = (short) (st3 + (st4 & ~st2) + (st1 & st2) + keys[b1++] & 0xffff);
				st3 = (short) (t << 3 | t >> 13 & 7);

				t = (short) (st4 + (st1 & ~st3) + (st2 & st3) + keys[b1++] & 0xffff);
				st4 = (short) (t << 5 | t >> 11 & 0x1f);

				// Mash after the 5th and the 11th mixing round.
				if (--l == 0)
					{
					if (--a == 0)
						break;

					l = 5;
					if (a == 2)
						l++;

					// Each word adds the subkey picked by the low six bits of the word updated
					// just before it.
					st1 += keys[st4 & 0x3f];
					st2 += keys[st1 & 0x3f];
					st3 += keys[st2 & 0x3f];
					st4 += keys[st3 & 0x3f];
					}
				}
			}
		else
			{
			b1 = 63;
			while (true)
				{
				// Undoes the rounds in reverse word order, rotating right by 5, 3, 2 and 1
				// (written as left shifts by 11, 13, 14 and 15) and then subtracting the same
				// term, whose three other words still hold their encryption-time values.
				st4 = (short) ((short) ((st4 << 11 | st4 >> 5 & 0x7ff) & 0xffff) - (st1 & ~st3) - (st2 & st3)
						- keys[b1--] & 0xffff);
				st3 = (short) ((short) ((st3 << 13 | st3 >> 3 & 0x1fff) & 0xffff) - (st4 & ~st2) - (st1 & st2)
						- keys[b1--] & 0xffff);
				st2 = (short) ((short) ((st2 << 14 | st2 >> 2 & 0x3fff) & 0xffff) - (st3 & ~st1) - (st4 & st1)
						- keys[b1--] & 0xffff);
				st1 = (short) ((short) ((st1 << 15 | st1 >> 1 & 0x7fff) & 0xffff) - (st2 & ~st4) - (st3 & st4)
						- keys[b1--] & 0xffff);

				if (--l == 0)
					{
					if (--a == 0)
						break;

					l = 5;
					if (a == 2)
						l++;

					// The reverse order keeps each index word at the value it had during
					// encryption; st1 goes last, after st4 is restored.
					st4 = (short) (st4 - keys[st3 & 0x3f] & 0xffff);
					st3 = (short) (st3 - keys[st2 & 0x3f] & 0xffff);
					st2 = (short) (st2 - keys[st1 & 0x3f] & 0xffff);
					st1 = (short) (st1 - keys[st4 & 0x3f] & 0xffff);
					}
				}
			}

		block[0] = st1 & 0xffff | (st2 & 0xffff) << 16;
		block[1] = st3 & 0xffff | (st4 & 0xffff) << 16;
		}

	// Encrypts (crypt == 1) or decrypts the whole 8-byte blocks of len bytes of dec into enc
	// in CBC mode using sbKeys; siv holds the chaining block for a continuous stream.
	public static void R2C(byte[] dec, int decOff, byte[] enc, int encOff, int len, short[] sbKeys, byte[] siv, int crypt)
		{
		byte[] iv = siv;
		int n = len;
		int dat0 = 0, dat1 = 0;
		int iv0 = 0, iv1 = 0, v0 = 0, v1 = 0;
		int xDecOff = decOff;
		int xEncOff = encOff;
		int[] val = new int[2];

		if (crypt == 1)
			{
			v0 = (iv[3] & 0xff) << 24 | (iv[2] & 0xff) << 16 | (iv[1] & 0xff) << 8 | iv[0] & 0xff;
			v1 = (iv[7] & 0xff) << 24 | (iv[6] & 0xff) << 16 | (iv[5] & 0xff) << 8 | iv[4] & 0xff;

			// One pass per whole 8-byte block: with len 20, n goes 12, 4, then -4, so two blocks
			// run and the last 4 bytes are left alone.
			for (n -= 8; n >= 0; n -= 8)
				{
				// All eight input bytes are read before any output is written, so enc may be dec
				// at the same offset.
				iv0 = dec[xDecOff++] & 0xff;
				iv0 |= (dec[xDecOff++] & 0xff) << 8;
				iv0 |= (dec[xDecOff++] & 0xff) << 16;
				iv0 |= (dec[xDecOff++] & 0xff) << 24;
				iv1 = (dec[xDecOff++] & 0xff);
				iv1 |= (dec[xDecOff++] & 0xff) << 8;
				iv1 |= (dec[xDecOff++] & 0xff) << 16;
				iv1 |= (dec[xDecOff++] & 0xff) << 24;

				// The plaintext is XORed with the previous ciphertext, or with the IV on the first
				// block, and the encrypted result becomes the next chaining value.
				dat0 = iv0 ^ v0;
				dat1 = iv1 ^ v1;
				val[0] = dat0;
				val[1] = dat1;

				R2B(val, sbKeys, 1);

				v0 = val[0];
				enc[xEncOff++] = (byte) (v0 & 0xff);
				enc[xEncOff++] = (byte) ((v0 >> 8) & 0xff);
				enc[xEncOff++] = (byte) ((v0 >> 16) & 0xff);
				enc[xEncOff++] = (byte) ((v0 >> 24) & 0xff);

				v1 = val[1];
				enc[xEncOff++] = (byte) (v1 & 0xff);
				enc[xEncOff++] = (byte) ((v1 >> 8) & 0xff);
				enc[xEncOff++] = (byte) ((v1 >> 16) & 0xff);
				enc[xEncOff++] = (byte) ((v1 >> 24) & 0xff);
				}

			iv[0] = (byte) (v0 & 0xff);
			iv[1] = (byte) ((v0 >> 8) & 0xff);
			iv[2] = (byte) ((v0 >> 16) & 0xff);
			iv[3] = (byte) ((v0 >> 24) & 0xff);
			iv[4] = (byte) (v1 & 0xff);
			iv[5] = (byte) ((v1 >> 8) & 0xff);
			iv[6] = (byte) ((v1 >> 16) & 0xff);
			iv[7] = (byte) ((v1 >> 24) & 0xff);
			}
		else
			{
			v0 = (iv[3] & 0xff) << 24 | (iv[2] & 0xff) << 16 | (iv[1] & 0xff) << 8 | iv[0] & 0xff;
			v1 = (iv[7] & 0xff) << 24 | (iv[6] & 0xff) << 16 | (iv[5] & 0xff) << 8 | iv[4] & 0xff;

			for (n -= 8; n >= 0; n -= 8)
				{
				// The ciphertext is kept in iv0 and iv1 so it can chain the next block after this
				// one is decrypted.
				iv0 = dec[xDecOff++] & 0xff;
				iv0 |= (dec[xDecOff++] & 0xff) << 8;
				iv0 |= (dec[xDecOff++] & 0xff) << 16;
				iv0 |= (dec[xDecOff++] & 0xff) << 24;
				val[0] = iv0;
				iv1 = (dec[xDecOff++] & 0xff);
				iv1 |= (dec[xDecOff++] & 0xff) << 8;
				iv1 |= (dec[xDecOff++] & 0xff) << 16;
				iv1 |= (dec[xDecOff++] & 0xff) << 24;
				val[1] = iv1;

				R2B(val, sbKeys, 0);

				dat0 = val[0] ^ v0;
				dat1 = val[1] ^ v1;

				enc[xEncOff++] = (byte) (dat0 & 0xff);
				enc[xEncOff++] = (byte) ((dat0 >> 8) & 0xff);
				enc[xEncOff++] = (byte) ((dat0 >> 16) & 0xff);
				enc[xEncOff++] = (byte) ((dat0 >> 24) & 0xff);
				enc[xEncOff++] = (byte) (dat1 & 0xff);
				enc[xEncOff++] = (byte) ((dat1 >> 8) & 0xff);
				enc[xEncOff++] = (byte) ((dat1 >> 16) & 0xff);
				enc[xEncOff++] = (byte) ((dat1 >> 24) & 0xff);

				v0 = iv0;
				v1 = iv1;
				}

			iv[0] = (byte) (v0 & 0xff);
			iv[1] = (byte) ((v0 >> 8) & 0xff);
			iv[2] = (byte) ((v0 >> 16) & 0xff);
			iv[3] = (byte) ((v0 >> 24) & 0xff);
			iv[4] = (byte) (v1 & 0xff);
			iv[5] = (byte) ((v1 >> 8) & 0xff);
			iv[6] = (byte) ((v1 >> 16) & 0xff);
			iv[7] = (byte) ((v1 >> 24) & 0xff);
			} // modify the IV array for future packets

		// Clear working values.
		iv0 = iv1 = dat0 = dat1 = v0 = v1 = 0;
		val[1] = 0;
		val[0] = 0;
		}
	}
