package crypto.ssl;

public class TQ {
	public byte[] data;
	/**
	 * Entries chain through left; CS keeps first and last references for two such chains.
	 */
	public TQ left;
	public int count, depth;
	public byte flagE, flagF;
}
