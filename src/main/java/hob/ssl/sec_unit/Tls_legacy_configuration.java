package hob.ssl.sec_unit;

import crypto.ssl.CF;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * All information stored in an unencoded TLS 1.2 configuration file.
 */
public class Tls_legacy_configuration
{
    private Cipher_list                         dsc_ciphers;
    private List<String>                        astrc_protocols;
    private List<String>                        astrc_peer_names;
	private boolean                             boc_use_compression;
	private boolean                             boc_request_client_auth;
	private boolean                             boc_require_client_auth;
	private boolean                             boc_is_whitelist;
	private boolean                             boc_use_ocsp;
	private boolean                             boc_ignore_ocsp_nonce;
	private boolean                             boc_ignore_ocsp_time;
	private boolean                             boc_use_ext_certs;
	private int                                 inc_timeout;
	private Map<Certificate_policy, Policy_action> dsc_policies;
	private List<String>                        dsc_signatures;
	private List<URI>                           dsc_ocsp_responders;

	
    /**
     * Creates a TLS 1.2 configuration based on the information in the
     * shc_raw_config.
     * 
     * @param shc_raw_config  The raw decoded TLS config file details.
     * 
     * @throws Security_parse_exception  Raised by the further constructors
     *                                   that are called.
     */
    public Tls_legacy_configuration( final CF shc_raw_config )
      throws Security_parse_exception
    {
        dsc_ciphers = new Cipher_list( shc_raw_config.CiL );
        
        m_make_protocol_list( shc_raw_config );

        // These lists are wrapped read-only and no other reference is kept, so the getters hand
        // out views that cannot be changed.
        astrc_peer_names = Collections.unmodifiableList( new Peer_list( shc_raw_config.SCnP ) );
        
        // True only when CmL starts with exactly these two bytes. A null CmL means no compression;
        // a non-null CmL shorter than two bytes throws ArrayIndexOutOfBoundsException.
        boc_use_compression = (
                shc_raw_config.CmL != null &&
                shc_raw_config.CmL[0] == 2 &&
                shc_raw_config.CmL[1] == -12
                );

        m_read_flags( shc_raw_config );
        
        inc_timeout = shc_raw_config.CTo;
        
        m_read_ext_flags( shc_raw_config );
        
        dsc_policies = Collections.unmodifiableMap(
                       new Policy_map( shc_raw_config.Cpf ) );
        
        dsc_signatures = Collections.unmodifiableList(
                         new Signature_list( shc_raw_config.achc_tls_12_sig_algs ) );
        
        dsc_ocsp_responders = Collections.unmodifiableList(
                              new Ocsp_list( shc_raw_config.pOc ) );
    }

    
    
    /**
     * Provides the cipher list used in this TLS configuration.
     *
     * @return       The cipher list of this configuration.
     */
    public Cipher_list m_get_cipher_list() { return  dsc_ciphers; }

    
    
    /**
     * Read access to the immutable list of acceptable protocol names.
     *
     * @return        The accepted protocol names. (E.g.: TLSv1)
     */
    public List<String> m_get_protocols() { return  astrc_protocols; }

    
    public Map<Certificate_policy, Policy_action> m_get_certificate_policies()
    { return  dsc_policies; }
    
    
    /**
     * Provides the the TLS connection timeout period.
     * 
     * @return         The time used as timeout in TLS connections.
     */
    public int m_get_timeout() { return  inc_timeout; }
    
    
    /**
     * Provides the list of signature algorithm (names) usable in a TLS 1.2 protocol.
     * 
     * @return        The signature algorithm names of this configuration object.
     */
    public List<String> m_get_signature_algorithms() { return  dsc_signatures; }

    
    /**
     * Indicates whether an external certificate store is to be used.
     * 
     * @return      The external certificate flag of this configuration.
     */
    public boolean m_use_external_store() { return  boc_use_ext_certs; }

    
    /** The peer names (SCnP) checked against the peer certificate. */
    public List<String> m_get_peer_names() { return  astrc_peer_names; }

    /** True when the peer names are a whitelist (Pf bit 3 or 4). */
    public boolean m_is_whitelist() { return  boc_is_whitelist; }

    /** True when records are to be compressed (CmL method 0xF4). */
    public boolean m_use_compression() { return  boc_use_compression; }

    /** True when a server asks for a client certificate (Pf bit 2). */
    public boolean m_request_client_auth() { return  boc_request_client_auth; }

    /** True when a requested client certificate must be sent (Pf bit 6 clear). */
    public boolean m_require_client_auth() { return  boc_require_client_auth; }

    /** True when the peer chain is checked by OCSP (Ecf2 bit 6). */
    public boolean m_use_ocsp() { return  boc_use_ocsp; }

    /** True when an OCSP answer without the request's nonce is taken (Ecf2 bit 7). */
    public boolean m_ignore_ocsp_nonce() { return  boc_ignore_ocsp_nonce; }

    /** True when the OCSP answer times are not checked (Ecf2 bit 15). */
    public boolean m_ignore_ocsp_time() { return  boc_ignore_ocsp_time; }

    /** The OCSP responders, in the configured order. */
    public List<URI> m_get_ocsp_responders() { return  dsc_ocsp_responders; }

    
    private final void m_read_ext_flags( final CF shc_raw_config )
    {
        boc_use_ocsp = m_flag_bit_set( shc_raw_config.Ecf2, 6 );
        boc_ignore_ocsp_nonce = m_flag_bit_set( shc_raw_config.Ecf2, 7 );
        boc_ignore_ocsp_time = m_flag_bit_set( shc_raw_config.Ecf2, 15 );
        boc_use_ext_certs  = m_flag_bit_set( shc_raw_config.Ecf2, 8 );
    }
    
    

    private final void m_read_flags( final CF shc_raw_config )
      throws Security_parse_exception
    {
        // Pf bits 3 and 4 both mark the peer names as a whitelist. Bit 5 marks a blacklist, and
        // setting it together with either of them is rejected.
        boc_is_whitelist = m_flag_bit_set( shc_raw_config.Pf, 3 ) ||
                           m_flag_bit_set( shc_raw_config.Pf, 4 );
        
        if ( boc_is_whitelist && m_flag_bit_set( shc_raw_config.Pf, 5 ) ) {
            throw new Security_parse_exception("Configuration marked peer names both as "
                                             + "whitelist and as blacklist.");
        }
        
        // Bit 2 requests a client certificate, which is required unless bit 6 is also set. Bit 6
        // alone has no effect.
        boc_request_client_auth = m_flag_bit_set( shc_raw_config.Pf, 2 );
        boc_require_client_auth = boc_request_client_auth &&
                                !m_flag_bit_set( shc_raw_config.Pf, 6 );
    }

    
        /* Bit 0 | isSsl3 */
        /* Bit 1 | isTls10 */        
    private final void m_make_protocol_list( final CF shc_raw_config )
    {
        // Protocol bits are split over two fields, Pf bits 0 and 1 and Ecf bits 4 and 3. The list
        // is filled oldest protocol first, then wrapped read-only.
        astrc_protocols = new ArrayList<>();
        
        if ( m_flag_bit_set( shc_raw_config.Pf, 0 ) ) {
            astrc_protocols.add( "SSLv3" );
        }
        
        if ( m_flag_bit_set( shc_raw_config.Pf, 1 ) ) {
            astrc_protocols.add( "TLSv1" );
        }
        
        /* Bit 4 | isTls11 */
        /* Bit 3 | isTls12 */
        if ( m_flag_bit_set( shc_raw_config.Ecf, 4 ) ) {        
            astrc_protocols.add( "TLSv1.1" );
        }
        
        if ( m_flag_bit_set( shc_raw_config.Ecf, 3 ) ) {
            astrc_protocols.add( "TLSv1.2" );
        }
        
        astrc_protocols = Collections.unmodifiableList( astrc_protocols );
    }
    
    
    /**
     * Shift binds tighter than &, so this tests the single bit ibc_bit_offset. The byte is
     * sign-extended to int, so offset 7 reads its top bit and any higher offset gives the same
     * answer. The declared type of the field passed picks the overload.
     */
    private final boolean m_flag_bit_set( final byte byc_flag, final int ibc_bit_offset )
    {
        return  (byc_flag & 1 << ibc_bit_offset) != 0;
    }
    /**
     * A short is sign-extended the same way, so offset 15 reads its top bit.
     */
    private final boolean m_flag_bit_set( final short inc_flag, final int ibc_bit_offset )
    {
        return  (inc_flag & 1 << ibc_bit_offset) != 0;
    }
}
