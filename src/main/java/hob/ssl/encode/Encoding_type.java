package hob.ssl.encode;

/**
 * Defines possible encoding types.
 */
public enum Encoding_type {

    // --- Possible encoding schemes -----------------------------------------
    DER, BASE64
    
}
