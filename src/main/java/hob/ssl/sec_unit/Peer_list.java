package hob.ssl.sec_unit;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Represents an enumeration of names that should match the
 * corresponding certificate.
 * 
 */
final class Peer_list extends ArrayList<String> {


	/**
	 * Extracts names from abyc_data into this list.
	 * 
	 * @param abyc_data				Bytes to enumerate.
	 * @throws Security_parse_exception		If no Charset could be found for UTF-16BE
	 */
	public Peer_list(byte[] abyc_data) throws Security_parse_exception {
		
		/* There might be nothing in there. */
		if (abyc_data == null)
			return;
		
		/* Read the number of names. */
		int i_entry_pos = 0;
		// A null array gives an empty list, but a non-null array must hold at least the two-byte
		// name count.
		if (abyc_data.length < 2)
			throw new Security_parse_exception("Peer name data is too short.");
		// A count whose high byte is 0x80 or above comes out negative, and the loop then reads no
		// names.
		int inc_names = Peer_list.m_read_short_be(abyc_data, i_entry_pos);
		i_entry_pos += 2;
		
		/* Create all peer names. */
		while (inc_names > 0) {
			
			// Each call checks its own bounds against the remaining data. Bytes after the last
			// counted name are ignored.
			i_entry_pos = this.m_read_name(abyc_data, i_entry_pos);
			inc_names--;
		}
	}

	/**
	 * Parses the next name entry and returns the position in abyc_data
	 * right after the name.
	 * 
	 * @param abyc_data							Encoded peer name data.
	 * @param i_entry_pos						Start to read from (and beyond).
	 * @return									Offset right after name data.
	 * @throws Security_parse_exception			If UTF-16BE cannot be found as a charset.
	 */
	private int m_read_name(byte[] abyc_data, int i_entry_pos) throws Security_parse_exception {
		
		/* Read the number of chars in the name. */
		if (i_entry_pos < 0 || abyc_data.length - i_entry_pos < 2)
			throw new Security_parse_exception("Peer name entry exceeds the encoded data.");
		int inc_chars = Peer_list.m_read_short_be(abyc_data, i_entry_pos);
		i_entry_pos += 2;
		
		/* Create the name. */
		if (inc_chars < 0)
			throw new Security_parse_exception("Peer name length is invalid.");
		// Each char takes two bytes in UTF-16BE. For example, a count of 3 means 6 bytes of name
		// data.
		int inc_name_bytes = inc_chars * 2;
		if (inc_name_bytes > abyc_data.length - i_entry_pos)
			throw new Security_parse_exception("Peer name length exceeds the encoded data.");
		byte[] abyc_name_data = new byte[inc_name_bytes];
		System.arraycopy(abyc_data, i_entry_pos, abyc_name_data, 0, inc_name_bytes);
		try {
			super.add(new String(abyc_name_data, "UTF-16BE"));
		}
		catch (UnsupportedEncodingException ex_enc) {
			throw new Security_parse_exception("This Java does not support UTF-16BE", ex_enc);
		}
		
		/* Set to the next entry. */
		return i_entry_pos + inc_name_bytes;
	}
	
	/**
	 * Reads two bytes as a short in a big-endian way.
	 * 
	 * @param abyc_data				Data to read from.
	 * @param i_location			The high byte of the short is located and read there.
	 * @return						A big-endian short at i_location.
	 */
	private static final int m_read_short_be(byte[] abyc_data, int i_location) {
		
		// The high byte is not masked, so it sign-extends. For example, 00 03 gives 3 but FF FE
		// gives -2, which callers reject as a length or treat as no names.
		return (abyc_data[i_location] << 8) | 
				(abyc_data[i_location + 1] & 0xFF);
	}
}
