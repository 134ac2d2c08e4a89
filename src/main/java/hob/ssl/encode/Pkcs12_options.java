package hob.ssl.encode;

/**
 * Contains options on how to encode the PKCS12 container.
 */
public class Pkcs12_options {

    // --- Private variables -------------------------------------------------
    /**
     * Password of private key storage.
     */
    private byte[] abyc_password;
    
    // --- Constructor -------------------------------------------------------
    /**
     * Creates new PKCS12 conversion options.
     * @param abyc_password password to lock
     */
    public Pkcs12_options(byte[] abyc_password) {
        // Copied on entry and again on read, so changes to either array outside never reach the
        // stored password. A null argument throws NullPointerException.
        this.abyc_password = abyc_password.clone();
    }

    // --- Methods -----------------------------------------------------------
    /**
     * Returns a copy of the underlying password byte array.
     * @return The password used to lock this container
     */
    public byte[] m_get_password() {
        return this.abyc_password.clone();
    }
}
