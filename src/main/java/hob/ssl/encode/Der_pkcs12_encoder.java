package hob.ssl.encode;

import crypto.ssl.CertificateData;
import hob.ssl.util.pkcs12;

/**
 * Encodes certificates in DER PKCS12 containers.
 */
class Der_pkcs12_encoder extends Certificate_encoder {

    // --- Private variables -------------------------------------------------
    /** encoding options */
    private Pkcs12_options dsc_options = new Pkcs12_options(new byte[0]);

    // --- Constructor -------------------------------------------------------
    /**
     * Creates a new Der_pkcs12_encoder.
     */
    Der_pkcs12_encoder() {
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
                                throws Encoder_process_exception {
        byte[][] adyc_encoded_data = new byte[1][];
        int[] ainc_encoded_len = new int[1];
        // m_get_password returns a copy. The options here hold an empty password, so
        // password.length is 0.
        byte[] password = dsc_options.m_get_password();
        // Certificates are passed in array order together with their count.
        int lnc_err = pkcs12.PKCS12_Encode(
                adsc_certificates, adsc_certificates.length,
                0, 2,
                password, 0, password.length,
                adyc_encoded_data, ainc_encoded_len);
        
        if ( lnc_err != 0 )
            throw new Incomplete_data_exception("Encoding by pkcs12.PKCS12_Encode failed"
                            + " with error code "+lnc_err);
        // Only the encoded length reported by the library is kept.
        return this.m_trim_array(adyc_encoded_data[0], ainc_encoded_len[0]);
    }
}
