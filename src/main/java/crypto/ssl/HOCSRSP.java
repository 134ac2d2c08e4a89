/*
 * Plain data holder that refers to one HOCSCID through pC; its three int arrays start null.
 */
package crypto.ssl;

public class HOCSRSP {
	public HOCSCID pC;
	public int St, RI, RR, Ry;
	public BlockChain SE;
	public int RT[], TU[], NU[];
}
