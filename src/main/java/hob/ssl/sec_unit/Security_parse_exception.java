package hob.ssl.sec_unit;

/**
 * Thrown on data folding and parsing errors in the security
 * units module. The exception might point at a different error's
 * cause, for example issues in Java interpreting certificate
 * encodings.
 */
public class Security_parse_exception extends Exception {

	/** Originating issue made clear at detection time.
	 * 
	 * @param str_error			One-line error indication.
	 */
	public Security_parse_exception(String str_error) {
		// Used where the parse detects the problem itself and has no lower cause.
		super(str_error);
	}
	
	/** Inspired by a different Throwable probably
	 * in the lower tier of the parse stack.
	 * 
	 * @param str_error			One-line error indication.
	 * @param ex_cause			Lower tier cause.
	 */
	public Security_parse_exception(String str_error, Throwable ex_cause) {
		// Keeps the lower-tier exception as cause so its stack trace stays available.
		super(str_error, ex_cause);
	}
}
