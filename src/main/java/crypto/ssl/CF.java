/*
 * Plain data holder with public fields and no methods; only the byte arrays CmL, CiL and ExA are
 * allocated up front, at 17, 102 and 16 bytes, and every other reference starts null.
 */
package crypto.ssl;

public class CF {
	public SRP_callbacks dsc_callbacks;
	public int sessionId;
	public int RnT;
	public int CaT;
	public int DQs;
	public int DPs;
	public int Fl;
	public short Cpf;
	public short CTo;
	public byte[] CmL = new byte[17];
	public byte[] CiL = new byte[102];
	public byte[] ExA = new byte[16];
	public short Ecf2;
	public byte Ecf;
	public HEXTCST pEC;
	public byte Pf;
	public Hssl_cert_callback dsc_callback;
	public CertChain pCTS;
	public byte[] SCnP;
	public int EL;
	public byte[] pED;
	public int OcL;
	public byte[] pOc;
	public int Mcc;
	public byte[] achc_tls_12_sig_algs;
	public int in_use_cpu_aes;
	public int IF;

	public BlockChain pRRA;
	public int E;
}
