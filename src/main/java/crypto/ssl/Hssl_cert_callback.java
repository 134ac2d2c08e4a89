package crypto.ssl;

/**
 * Interface used to provide user show dialog callback.
 */

public interface Hssl_cert_callback {
	/**
	 * The reflective implementation passes the target method's int result back unchanged.
	 */
	public int m_ask_user_show_dialog(int dialogType, Object certChain,
			int bufLen, byte[] dataBuf);
}
