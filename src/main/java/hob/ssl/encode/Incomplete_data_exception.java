package hob.ssl.encode;

/**
 * The certificate handed to the encoder did not have all data required to
 * generate an encoded file.
 */
public class Incomplete_data_exception extends Encoder_process_exception {

    /**
     * Constructs a new Incomplete_data_exception with the given message.
     * @param st_error_msg exception message
     */
    public Incomplete_data_exception(String st_error_msg) {
        super(st_error_msg);
    }

    /**
     * Constructs a new Incomplete_data_exception with the given message
     * and cause Exception.
     * @param st_error_msg exception message
     * @param cau cause Exception
     */
    public Incomplete_data_exception(String st_error_msg, Throwable cau) {
        // Keeps the underlying exception, for example the NullPointerException caught in
        // Der_pkcs7_encoder.
        super(st_error_msg, cau);
    }
}
