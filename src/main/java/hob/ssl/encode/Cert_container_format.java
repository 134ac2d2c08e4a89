package hob.ssl.encode;

/**
 * Defines possible certificate container formats
 */
public enum Cert_container_format {

    // --- Possible certificate containers -----------------------------------
    X509, PKCS7, PKCS12

}
