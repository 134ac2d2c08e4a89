package hob.ssl.sec_unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents all ciphers that can be used together with a certificate
 * depending on its policy.
 */
public class Cipher_list {

	/** Cipher id to String mappings. */
	private static final Map<Integer, String> dsc_cipher_map;
	static {
		
		Map<Integer, String> dsc_temp = new HashMap<Integer, String>();
	
		// Keys are the two-byte cipher suite ids as read big-endian from the encoded data. Any id
		// missing from this table makes the whole Cipher_list fail to parse.
		dsc_temp.put(0x0b, "SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA");
		dsc_temp.put(0x0d, "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA");
		dsc_temp.put(0x0030, "TLS_DH_DSS_WITH_AES_128_CBC_SHA");
		dsc_temp.put(0x003e, "TLS_DH_DSS_WITH_AES_128_CBC_SHA256");
		dsc_temp.put(0x0036, "TLS_DH_DSS_WITH_AES_256_CBC_SHA");
		dsc_temp.put(0x0068, "TLS_DH_DSS_WITH_AES_256_CBC_SHA256");
		dsc_temp.put(0x0c, "SSL_DH_DSS_WITH_DES_CBC_SHA");
		dsc_temp.put(0x0e, "SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA");
		dsc_temp.put(0x10, "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA");
		dsc_temp.put(0x0031, "TLS_DH_RSA_WITH_AES_128_CBC_SHA");
		dsc_temp.put(0x003f, "TLS_DH_RSA_WITH_AES_128_CBC_SHA256");
		dsc_temp.put(0x0037, "TLS_DH_RSA_WITH_AES_256_CBC_SHA");
		dsc_temp.put(0x0069, "TLS_DH_RSA_WITH_AES_256_CBC_SHA256");
		dsc_temp.put(0x0f, "SSL_DH_RSA_WITH_DES_CBC_SHA");
		dsc_temp.put(0x11, "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
		dsc_temp.put(0x13, "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
		dsc_temp.put(0x0032, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
		dsc_temp.put(0x0040, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256");
		dsc_temp.put(0x0038, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
		dsc_temp.put(0x006a, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256");
		dsc_temp.put(0x12, "SSL_DHE_DSS_WITH_DES_CBC_SHA");
		dsc_temp.put(0x14, "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA");
		dsc_temp.put(0x16, "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
		dsc_temp.put(0x33, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
		dsc_temp.put(0x0067, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
		dsc_temp.put(0x0039, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
		dsc_temp.put(0x006b, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
		dsc_temp.put(0x15, "SSL_DHE_RSA_WITH_DES_CBC_SHA");
		dsc_temp.put(0x08, "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
		dsc_temp.put(0x06, "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
		dsc_temp.put(0x03, "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
		dsc_temp.put(0x0a, "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
		dsc_temp.put(0x2f, "TLS_RSA_WITH_AES_128_CBC_SHA");
		dsc_temp.put(0x3c, "TLS_RSA_WITH_AES_128_CBC_SHA256");
		dsc_temp.put(0x35, "TLS_RSA_WITH_AES_256_CBC_SHA");
		dsc_temp.put(0x003d, "TLS_RSA_WITH_AES_256_CBC_SHA256");
		dsc_temp.put(0x09, "SSL_RSA_WITH_DES_CBC_SHA");
		dsc_temp.put(0x01, "SSL_RSA_WITH_NULL_MD5");
		dsc_temp.put(0x02, "SSL_RSA_WITH_NULL_SHA");
		dsc_temp.put(0x003b, "TLS_RSA_WITH_NULL_SHA256");
		dsc_temp.put(0x04, "SSL_RSA_WITH_RC4_128_MD5");
		dsc_temp.put(0x05, "SSL_RSA_WITH_RC4_128_SHA");
	
		dsc_temp.put(0x009c, "TLS_RSA_WITH_AES_128_GCM_SHA256");
		dsc_temp.put(0x009e, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
		dsc_temp.put(0x00a2, "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256");
		dsc_temp.put(0xc013, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
		dsc_temp.put(0xc014, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
		dsc_temp.put(0xc027, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
		dsc_temp.put(0xc02f, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
		// Wrapped before publication so the shared static table cannot be changed at run time.
		dsc_temp = Collections.unmodifiableMap(dsc_temp);
		dsc_cipher_map = dsc_temp;
	}
	/**
	 * Must stay below the static block, because it reads the map that block fills. It counts the
	 * known ids, 48 entries.
	 */
	public static final int INC_MAX_CIPHERS = dsc_cipher_map.size();
	
	/**
	 * List of ciphers parsed from the encoded data, without duplicates.
	 */
	private List<String> astrc_cipher_strings;
	
	/**
	 * Numeric ids for the ciphers. See {@link #astrc_cipher_strings}.
	 */
	@SuppressWarnings("unused")
	private List<Integer> ainc_cipher_ids; 
	
	/**
	 * Parses abyp_encoded_ciphers to extract the ciphers belonging to
	 * the current policy.
	 * 
	 * @param abyp_encoded_ciphers		Encoded cipher data packet.
	 * @throws IllegalArgumentException		When handed a null input.
	 * @throws Security_parse_exception		When anything in the internal data
	 * 										cannot be resolved.
	 */
	public Cipher_list(byte[] abyp_encoded_ciphers) throws Security_parse_exception {

		if (abyp_encoded_ciphers == null)
			throw new IllegalArgumentException("Handed null to Cipher_list constructor.");

		/* Get the declared size. */
		if (abyp_encoded_ciphers.length < 2) /* Cannot get declared size off. */
			throw new Security_parse_exception("abyp_encoded_ciphers in Cipher_list is too short.");
		// The first two bytes hold the byte count of the id entries that follow, big-endian. For
		// example, 00 04 means two ids; any bytes beyond that count are ignored.
		int inc_cipher_bytes = this.big_word_to_int(abyp_encoded_ciphers, 0);
		/* Entries are two bytes each and must fit behind the size field. */
		if ((inc_cipher_bytes & 0x0001) != 0 || 
			inc_cipher_bytes + 2 > abyp_encoded_ciphers.length) {
			
			// An odd count would leave half an id; a count too large would read past the buffer.
			// For example, 00 04 with only 5 bytes in total fails, since 4 + 2 > 5.
			throw new Security_parse_exception("Encoded length in Cipher_list is odd or to big for the buffer.");
		}
		
		// A declared count of 0 gives empty lists.
		this.m_parse_ciphers(abyp_encoded_ciphers, inc_cipher_bytes);
	}

	/**
	 * Returns all ciphers that can be used together with the context
	 * certificate.
	 * 
	 * @return		Strings identifying available ciphers, or an empty list.
	 */
	public List<String> m_get_cipher_strings() {
		
		return this.astrc_cipher_strings;
	}
	
	/**
	 * Parses the actually appropriate ciphers from the internal
	 * data and maps them to strings. Ciphers with the same string
	 * are merged.
	 * 
	 * @param abyp_cipher_data						The data package with cipher ids.
	 * @param inc_cipher_bytes						Number of bytes to parse.
	 * @throws Security_parse_exception				If anything cannot be properly
	 * 												resolved.
	 */
	private void m_parse_ciphers(byte[] abyp_cipher_data, int inc_cipher_bytes) 
			throws Security_parse_exception {
		
		// Starts after the two-byte count field.
		int i_entry_pos = 2;
		int i_bytes_left = inc_cipher_bytes;
		List<Integer> ainc_cipher_temp = new ArrayList<Integer>();
		List<String> astrc_cipher_temp = new ArrayList<String>();
				
		/* Size 2 entries. */
		while (i_bytes_left > 0) {

			/* Get the cipher id. */
			int inc_cipher_id = this.big_word_to_int(abyp_cipher_data, i_entry_pos);
			
			/* Map it. */
			String strc_cipher_name = dsc_cipher_map.get(inc_cipher_id);
			// A single unknown id rejects the whole list rather than skipping that entry.
			if (strc_cipher_name == null)
				throw new Security_parse_exception(
						"Cipher_list constructor encountered unknown cipher identifier.");
			/* There might be more than one identical... */
			if (!astrc_cipher_temp.contains(strc_cipher_name)) {
				
				// Only the first occurrence of a name keeps its id, so both lists stay parallel
				// and in first-seen order.
				ainc_cipher_temp.add(inc_cipher_id);
				astrc_cipher_temp.add(strc_cipher_name);
			}
			
			/* And on to the next. */
			i_bytes_left -= 2;
			i_entry_pos += 2;
		}
		
		/* Immutablize. */
		ainc_cipher_ids = Collections.unmodifiableList(ainc_cipher_temp);
		astrc_cipher_strings = Collections.unmodifiableList(astrc_cipher_temp);
	}

	/**
	 * Reads two bytes from position in bytes in to an int in a
	 * big-endian way.
	 * 
	 * @param bytes			Parse source.
	 * @param pos			Position to read 2 bytes from.
	 * @return				Big endian char at position.
	 */
	private int big_word_to_int(byte[] bytes, int pos) {
		
		// Both bytes are masked, so the result is always 0..0xFFFF. For example, bytes C0 2F give
		// 0xC02F = 49199, with no sign extension.
		return (bytes[pos] & 0xFF) << 8 | (bytes[pos + 1] & 0xFF);
	}
}
