/*
 * Plain data holder: St and Ky each start as 16-byte arrays, and the three ints start at zero.
 */
package crypto.ssl;

public final class CRN {
	public byte[] St = new byte[16], Ky = new byte[16];
	public int Rs, Ck, Fl;
}
