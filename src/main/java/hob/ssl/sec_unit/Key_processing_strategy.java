package hob.ssl.sec_unit;

import crypto.ssl.BigNum;
import crypto.ssl.lnum32;
import crypto.ssl.CertificateData;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * Provides common interface for specialized key extractors. Is on a per key
 * type basis.
 * 
 * @see Private_key_processor
 * @see Rsa_key_processing
 * @see Dsa_key_processing
 */
abstract class Key_processing_strategy {

	abstract public boolean m_contains_key(CertificateData ds_cert);
	
	abstract public PrivateKey m_extract_key(CertificateData ds_cert)
			throws Security_parse_exception;

	/**
	 * Converts a LnumX instance to BigInteger.
	 * 
	 * @param dsc_number				The ll number to convert.
	 * @return							Magnitude of dsc_number.
	 * @throws Security_parse_exception	If the ll library cannot handle the conversion.
	 */
	protected BigInteger m_lnum32_to_biginteger(BigNum dsc_number) throws Security_parse_exception {
		
		// The buffer is sized to the exact byte length, so the fixed-width write fills it
		// completely with no padding.
		int inc_bytes_needed = lnum32.byteLength(dsc_number);
		byte[] abyt_buffer = new byte[inc_bytes_needed];
		int[] ainc_return_loc = { abyt_buffer.length };
		int i_retval = lnum32.numToBytesFixed(abyt_buffer, 0, 
				ainc_return_loc, dsc_number, inc_bytes_needed);
		if (i_retval != 0)
			throw new Security_parse_exception(
					"Method lnum32.L1a1 (WLnum_wlnum2binFill) returned error code " + i_retval);
		
		// Signum 1 reads the bytes as an unsigned magnitude. For example, bytes 80 01 give 32769,
		// not a negative number.
		return new BigInteger(1, abyt_buffer);
	}
	
	/**
	 * Returns wether dsc_number is a positive number that is
	 * actually usable for something.
	 * 
	 * @param dsc_number		The ll number to identify.
	 * @return					wether dsc_number > 0...
	 */
	protected boolean m_is_positive(BigNum dsc_number) {

		// Tests only for a non-empty byte form; no sign is examined.
		return lnum32.byteLength(dsc_number) > 0;
	}
}
