/*
 * Plain data holder: four BlockChain references and two ints, all initially null or zero.
 */
package crypto.ssl;

public class HOCSCID {
	public BlockChain H, N, K, S;
	public int A, R;
}
