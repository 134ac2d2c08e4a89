package hob.ssl.sec_unit;

/**
 * Set of possible reasons why a certificate may not be accepted.
 */
public enum Certificate_policy {

	/** Certificates remotely or locally revoked. */
	CERTIFICATE_REVOKED,
	/** Only valid for the future. */
	VALIDITY_FORTHCOMING,
	/** No longer valid, time passed the not-after date. */
	END_CERT_EXPIRED,
	/** Intermediate certificate expired. */
	INTERMEDIATE_EXPIRED,
	/** Root certificate expired. */
	ROOT_EXPIRED,
	/** Could not get hold of a revocation status update. */
	OCSP_UNAVAILABLE,
	/** No trusted root in certificate chain. */
	NO_TRUSTED_ROOT,
	/**
	 * Policy_map reads this action from the top two bits, 14 and 15, of the flags. The enum order
	 * here is not the bit order.
	 */
	WTS_CERTIFICATE,
	/** Certificate name does not match the hostname or alt names. */
	END_CERT_NAME_MISMATCH
}
