package crypto.ssl;

public class HOCSPPAR {
	public byte[] pR;
	public int length, S, O, Fl, R, T, A;
	public CertChain pT;
	public CertificateData pS;
	/**
	 * pL is an array of CertificateData; C is a separate int, not taken from the array.
	 */
	public CertificateData[] pL;
	public int C;
}
