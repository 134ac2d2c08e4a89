/*
 * Plain data holder whose IdL array holds HOCSCID entries; it starts null, like pND.
 */
package crypto.ssl;

public class HOCSREQ {
	public BlockChain S, N, R, E, L;
	public int Ha, IdC, Sg;
	public HOCSCID[] IdL;
	public byte[] pND;
	public int NDL;
}
