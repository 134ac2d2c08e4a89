package hob.ssl.encode;

import crypto.ssl.hsslglib;

/**
 * Decrypts and extracts password files.
 */
public class Pwd_file_reader {

    // --- Private variables -------------------------------------------------
    /**
     * Type of password file being decoded
     */
    private int inc_password_type;
    
    // --- Constructor -------------------------------------------------------
    /**
     * Sets up the password file reader for extracting a given password file
     * type.
     *
     * @param iec_entity Client, Server or VPN
     * @param b_extract selects the password file type for client and server
     */
    public Pwd_file_reader(Entity_type iec_entity, boolean b_extract) {
        // Client gives 8 or 10 and server gives 7 or 9, depending on b_extract. VPN always gives
        // 11 and ignores b_extract.
        switch (iec_entity) {
            case CLIENT:
                if ( b_extract )
                    inc_password_type = 8;
                else
                    inc_password_type = 10;
                break;
            case SERVER:
                if ( b_extract )
                    inc_password_type = 7;
                else
                    inc_password_type = 9;
                break;
            case VPN:
                this.inc_password_type = 11;
                break;
                
        }
    }

    // --- Methods -----------------------------------------------------------
    /**
     * Returns the extracted and parsed password data.
     *
     * @param abyc_raw_data password file
     * @param inc_offset file offset of interest
     * @param inc_length length of byte array to read
     * @return Extracted keys
     * @throws Encoder_process_exception some generic errors
     */
    public byte[] m_read_password(byte[] abyc_raw_data, int inc_offset, int inc_length)
                                            throws Encoder_process_exception {
        // Checked here so the implementation can assume a non-null array and an in-range slice.
        if ( abyc_raw_data == null || this.m_length_invalid(abyc_raw_data, inc_offset, inc_length) )
            throw new IllegalArgumentException("Handed null or invalid offset/length"
                                                + " values to Pwd_file_reader.m_read_password");
        return this.m_read_password_impl(abyc_raw_data, inc_offset, inc_length);
    }

    /**
     * Implementation of method.
     */
    private byte[] m_read_password_impl( byte[] abyc_raw_data,
                                            int inc_offset, int inc_length)
                                        throws Encoder_process_exception {
        // One-element arrays serve as out-parameters for DecodePasswdData.
        byte[][] adyc_clear_passwd = new byte[1][];
        int[] ainc_clear_len = new int[1];
        // the first 80 bytes of the password file are its header
        int lnc_err = hsslglib.DecodePasswdData(
                 abyc_raw_data
                 ,inc_offset
                 ,80
                 ,abyc_raw_data
                 ,inc_offset+80
                 ,inc_length-80
                 ,inc_password_type
                 ,adyc_clear_passwd
                 ,ainc_clear_len
        );

        if ( lnc_err != 0 )
            throw new Encoder_process_exception("hsslglib.H5G (DecodePasswdData)"
                                                + " failed with error code "+lnc_err);

        return adyc_clear_passwd[0];
    }

    /**
     * Checks whether given offset and length values are valid.
     *
     * @param abyc_raw_data array to check
     * @param inc_offset some offset
     * @param inc_length some length
     * @return True if offset or length is negative or too large
     */
    private boolean m_length_invalid(byte[] abyc_raw_data, int inc_offset, int inc_length) {
        // Inverse of the range checks in the other classes: true means the range is invalid.
        return inc_offset < 0
            || inc_length < 0
            || inc_offset + inc_length > abyc_raw_data.length;
    }
}
