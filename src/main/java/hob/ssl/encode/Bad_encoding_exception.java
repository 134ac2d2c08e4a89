package hob.ssl.encode;

/**
 * An unhandled error was encountered by an encoder object.
 * For example, a function of the ssl library failed.
 */
public class Bad_encoding_exception extends Encoder_process_exception {
    /**
     * Constructs a new Bad_encoding_exception from the given message.
     * @param st_error_msg The exception detail message
     */
    public Bad_encoding_exception(String st_error_msg) {
        // Carries only a message, so callers put the library's error code into the text.
        super(st_error_msg);
    }
}
