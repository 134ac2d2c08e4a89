package crypto.ssl;

/**
 * structure describes a Diffie Hellman group.
 */


public class DhGroup {
	public BigNum prime; /* prime defining the multiplicative group */
	public BigNum subgroup; /* prime dividing p-1 (NULL if unknown) */
	public BigNum generator; /* group generator */
	public BigNum generatorBase;
	public BigNum publicValue;
	public BigNum seed;
	public BigNum privateValue;
	public int bitLength;
	public int counter;

	/**
	 * Valid needs prime and generator set, with generator neither 0 nor 1 and below prime. If a
	 * subgroup is set, generator^subgroup mod prime must also equal 1.
	 */
	public boolean m_group_is_valid(){
		boolean ok;

		if( !( null != this.prime && null != this.generator ) ) return false;

		// isZero and isOne signal a match with a nonzero value, so 0 here means the test did not
		// match.
		ok = ( 0 == lnum32.isZero( this.generator ) );
		ok &= ( 0 == lnum32.isOne( this.generator ) );

		ok &= ( -1 == lnum32.compareNum( this.generator, this.prime ) );

		if( null != this.subgroup )
		{
			// the generator raised to the subgroup order must be one
			BigNum power = lnum32.allocNum(1);

			// A nonzero status from expMod rejects the group outright.
			if( 0 != lnum32.expMod( power, this.generator, this.subgroup, this.prime, null, null, null) )
				return false;

			ok &= ( 0 != lnum32.isOne( power ) );
		}

		return ok;
	}

}
