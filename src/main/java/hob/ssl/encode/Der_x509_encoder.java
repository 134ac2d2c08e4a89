package hob.ssl.encode;

import crypto.ssl.ByteSegment;
import crypto.ssl.CertificateData;

/**
 * Encodes certificates in DER X509 containers.
 */
class Der_x509_encoder extends Certificate_encoder {

    // --- Constructor -------------------------------------------------------
    /**
     * Creates a new Der_x509_encoder
     */
    Der_x509_encoder() {
    }

    // --- Methods -----------------------------------------------------------
    /**
     * Encodes the first of the given certificates into a byte array.
     * @param adsc_certificates array of certificate containers to encode
     * @return byte array of the encoded certificate
     * @throws hob.ssl.encode.Incomplete_data_exception if certificate
     *         encoding fails
     */
    @Override
    protected byte[] m_encode_impl(CertificateData[] adsc_certificates)
                                throws Incomplete_data_exception {
        // Only the first certificate is encoded and the rest are ignored. An empty array throws
        // ArrayIndexOutOfBoundsException.
        CertificateData dsc_cert = adsc_certificates[0];
        if (dsc_cert.Cer == null || dsc_cert.Cer.p == null) throw new Incomplete_data_exception(
                        "Certificate handed to Der_x509_encoder.m_encode_certificate contains no full certificate.");
        // Only the first block of Cer is taken as the certificate.
        ByteSegment dsc_certificate = dsc_cert.Cer.p[0];
        if ( dsc_certificate == null || dsc_certificate.b == null )
                throw new Incomplete_data_exception(
                    "Certificate handed to Der_x509_encoder.m_encode_certificate contains no full certificate.");
        int lnc_length = dsc_certificate.l;
        int lnc_offset = dsc_certificate.o;
        // Returns a new array so callers cannot change the certificate's own buffer.
        byte[] abyc_temp = new byte[lnc_length];
        System.arraycopy(dsc_certificate.b, lnc_offset, abyc_temp, 0, lnc_length);
        return abyc_temp;
    }
}
