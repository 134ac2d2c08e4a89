package crypto.ssl;

// a list of byte array segments

public final class BlockChain {
  public ByteSegment[] p;
  public int c;
  public int f;

}
