package hob.ssl.encode;

import crypto.ssl.Asn1DnCodec;
import crypto.ssl.BlockChain;
import crypto.ssl.ByteSegment;
import crypto.ssl.CertificateData;
import crypto.ssl.CertChain;
import crypto.ssl.hsslglib;

import java.io.UnsupportedEncodingException;

/**
 * Decodes binary CDB files with the aid of their respective password files.
 */
public class Binary_cdb_encoder {

    // --- Private constants -------------------------------------------------

    /**
     * All possible cdb headers from which one is selected and read
     */
    private static final int[] AINC_CDB_TYPES = {3, 4, 5, 6, 12, 13};

    // --- Private variables -------------------------------------------------

    /**
     * Client Entity Type
     */
    private Entity_type iec_entity;

    // --- Constructor -------------------------------------------------------

    /**
     * Creates a binary CDB file decoder.
     *
     * @param iec_entity Client or Server CDB
     */
    public Binary_cdb_encoder(Entity_type iec_entity) {
        this.iec_entity = iec_entity;
    }

    // --- Methods -----------------------------------------------------------

    /**
     * Constructs a certificate tree from the parsed cdb data and the given
     * password data.
     *
     * @param abyc_cdb_data cdb data
     * @param inc_cdb_offset cdb offset
     * @param inc_cdb_len cdb length
     * @param abyc_password_data password data
     * @param inc_password_offset password offset
     * @param inc_password_len password length
     * @return Root of the certificate tree
     * @throws Encoder_process_exception decoding failed
     */
    public CertChain m_decode_tree(
                    byte[] abyc_cdb_data, int inc_cdb_offset, int inc_cdb_len,
                    byte[] abyc_password_data, int inc_password_offset, int inc_password_len)
                                        throws Encoder_process_exception {
        // Both buffers are checked here, so the private methods below can assume non-null arrays
        // and in-range slices.
        if ((abyc_cdb_data == null) || (abyc_password_data == null)) {
            throw new IllegalArgumentException("Handed a null parameter to Binary_cdb_encoder.m_decode_tree.");
        }
        if (!m_len_and_offset_valid(abyc_cdb_data, inc_cdb_offset, inc_cdb_len)
                        || !m_len_and_offset_valid(abyc_password_data, inc_password_offset, inc_password_len)) {
            throw new IllegalArgumentException("Length or offset parameters are negative"
                            + " or too large in Binary_cdb_encoder.m_decode_tree.");
        }
        return this.m_decode_impl(
                        abyc_cdb_data, inc_cdb_offset, inc_cdb_len,
                        abyc_password_data, inc_password_offset, inc_password_len);
    }

    /**
     * Implementation of public method.
     */
    private CertChain m_decode_impl(
                    byte[] abyc_cdb_data, int inc_cdb_offset, int inc_cdb_len,
                    byte[] abyc_password_data, int inc_password_offset, int inc_password_len)
                                throws Encoder_process_exception {
        // CheckCdbFileHeader and ExtractCertData both read an 80-byte header, so shorter input is
        // rejected before either one runs.
        if ( inc_cdb_len < 80 ) throw new Incomplete_data_exception(
                        "Data input is to small for a valid cdb file.");

        // The type must be known first because both the split and the entity mapping depend on it.
        int inc_cdb_type = m_get_cdb_type(abyc_cdb_data, inc_cdb_offset);
        String[][] adsc_cert_bindings = new String[1][];
        BlockChain dsc_cert_data = this.m_split_cdb(
                        abyc_cdb_data, inc_cdb_offset, inc_cdb_len,
                        abyc_password_data, inc_password_offset, inc_password_len,
                        inc_cdb_type, adsc_cert_bindings);
        return m_make_cert_tree(
                                        abyc_password_data, inc_password_offset, inc_password_len,
                                        inc_cdb_type, dsc_cert_data, adsc_cert_bindings[0]);
    }

    /**
     * Generates a certificate tree from the given decoded cdb data.
     */
    private CertChain m_make_cert_tree(
                    byte[] abyc_password_data, int inc_password_offset, int inc_password_len,
                    int inc_cdb_type, BlockChain dsc_cert_data, String[] astr_cert_bindings)
                                        throws Bad_encoding_exception {

        CertChain[] adsc_cert_data = new CertChain[1];

        // The library gets an exact-length copy of the password. The copy can then be zeroed right
        // after use while the caller's buffer stays untouched.
        byte[] abyc_cut_password = this.m_trim_array(abyc_password_data, inc_password_offset, inc_password_len);
        int lnc_err = Asn1DnCodec.GenTreeFromASN1DatArrayDescEX(
                            dsc_cert_data,
                            2,
                            3,
                            this.m_type_to_entity(inc_cdb_type),
                            abyc_cut_password,
                            abyc_cut_password.length,
                            adsc_cert_data);
        // The copy is zeroed before the error check, so it is cleared on failure as well.
        this.m_clear_array(abyc_cut_password);
        if ( lnc_err != 0 )
            throw new Bad_encoding_exception(
                    "h1.H1ra (GenTreeFromASSN1DatArrayDescEX) returned error code "+lnc_err);
        
        // Aliases are matched to certificates by index. The name array from m_split_cdb must have
        // at least as many entries as pCl, otherwise ArrayIndexOutOfBoundsException is thrown.
        CertificateData[] adsc_certs = adsc_cert_data[0].pCl;
        for ( int lnc_i = 0; lnc_i < adsc_certs.length; lnc_i++ ) {
            adsc_certs[lnc_i].m_set_alias_name(astr_cert_bindings[lnc_i]);
        }
        return adsc_cert_data[0];
    }

    /**
     * Splits the raw cdb file data into a packed data chain.
     */
    private BlockChain m_split_cdb(
                    byte[] abyc_cdb_data, int inc_cdb_offset, int inc_cdb_len,
                    byte[] abyc_password_data, int inc_password_offset, int inc_password_len,
                    int inc_cdb_type, String[][] adsc_cert_bindings)
                                throws Encoder_process_exception {
        BlockChain[] adsc_cdb_data = new BlockChain[1];
        adsc_cdb_data[0] = null;
        int[] ainc_cdb_type = new int[1];
        BlockChain[] adsc_cdb_pl = new BlockChain[1];
        
        // the first 80 bytes of the cdb data are its header
        int lnc_err = hsslglib.ExtractCertData(
                abyc_cdb_data, inc_cdb_offset, 80,
                abyc_cdb_data, inc_cdb_offset+80, inc_cdb_len-80,
                abyc_password_data, inc_password_offset, inc_password_len,
                inc_cdb_type, null, (int[][])null,
                adsc_cdb_data, adsc_cdb_pl, ainc_cdb_type);
        if ( lnc_err != 0 )
            throw new Bad_encoding_exception(
                    "hsslglib.H5J (ExtractCertData) returned error code "+lnc_err);
        // Alias names come back as a second chain next to the certificate data.
        adsc_cert_bindings[0] = this.m_make_name_array(adsc_cdb_pl[0]);
        return adsc_cdb_data[0];
    }

    /**
     * constructs a string array from a packed char array.
     */
    private String[] m_make_name_array(BlockChain dsc_encoded_names)
                                            throws Encoder_process_exception {
        String[] astr_names;
        // The array is sized from count, and the loop fills one slot per block. There must not be
        // more blocks than count.
        astr_names = new String[dsc_encoded_names.c];
        int i = 0;
        for ( ByteSegment dsc_block : dsc_encoded_names.p ) {
            // A block whose range lies outside its buffer gets a placeholder name, so the whole
            // decode does not fail.
            if ( m_len_and_offset_valid(
                    dsc_block.b, dsc_block.o, dsc_block.l) ) {
                try {
                    astr_names[i] = new String(
                        dsc_block.b,
                        dsc_block.o,
                        dsc_block.l,
                        "UTF8");
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform supports UTF-8. This branch exists only to satisfy the
                    // checked exception.
                    throw new Encoder_process_exception(e);
                }
            } else {
                astr_names[i] = "Unknown certificate";
            }
            i++;
        }
        return astr_names;
    }

    /**
     * returns the type of a cdb file by searching for valid headers.
     */
    private static int m_get_cdb_type(byte[] abyc_cdb_data,
                                                int inc_cdb_offset)
                                        throws Encoder_process_exception {
        // Types are tried in array order, and the first one whose header check returns 0 is used.
        for ( int inc_cdb_type : AINC_CDB_TYPES ) {
            int lnc_err = hsslglib.CheckCdbFileHeader(
                 abyc_cdb_data
                 ,inc_cdb_offset
                 ,80
                 ,inc_cdb_type
                 ,1
            );
            if ( lnc_err == 0 ) return inc_cdb_type;
        }
        // Reached only when none of the listed types accepts the 80-byte header.
        throw new Bad_encoding_exception("CDB type of given file matches no valid type.");
    }

    /**
     * converts a cdb type into an entity type.
     */
    private static int m_type_to_entity(int inc_cdb_type) {
        // Only CDB types 4 and 6 give entity 1. The other accepted types 3, 5, 12 and 13 give 0.
        if ( inc_cdb_type != 4 && inc_cdb_type != 6 ) {
            return 0;
        }
        return 1;
    }

    /**
     * copies the specified range of an array into a new array.
     */
    private static byte[] m_trim_array( byte[] abyc_data, int inc_offset, int inc_length) {
        byte[] abyc_tmp = new byte[inc_length];
        System.arraycopy(abyc_data, inc_offset, abyc_tmp, 0, inc_length);
        return abyc_tmp;
    }

    /**
     * clears an array.
     */
    private void m_clear_array(byte[] abyc_data) {
        // Overwrites the password copy in place, so the cleartext does not outlive the library
        // call.
        for (int i = 0; i < abyc_data.length; i++) {
            abyc_data[i] = 0;
        }
    }

    /**
     * Checks if the parameter ranges are valid in a given array.
     */
    private static boolean m_len_and_offset_valid(byte[] abyc_data, int inc_offset, int inc_length) {
        // For a 100-byte array, offset 20 with length 80 passes and offset 21 with length 80
        // fails. A zero length at offset == array length passes.
        return inc_offset >= 0
                    && inc_length >= 0
                    && inc_offset + inc_length <= abyc_data.length;
    }
}
