package hob.ssl.sec_unit;

import crypto.ssl.CertChain;
import crypto.ssl.CertificateData;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects and processes the certificates in a CertChain according to
 * their intended use.
 * 
 * @see CertChain
 */
public class Certificate_store {

	private List<Certificate_container> dsc_roots;
	private List<Certificate_container> dsc_issuers;
	private List<Certificate_container> dsc_end_certs;
	
	/** Makes all internal structures available but empty. */
	public Certificate_store() {

		/* Empty, immutable list returns. */
		List<Certificate_container> adsc_temp = new ArrayList<Certificate_container>();
		// All three views share one empty backing list; this is harmless because none of them can
		// be modified.
		this.dsc_roots = Collections.unmodifiableList(adsc_temp);
		this.dsc_issuers = Collections.unmodifiableList(adsc_temp);
		this.dsc_end_certs = Collections.unmodifiableList(adsc_temp);
	}

	/**
	 * Processes all certificates in cert_source and locates them in
	 * the right intended use lists {@link #m_get_roots()},
	 * {@link #m_get_issuers()} and {@link #m_get_end_certs()}.
	 * 
	 * @param cert_source				A proper collection of all certificates
	 * 									to process.
	 * @throws NoSuchAlgorithmException		If this processing environment does
	 * 										not support RSA or DSA.
	 * @throws CertificateException			If a certificate was handed in
	 * 										that could not be processed.
	 * @throws Security_parse_exception		If internal private key data cannot
	 * 										be translated properly.
	 * @throws IllegalArgumentException		When handed a null input.
	 * @see Certificate_container
	 */
	public Certificate_store(CertChain cert_source) throws NoSuchAlgorithmException, CertificateException, Security_parse_exception {

		if (cert_source == null)
			throw new IllegalArgumentException("Handed null to Certificate_store constructor.");
		
		// One processor serves every certificate in the chain. Building it throws
		// NoSuchAlgorithmException if RSA or DSA key factories are missing.
		Private_key_processor dsc_key_processor = new Private_key_processor();
		List<Certificate_container> adsc_temp;
		
		/* Fill the roots. */
		adsc_temp = this.m_make_cert_list(cert_source, 
				cert_source.pRi, dsc_key_processor);
		// Roots must be built first because the issuer list below reuses these containers.
		this.dsc_roots = Collections.unmodifiableList(adsc_temp);
		
		/* The issuers also need to accommodate the root certificates. */
		adsc_temp = this.m_make_cert_list(cert_source, 
				cert_source.pSi, dsc_key_processor);
		// Issuers list the signing certificates first and the roots after them; the same root
		// containers appear in both lists.
		adsc_temp.addAll(this.dsc_roots);
		this.dsc_issuers = Collections.unmodifiableList(adsc_temp);
		
		/* End point certificates are for key-based authentication. */
		adsc_temp = this.m_make_cert_list(cert_source, 
				cert_source.pRSi, dsc_key_processor);
		// End certificates are appended in RSA, DSA, dhD, dhR index order. An index listed in
		// several arrays yields separate but equal containers.
		adsc_temp.addAll(this.m_make_cert_list(cert_source, 
				cert_source.pDSi, dsc_key_processor));
		adsc_temp.addAll(this.m_make_cert_list(cert_source, 
				cert_source.pDHDi, dsc_key_processor));
		adsc_temp.addAll(this.m_make_cert_list(cert_source, 
				cert_source.pDHRi, dsc_key_processor));
		this.dsc_end_certs = Collections.unmodifiableList(adsc_temp);
	}
	
	public List<Certificate_container> m_get_issuers() {

		return this.dsc_issuers;
	}

	public List<Certificate_container> m_get_end_certs() {
		
		return this.dsc_end_certs;
	}
	
	public List<Certificate_container> m_get_roots() {
		
		return this.dsc_roots;
	}

	/**
	 * Makes a list of all certificates identified in the source indices
	 * as they are all pointers of the same intent.
	 * 
	 * @param cert_source				Source of all certificate data to process.
	 * @param indices					Role indices to parse contained data according to.
	 * @param dsc_key_processor			Prepared Private_key_processor instance.
	 * @return							All needed and properly formatted certificate
	 * 									resources organized as a List.
	 * @throws Security_parse_exception	When private key data cannot be properly
	 * 									re-encoded by available crypto resources.
	 * @throws CertificateException		If any of the nested m_to_certificate calls
	 * 									throw an exception.
	 */
	private List<Certificate_container> m_make_cert_list(CertChain cert_source, 
			int[] indices, Private_key_processor dsc_key_processor) 
					throws Security_parse_exception, CertificateException {
		
		/* Take all values from the indices and create Certificate_container instances... */
		List<Certificate_container> adsc_temp = new ArrayList<Certificate_container>();
		// A null index array gives an empty list, not an error.
		if (indices != null) {
			
			for (int i_entry : indices) {
				
				CertificateData ds_entry = cert_source.m_get_certificate(i_entry);
				// Any failing certificate aborts the whole list, and with it the store; nothing
				// partial is kept.
				adsc_temp.add(new Certificate_container(ds_entry, dsc_key_processor));
			}
		}
			
		return adsc_temp;
	}
}
