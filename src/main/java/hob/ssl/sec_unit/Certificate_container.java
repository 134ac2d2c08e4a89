package hob.ssl.sec_unit;

import hob.ssl.encode.Cert_container_format;
import hob.ssl.encode.Certificate_encoder;
import hob.ssl.encode.Encoder_process_exception;
import hob.ssl.encode.Encoding_type;
import crypto.ssl.CertificateData;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Packs together all needed informaion about a certificate. Based on an
 * internal certificate representation.
 * 
 * @see CertificateData
 * @see Certificate
 * @see PrivateKey
 * 
 */
public class Certificate_container {

	/**
	 * Stays null when no key processor claims the certificate's pending key; the constructor does
	 * not fail in that case.
	 */
	private PrivateKey dsc_key;
	private Certificate dsc_certificate;
	private CertificateData dsc_internal_cert;
	private String strc_alias;
	
	/**
	 * Creates a Certificate_Container view of the specified certificate.
	 * Generates all needed resources to represent the certificate and extracts
	 * contained data. The private key is pulled from the internal certificate
	 * data, and the certificate is converted via a DER encoding
	 * (CertificateData -> DER -> CertificateFactory).
	 * 
	 * @param ds_internal_cert			The certificate that should be monitored.
	 * @param dsc_key_processor			Prepared Private_key_processor instance.
	 * @throws Security_parse_exception	On problems with the internal certificate
	 * 									format or key conversion processes.
	 * @throws CertificateException		On problems during CertificateFactory
	 * 									procession.
	 * @throws IllegalArgumentException	When handed null arguments.
	 * @see Private_key_processor
	 */
	public Certificate_container(
			CertificateData ds_internal_cert, Private_key_processor dsc_key_processor) 
			throws Security_parse_exception, CertificateException
	{
		// Both arguments are checked before any work so that no half-built container is left
		// behind.
		if (ds_internal_cert == null || dsc_key_processor == null)
			throw new IllegalArgumentException(
					"Handed null inputs to Certificate_container constructor.");

		/* Extract the private key. */
		if (dsc_key_processor.m_can_extract(ds_internal_cert))
			this.dsc_key = dsc_key_processor.m_extract_key(ds_internal_cert);

		/* Make other needed references... */
		this.dsc_internal_cert = ds_internal_cert;
		// Needs dsc_internal_cert set first. An encoding or parsing failure here aborts the whole
		// construction with CertificateException.
		this.dsc_certificate = m_to_certificate(this.dsc_internal_cert);
		this.strc_alias = this.dsc_internal_cert.m_get_alias_name();
	}
	
	public Certificate m_get_certificate() {

		return this.dsc_certificate;
	}

	/** The certificate's private key, or null when it has none. */
	public PrivateKey m_get_private_key() {

		return this.dsc_key;
	}
	
	/**
	 * Equality rests only on the converted certificate. Key and alias are ignored, so two
	 * containers for the same certificate are equal even if only one holds a key.
	 */
	@Override
	public boolean equals(Object o_other) {

		if (o_other == null)
			return false;
		if (!(o_other instanceof Certificate_container))
			return false;
		
		/* Containers are equal when their certificates are equal. */
		if (((Certificate_container) o_other).m_get_certificate()
				.equals(this.dsc_certificate))
			return true;

		return false;
	}
	
	@Override
	public int hashCode() {

		// Derived from the certificate alone, matching equals; the fixed offset does not change
		// which containers collide.
		return this.dsc_certificate.hashCode() + 62491;
	}
	
	/**
	 * Creates a CertificateFactory certificate for the data in ds_cert.
	 * 
	 * @param ds_cert					The certificate to turn into a CertificateFactory
	 * 									certificate.
	 * @return							Originating Certificate in CertificateFactory format.
	 * @throws CertificateException		If conversion fails completely.
	 */
	private Certificate m_to_certificate(CertificateData ds_cert) throws CertificateException {
		
		Certificate_encoder dsc_encoder = 
				Certificate_encoder.m_get_instance(
						Cert_container_format.X509, Encoding_type.DER);
		byte[] abyt_encoded;
		try {
			abyt_encoded = dsc_encoder.m_encode_certificate(ds_cert);
		}
		catch (Encoder_process_exception dsc_ex) {
			// Encoder failures are rewrapped so callers only have to handle CertificateException.
			throw new CertificateException(
					"An exception was thrown while encoding the internal certificate.",
					dsc_ex);
		}
		
		// A new factory is fetched on every conversion.
		CertificateFactory dsc_factory = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream dsc_enc_stream = new ByteArrayInputStream(abyt_encoded);
		// Reads one certificate from the DER bytes; any bytes after it are not looked at.
		return dsc_factory.generateCertificate(dsc_enc_stream);
	}
}
