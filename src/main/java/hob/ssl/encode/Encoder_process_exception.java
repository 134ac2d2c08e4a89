package hob.ssl.encode;

/**
 * Base Exception for exceptions originating in Certificate_encoder objects.
 */
public class Encoder_process_exception extends Exception {

    /**
     * Constructs a new Encoder_process_exception from a given message.
     * @param st_error_msg exception message
     */
    public Encoder_process_exception(String st_error_msg) {
        super(st_error_msg);
    }

    /**
     * Constructs a new Encoder_process_exception from a given Exception.
     * @param cau cause Exception
     */
    public Encoder_process_exception(Throwable cau) {
        // Wraps library exceptions such as UnsupportedEncodingException. The message becomes the
        // cause's toString().
        super(cau);
    }

    /**
     * Constructs a new Encoder_process_exception from a given Exception
     * and message.
     * @param st_msg exception message
     * @param cau cause Exception
     */
    public Encoder_process_exception(String st_msg, Throwable cau) {
        super(st_msg, cau);
    }
}
