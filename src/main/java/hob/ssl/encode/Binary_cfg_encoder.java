/*
 * Decodes a binary server or client configuration buffer into a CF context using hsslglib. The
 * public entry checks nulls and ranges, and the implementation requires at least 80 bytes. It then
 * picks the configuration type from the 8-byte ID that starts 8 bytes into the data, and has
 * hsslglib extract the context together with its tag-length-value extended data. The extended
 * buffer and its length are stored in the CF first; only after that are selected tags read back
 * from it into CF fields, including a packed signature-algorithm list.
 */
package hob.ssl.encode;

import crypto.ssl.CF;
import crypto.ssl.hsslglib;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes binary Server or Client configuration files to a CF.
 */
public class Binary_cfg_encoder {

    // --- Private constants -------------------------------------------------
    /**
     * Header ID of server configurations.
     */
    private static final byte[] ABYC_SERVER_CFG_ID = {0x53,0x45,0x52,0x56,0x43,0x46,0x47,0x00};
    /**
     * Header ID of client configurations.
     */
    private static final byte[] ABYC_CLIENT_CFG_ID = {0x43,0x4C,0x4E,0x54,0x43,0x46,0x47,0x00};

    // --- Constructor -------------------------------------------------------
    public Binary_cfg_encoder() {
    }

    // --- Methods -----------------------------------------------------------
    /**
     * Extracts the binary configuration in the parameter.
     *
     * @param abyc_raw_cfg configuration data
     * @param inc_cfg_offset configuration offset
     * @param inc_cfg_len configuration length
     * @param abyc_export_buffer extended export data
     * @param inc_export_offset extended export offset
     * @param inc_export_len extended export length
     * @return Reference to CF holding the parsed configuration
     * @throws Encoder_process_exception configuration decoding failed
     */
    public CF m_decode_configuration(
                    byte[] abyc_raw_cfg, int inc_cfg_offset, int inc_cfg_len,
                    byte[] abyc_export_buffer, int inc_export_offset, int inc_export_len)
                                            throws Encoder_process_exception {
        // Both buffers are required, even though only the configuration must hold data; the export
        // buffer is passed on as it is.
        if ( abyc_raw_cfg == null || abyc_export_buffer == null )
            throw new IllegalArgumentException(
                "Handed a null parameter to Binary_cfg_encoder.m_decode_configuration.");
        // Range checks happen here so that the private methods can index the arrays without
        // checking again.
        if ( !m_len_and_offset_valid(abyc_raw_cfg, inc_cfg_offset, inc_cfg_len)
                    || !m_len_and_offset_valid(abyc_export_buffer, inc_export_offset, inc_export_len) )
            throw new IllegalArgumentException(
                "Length or offset parameters are negative"
                +" or too large in Binary_cfg_encoder.m_decode_configuration.");
        return this.m_decode_cfg_impl(
                        abyc_raw_cfg, inc_cfg_offset, inc_cfg_len,
                        abyc_export_buffer, inc_export_offset, inc_export_len);
    }

    /**
     * Implementation of public method.
     */
    private CF m_decode_cfg_impl(final byte[] abyc_raw_cfg,
                                            final int inc_cfg_offset,
                                            final int inc_cfg_len,
                                            byte[] abyc_export_buffer,
                                            int inc_export_offset,
                                            int inc_export_len)
                                        throws Encoder_process_exception {
        // The 80-byte minimum also keeps the ID comparison in bytes 8 to 15 after the offset
        // inside the array.
        if ( inc_cfg_len < 80 )
            throw new Incomplete_data_exception(
                "Configuration file is too small for a binary cfg.");
        // A buffer whose ID matches neither header throws here, before any extraction is
        // attempted.
        int inc_cfg_type = this.m_read_cfg_type(abyc_raw_cfg, inc_cfg_offset);
        CF dsc_context = m_read_configuration(
                                        abyc_raw_cfg, inc_cfg_offset, inc_cfg_len,
                                        abyc_export_buffer, inc_export_offset, inc_export_len,
                                        inc_cfg_type);
        // bit 0x40 of the flags implies bit 0x04
        if ( (dsc_context.Pf & 0x40) != 0 )
            dsc_context.Pf |= 0x04;
        // This must run after m_read_configuration, because it reads pED and EL, which that method
        // sets.
        this.m_process_extended_data(dsc_context);
        return dsc_context;
    }

    /**
     * Processes extended data of the CF created by a binary cfg.
     */
    private void m_process_extended_data( CF dsc_context )
                                        throws Encoder_process_exception {
        // With no extended data, every CF field keeps the value set by the extraction.
        if ( dsc_context.EL == 0 ) return; // => no extended data
        byte[] temp = m_read_extended_data(dsc_context, 80);
        // Only the first 16 bytes of the tag value are copied into the existing ExA array.
        if ( m_has_data(temp) ) System.arraycopy(temp, 0, dsc_context.ExA, 0, 16);
        temp = m_read_extended_data(dsc_context, 96);
        // Only the first byte of this tag's value is used.
        if ( m_has_data(temp) ) dsc_context.in_use_cpu_aes = temp[0];
        temp = m_read_extended_data(dsc_context, 48);
        if ( m_has_data(temp) ) {
            dsc_context.pOc = temp;
            dsc_context.OcL = temp.length;
        }
        // This check comes after the tag-48 read, so a list taken from the extended data satisfies
        // it. OcL may also come from the extraction itself.
        if ((dsc_context.Ecf2 & 0x40) != 0) {
            if ( dsc_context.OcL <= 0 ) throw new Incomplete_data_exception(
                "OCSP is configured, but no responder list was in the extended data.");
        }
        // Each pair in this value is turned into the packed list by
        // m_generate_suported_signatures.
        temp = m_read_extended_data(dsc_context, 19);
        if ( m_has_data(temp) )
            dsc_context.achc_tls_12_sig_algs =
                this.m_generate_suported_signatures(temp);
    }

    /**
     * Decodes the abyc_raw_cfg as specified by cfg_type.
     */
    private CF m_read_configuration(final byte[] abyc_raw_cfg, final int inc_cfg_offset, final int inc_cfg_len,
                                        byte[] abyc_export_buffer, int inc_export_offset, int inc_export_len,
                                        int inc_cfg_type) throws Bad_encoding_exception {
        // One-element arrays act as output parameters that hsslglib fills.
        CF[] adsc_context = new CF[1];
        byte[][] adyc_extended_data = new byte[1][];
        int[] ainc_extended_length = new int[1];
        int lnc_err = hsslglib.ExtractConfigDataEx (
                abyc_raw_cfg
                ,inc_cfg_offset
                ,inc_cfg_len
                ,abyc_export_buffer
                ,inc_export_offset
                ,inc_export_len
                ,inc_cfg_type
                ,adsc_context
                ,adyc_extended_data
                ,ainc_extended_length
                ,null
        );
        if ( lnc_err != 0 )
            throw new Bad_encoding_exception("Method hsslglib.H5K(ExtractConfigDataEx)"
                                                 +" returned error code: "+lnc_err);

        CF dsc_context = adsc_context[0];
        // Keeping the extended buffer in the CF lets m_read_extended_data search it later without
        // extra arguments.
        dsc_context.pED = adyc_extended_data[0];
        dsc_context.EL = ainc_extended_length[0];
        return dsc_context;
    }

    /**
     * If the context has extended data, this method retrieves the value that
     * is associated with the given tag key.
     */
    private byte[] m_read_extended_data(CF dsc_context, int inc_tag_key) throws Bad_encoding_exception {
        // findTlvValue fills these holders. Callers treat a null or empty result as the tag being
        // absent, and m_has_data checks for that.
        byte[][] adyc_data = new byte[1][];
        int[] ainc_data_len = new int[1];

        // The search always covers pED from index 0 up to EL. Any nonzero return becomes an
        // exception rather than an absent value.
        if ( hsslglib.findTlvValue(
                inc_tag_key
                ,dsc_context.pED
                ,0
                ,dsc_context.EL
                ,adyc_data
                ,ainc_data_len) != 0 )
            throw new Bad_encoding_exception(
                "Error reading extended configuration Data with tag "+inc_tag_key);
        return adyc_data[0];
    }

    /**
     * Reads the configuration type from the given raw file data.
     */
    private int m_read_cfg_type( byte[] abyc_raw_data, int inc_cfg_offset )
                                throws Bad_encoding_exception {
        // Returns 1 for the server ID and 2 for the client ID; ExtractConfigDataEx receives this
        // value as its type.
        if ( this.m_array_equal(
                            ABYC_SERVER_CFG_ID,
                            abyc_raw_data,
                            inc_cfg_offset+8) )
            return 1;
        else if ( this.m_array_equal(
                            ABYC_CLIENT_CFG_ID,
                            abyc_raw_data,
                            inc_cfg_offset+8) )
            return 2;
        throw new Bad_encoding_exception("Configuration file contains"
                            +" invalid file ID.");
    }

    /**
     * Packs algorithm identifiers.
     */
    private static byte[] m_generate_suported_signatures(byte[] abyc_data)
                                                throws Bad_encoding_exception {
        // The input is read as (hash, signature) byte pairs. A trailing odd byte is ignored,
        // because the loop needs both bytes of a pair.
        List<Byte> dsc_sig_algs = new ArrayList<>();
        for ( int inc_i = 0; inc_i + 1 < abyc_data.length; inc_i += 2 ) {
            switch (abyc_data[inc_i + 1]) {
                case 1:
                    m_push_rsa_signature(abyc_data[inc_i], dsc_sig_algs);
                    break;
                case 2:
                    m_push_dsa_signatures(abyc_data[inc_i], dsc_sig_algs);
                    break;
                default:
                    throw new Bad_encoding_exception(
                        "Encountered unknown signature identifier in Binary_cfg_encoder.m_generate_suported_signatures.");
            }
        }
        // For example, the input {4,1,2,2} gives the list [4,8,9,10], so the result is
        // {4,4,8,9,10}.
        byte[] temp = new byte[dsc_sig_algs.size()+1]; // First byte holds array size
        temp[0] = (byte)dsc_sig_algs.size();
        int i = 1;
        for ( byte inc_encoded_signature : dsc_sig_algs ) {
            temp[i] = inc_encoded_signature;
            i++;
        }
        return temp;
    }

    /**
     * Appends the hash byte itself when it is one of the accepted RSA hash values, and throws
     * otherwise.
     */
    private static void m_push_rsa_signature(byte b, List<Byte> dsc_sig_algs)
                                                throws Bad_encoding_exception {
        if ( m_is_valid_rsa_hash(b) ) dsc_sig_algs.add(b);
        else throw new Bad_encoding_exception(
            "Encountered unknown signature identifier in Binary_cfg_encoder.m_generate_suported_signatures.");
    }

    /**
     * Accepts only hash value 2, for which it appends the three fixed bytes 8, 9 and 10 instead of
     * the hash.
     */
    private static void m_push_dsa_signatures(byte b, List<Byte> dsc_sig_algs)
                                                throws Bad_encoding_exception {
        if ( b != 2 )
            throw new Bad_encoding_exception(
                "Encountered unknown signature identifier in Binary_cfg_encoder.m_generate_suported_signatures.");
        dsc_sig_algs.add((byte) 8);
        dsc_sig_algs.add((byte) 9);
        dsc_sig_algs.add((byte) 10);
    }

    /**
     * Can this hash be used with RSA?
     * @param inc_hash_id hash algorithm identifier
     * @return True if valid for RSA
     */
    private static boolean m_is_valid_rsa_hash( byte inc_hash_id ) {
        // Accepted values are 1, 2, 4, 5 and 6; any other value, including 3, is rejected.
        return inc_hash_id == 1
                    || inc_hash_id == 2
                    || inc_hash_id == 4
                    || inc_hash_id == 6
                    || inc_hash_id == 5;
    }

    /**
     * Checks if abyc_expected is present (in order) as subarray in
     * abyc_data beginning at offset.
     */
    private boolean m_array_equal( byte[] abyc_expected, byte[] abyc_data, int inc_offset) {
        // Compares the whole expected array, byte by byte, from inc_offset onward and returns
        // false at the first difference.
        int inc_pos = inc_offset;
        for (byte bc_value : abyc_expected ) {
            if (abyc_data[inc_pos] != bc_value) return false;
            inc_pos++;
        }
        return true;
    }

    /**
     * Checks if the parameter ranges are valid in a given array.
     */
    private static boolean m_len_and_offset_valid(byte[] abyc_data, int inc_offset, int inc_length) {
        // True only when the range starting at inc_offset with length inc_length lies inside the
        // array; an empty range at the array's end is valid.
        return inc_offset >= 0
                    && inc_length >= 0
                    && inc_offset + inc_length <= abyc_data.length;
    }

    /**
     * An absent (null) or zero-length tag value counts as no data, so the CF field keeps its
     * earlier value.
     */
    private boolean m_has_data( byte[] data ) {
        return data != null && data.length != 0;
    }
}
