/*
 * Package-private holder of BigNum values plus byte arrays whose lengths are stored in separate
 * ints.
 */
package crypto.ssl;

class SRP_SESSION_PARAMS {
	public BigNum adsc_n, adsc_g, adsc_verifier, adsc_own_priv_key, adsc_srv_pub_key, adsc_cl_pub_key;
	public int inc_salt_len, inc_name_len;
	public byte[] achc_salt, achc_cl_name;
}
