/*
 * Builds the TLS configuration and certificate store for one server or client from an HSISTR
 * record. The constructor fixes the entity, turns the configuration and certificate password
 * fields into the buffers the decoders take, then decodes the configuration block into a
 * Tls_legacy_configuration and the certificate block into a Certificate_store. The entity must be
 * set before the password and certificate steps, since both hand iec_entity to their readers. The
 * passwords must be set before either decoder runs.
 */
package hob.ssl.sec_unit;

import crypto.ssl.CF;
import crypto.ssl.HSISTR;
import crypto.ssl.CertChain;
import hob.ssl.encode.Binary_cdb_encoder;
import hob.ssl.encode.Binary_cfg_encoder;
import hob.ssl.encode.Encoder_process_exception;
import hob.ssl.encode.Entity_type;
import hob.ssl.encode.Pwd_file_reader;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Holds the TLS configuration and the certificate store of a single entity.
 */
public class Security_unit
{
    private Certificate_store        dsc_cert_store;
    private Tls_legacy_configuration dsc_configuration;
    /**
     * Set from HSISTR.Entity by m_read_entity, and passed to the password readers and the
     * certificate decoder.
     */
    private Entity_type              iec_entity;

    
    public Security_unit( HSISTR shc_str )
      throws Encoder_process_exception, Security_parse_exception
    {
        if ( shc_str == null ) {
            throw new IllegalArgumentException("HSISTR handed to Security_unit constructor is null.");
        }
        
        // All later steps read and write the object returned by m_shallow_clone, and
        // m_set_clear_passwords reassigns its password buffer and length fields.
        final  HSISTR shc_copy = shc_str.m_shallow_clone();
        
        m_read_entity( shc_copy );
        // Runs after m_read_entity, which supplies iec_entity to the password readers, and before
        // both decoders, which take the buffers it sets.
        m_set_clear_passwords( shc_copy );
        m_read_configuration( shc_copy );
        m_read_certificates( shc_copy );
    }


    public Certificate_store m_get_cert_store() { return  dsc_cert_store; }
    
    
    public Tls_legacy_configuration m_get_config() { return  dsc_configuration; }
    
    
    private final void m_set_clear_passwords( final HSISTR shc_copy )
      throws Encoder_process_exception
    {
        // A nonzero type sends the stored config password through Pwd_file_reader, and the result
        // replaces the buffer with its length taken from the new array. Type zero leaves the
        // buffer and length unchanged.
        if ( shc_copy.CfgPwdType != 0 ) {
            final Pwd_file_reader dsc_pwd_reader = 
                  new Pwd_file_reader( iec_entity, true );
            
            shc_copy.pCfgPwdBuf = dsc_pwd_reader.m_read_password( shc_copy.pCfgPwdBuf, 
                                                                  0, shc_copy.CfgPwdLen );
            shc_copy.CfgPwdLen = shc_copy.pCfgPwdBuf.length;
        }
        
        // A negative cert password type reuses the config password, after any conversion above. A
        // positive type reads its own password with the reader's second argument false. Zero keeps
        // the buffer as given.
        if ( shc_copy.CertPwdType < 0 ) {
            shc_copy.pCertPwdBuf = shc_copy.pCfgPwdBuf;
            shc_copy.CertPwdLen  = shc_copy.CfgPwdLen;
        }
        else if ( shc_copy.CertPwdType > 0 ) {
            final Pwd_file_reader dsc_pwd_reader = 
                  new Pwd_file_reader( iec_entity, false );
            
            shc_copy.pCertPwdBuf = dsc_pwd_reader.m_read_password( shc_copy.pCertPwdBuf, 
                                                                   0, shc_copy.CertPwdLen );
            shc_copy.CertPwdLen = shc_copy.pCertPwdBuf.length;
        }
    }
    
    
    private final void m_read_entity( final HSISTR shc_copy )
    {
        switch ( shc_copy.Entity ) {
            case 0:  { iec_entity = Entity_type.SERVER; break; }
            case 1:  { iec_entity = Entity_type.CLIENT; break; }
            default: {
                throw new IllegalArgumentException("dsp_sec_files.Entity has invalid "
                                                 + "value of " + shc_copy.Entity);
            }
        }
    }
    
    
    private final void m_read_certificates( final HSISTR shc_copy )
      throws Encoder_process_exception, Security_parse_exception
    {
        // With no certificate data the store is empty and no decoding is done.
        if ( shc_copy.CertDataLen == 0 ) {
            dsc_cert_store = new Certificate_store();
            return;
        }
        
        final CertChain dsc_raw_chain =
              new Binary_cdb_encoder( iec_entity ).m_decode_tree( shc_copy.pCertDataBuf, 0,
                                                                  shc_copy.CertDataLen,
                                                                  shc_copy.pCertPwdBuf, 0,
                                                                  shc_copy.CertPwdLen
                                                                  );
        // Checked exceptions from building the store are rethrown as Security_parse_exception with
        // the cause kept.
        try {
            dsc_cert_store = new Certificate_store( dsc_raw_chain );
        }
        catch ( NoSuchAlgorithmException exc ) {
            throw new Security_parse_exception(
                      "Lacking algorithm support for generating Security_unit", exc);
        }
        catch ( CertificateException exc ) {
            throw new Security_parse_exception(
                      "Error occured while processing certificates", exc);
        }
    }

    
    private final void m_read_configuration( final HSISTR shc_copy )
      throws Encoder_process_exception, Security_parse_exception
    {
        final CF shc_raw_config =
              new Binary_cfg_encoder().m_decode_configuration( shc_copy.pCfgDataBuf, 0,
                                                               shc_copy.CfgDataLen,
                                                               shc_copy.pCfgPwdBuf, 0,
                                                               shc_copy.CfgPwdLen
                                                               );
        dsc_configuration = new Tls_legacy_configuration( shc_raw_config );
    }
}
