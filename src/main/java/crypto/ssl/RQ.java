/*
 * Node of a singly linked chain through next; CS holds this chain's head and tail as rxFirst and
 * rxLast.
 */
package crypto.ssl;

public class RQ {
	public byte[] data;
	public RQ next;
	public int offset, length;
}
