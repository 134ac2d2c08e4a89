/*
 * Holds source and destination buffers with their start and end indices, plus DENC and DDEC
 * references.
 */
package crypto.ssl;

public class DCDR {
	public byte[] SrcBuf, DstBuf;
	public byte bo_sr_flush;
	public int SrcStartIndex, SrcEndIndex, DstStartIndex, DstEndIndex;
	public int ifunc, ul_param_1, ul_param_2, ireturn;
	public DENC penc;
	public DDEC pdec;
}
