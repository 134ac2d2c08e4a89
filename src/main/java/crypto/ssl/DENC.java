/*
 * Public-field state holder with no methods; ddic1 is the only array allocated up front, at 256
 * shorts, and addic2 starts null. Fields with the _st_ infix sit beside matching fields without
 * it.
 */
package crypto.ssl;

public final class DENC {
	public byte bo_treefull, bo_compressed, ch_escape, uscodews_e, uscodews_d, bo_add_tree;
	public byte bo_ignore_nch, i_shift_c;
	public short isnextfree, ispostree, ilenstr, iscwthreshold, i_add_transparent, addic2[];
	public int i_shift_v, ai_st_start_index, ao_st_start;
	public byte bo_st_compressed, ch_st_escape_1, ch_st_escape_2, ch_st_escape_3, us_st_codews, i_st_shift_c;
	public int i_st_shift_v;
	public short[] ddic1 = new short[256];
}
