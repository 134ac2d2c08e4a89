package hob.ssl.sec_unit;

import crypto.ssl.Asn1DnCodec;
import crypto.ssl.RsaKey;
import crypto.ssl.CertificateData;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

/**
 * Extracts private RSA keys if available and returns them as
 * PrivateKey instances.
 * 
 * @see Key_processing_strategy
 */
final class Rsa_key_processing extends Key_processing_strategy {

	private KeyFactory dsc_factory;

	public Rsa_key_processing() throws NoSuchAlgorithmException {
	
		this.dsc_factory = KeyFactory.getInstance("RSA");
	}
	
	/** @see Key_processing_strategy#m_contains_key(CertificateData) */
	@Override
	public boolean m_contains_key(CertificateData ds_cert) {

		/* key types are marked in the PolicyType codes. */
		if (ds_cert.pKy == null)
			return false;
		// Policy type 0 marks an RSA key; DSA uses 2.
		if (ds_cert.Ppt != 0)
			return false;
		
		return true;
	}

	/** @see Key_processing_strategy#m_extract_key(CertificateData) */
	@Override
	public PrivateKey m_extract_key(CertificateData ds_cert) throws Security_parse_exception {

		return this.m_extract_rsa_key(ds_cert);
	}
	
	/* Takes care of all things RSA for that exctraction method. */
	private PrivateKey m_extract_rsa_key(CertificateData ds_cert) throws Security_parse_exception {
		
		RsaKey ds_rsa = m_make_rsa_internal(ds_cert);
		KeySpec dsc_spec;
		// The CRT form is used only when all six extra parameters are present. Otherwise only
		// modulus and private exponent go into the key, and any partial CRT data is dropped.
		if (this.m_has_crt_parameters(ds_rsa))
			dsc_spec = this.m_make_crt_specs(ds_rsa);
		else
			dsc_spec = this.m_make_rsa_specs(ds_rsa);
		try {
			return this.dsc_factory.generatePrivate(dsc_spec);
		}
		catch (Exception ex_spec) {
			throw new Security_parse_exception(
					"Generating key from key specs caused an exception.", ex_spec);
		}
	}

	/**
	 * Extracts specifications needed to generate an RSA private key.
	 * 
	 * @param ds_rsa					Prepared RSA data.
	 * @return							RSAPrivateKeySpecs from ds_rsa.
	 * @throws Security_parse_exception	If ds_rsa data cannot be extracted and converted.
	 */
	private KeySpec m_make_rsa_specs(RsaKey ds_rsa) throws Security_parse_exception {
		
		/* Get all those beautiful numbers... */
		BigInteger big_dec = this.m_lnum32_to_biginteger(ds_rsa.privateExponent);
		BigInteger big_mod = this.m_lnum32_to_biginteger(ds_rsa.modulus);
		
		/* Specify... */
		return new RSAPrivateKeySpec(big_mod, big_dec);
	}

	/**
	 * Extracts specifications needed to generate an RSA private CRT key.
	 * 
	 * @param ds_rsa					Prepared RSA data.
	 * @return							RSAPrivateCrtKeySpec from ds_rsa.
	 * @throws Security_parse_exception	If ds_rsa data cannot be extracted and converted.
	 */
	private KeySpec m_make_crt_specs(RsaKey ds_rsa) throws Security_parse_exception {
		
		/* Get all those beautiful numbers... */
		BigInteger big_dec = this.m_lnum32_to_biginteger(ds_rsa.privateExponent);
		BigInteger big_mod = this.m_lnum32_to_biginteger(ds_rsa.modulus);
		// RSAPrivateCrtKeySpec takes modulus, public exponent, private exponent, p, q, the two
		// prime exponents, then the coefficient, in that order.
		BigInteger big_enc = this.m_lnum32_to_biginteger(ds_rsa.publicExponent);
		BigInteger big_one = this.m_lnum32_to_biginteger(ds_rsa.prime1);
		BigInteger big_two = this.m_lnum32_to_biginteger(ds_rsa.prime2);
		BigInteger big_crt_one = this.m_lnum32_to_biginteger(ds_rsa.exponent1);
		BigInteger big_crt_two = this.m_lnum32_to_biginteger(ds_rsa.exponent2);
		BigInteger big_inverse = this.m_lnum32_to_biginteger(ds_rsa.coefficient);
		
		/* Specify... */
		return new RSAPrivateCrtKeySpec(big_mod, big_enc, big_dec, big_one, big_two,
				big_crt_one, big_crt_two, big_inverse);
	}
	
	/**
	 * Determines wether ds_rsa contains all of the needed parameters for a CRT
	 * key.
	 * 
	 * @param ds_rsa			The RSA key to analyze.
	 * @return		wether the key is CRT or not.
	 */
	private boolean m_has_crt_parameters(RsaKey ds_rsa) {

		return
				this.m_is_positive(ds_rsa.publicExponent) &&
				this.m_is_positive(ds_rsa.prime1) &&
				this.m_is_positive(ds_rsa.prime2) &&
				this.m_is_positive(ds_rsa.exponent1) &&
				this.m_is_positive(ds_rsa.exponent2) &&
				this.m_is_positive(ds_rsa.coefficient);
	}
	
	/**
	 * Converts a dangling RSA key to internal format.
	 *
	 * @param ds_cert					Certificate with the dangling pendingKey element
	 * 									to convert.
	 * @return							that pendingKey converted.
	 * @throws Security_parse_exception	If the internal key is corrupted or the
	 * 									conversion failed.
	 */
	private RsaKey m_make_rsa_internal(CertificateData ds_cert) throws Security_parse_exception {
		
		RsaKey[] ads_rsa = new RsaKey[1];
		// The return value is the status, 0 meaning success; the parameters arrive in the single
		// array slot.
		int i_retval = Asn1DnCodec.loadRsaKey(ds_cert.pKy, ads_rsa);
		if (i_retval != 0)
			throw new Security_parse_exception("Method h1.H1Q (FromArrayDescToRSAPrivParams)" +
					" returned error code " + i_retval);
		RsaKey ds_rsa = ads_rsa[0];
		// Modulus and private exponent are the minimum for any RSA key spec, so both must have a
		// non-empty byte form.
		if (ds_rsa == null || !this.m_is_positive(ds_rsa.modulus) || !this.m_is_positive(ds_rsa.privateExponent))
			throw new Security_parse_exception("Private RSA key in " +
					"Private_key_processor.m_extract_key() inclomplete");
		
		return ds_rsa;
	}
}
