package crypto.ssl;

public class TQ {
	public byte[] data;
	/**
	 * Entries chain through next; CS keeps first and last references for two such chains.
	 */
	public TQ next;
	public int count, depth;
	public byte flagE, flagF;
}
