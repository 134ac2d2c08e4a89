package hob.ssl.encode;

import crypto.ssl.CertificateData;

/**
 * Encodes certificates to a given file format eg. PKCS12.
 */
public abstract class Certificate_encoder {

    /**
     * Builds the DER encoder for the container and wraps it in Base64_encoder only for BASE64. A
     * null container type throws NullPointerException from the switch.
     */
    public static Certificate_encoder m_get_instance(
                                        Cert_container_format iec_cert_container_type,
                                        Encoding_type iec_encoding_type) {
        Certificate_encoder dsc_encoder = null;

        switch ( iec_cert_container_type ) {
            case X509:
                dsc_encoder = new Der_x509_encoder();
                break;
            case PKCS7:
                dsc_encoder = new Der_pkcs7_encoder();
                break;
            case PKCS12:
                dsc_encoder = new Der_pkcs12_encoder();
                break;
            default:
                throw new Unsuported_encoding_exception();
        }
        if ( iec_encoding_type == Encoding_type.BASE64 ) {
            dsc_encoder = new Base64_encoder(dsc_encoder, iec_cert_container_type);
        }
        return dsc_encoder;
    }

    /**
     * Encodes the given certificate to an binary array.
     * @param dsc_certificate certificate to encode
     * @return binary array of certificates data
     * @throws IllegalArgumentException if the certificate is null
     * @throws hob.ssl.encode.Encoder_process_exception if certificate
     *         encoding fails
     */
    public final byte[] m_encode_certificate( CertificateData dsc_certificate )
                                                throws Encoder_process_exception {
        if ( dsc_certificate == null )
            throw new IllegalArgumentException(
                    "Handed null to Certificate_encoder.m_encode_certificate.");
        // Through this entry point, subclasses always receive a non-null array of length one.
        return this.m_encode_impl(new CertificateData[] {dsc_certificate});
    }

    /**
     * Encodes a list of certificates into a byte array retaining order.
     * @param adsc_certificates array of certificate containers to encode
     * @return byte array of encoded certificates
     * @throws hob.ssl.encode.Encoder_process_exception if certificate
     *         encoding fails
     */
    protected abstract byte[] m_encode_impl(CertificateData[] adsc_certificates)  
                                             throws Encoder_process_exception;

    /**
     * Truncates the given array to a certain size
     * @param abyc_dec_data data to truncate
     * @param inc_length new array length
     * @return truncated array
     */
    protected final byte[] m_trim_array(byte[] abyc_dec_data, int inc_length) {
        // A buffer that already has the exact length is returned as it is, not copied.
        if ( abyc_dec_data.length == inc_length ) return abyc_dec_data;
        // An inc_length larger than the buffer makes arraycopy throw IndexOutOfBoundsException.
        byte[] abyc_out = new byte[inc_length];
        System.arraycopy(abyc_dec_data, 0, abyc_out, 0, inc_length);
        return abyc_out;
    }
}
