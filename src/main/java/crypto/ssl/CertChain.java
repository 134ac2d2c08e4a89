package crypto.ssl;

/**
 * struct to keep tracking of cert chain
 */
public class CertChain {
	public CertificateData[] pCl;
	public int[] pCn;
	public int[] pRi;
	public int[] pRRSi;
	public int[] pRDSi;
	public int[] pSi;
	public int[] pRSi;
	public int[] pDSi;
	public int[] pDHRi;
	public int[] pDHDi;
	public int lc;
	public int cn;
	public int dp;

	public CertificateData m_get_certificate(int i) {
		int aux;
		if (i < 0)
			throw new ArrayIndexOutOfBoundsException(
					"Handed a negative index to ct.m_get_certificate()");

		// the entries of pCn from offset 3 on index into pCl
		aux = pCn[i + 3];

		return pCl[aux];
	}

	public int rc;
	public int rrc;
	public int rdc;
	public int sc;
	public int rsc;
	public int dsc;
	public int dhrc;
	public int dhdc;
}
