package hob.ssl.encode;

/**
 * Contains predefined entity types.
 */
public enum Entity_type {

    // --- Possible entities -------------------------------------------------
    CLIENT, SERVER, VPN
    
}
