package hob.ssl.sec_unit;

/**
 * The action that should be taken when a certificate policy violation
 * is encountered. 
 */
public enum Policy_action {

	/** Accept the certificate despite the error. */
	ACCEPT,
	/** Prompt the user for a decision. */
	PROMPT,
	/** Reject the certificate connection automatically. */
	REJECT
}
