/*
 * Plain data holder; NB and NA start as eight-int arrays, and everything else starts null or zero.
 */
package crypto.ssl;

public class HCERWTXT {
	public int[] NB = new int[8], NA = new int[8];
	public byte[] pID, pSD, pSN, pFP;
	public byte[][] pIA, pSA;
	public String astrc_subject_alt_names[];
	public int IC, SC, SF;
}
