package crypto.ssl;

public class HOCSPPAR {
	public byte[] pR;
	public int length, state, offset, Fl, resultCode, type, attribute;
	public CertChain pT;
	public CertificateData pS;
	/**
	 * pL is an array of CertificateData; count is a separate int, not taken from the array.
	 */
	public CertificateData[] pL;
	public int count;
}
