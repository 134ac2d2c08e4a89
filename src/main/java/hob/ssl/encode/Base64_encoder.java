package hob.ssl.encode;

import crypto.ssl.CertificateData;
import hob.ssl.util.pemb64;

/**
 * Certificate_encoder decorator encoding certificates into Base64, encapsulated
 * by the respective encapsulation boundaries.
 */
class Base64_encoder extends Certificate_encoder {

    // --- Private variables -------------------------------------------------
    /** Decorated Certificate_encoder */
    private Certificate_encoder dsc_encoder;
    /** internal ID of certificate boundary */
    private int inc_boundary_id;
    /** encoded certificate type */
    private String strc_container_type;
    
    // --- Constructor -------------------------------------------------------
    /**
     * Creates a base64 certificate encoder by decorating the given
     * Certificate_encoder.
     * @param dsc_encoder   Certificate_encoder to be decorated
     * @param iec_container How the certificate should be composed
     */
    public Base64_encoder(
                    Certificate_encoder dsc_encoder,
                    Cert_container_format iec_container) {
        // The boundary ID and the type name depend only on the container format. X509 and PKCS12
        // share boundary ID 1.
        switch ( iec_container ) {
            case X509:
                inc_boundary_id = 1;
                strc_container_type = "X509";
                break;
            case PKCS7:
                inc_boundary_id = 2;
                strc_container_type = "PKCS7";
                break;
            case PKCS12:
                inc_boundary_id = 1;
                strc_container_type = "PKCS12";
                break;
            default:
                // The three current enum values never reach this. A newly added constant lands
                // here and makes the constructor throw an unchecked exception.
                throw new Unsuported_encoding_exception();
        }
        this.dsc_encoder = dsc_encoder;
    }
    

    // --- Methods -----------------------------------------------------------
    /**
     * Encodes a list of certificates into a byte array retaining order.
     * @param adsc_certificates array of certificate containers to encode
     * @return byte array of encoded certificates
     * @throws hob.ssl.encode.Encoder_process_exception if certificate
     *         encoding fails
     */
    @Override
    protected byte[] m_encode_impl(CertificateData[] adsc_certificates)
                                throws Encoder_process_exception{
        // The decorated encoder builds the binary form first, and only its output is wrapped.
        // Certificate order is therefore whatever the inner encoder produces.
        return this.m_encode_base64( dsc_encoder.m_encode_impl(adsc_certificates) );
    }

    /**
     * Encodes the given data to BASE64.
     * @param abyc_dec_data data to encode
     * @return BASE64 encoded data
     * @throws Bad_encoding_exception if the encoding fails
     */
    private byte[] m_encode_base64(byte[] abyc_dec_data) throws Bad_encoding_exception {
        // One-element arrays serve as out-parameters for the library call.
        byte[][] adyc_encoded_data = new byte[1][];
        int[] ainc_encoded_len = new int[1];
        int lnc_err = pemb64.ToEncapsulatedBase64(
                                abyc_dec_data,
                                0,
                                abyc_dec_data.length,
                                inc_boundary_id,
                                1,
                                adyc_encoded_data,
                                ainc_encoded_len);
        if ( lnc_err != 0 )
            throw new Bad_encoding_exception("BASE64 encoding pemb64.ToEncapsulatedBase64 failed"
                            + " with error code "+lnc_err);
        // The library buffer may be longer than the encoded text, so only the first
        // ainc_encoded_len bytes are returned.
        return this.m_trim_array(adyc_encoded_data[0], ainc_encoded_len[0]);
    }
}
