/*
 * Resource bundle that uses ssl_errors as its parent and answers keys outside it with a fixed
 * text. handleGetObject returns null for a known key, which makes ResourceBundle.getObject fall
 * through to the parent's value.
 */
package crypto.ssl;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class Retcode_res_bundle extends ResourceBundle {

	final ResourceBundle realBundle;
	
	public Retcode_res_bundle() {
		realBundle = ResourceBundle.getBundle("hob.ssl.ssl_errors");
		setParent(realBundle);
	}

	public Retcode_res_bundle(Locale lc) {

		realBundle = ResourceBundle.getBundle("hob.ssl.ssl_errors", lc);
		setParent(realBundle);
	}
	
	@Override
	public Enumeration<String> getKeys() {
		return realBundle.getKeys();
	}

	private static Map<Integer, String> idMap = new ConcurrentHashMap<Integer, String>();
	
	@Override
	protected Object handleGetObject(String key) {
		if (realBundle.containsKey(key))  /* handle all possible codes from ssl_errors.properties */
			return null;
		
		// For example, getString with a key absent from ssl_errors yields this text instead of
		// throwing MissingResourceException.
		return "unknown error code";
	}

}
