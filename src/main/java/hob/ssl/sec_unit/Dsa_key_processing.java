package hob.ssl.sec_unit;

import crypto.ssl.DsaParams;
import crypto.ssl.Asn1DnCodec;
import crypto.ssl.CertificateData;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Extracts private DSA keys if available and returns them as
 * PrivateKey instances.
 * 
 * @see Key_processing_strategy
 */
final class Dsa_key_processing extends Key_processing_strategy {

	private KeyFactory dsc_factory;

	public Dsa_key_processing() throws NoSuchAlgorithmException {
	
		this.dsc_factory = KeyFactory.getInstance("DSA");
	}
	
	/** @see Key_processing_strategy#m_contains_key(CertificateData) */
	@Override
	public boolean m_contains_key(CertificateData ds_cert) {

		// Without pending key bytes there is nothing to decode, whatever the policy type.
		if (ds_cert.pKy == null)
			return false;
		// Policy type 2 marks a DSA key; RSA uses 0, so at most one strategy claims a certificate.
		if (ds_cert.Ppt != 2)
			return false;
		
		return true;
	}

	/** @see Key_processing_strategy#m_extract_key(CertificateData) */
	@Override
	public PrivateKey m_extract_key(CertificateData ds_cert) throws Security_parse_exception {
		
		return this.m_extract_dsa_key(ds_cert);
	}

	/* Extract a DSA private key. */
	private PrivateKey m_extract_dsa_key(CertificateData ds_cert) throws Security_parse_exception {
		
		DsaParams ds_dsa = this.m_make_dsa_internal(ds_cert);
		KeySpec dsc_spec = this.m_make_dsa_key_specs(ds_dsa);
		try {
			// Key spec rejections come back as Security_parse_exception, so callers see one
			// failure type for bad key data.
			return this.dsc_factory.generatePrivate(dsc_spec);
		}
		catch (InvalidKeySpecException ex_spec) {
			throw new Security_parse_exception(
					"Generating key from key specs caused an exception.", ex_spec);
		}
	}

	/**
	 * Extracts specifications needed to generate a DSA private key.
	 * 
	 * @param ds_dsa					Prepared DSA data.
	 * @return							DSAPrivateKeySpecs from ds_dsa.
	 * @throws Security_parse_exception	If ds_dsa data cannot be extracted and converted.
	 */
	private KeySpec m_make_dsa_key_specs(DsaParams ds_dsa) throws Security_parse_exception {
		
		/* Get all those beautiful numbers... */
		BigInteger big_p = this.m_lnum32_to_biginteger(ds_dsa.p);
		// DSAPrivateKeySpec takes them in the order x, p, q, g.
		BigInteger big_q = this.m_lnum32_to_biginteger(ds_dsa.q);
		BigInteger big_g = this.m_lnum32_to_biginteger(ds_dsa.g);
		BigInteger big_x = this.m_lnum32_to_biginteger(ds_dsa.x);
		
		/* Specify... */
		return new DSAPrivateKeySpec(big_x, big_p, big_q, big_g);
	}
	
	/**
	 * Converts a dangling DSA key to internal format.
	 * 
	 * @param ds_cert					Certificate with the dangling pendingKey element
	 * 									to convert.
	 * @return							that pendingKey converted.
	 * @throws Security_parse_exception	If the internal key is corrupted or the
	 * 									conversion failed.
	 */
	private DsaParams m_make_dsa_internal(CertificateData ds_cert) throws Security_parse_exception {
		
		DsaParams[] ads_dsa = new DsaParams[1];
		// The codec reports through its return value, 0 meaning success, and delivers the
		// parameters in the single array slot.
		int i_retval = Asn1DnCodec.loadDsaKey(ds_cert.pKy, ads_dsa);
		if (i_retval != 0)
			throw new Security_parse_exception("Method h1.H1R (FromArrayDescToDSAPrivParams)" +
					" returned error code " + i_retval);
		DsaParams ds_dsa = ads_dsa[0];
		// A zero return alone is not enough. The slot must be filled and p, q, g and x must each
		// have a non-empty byte form before the numbers are converted.
		if (ds_dsa == null || !this.m_is_positive(ds_dsa.p) || !this.m_is_positive(ds_dsa.q) ||
				!this.m_is_positive(ds_dsa.g) || !this.m_is_positive(ds_dsa.x))
			throw new Security_parse_exception("DSA structure does not contain all needed data.");
		
		return ds_dsa;
	}
}
