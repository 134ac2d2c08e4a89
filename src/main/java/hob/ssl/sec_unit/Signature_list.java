/*
 * Turns a TLS 1.2 signature-algorithm byte array, whose first byte gives the code count, into Java
 * signature algorithm names in the codes' order. A single unknown code fails the whole list.
 */
package hob.ssl.sec_unit;

import java.util.ArrayList;

/**
 * Generates a list of acceptable signatures based on a TLS 1.2 algorithm byte array.
 */
final class Signature_list extends ArrayList<String>
{

    public Signature_list( final byte[] abyc_sig_algs ) throws Security_parse_exception
    {
        if ( abyc_sig_algs != null && abyc_sig_algs.length > 0 ) {
            /* the first byte holds the number of following algorithm codes */
            for ( int ic_counter = abyc_sig_algs[0]; ic_counter > 0; ic_counter -- ) {
                // The loop walks from the last code down and inserts each name at index 0, which
                // leaves the names in array order: {2, 0x04, 0x02} adds SHA1withRSA, then puts
                // SHA256withRSA in front of it. Byte 0 must not exceed the number of codes after
                // it, and a count of zero or below yields an empty list.
                m_add_signature( abyc_sig_algs[ic_counter] );
            }
        }
    }

    
    private final void m_add_signature( final byte byc_sig_code )
      throws Security_parse_exception
    {
        switch ( byc_sig_code ) {
            case 0x01: {
                /* rsa_md5 */
                add( 0, "MD5withRSA" );
                break;
            }
            case 0x02: {
                /* rsa_sha1 */
                add( 0, "SHA1withRSA" );
                break;
            }
            case 0x08:
            case 0x09:
            // Codes 0x08 to 0x0A all map to SHA1withDSA, which is added only once; other names are
            // not checked for duplicates.
            case 0x0A: {
                if ( ! contains("SHA1withDSA") ) {
                    add( 0, "SHA1withDSA" );
                }
                break;
            }
            case 0x04: {
                /* rsa_sha256 */
                add( 0, "SHA256withRSA" );
                break;
            }
            case 0x05: {
                /* rsa_sha384 */
                add( 0, "SHA384withRSA" );
                break;
            }
            case 0x06: {
                /* rsa_sha512 */
                add( 0, "SHA512withRSA" );
                break;
            }
            default: {
                throw new Security_parse_exception("Found an unkonwn signature type.");
            }
        }
    }
}
