package crypto.ssl;

/**
 * Callbacks supplying the user name and the password for SRP based cipher
 * suites.
 */

public interface SRP_callbacks {
	public int m_get_name(byte[][] name);
	/**
	 * The name is handed over with its own length, and the password array is supplied by the
	 * caller.
	 */
	public int m_get_password(byte name[], int length, byte[] password);

}
