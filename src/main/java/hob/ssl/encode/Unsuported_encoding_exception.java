package hob.ssl.encode;

/**
 * Trying to encode certificates in a container not supported by this library.
 */
public class Unsuported_encoding_exception extends IllegalArgumentException {

    // --- No own methods or variables ---------------------------------------
    
}
