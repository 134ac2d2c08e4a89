package crypto.ssl;

public class WLnumMontCtx {

  public LinkNode pS;
  public LinkNode pT;
  public LinkNode pN;
  public LinkNode pm;

  int N;
  int L;
}
