/*
 * Plain data holder with public fields only; its arrays RL, A and CL start null, and NL is a
 * separate int.
 */
package crypto.ssl;

public class HOCRESP {
	public byte[] H, ND;
	public int Re, Rs, V, RC, RI, Si, SV, SiR, Sia, Cn, Al;
	public BlockChain SA, RN, pS, Ex, TB;
	public NameSequence N;

	public HOCSRSP[] RL;
	
	public int[] A;
	public CertificateData[] CL;
	public int NL;
}
