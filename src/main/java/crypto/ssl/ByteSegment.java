package crypto.ssl;

/**
    A segment of a byte array: buffer, offset and length.
*/

public final class ByteSegment {
  /** the data byte[] container */
  public byte[] b;
  /** the offset index of the data in the container */
  public int o;
  /** the data length in the container */
  public int l;

}
