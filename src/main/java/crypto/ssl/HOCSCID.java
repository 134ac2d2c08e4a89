package crypto.ssl;

public class HOCSCID {
	/**
	 * All four identifying values are BlockChain references that start null.
	 */
	public BlockChain hashAlg, issuerNameHash, issuerKeyHash, serial;
	public int attribute, revision;
}
