package hob.ssl.sec_unit;

import java.util.EnumMap;

/**
 * Represents a collection of Policy_action definitions read from
 * a set of policy flags, two bits per Certificate_policy.
 * 
 * @see Certificate_policy
 */
final class Policy_map extends EnumMap<Certificate_policy, Policy_action> {

	/**
	 * Processes the flags value according to the policy flag structure.
	 * 
	 * @param us_flags						The policy flags.
	 * @throws Security_parse_exception		If a reserved flag value is hit in
	 * 										us_flags.
	 */
	public Policy_map(short us_flags) throws Security_parse_exception {

		// EnumMap needs the key class before any put.
		super(Certificate_policy.class);
		
		/* Each policy occupies two bits of the flags. */
		super.put(Certificate_policy.CERTIFICATE_REVOKED, Policy_map.m_read_action(us_flags, 0));
		// Policy n sits at bit 2n. For example, flags 0x0006 give ACCEPT (2) for
		// CERTIFICATE_REVOKED and PROMPT (1) for VALIDITY_FORTHCOMING.
		super.put(Certificate_policy.VALIDITY_FORTHCOMING, Policy_map.m_read_action(us_flags, 2));
		super.put(Certificate_policy.END_CERT_EXPIRED, Policy_map.m_read_action(us_flags, 4));
		super.put(Certificate_policy.INTERMEDIATE_EXPIRED, Policy_map.m_read_action(us_flags, 6));
		super.put(Certificate_policy.ROOT_EXPIRED, Policy_map.m_read_action(us_flags, 8));
		super.put(Certificate_policy.NO_TRUSTED_ROOT, Policy_map.m_read_action(us_flags, 10));
		super.put(Certificate_policy.OCSP_UNAVAILABLE, Policy_map.m_read_action(us_flags, 12));
		super.put(Certificate_policy.WTS_CERTIFICATE, Policy_map.m_read_action(us_flags, 14));
	}
	
	/**
	 * Reads the flag value as a two-bit policy action value.
	 * 
	 * @param us_flags						Complete array of policy flag values.
	 * @param i_read_pos					Entry to read.
	 * @return								Policy action designated by the two
	 * 										bits starting at i_read_pos.
	 * @throws Security_parse_exception		If a reserved flag value is hit in
	 * 										us_flags.
	 */
	private static final Policy_action m_read_action(short us_flags, int i_read_pos)
			throws Security_parse_exception {
		
		// The mask keeps the sign extension of a negative short out. For example, 0x8000 >> 14 & 3
		// is still 2, giving ACCEPT for WTS_CERTIFICATE.
		int i_action = (us_flags >> i_read_pos) & 0x0003;
		switch (i_action) {
		
			// The numeric order is inverted against the enum order: 2 accepts, 0 rejects, so
			// all-zero flags reject everything.
			case 2: { return Policy_action.ACCEPT; }
			case 1: { return Policy_action.PROMPT; }
			case 0: { return Policy_action.REJECT; }
		}
		
		/* Value 3 is reserved. */
		throw new Security_parse_exception("Certificate policy flags use a reserved value.");
	}
}
