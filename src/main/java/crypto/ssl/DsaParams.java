package crypto.ssl;

/**
 * Stores the parameters used in DSA signing/verification
 */
public final class DsaParams {
    public LinkNode p; /* modulus */
    public LinkNode q; /* holds order of subgroup */
    public LinkNode g; /* generator */
    /**
     * All five values are LinkNode numbers that start null.
     */
    public LinkNode y;
    public LinkNode x;
}
