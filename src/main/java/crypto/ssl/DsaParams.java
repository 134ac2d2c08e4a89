package crypto.ssl;

/**
 * Stores the parameters used in DSA signing/verification
 */
public final class DsaParams {
    public BigNum p; /* modulus */
    public BigNum q; /* holds order of subgroup */
    public BigNum g; /* generator */
    /**
     * All five values are BigNum numbers that start null.
     */
    public BigNum y;
    public BigNum x;
}
