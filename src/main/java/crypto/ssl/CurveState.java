package crypto.ssl;

public class CurveState {

  public LinkNode pS;
  public LinkNode pT;
  public LinkNode pN;
  public LinkNode pm;

  int bitsN;
  int bitsL;
}
