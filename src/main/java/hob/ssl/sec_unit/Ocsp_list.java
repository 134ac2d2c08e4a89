package hob.ssl.sec_unit;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Parses and represents a list of ocsp uri providers
 * embedded in the extended security information. 
 * 
 */
final class Ocsp_list extends ArrayList<URI> {

	/**
	 * Generates the white listed ocsp providers extracted from
	 * above data.
	 * 
	 * @param ayc_data						Source containing the full list
	 * 										embedded in the more general security
	 * 										data.
	 * @throws Security_parse_exception		If a URI is detected in the specified
	 * 										data that does not support domain
	 * 										parsing.
	 */
	public Ocsp_list(byte[] ayc_data) throws Security_parse_exception {
		
		/* No data means an empty list. */
		if (ayc_data == null)
			return;
		
		// Entries are 0-terminated byte strings.
		this.m_read_responders(ayc_data);
	}

	/**
	 * Collects all ocsp responder URIs from the encoded bytes.
	 * 
	 * @param ayc_data						Source containing the full list
	 * 										embedded in the more general security
	 * 										data.
	 * @throws Security_parse_exception		If a malformed URI is detected in the specified
	 * 										data that does not support domain
	 * 										parsing.
	 */
	private final void m_read_responders(byte[] ayc_data) throws Security_parse_exception {
		
		StringBuilder dsc_builder = new StringBuilder();
		// Bytes after the last 0 are never flushed and are dropped. Each byte is cast to char
		// directly, so only ASCII maps one-to-one; a byte such as E9 becomes the char FFE9.
		for (byte yc : ayc_data) {
			
			if (yc == 0) /* The building is done. */
				this.m_write_uri(dsc_builder);
			else /* Just look at / look for a 0 all the time... */
				dsc_builder.append((char) yc);
		}
	}
	
	/**
	 * Attaches a URI interpreting the current builder contents
	 * to the tail.
	 * 
	 * @param dsc_builder		Contains the raw uri string to convert.
	 */
	private final void m_write_uri(StringBuilder dsc_builder) throws Security_parse_exception {
		
		/* From the new ocsp to the tail. */
		String str_uri = dsc_builder.toString();
		/* Next build. */
		dsc_builder.setLength(0);
		/* Empty entries are skipped. */
		if (str_uri.isEmpty())
			return;
		
		/* And tail up. */
		URI dsc_uri;
		// One malformed entry rejects the whole list; entries added earlier are left in place when
		// the exception escapes.
		try {
			dsc_uri = new URI(str_uri);
		}
		catch (URISyntaxException ex_uri) {
			throw new Security_parse_exception("Malformed URI in OCSP list.", ex_uri);
		}
		this.add(dsc_uri);
	}
}
