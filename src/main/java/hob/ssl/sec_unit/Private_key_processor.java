package hob.ssl.sec_unit;

import crypto.ssl.CertificateData;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracts private keys from internal certificate data.
 * 
 * @see CertificateData
 * @see Key_processing_strategy
 */
public class Private_key_processor {

	private List<Key_processing_strategy> adsc_processors;
		
	/**
	 * Initializes needed RSA and DSA processing resources, otherwise
	 * does nothing.
	 * 
	 * @throws NoSuchAlgorithmException		If RSA OR DSA is not supported.
	 */
	public Private_key_processor() throws NoSuchAlgorithmException {

		this.adsc_processors = new ArrayList<Key_processing_strategy>();
		
		// List order matters: m_extract_key uses the first strategy that claims a certificate, and
		// RSA is asked before DSA.
		this.adsc_processors.add(new Rsa_key_processing());
		this.adsc_processors.add(new Dsa_key_processing());
	}

	/**
	 * Returns wether or not a private key can be extracted
	 * from ds_cert.
	 * 
	 * @param ds_cert		The certificate for which availability
	 * 						should be determined.
	 * @return		wether there's a chance to munge out a private
	 * 				key from ds_cert.
	 * @see #m_extract_key(CertificateData)
	 */
	public boolean m_can_extract(CertificateData ds_cert) {

		/* Has anything? */
		if (ds_cert == null)
			return false;
		
		/* Does it have a private key and will be defined by the processor
		 * set. */
		boolean b_has_key = false;
		// Every strategy is asked even after a match; the answer is true if any one claims the
		// key.
		for (Key_processing_strategy dsc_handler : this.adsc_processors)
			b_has_key |= dsc_handler.m_contains_key(ds_cert);
		
		return b_has_key;
	}

	/**
	 * Extract the private key stored in ds_cert.
	 * 
	 * @param ds_cert					The certificate to extract the private key
	 * 									from.
	 * @return							The private key stored in the certificate.
	 * @throws Security_parse_exception		When an error occurs during the munge
	 * 										operation.
	 * @throws IllegalArgumentException		When ds_cert is null or no processor
	 * 										handles its key type.
	 * @see #m_can_extract(CertificateData)
	 */
	public PrivateKey m_extract_key(CertificateData ds_cert) throws Security_parse_exception {

		// Callers are expected to check m_can_extract first; a certificate no strategy claims
		// throws IllegalArgumentException, not Security_parse_exception.
		if (ds_cert == null)
			throw new IllegalArgumentException(
					"Handed null to Private_key_processor.m_extract_key().");

		/* Have one that thinks it's for that kind of certificate? */
		for (Key_processing_strategy dsc_handler : this.adsc_processors)
			if (dsc_handler.m_contains_key(ds_cert))
				return dsc_handler.m_extract_key(ds_cert);
		
		/* No processor knows this certificate type. */
		throw new IllegalArgumentException(
				"Unkown certificate type handed to Private_key_processor.m_extract_key()");
	}
}
