/*
 * Keeps a byte-wise stream cipher state in one 258-byte array. R4A builds a 256-entry permutation
 * from a key, and R4B keeps permuting it to produce keystream bytes that are XORed over the input.
 * R4A must run first, and R4B saves its indices back into the array so consecutive calls continue
 * one stream.
 */
package hob.ssl;

// state[0] and state[1] hold the two running indices, state[2..257] the permutation.

public final class r4
	{
	public static void R4A(byte[] state, byte[] key, int keyOffset, int keyLength)
		{ // Initialize the permutation table with given length key and starting key offset
		// j cycles over the key bytes from keyOffset and wraps at keyOffset + keyLength, so a
		// short key repeats over the 256 steps.
		int i, j = keyOffset, k = keyOffset + keyLength, l = 0;

		for (i = 0; i < 256; i++)
			state[i + 2] = (byte) (i & 0xff);

		state[0] = 0;
		state[1] = 0;

		// Unrolled four times: each step adds the key byte and entry i to l modulo 256, then swaps
		// entries i and l.
		for (i = 0; i < 256; i += 4)
			{ // Basic psuedorandom key scrambler
			byte x = state[i + 0 + 2];
			l = (((key[j] & 0xff) + (x & 0xff) + (l)) & 0xff);
			if (++j == k)
				j = keyOffset;
			state[i + 0 + 2] = state[l + 2];
			state[l + 2] = x;
			x = state[i + 1 + 2];
			l = (((key[j] & 0xff) + (x & 0xff) + (l)) & 0xff);
			if (++j == k)
				j = keyOffset;
			state[i + 1 + 2] = state[l + 2];
			state[l + 2] = x;
			x = state[i + 2 + 2];
			l = (((key[j] & 0xff) + (x & 0xff) + (l)) & 0xff);
			if (++j == k)
				j = keyOffset;
			state[i + 2 + 2] = state[l + 2];
			state[l + 2] = x;
			x = state[i + 3 + 2];
			l = (((key[j] & 0xff) + (x & 0xff) + (l)) & 0xff);
			if (++j == k)
				j = keyOffset;
			state[i + 3 + 2] = state[l + 2];
			state[l + 2] = x;
			}
		}

	public static void R4B(byte[] source, int sourceOffset, int length, byte[] dcc,
			int dccOffset, byte[] state)
		{
		int i = 0, j = 0, l, m = sourceOffset, n = dccOffset, len = length;

		// A zero length returns before touching state.
		if (len == 0)
			return;

		i = (state[0] & 0xff);
		j = (state[1] & 0xff);

		// Basic blend - XOR output system.
		do
			{
			// Each step advances i, adds entry i to j, swaps the two entries, and XORs the source
			// byte with the entry at their sum modulo 256; l still holds the value now at j.
			i = ((i + 1) & 0xff);
			l = state[i + 2] & 0xff;
			j = ((j + l) & 0xff);
			state[i + 2] = state[j + 2];
			state[j + 2] = (byte) (l & 0xff);
			dcc[n++] = (byte) (state[(l + state[i + 2] & 0xff) + 2] ^ source[m++]);
			// The step repeats seven times and checks len after each, so a length of 10 writes 7
			// bytes on the first pass and stops after 3 on the second.
			if (--len == 0)
				break;
			i = ((i + 1) & 0xff);
			l = state[i + 2] & 0xff;
			j = ((j + l) & 0xff);
			state[i + 2] = state[j + 2];
			state[j + 2] = (byte) (l & 0xff);
			dcc[n++] = (byte) (state[(l + state[i + 2] & 0xff) + 2] ^ source[m++]);
			if (--len == 0)
				break;
			i = ((i + 1) & 0xff);
			l = state[i + 2] & 0xff;
			j = ((j + l) & 0xff);
			state[i + 2] = state[j + 2];
			state[j + 2] = (byte) (l & 0xff);
			dcc[n++] = (byte) (state[(l + state[i + 2] & 0xff) + 2] ^ source[m++]);
			if (--len == 0)
				break;
			i = ((i + 1) & 0xff);
			l = state[i + 2] & 0xff;
			j = ((j + l) & 0xff);
			state[i + 2] = state[j + 2];
			state[j + 2] = (byte) (l & 0xff);
			dcc[n++] = (byte) (state[(l + state[i + 2] & 0xff) + 2] ^ source[m++]);
			if (--len == 0)
				break;
			i = ((i + 1) & 0xff);
			l = state[i + 2] & 0xff;
			j = ((j + l) & 0xff);
			state[i + 2] = state[j + 2];
			state[j + 2] = (byte) (l & 0xff);
			dcc[n++] = (byte) (state[(l + state[i + 2] & 0xff) + 2] ^ source[m++]);
			if (--len == 0)
				break;
			i = ((i + 1) & 0xff);
			l = state[i + 2] & 0xff;
			j = ((j + l) & 0xff);
			state[i + 2] = state[j + 2];
			state[j + 2] = (byte) (l & 0xff);
			dcc[n++] = (byte) (state[(l + state[i + 2] & 0xff) + 2] ^ source[m++]);
			if (--len == 0)
				break;
			i = ((i + 1) & 0xff);
			l = state[i + 2] & 0xff;
			j = ((j + l) & 0xff);
			state[i + 2] = state[j + 2];
			state[j + 2] = (byte) (l & 0xff);
			dcc[n++] = (byte) (state[(l + state[i + 2] & 0xff) + 2] ^ source[m++]);
			} while (--len != 0);

		state[0] = (byte) (i & 0xff);
		state[1] = (byte) (j & 0xff);
		}
	}
