/*
 * Public-field state holder with no methods; only ddic1 is preallocated, as 256 shorts, while
 * awork1 and addic2 start null.
 */
package crypto.ssl;

public final class DDEC {
	public int i_shift_v;
	public byte i_shift_c, awork1[];
	public byte bo_treefull, ch_escape, uscodews_d, uscodews_e;
	public short[] ddic1 = new short[256];
	public short addic2[];
	public short isnextfree, ispostree, ilenstr, ilenssave, iswork1, iscwthreshold;
	public byte savedInpByte;
	public int aindex1;
	public byte icont;
}
