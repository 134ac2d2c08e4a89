package crypto.ssl;

public class HOCRESP {
	public byte[] hashData, ND;
	public int Re, Rs, version, RC, RI, Si, SV, SiR, Sia, Cn, Al;
	public BlockChain SA, RN, pS, Ex, TB;
	public NameSequence responderName;

	/**
	 * Each HOCSRSP entry refers to one HOCSCID through its pC field.
	 */
	public HOCSRSP[] RL;
	
	public int[] attributes;
	public CertificateData[] CL;
	public int NL;
}
