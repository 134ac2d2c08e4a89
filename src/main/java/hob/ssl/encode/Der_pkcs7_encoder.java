package hob.ssl.encode;

import crypto.ssl.CertificateData;
import hob.ssl.util.hasn1hli;

/**
 * Encodes certificates in DER PKCS7 containers.
 */
class Der_pkcs7_encoder extends Certificate_encoder {

    // --- Constructor -------------------------------------------------------
    /**
     * Creates a new Der_pkcs7_encoder
     */
    Der_pkcs7_encoder() {
    }

    // --- Methods -----------------------------------------------------------
    /**
     * Encodes a list of certificates into a byte array retaining order.
     * @param adsc_certificates array of certificate containers to encode
     * @return byte array of encoded certificates
     * @throws hob.ssl.encode.Incomplete_data_exception if certificate
     *         encoding fails
     */
    @Override
    protected byte[] m_encode_impl(CertificateData[] adsc_certificates)
                                throws Incomplete_data_exception {
        byte[][] adyc_encoded_data = new byte[1][];
        int[] ainc_encoded_len = new int[1];
        // Only NullPointerException is caught. The Incomplete_data_exception thrown inside the try
        // passes through unchanged.
        try {
            int lnc_err = hasn1hli.ToASN1_PKCS7CertList(
                                            adsc_certificates, adsc_certificates.length, adyc_encoded_data, ainc_encoded_len);
            if ( lnc_err != 0 )
                throw new Incomplete_data_exception(
                                "hasn1hli.ToASN1_PKCS7CertList returned the following error code: "+lnc_err);
        } catch ( NullPointerException dsc_npe ) {
            // A null field inside a certificate surfaces from the library as NullPointerException,
            // which is reported as incomplete data with the cause kept.
            throw new Incomplete_data_exception(
                "Handed certificates with empty fields to "+
                    " Der_pkcs7_encoder.m_encode_certificates.",
                    dsc_npe);
        }
        
        // Only the encoded length reported by the library is kept.
        return this.m_trim_array(adyc_encoded_data[0], ainc_encoded_len[0]);
    }
}
